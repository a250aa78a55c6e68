/*
 * Exception for JSP-related code; both constructors pass their message, and optionally a cause,
 * straight to PRRuntimeException without adding state.
 */
package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Exception to be thrown by JSP-related classes
 */
public class JSPRuntimeException extends PRRuntimeException 
{
  public static final String COPYRIGHT = "Copyright (c) 2004  Example Software Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: JSPRuntimeException.java 0 2019-10-10 14:59:55Z - $");  
    
  public JSPRuntimeException(String aMsgDescr)
  {
    super(aMsgDescr);
  }
  public JSPRuntimeException(String aMsgDescr, Throwable aCause)
  {
    super(aMsgDescr, aCause);
  }

  /**
   * Java serialization reads this ID even though it is package-private, so keep it unchanged for
   * compatibility.
   */
  static final long serialVersionUID = 1605070119251920000L;

}
