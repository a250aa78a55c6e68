package com.lanritec.belvarex.priv.management.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;

/**
 * Title : Class to capture threads of the application in the Web Server.
 * <p>
 * Description : Reports the status of the threads of the web tier.
 * <p>
 */
public class WebTierThreadManagementAPI
    extends com.lanritec.belvarex.priv.management.ThreadManagementAPI {


  public final static String COPYRIGHT = "Copyright (c) 2005  Example Software Inc.";

  public final static String VERSION = ModuleVersion.register("$Id: WebTierThreadManagementAPI.java 0 2019-10-10 14:59:46Z - $");

  private final static LogHelper oLog = new LogHelper(
      WebTierThreadManagementAPI.class);

  /**
   * Passes null for both filters of getThreadStatus and returns its report as a string; the pooled
   * buffer is released by exchangeForString.
   */
  public static String ThreadStatus() {
    StringBuffer sb = StringBufferFactory.acquire(32768);
    getThreadStatus(sb, null, null);
    return StringBufferFactory.exchangeForString(sb);
  }

}
