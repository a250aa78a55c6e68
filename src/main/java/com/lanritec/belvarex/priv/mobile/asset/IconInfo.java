package com.lanritec.belvarex.priv.mobile.asset;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * isError reports a failure, and getErrorCode is expected to be non-null only when the failure
 * happened during extraction.
 */
public interface IconInfo {

  public final static String COPYRIGHT = "Copyright (c) 2016  Example Software Inc.";

  public final static String VERSION = ModuleVersion.register("$Id: IconInfo.java 0 2019-10-10 14:59:47Z - $");
  
  /**
   * Returns instance key for the saved icon
   * 
   * @return icon instance key
   */
  public String getIconInstanceKey();

  /**
   * Indicates whether icon extraction or saving was successful
   * 
   * @return true if any error occurred during icon extraction or saving, false otherwise
   */
  public boolean isError();

  /**
   * Returns application metadata discovery error code non-null only when error happened during the
   * extraction
   * 
   * @return application metadata discovery error code
   */
  public ExtractorErrorCode getErrorCode();

}
