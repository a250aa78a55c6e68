/*
 * Exception for unsuitable configuration, extending PRException. It keeps its message in its own
 * field rather than passing it to the superclass, and getMessage returns that field.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * Thrown when configuration is not appropriate  
 * 
 *
 */
public class InvalidConfigurationException extends PRException 
{  
  public static final String COPYRIGHT =
    "Copyright (c) 2003  Example Vendor Co.";

  public static final String VERSION = ModuleVersion.register("$Id: InvalidConfigurationException.java 0 2019-10-10 14:59:53Z - $");  

  
  private static final long serialVersionUID = 1419599068032682989L;
  private String mMessage; 

  public InvalidConfigurationException(String aMessage)
  {
    mMessage = aMessage;
  }
  
  public InvalidConfigurationException(String aMessage, Throwable aCause)
  {
	mMessage = aMessage;  
    // The cause is attached after construction with initCause, which a Throwable allows only once,
    // so it cannot be replaced later.
    initCause(aCause);
  }  
  
    @Override
    public String getMessage(){
    // Returns only the stored message, which may be null; any message held by the superclass is
    // ignored.
    return mMessage;
  }
}
