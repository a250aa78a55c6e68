package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.w3c.tools.crypt.Md5;

/**
 * Utility class for various cryptographic needs.
 */
public class PRCryptoUtils
{
  public static final String COPYRIGHT =
    "Copyright (c) 2004  Example Corp.";
  public static final String VERSION =
   ModuleVersion.register("$Id: PRCryptoUtils.java,v 1.8 2006/04/26 21:10:15 devuser3 Exp $");

  /**
   * Returns the MD5 digest of the String aString.
   * @param aString <code>String</code> The string whose digest is desired
   * @return <code>String</code> The digest of aString, or null if aString is null
   */
  public static final String digestString(String aString)
  {
    // A null input returns null instead of throwing.
    if (aString == null) return null;

    Md5   md5 = new Md5(aString);

    md5.processString();

    // The digest comes back as a String built by Md5.getStringDigest, not as raw bytes.
    return md5.getStringDigest();

  }
}
