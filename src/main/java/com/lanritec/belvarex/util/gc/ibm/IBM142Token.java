/*
 * Token type for the IBM 1.4.2 log, handed out by the tokenizer's pool. Its integer type maps to a
 * name through TOKEN_DESCRS, both for readable dumps and for looking a type up by name.
 */
package com.lanritec.belvarex.util.gc.ibm;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.util.gc.Token;

/**
 * Represents a generic token in the IBM 142 GC log
 */
public class IBM142Token extends Token implements IBM142TokenTypes
{
	public static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: IBM142Token.java,v 1.1 2007/02/05 16:41:41 devuser Exp $");

	public String toString()
	{
		// The line break after NEWLINE makes a dump of the token stream keep the log's line
		// layout.
		if(type == NEWLINE)
		{
			return "NEWLINE,\n";
		}
		return getTokenDesc() + ",";
	}

	public String getTokenDesc()
	{
		return getTokenDescrByType(type);
	}
	
	/**
	 * Out-of-range types, such as the -1 that a failed getTokenType returns, print as "???".
	 */
	public static String getTokenDescrByType(int aType)
	{
		if(aType >= 0 && aType < TOKEN_DESCRS.length)
		{
			return TOKEN_DESCRS[aType];
		}
		return "???";
	}

	/**
	 * Exact, case-sensitive linear search, so "integer" gives -1 while "INTEGER" gives 36.
	 */
	public static int getTokenType(String s)
	{
		for (int i = 0; i < TOKEN_DESCRS.length; i++)
		{
			if (TOKEN_DESCRS[i].equals(s))
			{
				return i;
			}
		}
		return -1;
	}
}
