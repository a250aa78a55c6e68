package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * Thrown for problems encountered when invoking methods on a {@link PRObjectWrapper}.
 */
@SuppressWarnings({ "StaticVariableName" })
public class PRObjectWrapperException extends PRException
{
  static private final String VERSION = ModuleVersion.register("$Id: PRObjectWrapperException.java 31 2009-06-24 13:38:04Z jsmith $");

  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Constructs a PRObjectWrapperException with the specified detail message.
   * 
   * @param msg the detail message
   */
  public PRObjectWrapperException(String msg)
  {
    // No cause is attached; use the two-argument form to keep the underlying exception in the
    // chain.
    super(msg);
  }

  /**
   * Constructs a PRObjectWrapperException with the specified detail message and cause.
   * 
   * @param msg the detail message
   * @param th The cause exception that caused this one.
   */
  public PRObjectWrapperException(String msg, Throwable th)
  {
    // Passing the cause keeps the original stack trace available through getCause.
    super(msg, th);
  }
}
