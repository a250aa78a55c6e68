/*
 * Unchecked exception, extending PRRuntimeException, that carries only a message and no cause.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

public class DeclarativeInfinineLoopException extends PRRuntimeException
{
  private static final long serialVersionUID = -1184171503615290802L;

  public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
  
  public static final String VERSION = ModuleVersion.register(
      "$Id: DeclarativeInfinineLoopException.java 0 2019-10-10 14:59:00Z - $");
  
  /**
   * Any detail about the failure must go into the message, since this constructor cannot attach a
   * cause.
   */
  public DeclarativeInfinineLoopException(
      String aMessage)
  {
    super(aMessage);
  }
}
