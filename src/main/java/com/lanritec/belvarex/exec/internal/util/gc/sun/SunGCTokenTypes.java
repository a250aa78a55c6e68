/*
 * Defines the integer codes for the token types of a Sun GC log, which SunGCParser implements to
 * use unqualified when matching and draining tokens. Each code is the index of its name in
 * TOKEN_DESCRS. A new type must therefore take the next free value and have its name appended at
 * that same position.
 */
package com.lanritec.belvarex.exec.internal.util.gc.sun;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 *
 * This interface specifies the token types we recognize at the lexer level.
 * The constants are self explanatory. Each token type's value is the index
 * of its text descriptor in TOKEN_DESCRS.
 *
 *
 */
public interface SunGCTokenTypes
{
    public static final String COPYRIGHT = "Copyright (c) 2007  Sample Vendor Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: SunGCTokenTypes.java 0 2019-10-10 14:59:04Z - $");
    
    /**
     * The parser counts these tokens to limit a skip search to 30 lines, and it drains an
     * unrecognized line up to and including one.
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
    /**
     * getNextEvent treats this token, or having no token left, as the end of the log. It first
     * returns any pending concurrent events merged into one composite event.
     */
    public static final int EOF = 33;
    public static final int CMS_INITIAL_MARK = 34;
    public static final int CMS_CONCURRENT_MARK = 35;
    public static final int CMS_CONCURRENT_PRECLEAN = 36;
    public static final int CMS_CONCURRENT_SWEEP = 37;
    public static final int CMS_CONCURRENT_RESET = 38;
    public static final int CMS_CONCURRENT_ABORTABLE_PRECLEAN = 39;
    public static final int CMS_REMARK = 40;
    public static final int ABORT = 41;

    /**
     * In a pattern, this closes the skip phrase opened by PI_IGNORE_UNTIL. getPhrase scans forward
     * for it, so one must follow each PI_IGNORE_UNTIL. With [PI_IGNORE_UNTIL, COLON,
     * PI_IGNORE_UNTIL_TARGET_END], tokens are skipped up to the next COLON, which is then matched
     * as usual.
     */
    public static final int PI_IGNORE_UNTIL_TARGET_END = 42;
    public static final int PI_IGNORE_UNTIL = 43;
    /**
     * SLASH takes its value after the two pattern instructions, so its name is the last entry in
     * TOKEN_DESCRS, at index 44.
     */
    public static final int SLASH =44;

    // Constants descriptive to the token types
    public static final String[] TOKEN_DESCRS = new String[] {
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
        "CMS_CONCURRENT_ABORTABLE_PRECLEAN",
        "CMS_REMARK",
        "ABORT",
        "PI_IGNORE_UNTIL_TARGET_END",
        "PI_IGNORE_UNTIL",
        "SLASH"
    };
}
