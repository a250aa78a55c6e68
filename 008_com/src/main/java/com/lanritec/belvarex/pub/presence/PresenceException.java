/*
 * Checked exception for presence operations; it only hands a message, and optionally an underlying
 * cause, to the matching Exception constructors.
 */
package com.lanritec.belvarex.pub.presence;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class PresenceException extends Exception
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(PresenceException.class);

  private static final long serialVersionUID = -1L;

  public PresenceException(final String aMessage)
  {
    super(aMessage);
  }

  public PresenceException(final String aMessage, final Throwable aCause)
  {
    super(aMessage, aCause);
  }
}
