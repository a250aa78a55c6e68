/*
 * Surrogate checks on UTF-16 chars: whether one char is a high surrogate, and whether a high and
 * low char form a valid pair.
 */
package com.lanritec.belvarex.exec.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface UTF8StreamUtils
{
  static final String VERSION = ModuleVersion.register("$Id: UTF8StreamUtils.java 28680 2012-06-04 11:39:03Z DevUserTwo $");
  
  public abstract boolean isHighSurrogate(char aChar);
  
  public abstract boolean isValidSurrogatePair(char aHigh, char aLow);
}
