/*
 * Checked exception thrown by the push interfaces, built either from a message alone or from a
 * message with its underlying cause.
 */
package com.lanritec.belvarex.session.external.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;

public class PushException extends Exception {
  private static final String VERSION = ModuleVersion.register("$Id: PushException.java 178822 2016-02-29 09:08:56Z KevinWells $");
  private static final long serialVersionUID = -1L;

  public PushException(String aMessage) {
    super(aMessage);
  }

  public PushException(String aMessage, Throwable aCause) {
    super(aMessage, aCause);
  }

}
