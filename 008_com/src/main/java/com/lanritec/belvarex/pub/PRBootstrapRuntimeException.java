/*
 * Unchecked exception that only wraps another Throwable and rejects a null cause.
 */
package com.lanritec.belvarex.pub;

public class PRBootstrapRuntimeException extends RuntimeException
{
  private static final String VERSION = "$Id: PRBootstrapRuntimeException.java 91647 2014-06-02 13:07:03Z DevOne $";
  private static final long serialVersionUID = 1L;

  /**
   * The cause is stored first; a null cause then makes construction throw
   * IllegalArgumentException.
   */
  public PRBootstrapRuntimeException(Throwable cause)
  {
    super(cause);

    if (cause == null)
    {
      throw new IllegalArgumentException("PRBootstrapRuntimeExceptions must have a cause");
    }
  }
}
