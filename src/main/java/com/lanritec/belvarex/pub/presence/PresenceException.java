/*
 * Declares a checked presence exception that carries a message, and optionally a wrapped cause,
 * passing both straight to Exception.
 */
package com.lanritec.belvarex.pub.presence;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The class PresenceException.
 */
public class PresenceException
    extends Exception
{
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Software Co.";
  public static final String VERSION = ModuleVersion.register("$Id: PresenceException.java 0 2019-10-10 14:59:55Z - $");

  private static final LogHelper oLog = new LogHelper(PresenceException.class);

  private static final long serialVersionUID = -1L;

  public PresenceException(String aMessage)
  {
    super(aMessage);
  }

  /**
   * The cause stays reachable through getCause, so a lower-level failure keeps its stack trace.
   */
  public PresenceException(String aMessage, Throwable aCause)
  {
    super(aMessage, aCause);
  }
}
