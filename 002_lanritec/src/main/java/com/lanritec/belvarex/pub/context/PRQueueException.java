package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * PRQueueException class.
 */
public class PRQueueException extends PRRuntimeException
{
  /**
   * Unchecked queue failure, which callers are not forced to catch.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PRQueueException.java 0 2019-10-10 14:59:53Z - $");
  /**
   * default generated serial number
   */
  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Creates a runtime exception
   */
  public PRQueueException ()
  {
    // No message and no cause.
    super();
  }

  /**
   * @param aMessage
   */
  public PRQueueException (java.lang.String aMessage)
  {
    super(aMessage);
  }

  /**
   * @param aMessage
   * @param aCause
   */
  public PRQueueException (java.lang.String aMessage, java.lang.Throwable aCause)
  {
    // Keeps the underlying cause for the stack trace.
    super(aMessage, aCause);
  }
}
