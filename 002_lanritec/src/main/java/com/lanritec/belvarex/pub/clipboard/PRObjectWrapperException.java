/*
 * Exception whose two constructors hand a message, and optionally a causing Throwable, straight to
 * PRException without adding anything.
 */
package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * Exception to be thrown by PRObjectWrapper instances.
 */
public class PRObjectWrapperException extends PRException
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Acme Software Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: PRObjectWrapperException.java 0 2019-10-10 14:59:53Z - $");
  /**
   * Same serialization identifier as NoSuchReferenceException; changing it breaks deserialization
   * of earlier serialized instances.
   */
  static final long serialVersionUID = 1605070119251920000L;

  public PRObjectWrapperException(String msg)
  {
    super(msg);
  }

  public PRObjectWrapperException(String msg, Throwable th)
  {
    super(msg, th);
  }


}
