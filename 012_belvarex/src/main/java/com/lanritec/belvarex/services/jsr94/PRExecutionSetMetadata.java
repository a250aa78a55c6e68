/*
 * Holds the name, description, URI and version that describe a JSR 94 rule execution set. The
 * values come either from a ServiceInfo, which gives method, package and class, or from four
 * explicit strings. The object is Serializable, so it can travel with the sessions that expose it.
 */
package com.lanritec.belvarex.services.jsr94;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.services.jsr94.ServiceInfo;

import java.io.Serializable;

import javax.rules.RuleExecutionSetMetadata;

/**
 * Implementation of the JSR 94 RuleExecutionSetMetadata interface holding the
 * name, description, URI and version of a RuleExecutionSet.
 */
public class PRExecutionSetMetadata implements RuleExecutionSetMetadata, Serializable
{
	static final long serialVersionUID = 1605070119251920000L;
	
    public static final String COPYRIGHT = "Copyright (c) 2004  Example Vendor Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: PRExecutionSetMetadata.java,v 1.7 2006/05/01 20:46:34 bkent Exp $");
    private static final LogHelper oLog = new LogHelper(PRExecutionSetMetadata.class);
    private String mDescription;
    private String mName;
    private String mUri;
	/**
	 * Only the four-argument constructor sets this field; the ServiceInfo constructor leaves it
	 * null.
	 */
	private String version;

	/**
	 * Creates new metadata object from service information.
	 */
	protected PRExecutionSetMetadata(ServiceInfo aServiceInfo)
	{
		if (oLog.isDebugEnabled())
		{
			oLog.debug("Intializing Constructor");
		}
		// The name is the method name alone. The URI joins package, class and method with dots, so
		// package "com.x", class "Svc" and method "run" give "com.x.Svc.run".
		mName=aServiceInfo.getMethodName();
		mDescription = aServiceInfo.getMethodName()+" of"+aServiceInfo.getPackageName()+"."+aServiceInfo.getClassName();
		mUri = aServiceInfo.getPackageName()+"."+aServiceInfo.getClassName()+"."+aServiceInfo.getMethodName();
		if (oLog.isDebugEnabled())
		{
			oLog.debug("Constructor -- End");
		}
	}

	/**
	 * Creates new metadata object from the metadata parts-name, description, uri, and version.
	 */
	protected PRExecutionSetMetadata(String name, String description, String URI, String ver)
	{
		mName=name;
		mUri=URI;
		mDescription=description;
		version=ver;
	}

 	/**
 	 * Returns the description of the metadata.
 	 *
	 *@return String The description
	 */
	public String getDescription()
	{
		return mDescription;
	}

	/**
	 * Returns the name of the metadata.
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * Returns the URI of the metadata.
	 */
	public String getUri()
	{
		return mUri;
	}

    /**
     * Lets a caller replace the URI built by the constructor, for example with a padded or
     * qualified form.
     */
    protected void setURI( String uri )
    {
        mUri = uri;
	}

	/**
	 * Protected, unlike the public interface getters, so only this package or subclasses can read
	 * the version.
	 */
	protected String getVersion()
	{
		return version;
	}
}
