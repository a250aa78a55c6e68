/*
 * Tests whether a string is null or holds only whitespace, returning true in either case and false
 * when anything above a space remains after trimming.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class pxIsBlank_080101__6861251934438192481 extends pega_rules_string implements Function {

	private static final LogHelper oLog = new LogHelper (pega_rules_string.class);

	/**
	 * pxIsBlank pxIsBlank08.01.01  @StringText @AccessMode
	 */
	public Object invoke(Object aArgs[]) throws Exception {

		boolean pzReturnValue = pxIsBlank08_01_01((String) aArgs[0]); // String
		return Boolean.valueOf(pzReturnValue);
	}

	public static final boolean pxIsBlank08_01_01(final String inputString) {

		if (inputString == null) {
			return true;
		} else if (inputString.trim().length() == 0) {
			return true;
		}
		return false;
	}

	private static final String[] pzMetadataString = new String[] {
			 "pxIsBlank"        // pzRuleName
          , "RULE-UTILITY-FUNCTION STRING PXISBLANK--(STRING) #20180713T131442.755 GMT"        // pzRuleKey
          , "08-01-01"        // pzVersion
          , "20180713T131442.755 GMT"        // pzVersionDate
          , "Pega-RULES"        // pzRuleSetName
          , "Final"        // pzAvailableState
	};

	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	/**
	 * Returns the metadata entries at index 4 and 2 as a new array.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }
}
