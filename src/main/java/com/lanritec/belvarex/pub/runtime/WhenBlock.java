/*
 * Adds to GeneratedJava a single boolean evaluate method for implementers to supply.
 */
package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface WhenBlock
  extends GeneratedJava
{
  public static final String VERSION = ModuleVersion.register("$Id: WhenBlock.java 0 2019-10-10 14:59:56Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";
  
  /**
   * Besides true or false, evaluate may end with the checked IndeterminateConditionalException,
   * which each caller must catch or declare.
   */
  public abstract boolean evaluate()
    throws IndeterminateConditionalException;
}
