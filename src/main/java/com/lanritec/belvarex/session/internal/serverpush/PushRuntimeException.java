/*
 * Unchecked wrapper for push failures on code paths that cannot declare checked exceptions, such
 * as failed JSON conversion.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Runtime Exception to be used by classes/methods that do not throw Checked Exceptions
 *
 */
public class PushRuntimeException extends RuntimeException
{
  private static final long serialVersionUID = -1692104881178283316L;
  private static final String VERSION = ModuleVersion.register("$Id: PushRuntimeException.java 206709 2016-08-03 17:32:15Z devuser $");

  public PushRuntimeException(String aMessage)
  {
        super(aMessage);
    }

  public PushRuntimeException(String aMessage, Throwable aThrowable) {
        super(aMessage, aThrowable);
    }

  /**
   * Keeps the cause, and as RuntimeException does, uses the cause's toString as the message.
   */
  public PushRuntimeException(Throwable aThrowable) {
        super(aThrowable);
    }
}
