package com.lanritec.belvarex.priv.mobile.asset;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Extends IconInfo, so saved application metadata also carries the icon key and error state.
 */
public interface ApplicationMetadata extends IconInfo {

  public final static String COPYRIGHT = "Copyright (c) 2016  Example Software Inc.";

  public final static String VERSION = ModuleVersion.register("$Id: ApplicationMetadata.java 0 2019-10-10 14:59:47Z - $");
  
  /**
   * Returns application instance key
   * 
   * @return application instance key
   */
  public String getAppInstanceKey();
  
  /**
   * Returns application identifier
   * 
   * @return application identifier
   */
  public String getAppId();

  /**
   * Returns application version
   * 
   * @return application version
   */
  public String getAppVersion();

  /**
   * Returns application title
   * 
   * @return application title
   */
  public String getAppTitle();

}
