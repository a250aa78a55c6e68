/*
 * Error type for a failed initialization, extending PRRuntimeError. One constructor takes a
 * message, the other a message and a cause, and each passes them straight to the superclass.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;

/**
 * Thrown when initialization fails.
 * 
 *
 */
public class InitializationFailedError extends PRRuntimeError 
{   
  /**
   * A fixed serialVersionUID keeps the serialized form's identity stable across recompiles.
   */
  private static final long serialVersionUID = 4683935203123472450L;

  public static final String COPYRIGHT =
    "Copyright (c) 2005  Example Vendor Co.";

  public static final String VERSION = ModuleVersion.register("$Id: InitializationFailedError.java 0 2019-10-10 14:59:53Z - $");  

  private static final LogHelper logHelper = new LogHelper(InitializationFailedError.class);

  public InitializationFailedError(String aMessage)
  {
    super(aMessage);
  }
  
  public InitializationFailedError(String aMessage, Throwable aCause)
  {
	    super(aMessage, aCause);
  }  
}
