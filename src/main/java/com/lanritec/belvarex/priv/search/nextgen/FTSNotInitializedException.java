/*
 * FTSException subtype for use before initialization, built empty, from a message, or from a
 * message and cause, each forwarded to FTSException.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

public class FTSNotInitializedException extends FTSException
{
  static final public String COPYRIGHT = "Copyright (c) 2014 Example Vendor Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: FTSNotInitializedException.java 0 2019-10-10 14:59:50Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  public FTSNotInitializedException()
  {
  }

  public FTSNotInitializedException(String message)
  {
    super(message);
  }

  public FTSNotInitializedException(String message, Throwable t)
  {
    super(message, t);
  }


}
