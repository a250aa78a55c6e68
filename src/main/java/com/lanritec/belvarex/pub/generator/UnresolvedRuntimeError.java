package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Exception to be thrown when a runtime error occurs in resolving a 'name defined at runtime' (or a propertyref defined at runtime).
 */
public class UnresolvedRuntimeError extends UnresolvedAssemblyError
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: UnresolvedRuntimeError.java 0 2019-10-10 14:59:55Z - $");

  /**
   * Since this extends UnresolvedAssemblyError, handlers that catch the parent also receive these
   * runtime-resolution failures.
   */
  public UnresolvedRuntimeError(String aMsgDescr)
  {
    super(aMsgDescr);
  }
  public UnresolvedRuntimeError(String aMsgDescr, Throwable aCause)
  {
    super(aMsgDescr, aCause);
  }

  /**
   * This value differs from the parent's id. Changing it breaks deserialization of instances
   * written under the current value.
   */
  static final long serialVersionUID = 1605070117251920000L;

}
