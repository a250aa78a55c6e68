package com.lanritec.belvarex.exec.internal.util.gc.sun;

import com.lanritec.belvarex.exec.internal.util.gc.Token;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Sun GC implementation of the <code>Token</code> abstract class.
 */
public class SunToken extends Token implements SunGCTokenTypes
{
  public static final String COPYRIGHT = "Copyright (c) 2007  Sample Software Ltd.";
  public static final String VERSION =
    ModuleVersion.register("$Id: SunToken.java 0 2019-10-10 14:59:04Z - $");

  /**
   * Returns a string representation of the <code>Token</code>.
   * @return Object of type <code>String</code>.
   */
  @Override
  public String toString ()
  {
    // Type 0 is the newline token. It prints a line break, so the output follows the lines of the
    // log.
    if (type==0) {
      return ("NEWLINE"+",\n");
    } else {
      return (getTokenDesc()+",");
    }
  }

  /**
   * Returns the textual description of the token.
   */
  @Override
  public String getTokenDesc ()
  {
    return getTokenDescrByType(type);
  }

  /**
   * Returns the token description for the given <code>Token</code> type.
   * @param aType <code>Token</code> type whose description is requested.
   */
  public static String getTokenDescrByType (int aType)
  {
    // Out-of-range types, including -1, give "???" instead of throwing.
    if (aType >= 0 && aType < TOKEN_DESCRS.length) {
      return TOKEN_DESCRS[aType];
    }

    return "???";
  }

  /**
   * Returns the type of the token based on a token description.
   * @param s Description of the token whose type is requested.
   */
  public static int getTokenType (String s)
  {
    // Returns the first equal description. Types that share a description, such as 27, always
    // resolve to the lower index.
    for (int i=0; i<TOKEN_DESCRS.length; i++) {
      if (TOKEN_DESCRS[i].equals(s)) return i;
    }
    return -1; // Not found
  }

}
