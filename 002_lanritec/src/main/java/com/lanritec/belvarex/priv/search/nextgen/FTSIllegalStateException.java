/*
 * FTSException subtype for an illegal state, built empty, from a message, from a message and
 * cause, or from a severity and message.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

public class FTSIllegalStateException extends FTSException
{
  static final public String COPYRIGHT = "Copyright (c) 2014 Example Vendor Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: FTSIllegalStateException.java 0 2019-10-10 14:59:50Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  public FTSIllegalStateException()
  {
  }

  public FTSIllegalStateException(String message)
  {
    super(message);
  }
  
  /**
   * Forwards to FTSException's severity constructor, which passes null as PRRuntimeException's
   * third argument.
   */
  public FTSIllegalStateException(int severity, String message)
  {
    super(severity, message);
  }

  public FTSIllegalStateException(String message, Throwable t)
  {
    super(message, t);
  }


}
