/*
 * Parses a pattern definition into a name, an array of token types and a parallel array of field
 * mappings. The name is the trimmed text before the first colon. The text between the first "{"
 * and the first "}" is split into tokens, and getTokenType turns each into a type using
 * TOKEN_DESCRS. A token written as TOKEN=FIELD also maps its position to the field type that
 * JRockitGCDetail.getFieldType returns for FIELD.
 */
package com.lanritec.belvarex.exec.internal.util.gc.jrockit;

import com.lanritec.belvarex.exec.internal.util.gc.Pattern;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class JRockitPattern extends Pattern implements JRockitGCData, JRockitGCTokenTypes {
	public static final String COPYRIGHT   = "Copyright (c) 2008  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: JRockitPattern.java 0 2019-10-10 14:59:04Z - $");

	public JRockitPattern(String aPatternDef) {
		super();

		mPatternDef = aPatternDef;

		// This call must come after the assignment, because parsing reads mPatternDef.
		parsePatternDefintion();
	}

	//
	// Implementation
	//

	private void parsePatternDefintion() {

		// Get the name
		int pos = mPatternDef.indexOf(":");
		mName = mPatternDef.substring(0, pos).trim();

		// Get the token pattern
		pos = mPatternDef.indexOf("{");
		int endPos = mPatternDef.indexOf("}");
		String tokenString = mPatternDef.substring(pos+1, endPos);
		// Commas, newlines, tabs and spaces all separate tokens, so "{A, B=X}" gives "A" and
		// "B=X".
		StringTokenizer st = new StringTokenizer(tokenString, ",\n\t ");
		List tokenList = new ArrayList();
		while(st.hasMoreTokens()) {
			tokenList.add(st.nextToken());
		}

		int tokenCount = tokenList.size();
		int[] tokens = new int[tokenCount];
		int[] mapping = new int[tokenCount];
		for (int i=0; i<tokenCount; i++) {
			String token = (String)tokenList.get(i);
			int fmt = -1;

			int ePos = token.indexOf("=");
			if (ePos > -1) {
				// (field) value in buffer has specific format/location
				String fieldMapTarget = token.substring(ePos+1);
				fmt = JRockitGCDetail.getFieldType(fieldMapTarget);
				token = token.substring(0,ePos);
			}
			tokens[i] = getTokenType(token, TOKEN_DESCRS);
			mapping[i] = fmt;
		}

		mTokenPattern = tokens;
		mPositionMapping = mapping;
		
		// Scans from the end for the last mapped position. If no token is mapped,
		// mIndexOfLastMappedField keeps its prior value.
		for(int i=mPositionMapping.length-1; i>=0; i--) {
			if(mPositionMapping[i] > -1) {
				mIndexOfLastMappedField = i;
				break;
			}
		}
	}

}
