/*
 * Declares the callbacks of a method-by-method generator that also extends
 * GenericAssemblerValidator: header, access, body by index, finish, absent, versioned header and
 * finish, init and close. It adds getters for a primary page class, an interface name and a
 * constructor body.
 */
package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface JavaGenerator extends GenericAssemblerValidator
{
  public static final String VERSION = ModuleVersion.register("$Id: JavaGenerator.java 0 2019-10-10 14:59:55Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
  /**
   * These byte codes share the type methodAccess returns, but as plain bytes nothing forces
   * methodAccess to return only them.
   */
  public static final byte DEFERRED = 0;
  
  public static final byte PRIMARY = 1;
  public static final byte SUPPORT = 2;
  
  public abstract String getDefinedPrimaryPageClass();
  
  public abstract String getInterfaceName();
  
  public abstract String getConstructorBody();
  
  public abstract void methodCall(String aMethodName, ExpressionMap aArguments);
  
  public abstract void methodHeader();
  
  public abstract byte methodAccess(ExpressionMap aArguments);
  
  public abstract void methodBody(int aIndex);
  
  public abstract void methodAbsent(String aMethodName);
  
  public abstract void methodFinish();
  
  public abstract void methodCallVersion(String aMethodName);
  
  public abstract String methodVersionHeader(int aVersion);
  
  public abstract void methodVersionFinish(int aVersion);
  
  public abstract void methodInit();
  
  public abstract void methodClose();
}
