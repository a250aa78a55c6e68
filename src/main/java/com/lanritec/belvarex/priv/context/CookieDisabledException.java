package com.lanritec.belvarex.priv.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Thrown when cookies are disabled, but a cookie is accessed.
 */
public class CookieDisabledException extends PRRuntimeException
{
  public static final String VERSION = ModuleVersion.register ("$Id: CookieDisabledException.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$

  /**
   * Fixed serialization id; changing it breaks deserialization of instances serialized earlier.
   */
  private static final long serialVersionUID = -3316341460914395299L;

  /**
   * Constructs an CookieDisabledException with the specified detail message.
   * @param msg - String that is the detailed message
   */
  public CookieDisabledException (String msg)
  {
    super (msg);
  }
}
