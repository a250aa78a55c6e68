/*
 * Describes a management bean named ConfigurationManagement at version 1.0 whose one operation,
 * ConfigurationStatus, is forwarded through invokeOperation to the class named in CLASSNAME,
 * ConfigurationManagementAPI, which builds the XML reply.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 *
 * Exposes a JMXBean that provides configuration management access
 * Its interface operations are implemented in an associated ConfigurationManagementAPI class
 *
 */
public class ConfigurationManagement extends MBeanHelper
{
  private static final LogHelper oLog = new LogHelper(ConfigurationManagement.class);
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ConfigurationManagement.java,v 1.14 2006/05/25 16:29:41 devuser2 Exp $");

  private static final String MBEANMAJORVERSION = "1";
  private static final String MBEANMINORVERSION = "0";
  private static final String CLASSNAME = "com.lanritec.belvarex.management.ConfigurationManagementAPI";
  private static final String MBEANNAME = "ConfigurationManagement";
  /**
   * Static, so calling setCategory on any instance changes the category every instance reports; it
   * stays null until set.
   */
  private static String Category = null;

  public String getCategory()
  {
    return Category;
  }

  public void setCategory(String aCategory)
  {
    Category = aCategory;
  }

  public String getName()
  {
    return MBEANNAME;
  }

  public String getMajorVersion()
  {
    return MBEANMAJORVERSION;
  }

  public String getMinorVersion()
  {
    return MBEANMINORVERSION;
  }

  /**
   * Passes null for both the parameter-type list and the argument list because the target
   * ConfigurationStatus takes no arguments.
   */
  public String ConfigurationStatus()
  {
    return invokeOperation(CLASSNAME, "ConfigurationStatus", null, null);
  }    
}
