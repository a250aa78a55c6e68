/*
 * Numbers the token kinds of a Sun GC log plus two pattern-only markers, and names each one in
 * TOKEN_DESCRS at the same index. SunGCParser compares Token.getType() against these codes while
 * matching each Pattern's integer array. It treats NEWLINE as a line boundary and stops at EOF.
 */
package com.lanritec.belvarex.util.gc.sun;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface SunGCTokenTypes {

   String COPYRIGHT = "Copyright (c) 2007  Example Software Co.";
   String VERSION = ModuleVersion.register("$Id: SunGCTokenTypes.java,v 1.1 2007/02/05 16:40:59 devuser Exp $");

   /**
    * drainRestOfLine consumes through the first NEWLINE, and findPhrase gives up after 30 of them
    * (MAX_SKIP_LINES).
    */
   public static final int NEWLINE = 0;
   public static final int IDENTIFIER = 1;
   public static final int INTEGER = 2;
   public static final int DOUBLE = 3;
   public static final int LSQRBRACE = 4;
   public static final int RSQRBRACE = 5;
   public static final int LPAREN = 6;
   public static final int RPAREN = 7;
   public static final int ARROW = 8;
   public static final int COMMA = 9;
   public static final int COLON = 10;
   public static final int K = 11;
   public static final int SECS = 12;
   public static final int LCRBRACE = 13;
   public static final int RCRBRACE = 14;
   public static final int PERCENT = 15;
   public static final int EQ = 16;
   public static final int SPACE = 17;
   public static final int TOTAL = 18;
   public static final int USED = 19;
   public static final int BEFORE = 20;
   public static final int AFTER = 21;
   public static final int HEAP = 22;
   public static final int FULL = 23;
   public static final int GC = 24;
   public static final int INVOCATIONS = 25;
   public static final int HEX = 26;
   public static final int GENERATION = 27;
   public static final int DESIRED_SURVIVOR_SPACE = 28;
   public static final int BYTES = 29;
   public static final int NEW_THRESHOLD = 30;
   public static final int DASH = 31;
   public static final int AGE = 32;
   public static final int EOF = 33;
   public static final int CMS_INITIAL_MARK = 34;
   public static final int CMS_CONCURRENT_MARK = 35;
   public static final int CMS_CONCURRENT_PRECLEAN = 36;
   public static final int CMS_CONCURRENT_SWEEP = 37;
   public static final int CMS_CONCURRENT_RESET = 38;

   // Special Pattern Items...
   public static final int PI_IGNORE_UNTIL_TARGET_END = 39;
   /**
    * In a pattern, this marker opens a phrase made of the following codes up to
    * PI_IGNORE_UNTIL_TARGET_END, which must follow or getPhrase runs off the array. match and
    * populateEvent skip ahead until the phrase appears, then still check the phrase codes one by
    * one as regular items.
    */
   public static final int PI_IGNORE_UNTIL = 40;

   /**
    * Indexed by token code: 41 entries from NEWLINE (0) to PI_IGNORE_UNTIL (40).
    */
   public static final String[] TOKEN_DESCRS = {
      "NEWLINE",
      "IDENTIFIER",
      "INTEGER",
      "DOUBLE",
      "LSQRBRACE",
      "RSQRBRACE",
      "LPAREN",
      "RPAREN",
      "ARROW",
      "COMMA",
      "COLON",
      "K",
      "SECS",
      "LCRBRACE",
      "RCRBRACE",
      "PERCENT",
      "EQ",
      "SPACE",
      "TOTAL",
      "USED",
      "BEFORE",
      "AFTER",
      "HEAP",
      "FULL",
      "GC",
      "INVOCATIONS",
      "HEX",
      "GENERATION",
      "DESIRED_SURVIVOR_SPACE",
      "BYTES",
      "NEW_THRESHOLD",
      "DASH",
      "AGE",
      "EOF",
      "CMS_INITIAL_MARK",
      "CMS_CONCURRENT_MARK",
      "CMS_CONCURRENT_PRECLEAN",
      "CMS_CONCURRENT_SWEEP",
      "CMS_CONCURRENT_RESET",
      // Special Pattern Items
      "PI_IGNORE_UNTIL_TARGET_END",
      "PI_IGNORE_UNTIL"
   };

}
