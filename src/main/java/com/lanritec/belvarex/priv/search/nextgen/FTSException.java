/*
 * Base of the FTS exceptions, extending PRRuntimeException; each FTS subclass builds through one
 * of these four constructors.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

public class FTSException extends PRRuntimeException
{
  static final public String COPYRIGHT = "Copyright (c) 2014 Example Vendor Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: FTSException.java 0 2019-10-10 14:59:50Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  public FTSException()
  {
  }

  public FTSException(String message)
  {
    super(message);
  }

  public FTSException(String message, Throwable t)
  {
    super(message, t);
  }
  
  /**
   * Passes null as PRRuntimeException's third argument; the illegal-state and master-not-available
   * subclasses reach it through their severity constructors.
   */
  public FTSException(int severity, String message)
  {
	  super(severity, message, null);
  }

}
