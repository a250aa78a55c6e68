/*
 * Checked exception raised when pushing data to a client fails; PushService.publish declares it,
 * so callers must catch it or declare it themselves.
 */
package com.lanritec.belvarex.priv.session.serverpush;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class PushServiceException extends Exception {
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PushServiceException.java 0 2019-10-10 14:59:50Z - $");

  private static final LogHelper oLog = new LogHelper(PushServiceException.class);

  private static final long serialVersionUID = -1;

  public PushServiceException(String aMessage) {
    super(aMessage);
  }

  /**
   * Keeps the underlying failure as the cause, so its stack trace survives the wrap.
   */
  public PushServiceException(String aMessage, Throwable aCause) {
    super(aMessage, aCause);
  }

  /**
   * With only a cause, the message becomes the cause's toString(), or null when the cause is null.
   */
  public PushServiceException(Throwable aCause) {
    super(aCause);

  }

}
