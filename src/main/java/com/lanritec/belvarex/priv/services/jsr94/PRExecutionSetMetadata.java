package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

import javax.rules.RuleExecutionSetMetadata;

/**
 * Serializable metadata for an execution set; the URI has the form package.class.method.
 */
public class PRExecutionSetMetadata
    implements RuleExecutionSetMetadata, Serializable
    {
  /**
   * Copyright statement for PRExecutionSetMetadata.java.
   */
  public final static String COPYRIGHT =
    "Copyright (c) 2004  Example Vendor";

  /** Identification tag for this class.
   */
  public final static String VERSION =
    ModuleVersion.register("$Id: PRExecutionSetMetadata.java,v 1.1 2006/05/01 20:46:41 user2 Exp $");

  /** Serialization UID.
   */
  static final long serialVersionUID =
    1605070119251920000L;

  /** Cached class object used to create the log. */
  static Class executionSetMetadataClass;

  /** The log for this class. */
  private static final LogHelper oLog =
    new LogHelper(executionSetMetadataClass == null
                  ? (executionSetMetadataClass = classForName("com.lanritec.belvarex.priv.services.jsr94.PRExecutionSetMetadata"))
                  : executionSetMetadataClass);

  /** The name is the method name of the rule in the execution set.
     * The URI is the identifier in JSR 94. Its value is 
     * <Package Name>.<Class Name>.<Method Name> of the rule in 
     * the execution set. 
     */
    private String mUri;
    private String mName;
    private String mDescription;
    private String version;

    /**
     * Constructs an instance of the PRExecutionSetMetadata from a serviceinfo block.
     */
    public PRExecutionSetMetadata(ServiceInfo aServiceInfo) {
        
        if (oLog.isDebugEnabled()) oLog.debug("Constructor - Start");
        // The name is only the method name, while the URI adds package and class. For example,
        // package "p", class "C" and method "m" give name "m" and URI "p.C.m".
        mName = aServiceInfo.getMethodName();
        // No space is added after "of", so the same example gives the description "m ofp.C".
        mDescription = aServiceInfo.getMethodName()+" of"+aServiceInfo.getPackageName()+"."+aServiceInfo.getClassName();
        mUri = aServiceInfo.getPackageName()+"."+aServiceInfo.getClassName()+"."+aServiceInfo.getMethodName();
        if (oLog.isDebugEnabled()) oLog.debug("Constructor - End");
    }

  /**
   * Constructs an instance of the PRExecutionSetMetadata from a set of parameters.
   */
  protected PRExecutionSetMetadata(String aName, String aDescription, String aURI, String aVersion)
  {
    mName = aName;
    mUri = aURI;
    mDescription = aDescription;
    // Only this constructor sets the version; instances built from a ServiceInfo have a null
    // version.
    version = aVersion;
  }

    /**
     * Gets the description for the corresponding rule execution set. 
     * 
     * @return - A short description of the rule execution 
     * set represented by this metadata.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Gets the rule execution set's name
     * 
     * @return String A string representation of the rule execution set's name
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the URI with which the rule execution set is registered to
     * 
     * @return String A string representation of the URI with which  
     * this rule execution set is registered to
     */
    public String getUri() {
        return mUri;
    }
    
    /**
     * This overwrites the URI derived at construction, so getUri reflects the last value set.
     */
    public void setURI(String aURI)
    {
      mUri = aURI;
    }

    /**
     * Returns the version number of this rules execution set.
     */
    protected String getVersion()
    {
        return version;
    }
    
  /** Class-loading helper for the log field initializer above.
   */
  static Class classForName(String pClassName)
  {
    try {
      return Class.forName(pClassName);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
