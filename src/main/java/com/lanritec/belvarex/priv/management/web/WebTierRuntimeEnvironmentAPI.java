package com.lanritec.belvarex.priv.management.web;

import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.CommonRuntimeEnvironment;
import com.lanritec.belvarex.pub.util.JavaUtils;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * This class is the API or helper class that provides information to our
 * MBean interface for MBeans that publish some of our Web tier's runtime
 * environment attributes.
 */
public class WebTierRuntimeEnvironmentAPI extends CommonRuntimeEnvironment
{
	/** The copyright statement */
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	/** The version id -- checked out revision */
	public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: WebTierRuntimeEnvironmentAPI.java,v 1.7 2006/05/22 23:29:19 usertwo Exp $");

	/**
	 * Filled in lazily by the logger initializer below.
	 */
	static Class ownClass;

	private static final com.lanritec.belvarex.priv.LogHelper oLog
		= new com.lanritec.belvarex.priv.LogHelper(
			(null!=ownClass?ownClass:(ownClass = loadClass("com.lanritec.belvarex.priv.management.web.WebTierRuntimeEnvironmentAPI"))));

	private static final String WEBTIER_RUNTIME_INFO = "RuntimeEnvironmentInfo";
	private static final String JNDI_LOCAL_CONTEXT = "JNDILocalContext";
	private static final String JNDI_REMOTE_CONTEXT = "JNDIRemoteContext";
	private static final String INITIAL_CONTEXT_FACTORY = "InitialContextFactory";
	private static final String PROVIDER_URL = "ProviderURL";
	private static final String PATH = "Path";

	private static final String JAVA_CLASS_LOOKUP = "JavaClassLookup";
	private static final String CLASS_NAME = "ClassName";
	private static final String LOCATION = "Location";

	/**
	 * This static method can be used during diagnostics to acquire some of
	 * the runtime environment information as seen from the Web tier.
	 */
	public static String RuntimeEnvironmentInfo()
	{
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, WEBTIER_RUNTIME_INFO);
		getRuntimeEnvironment(sb);
		finish(sb, WEBTIER_RUNTIME_INFO);
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Reports where a class is loaded from. For example "java/lang/String" is looked up as
	 * "java.lang.String", while the ClassName element keeps the caller's original spelling. A null
	 * aClass throws NullPointerException.
	 */
	public static String LookupJavaClass(String aClass)
	{
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, JAVA_CLASS_LOOKUP);
		final String classname = aClass.replace('\\','.').replace('/','.');
		String location = null;
		// Under a security manager the lookup runs with this code's own privileges, so callers
		// with fewer permissions can still get the location.
		if (null==System.getSecurityManager())
			location = _getClassLocation_privact(classname);
		else
			location = (String) AccessController.doPrivileged(
				new PrivilegedAction() { public Object run() { return _getClassLocation_privact(classname); } } );

		// A null or empty location is reported as the text "class not found" rather than an empty
		// element.
		if ((null==location) || (0==location.length()))
			location = "class not found";
		appendSimpleElement(sb, CLASS_NAME, aClass);
		appendSimpleElement(sb, LOCATION, location);
		finish(sb,JAVA_CLASS_LOOKUP);
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Returns the location the named class is loaded from.
	 */
	protected static String _getClassLocation_privact(String aClassName)
	{
		return JavaUtils.getClassLocation(aClassName);
	}

	/**
	 * Loads the named class, converting the ClassNotFoundException (checked)
	 * in to a throwable error (unchecked).
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
