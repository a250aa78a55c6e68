/*
 * Checked exception carrying a message and an underlying cause, both passed straight to Exception.
 */
package com.lanritec.belvarex.pub;

public class PRBootstrapIOException extends Exception
{
  private static final String VERSION = "$Id: PRBootstrapIOException.java 91647 2014-06-02 13:07:03Z DevOne $";
  private static final long serialVersionUID = 1L;

  public PRBootstrapIOException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
