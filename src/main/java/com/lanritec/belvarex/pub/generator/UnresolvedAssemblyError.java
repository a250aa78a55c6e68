package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;

/**
 * Exception to be thrown when a 'name defined at runtime' (or a propertyref defined at runtime) cannot be resolved.
 */
public class UnresolvedAssemblyError extends PRRuntimeError
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: UnresolvedAssemblyError.java 0 2019-10-10 14:59:55Z - $");

  /**
   * This is an Error subtype, not an Exception, so ordinary catch (Exception) blocks will not
   * intercept it.
   */
  public UnresolvedAssemblyError(String aMsgDescr)
  {
    super(aMsgDescr);
  }
  public UnresolvedAssemblyError(String aMsgDescr, Throwable aCause)
  {
    super(aMsgDescr, aCause);
  }

  /**
   * This class and JSPRuntimeException use the same serialVersionUID value. That is harmless,
   * because the id is only checked per class.
   */
  static final long serialVersionUID = 1605070119251920000L;

}
