package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The System Management MBean.  This class contains those methods to retrieve information about the status of the system and to request information about the system.
 */
public class SystemManagement extends MBeanHelper
{
/** Provides the release notice. */
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Ltd.";
/** The version number. */
  public static final String VERSION = ModuleVersion.register ("$Id: SystemManagement.java,v 1.16 2007/01/19 15:12:16 devuser Exp $");
/** MBean major version number. */
  private static final String MBEANMAJORVERSION = "2";
/** MBean minor version number. */
  private static final String MBEANMINORVERSION = "0";
/** The classname to invoke. */
  private static final String CLASSNAME = "com.lanritec.belvarex.management.SystemManagementAPI";
/** The MBean name. */
  private static final String MBEANNAME = "SystemManagement";

//  MBean category, shared by all instances.
  private static String Category = null;
/**
 * Get the MBean Category.
 *
 * @return The category.
 */
  public String getCategory ()
  {
    // Category is static, so every SystemManagement instance shares one value and a set through
    // any instance changes it for all.
    return Category;
  }
/**
 * Set the MBean Category
 *
 * @param aCategory The category.
 */
  public void setCategory (String aCategory)
  {
    // This replaces the category for all instances, because the field is static.
    Category = aCategory;
  }
/**
 * The MBean name.
 *
 * @return The name.
 */
  public String getName ()
  {
    return MBEANNAME;
  }
/**
 * The MBean major version number.
 *
 * @return The major version number.
 */
  public String getMajorVersion ()
  {
    return MBEANMAJORVERSION;
  }
/**
 * The MBean minor version number.
 *
 * @return The minor version number.
 */
  public String getMinorVersion ()
  {
    return MBEANMINORVERSION;
  }
/**
 * Get the current status of the system.
 *
 * @return XML results from the operation.
 */
  public String SystemStatus ()
  {
    // Delegates by name to SystemManagementAPI; the operation string has to match a method there,
    // and null arguments mean the operation takes no parameters.
    return invokeOperation(CLASSNAME, "SystemStatus", null, null);
  }
  /**
   * Get the current system information
   *
   * @return XML results from the operation.
   */
    public String RetrieveSystemInfo ()
    {
      // Uses the same delegation as SystemStatus, with no parameters.
      return invokeOperation(CLASSNAME, "RetrieveSystemInfo", null, null);
    }
}
