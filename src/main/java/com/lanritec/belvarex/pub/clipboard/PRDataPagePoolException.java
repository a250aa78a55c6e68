/*
 * Declares a PRException subtype that carries only a detail message, which its single constructor
 * passes unchanged to the superclass.
 */
package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * Thrown for problems with the data page pool.
 */
public class PRDataPagePoolException extends PRException
{
  static private final String VERSION = ModuleVersion.register("$Id: PRDataPagePoolException.java 46456 2013-02-15 09:21:42Z AlexBrown $");

  /**
   * Changing this value stops instances serialized under the current value from deserializing.
   */
  private static final long serialVersionUID = 1L;

  public PRDataPagePoolException(String message)
  {
    super(message);
  }
}
