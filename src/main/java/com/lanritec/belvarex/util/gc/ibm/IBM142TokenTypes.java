/*
 * Numbers every token kind used by the IBM 1.4.2 tokenizer and patterns, and names each kind in
 * TOKEN_DESCRS at the index equal to its number.
 */
package com.lanritec.belvarex.util.gc.ibm;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IBM142TokenTypes
{
	public static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: IBM142TokenTypes.java,v 1.1 2007/02/05 16:41:40 devuser Exp $");

	/**
	 * The constants run without gaps from 0 to 49 and are used directly as array indexes, so a new
	 * constant needs its name added at the same index in TOKEN_DESCRS.
	 */
	public static final int NEWLINE = 0;
	public static final int LT = 1;
	public static final int GT = 2;
	public static final int LSQRBRACE = 3;
	public static final int RSQRBRACE = 4;
	public static final int AF = 5;
	public static final int GC = 6;
	public static final int LPAREN = 7;
	public static final int RPAREN = 8;
	public static final int SLASH = 9;
	public static final int PERCENT = 10;
	public static final int COMMA = 11;

	public static final int COLON = 12;
	public static final int EQ = 13;
	public static final int PERIOD = 14;
	public static final int MS = 15;

	public static final int IN = 16;
	public static final int NEED = 17;
	public static final int BYTES = 18;
	public static final int ACTION = 19;

	public static final int MARK = 20;
	public static final int SWEEP = 21;
	public static final int COMPACT = 22;
	public static final int FREED = 23;

	public static final int ALLOCATION = 24;
	public static final int FAILURE = 25;
	public static final int MNG = 26;
	public static final int CYCLE = 27;

	public static final int STARTED = 28;
	public static final int COMPLETED = 29;
	public static final int SOFT = 30;
	public static final int WEAK = 31;

	public static final int FINAL = 32;
	public static final int PHANTOM = 33;
	public static final int REFS = 34;
	public static final int DATE = 35;

	public static final int INTEGER = 36;
	public static final int IDENTIFIER = 37;
	public static final int FREEING = 38;
	public static final int CLASS = 39;

	public static final int CON = 40;
	public static final int CONCURRENT = 41;
	public static final int TRACED = 42;
	public static final int FOREGROUND = 43;

	public static final int BACKGROUND = 44;
	public static final int STATE = 45;
	public static final int PLUS = 46;
	public static final int PI_IGNORE_THRU_NEWLINE = 47;

	public static final int JVMST = 48;
	public static final int JVMDG = 49;

	/**
	 * The order must mirror the constants: TOKEN_DESCRS[36] is "INTEGER" because INTEGER is 36.
	 * IBM142Token.getTokenType and getTokenDescrByType both rely on this, across all 50 entries.
	 */
	public static final String[] TOKEN_DESCRS =
		new String[] {
			"NEWLINE",
			"LT",
			"GT",
			"LSQRBRACE",
			"RSQRBRACE",
			"AF",
			"GC",
			"LPAREN",
			"RPAREN",
			"SLASH",
			"PERCENT",
			"COMMA",
			"COLON",
			"EQ",
			"PERIOD",
			"MS",
			"IN",
			"NEED",
			"BYTES",
			"ACTION",
			"MARK",
			"SWEEP",
			"COMPACT",
			"FREED",
			"ALLOCATION",
			"FAILURE",
			"MNG",
			"CYCLE",
			"STARTED",
			"COMPLETED",
			"SOFT",
			"WEAK",
			"FINAL",
			"PHANTOM",
			"REFS",
			"DATE",
			"INTEGER",
			"IDENTIFIER",
			"FREEING",
			"CLASS",
			"CON",
			"CONCURRENT",
			"TRACED",
			"FOREGROUND",
			"BACKGROUND",
			"STATE",
			"PLUS",
			"PI_IGNORE_THRU_NEWLINE",
			"JVMST",
			"JVMDG" };

}
