/*
 * Orders two strings without regard to case for sorting, with null values placed first and two
 * nulls treated as equal.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class defaultCompareStrings_080101_2130574747875291844 extends pega_rules_sort implements Function {

	private static final LogHelper oLog = new LogHelper(pega_rules_sort.class);

	/**
	 * Arguments are cast to String by position, so a non-string argument throws
	 * ClassCastException.
	 */
	public Object invoke(Object[] aArgs) throws Exception {
		int pzReturnValue = defaultCompareStrings08_01_01(
			(String) aArgs[0], 
			(String) aArgs[1]
		);
		return pzReturnValue;
	}

	public static final int defaultCompareStrings08_01_01 (
		String value1,
		String value2
	)
	{
		if (value1 == null && value2 == null) {
	        return 0;
	    } else if (value1 == null) {
	        return -1;
	    } else if (value2 == null) {
	        return 1;
	    }
	    
		// Unlike the null branches, this can return any negative or positive int, not just -1 or
		// 1; for example "apple" against "BANANA" is negative because case is folded first.
		return value1.compareToIgnoreCase(value2);
	}

	private static final String[] pzMetadataString = {
		"defaultCompareStrings",
		"RULE-UTILITY-FUNCTION SORT DEFAULTCOMPARESTRINGS #20180713T131441.579 GMT",
		"08-01-01",
		"20180713T131441.579 GMT",
		"Pega-RULES",
		"Final"
	};


	/**
	 * @see com.lanritec.belvarex.pub.runtime.Function#pzGetMetaData()
	 */
	public final String[] pzGetMetaData(){
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion(){
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}
}
