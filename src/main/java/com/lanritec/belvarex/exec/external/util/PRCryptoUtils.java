/*
 * Digest and JCE report contract: strings are digested with a default algorithm or one picked by
 * the codes below.
 */
package com.lanritec.belvarex.exec.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface PRCryptoUtils
{
  static final String VERSION = ModuleVersion.register("$Id: PRCryptoUtils.java 199677 2016-06-22 10:27:59Z DevUserFive $");
  
  /**
   * Algorithm codes for digestString; they are not consecutive, so match these constants rather
   * than ranges.
   */
  public static final int USE_MD5 = 1;
  public static final int USE_SHA1 = 2;
  public static final int USE_SHA256 = 5;
  public static final int USE_SHA512 = 6;
  public static final int USE_BCRYPT = 7;
  
  public abstract String formatJCECapabilityInfo();
  
  public abstract String formatJCESummaryCapabilityInfo();
  
  public abstract String digestString(String aValue);
  
  public abstract String digestString(String aValue, int aAlgorithm);
}
