/*
 * Numbers each kind of token that the verbose-GC tokenizer emits and the parser's patterns match
 * on, with a parallel array of names used to print tokens and to map names back to numbers.
 */
package com.lanritec.belvarex.exec.internal.util.gc.jrockit;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface JRockitGCTokenTypes 
{
    public final static String COPYRIGHT =	"Copyright (c) 2008  Example Software Corp." ;

	public static final String VERSION = ModuleVersion.register("$Id: JRockitGCTokenTypes.java 0 2019-10-10 14:59:04Z - $");

    static final int NEWLINE = 0;
    static final int LSQBR = 1;
    static final int RSQBR = 2;
    static final int LPAREN = 3;
    static final int RPAREN = 4;
    static final int IDENTIFIER = 5;
    static final int INTEGER = 6;
    static final int DOUBLE = 7;
    static final int DASH = 8;
    static final int ARROW = 9;
    static final int LOCAL_DATE = 10;
    static final int K = 11;
    static final int MS = 12;
    static final int MEMORY = 13;
    static final int COLON = 14;
    static final int COMMA = 15;
    static final int GC = 16;
    static final int NURSERY_GC = 17;
    /**
     * When the parser finds no matching pattern and sees EOF or no token at all, it stops instead
     * of draining another line.
     */
    static final int EOF = 18;
    static final int UNKNOWN = 19;

    /**
     * A name's index must equal its constant's value, because getTokenDesc indexes this array by
     * type and a name that is not found looks up to -1.
     */
    static final String[] TOKEN_DESCRS =
    {
       "NEWLINE",
       "LSQBR",
       "RSQBR",
       "LPAREN",
       "RPAREN",
       "IDENTIFIER",
       "INTEGER",
       "DOUBLE",
       "DASH",
       "ARROW",
       "LOCAL_DATE",
       "K",
       "MS",
       "MEMORY",
       "COLON",
       "COMMA",
       "GC",
       "NURSERY_GC",
       "EOF",
       "UNKNOWN"
    };
}
