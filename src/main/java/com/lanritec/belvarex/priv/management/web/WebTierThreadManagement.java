/*
 * Exposes the web tier thread report through a bean with a fixed name, version 1.0 and a settable
 * category. ThreadStatus delegates to WebTierThreadManagementAPI, which requests a buffer of size
 * 32768 and fills it through getThreadStatus with both filters null.
 */
package com.lanritec.belvarex.priv.management.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class WebTierThreadManagement {
	
  private final static LogHelper oLog = new LogHelper(WebTierThreadManagement.class);
	
  public final static String COPYRIGHT = "Copyright (c) 2005  Example Software Inc.";

  public final static String VERSION = ModuleVersion.register("$Id: WebTierThreadManagement.java 0 2019-10-10 14:59:46Z - $");

  private static final String MBEANMAJORVERSION = "1";
  
  private static final String MBEANMINORVERSION = "0";
  
  private static final String MBEANNAME = "WebTierThreadManagement";

  /**
   * Static, so setCategory on any instance changes the category that every instance reports.
   */
  private static String Category = "Advanced";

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
   * Each call builds a fresh report; nothing is cached in this class.
   */
  public String ThreadStatus()
  {
    return WebTierThreadManagementAPI.ThreadStatus();
  }

}
