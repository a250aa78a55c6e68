/*
 * Unchecked exception with a message and a cause, thrown by SubsystemProviderImpl.construct when a
 * class cannot be found or instantiated.
 */
package com.lanritec.belvarex.common;

import com.lanritec.belvarex.priv.ModuleVersion;

public class PRProviderException extends RuntimeException
{
  private static final String VERSION =
    ModuleVersion.register
    ("$Id: PRProviderException.java 10898 2011-05-19 20:02:45Z BachirBerrachedi $");
  static final long serialVersionUID = -3387516993124229948L;

  public PRProviderException(String aMessage, Throwable aThrowable)
  {
    super(aMessage,aThrowable);
  }
}
