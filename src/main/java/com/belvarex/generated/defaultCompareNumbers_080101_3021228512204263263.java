/*
 * Orders two strings as 32-bit integers for sorting, returning -1, 0 or 1. Nulls sort first, then
 * text that is not a whole int, and equal strings return 0 without parsing.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class defaultCompareNumbers_080101_3021228512204263263 extends pega_rules_sort implements Function {

	private static final LogHelper oLog = new LogHelper(pega_rules_sort.class);

	public Object invoke(Object[] aArgs) throws Exception {
		int pzReturnValue = defaultCompareNumbers08_01_01(
			(String) aArgs[0], 
			(String) aArgs[1]
		);
		return pzReturnValue;
	}

	public static final int defaultCompareNumbers08_01_01 (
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

	    if (value1.equals(value2)){
	        return 0;
	    }
	    
		Integer number1 = null;
		Integer number2 = null;
		
		try { 
			// Decimals such as "3.5" and values beyond the int range fail here and are treated as
			// non-numeric.
			number1 = new Integer(value1);
		} catch (NumberFormatException e) {
			// not an integer, stays null
		}
		try { 
			number2 = new Integer(value2);
		} catch (NumberFormatException e) {
			// not an integer, stays null
		}
		
	    // Two non-integer strings tie, and a single non-integer value sorts before any integer.
	    if (number1 == null && number2 == null) {
	        return 0;
	    } else if (number1 == null) {
	        return -1;
	    } else if (number2 == null){
	        return 1;
	    }

	    // Values compare as ints, so "007" and "7" tie although the strings differ.
	    if (number1.intValue() == number2.intValue()){
	        return 0;
	    }
		    
		// Example: "10" against "9" gives 1, not the negative result a text comparison would give.
		if (number1.intValue() > number2.intValue()){
			return 1;
			} else {
			return -1;
		}
	}

	private static final String[] pzMetadataString = {
		"defaultCompareNumbers",
		"RULE-UTILITY-FUNCTION SORT DEFAULTCOMPARENUMBERS #20180713T131441.572 GMT",
		"08-01-01",
		"20180713T131441.572 GMT",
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
