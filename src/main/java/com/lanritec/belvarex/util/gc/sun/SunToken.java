package com.lanritec.belvarex.util.gc.sun;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.util.gc.Token;

public class SunToken extends Token implements SunGCTokenTypes {

  public static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: SunToken.java,v 1.2 2007/02/07 16:26:51 jsmith Exp $");

  /**
   * @return The token description followed by a comma; newlines are shown as NEWLINE.
   */
  @Override
  public String toString() {
    // Type 0 is the newline token; it is printed as text plus a line break so dumps follow the
    // log's lines.
    if (type == 0)
      return "NEWLINE,\n";
    return getTokenDesc() + ",";
  }

  /**
   * @return The plain text (English) description of this token.
   */
  public String getTokenDesc() {
    return getTokenDescrByType(type);
  }

  /**
   * @param aType
   * @return The plain text (English) description of this token's int type.
   */
  public static String getTokenDescrByType(int aType) {
    // Types outside the TOKEN_DESCRS range, including negatives, give "???" instead of an index
    // exception.
    if (aType >= 0 && aType < TOKEN_DESCRS.length)
      return TOKEN_DESCRS[aType];
    else
      return "???";
  }

  /**
   * @param s
   * @return The integer constant pertaining to the argument small descriptor.
   */
  public static int getTokenType(String s) {
    // Linear search returns the first equal description, or -1 when none matches. The match is
    // case-sensitive.
    for (int i = 0; i < TOKEN_DESCRS.length; i++) {
      if (TOKEN_DESCRS[i].equals(s))
        return i;
    }
    return -1;
  }

}
