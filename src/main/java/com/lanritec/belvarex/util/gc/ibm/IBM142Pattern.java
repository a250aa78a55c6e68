/*
 * Turns a text definition into a token pattern: a name before the colon, then a list in braces of
 * token names, each optionally followed by "=FIELD". The constructor parses at once and fills the
 * fields inherited from Pattern: the name, the token types, a position-to-field mapping and the
 * index of the last mapped position. Token names are resolved against the IBM142TokenTypes
 * descriptions, and field names through IBM142GCDetail.getFieldType.
 */
package com.lanritec.belvarex.util.gc.ibm;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.util.gc.Pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class IBM142Pattern extends Pattern implements IBM142GCData, IBM142TokenTypes
{
	public static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: IBM142Pattern.java,v 1.1 2007/02/05 16:41:40 devuser Exp $");

	/**
	 * A definition with no ':' or no '}' makes substring throw StringIndexOutOfBoundsException,
	 * because indexOf returns -1.
	 */
	public IBM142Pattern(String aPatternDef)
	{
		mPatternDef = aPatternDef;
		parsePatternDefintion();
	}

	/**
	 * Parses a definition of the form "NAME: { TOKEN[=FIELD], ... }" into
	 * token types and the field each token position is mapped to (-1 if none).
	 */
	private void parsePatternDefintion()
	{
		int pos = mPatternDef.indexOf(":");
		mName = mPatternDef.substring(0, pos).trim();
		pos = mPatternDef.indexOf("{");
		int endPos = mPatternDef.indexOf("}");
		String tokenString = mPatternDef.substring(pos + 1, endPos);
		// Commas and whitespace all act as separators, so "LT,INTEGER" and "LT INTEGER" split the
		// same way and empty entries disappear.
		StringTokenizer st = new StringTokenizer(tokenString, ",\n\t ");
		List tokenList = new ArrayList();
		while (st.hasMoreTokens())
		{
			tokenList.add(st.nextToken());
		}
		int tokenCount = tokenList.size();
		int tokens[] = new int[tokenCount];
		int mapping[] = new int[tokenCount];
		for (int i = 0; i < tokenCount; i++)
		{
			String token = (String) tokenList.get(i);
			int fmt = -1;

			// For "X: { LT, INTEGER=F, GT }" the token types become LT, INTEGER, GT and the
			// mapping becomes -1, getFieldType("F"), -1.
			int ePos = token.indexOf("=");
			if (ePos > -1)
			{
				String fieldMapTarget = token.substring(ePos + 1);
				fmt = IBM142GCDetail.getFieldType(fieldMapTarget);
				token = token.substring(0, ePos);
			}
			tokens[i] = getTokenType(token, TOKEN_DESCRS);
			mapping[i] = fmt;
		}
		mTokenPattern = tokens;
		mPositionMapping = mapping;
		// Scans from the end for the highest mapped position, which is 1 in that example; if no
		// position is mapped, the field keeps whatever value it already had.
		for (int i = mPositionMapping.length - 1; i >= 0; i--)
		{
			if (mPositionMapping[i] > -1)
			{
				mIndexOfLastMappedField = i;
				break;
			}
		}
	}
	
}
