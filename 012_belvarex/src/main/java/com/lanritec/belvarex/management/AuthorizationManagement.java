package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The AuthorizationManagement class provides access to the management functionality for obtaining information about the
 * Context Manager Cache.
 */
public class AuthorizationManagement extends com.lanritec.belvarex.management.MBeanHelper
{
  public void setCategory ( String aCategory )
  {
    Category = aCategory;
  }

  public String getCategory ()
  {
    return Category;
  }

  /**
   * The class name is resolved by name through invokeOperation, so it must match the API class
   * exactly, and the operation names must match its static method names.
   */
  private static final String CLASSNAME = "com.lanritec.belvarex.management.AuthorizationManagementAPI";
  public static final String COPYRIGHT = "Copyright (c) 2005  " + "Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: AuthorizationManagement.java,v 1.5 2006/04/26 22:41:18 devuser2 Exp $");
  /**
   * Major version of the MBean
   */
  private static final String MBEANMAJORVERSION = "1";

  /**
   * Minor version of the MBean
   */
  private static final String MBEANMINORVERSION = "0";

  private static final String MBEANNAME = "AuthorizationManagement";

  /**
   * The category is static, so a setCategory call on any instance changes it for every instance.
   */
  private static String Category = "Advanced";

  public String getName ()
  {
    return MBEANNAME;
  }

  public String getMajorVersion ()
  {
    return MBEANMAJORVERSION;
  }

  public String getMinorVersion ()
  {
    return MBEANMINORVERSION;
  }

  /**
   * Returns summary data about the context manager cache.
   * 
   * @return An output string containing an xml formatted report on the authorization information for a system.
   */
  public String ContextCacheSummary ()
  {
    return invokeOperation(CLASSNAME, "ContextCacheSummary", null, null);
  }

}
