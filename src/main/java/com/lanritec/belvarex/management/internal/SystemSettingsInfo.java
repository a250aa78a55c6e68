/*
 * Exposes system settings as a management bean: fixed name and version strings identify it, and
 * getSystemSettings returns text obtained by invoking the operation of the same name on the API
 * class named by CLASSNAME, through the inherited invokeOperation with no arguments.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class SystemSettingsInfo extends MBeanHelper {

  private static final LogHelper oLog = new LogHelper(SystemSettingsInfo.class);
  private static final String VERSION = ModuleVersion.register("$Id: SystemSettingsInfo.java 11693 2011-06-23 08:22:25Z JaneSmith $");

  private static final String MBEANMAJORVERSION = "1";
  private static final String MBEANMINORVERSION = "0";
  private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.SystemSettingsInfoAPI";
  private static final String MBEANNAME = "SystemSettingsInfo";
  /**
   * Static and non-final, so setCategory replaces the category reported by every instance of this
   * class, not only the one it is called on.
   */
  private static String Category = "Administration";


  public String getCategory() {
    return Category;
  }

  public void setCategory(String aCategory) {
    Category = aCategory;
  }

  public String getName() {
    return MBEANNAME;
  }

  public String getMajorVersion() {
    return MBEANMAJORVERSION;
  }

  public String getMinorVersion() {
    return MBEANMINORVERSION;
  }

  public String getSystemSettings() {
    String result;
    result = invokeOperation(CLASSNAME, "getSystemSettings", null, null);
    return result;
  }

}
