/*
 * Management bean for the uppercased cache, filed under the Advanced category at version 1.0.
 * Summary forwards a no-argument call, named by the string "Summary", to the API class through the
 * inherited invokeOperation and returns its text.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

public class UppercasedCache extends MBeanHelper {

  private static final String VERSION = ModuleVersion.register("$Id: UppercasedCache.java 9419 2011-03-16 22:18:43Z MarkJones $");
  private static final String MBEANMAJORVERSION = "1";
  private static final String MBEANMINORVERSION = "0";
  private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.UppercasedCacheAPI";
  private static final String MBEANNAME = "UppercasedCache";
  /**
   * Static, so a call to setCategory on any instance changes the category that every instance
   * reports.
   */
  private static String Category = "Advanced";
  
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

  public String Summary() {
    String result;
    result = invokeOperation(CLASSNAME, "Summary", null, null);
    return result;
  }

}
