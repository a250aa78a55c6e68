/*
 * Extends Exception rather than RuntimeException, so it is a checked exception that any throwing
 * method must declare. It carries only an optional detail message.
 */
package com.lanritec.belvarex.priv.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class InvalidClassInvocationException extends Exception
{
  private static final long serialVersionUID = 888294562600559151L;

  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";

  public static final String VERSION = ModuleVersion.register ("$Id: InvalidClassInvocationException.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$

  private final static LogHelper oLog = new LogHelper (InvalidClassInvocationException.class);

  /**
   * Default public constructor
   */
  public InvalidClassInvocationException ()
  {
    // Leaves the detail message null.
    super();
  }

  /**
   * @param message the detail message
   */
  public InvalidClassInvocationException (String message)
  {
    super (message);
  }

}
