/*
 * Declares an interface, extending GeneratedJava, whose single evaluate method returns a boolean.
 */
package com.lanritec.belvarex.pub.runtime;

public interface WhenBlock extends GeneratedJava
{
  public static final String COPYRIGHT = 
    "Copyright (c) 2003  Pegasystems Inc.";

  // Version string for this java
  public static final String VERSION = 
    "$Id: WhenBlock.java,v 1.5 2006/04/28 19:39:02 clinb Exp $";

  /**
   * Implementations may throw IndeterminateConditionalException instead of returning a result.
   */
  public boolean evaluate()
    throws IndeterminateConditionalException;

}
