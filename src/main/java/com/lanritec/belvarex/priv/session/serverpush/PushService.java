package com.lanritec.belvarex.priv.session.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Provides basic interface to push server data to client browser.
 */
public interface PushService {
  /**
   * Interface constants are implicitly static and final.
   */
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PushService.java 0 2019-10-10 14:59:50Z - $");

  /**
   * Pushes specified data to the client.
   * 
   * @param cpData
   *          data to push
   */
  public void publish(ClipboardPage cpData) throws PushServiceException;
}
