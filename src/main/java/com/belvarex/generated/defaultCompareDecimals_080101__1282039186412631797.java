/*
 * Orders two strings as double-precision numbers for sorting, returning -1, 0 or 1. Nulls sort
 * first, then text that does not parse as a number, and equal strings return 0 before any parsing.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class defaultCompareDecimals_080101__1282039186412631797 extends pega_rules_sort implements Function {

	private static final LogHelper oLog = new LogHelper(pega_rules_sort.class);

	public Object invoke(Object[] aArgs) throws Exception {
		int pzReturnValue = defaultCompareDecimals08_01_01(
			(String) aArgs[0], 
			(String) aArgs[1]
		);
		return pzReturnValue;
	}

	public static final int defaultCompareDecimals08_01_01 (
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
	    
		Double number1 = null;
		Double number2 = null;
		
		// Parsing uses Java's double syntax, so "1e3" reads as 1000.0 and equals "1000" below.
		try { 
			number1 = new Double(value1);
		} catch (NumberFormatException e) {
			// not a number, stays null
		}
		try { 
			number2 = new Double(value2);
		} catch (NumberFormatException e) {
			// not a number, stays null
		}
		
	    // Two non-numeric strings tie, and a single non-numeric value sorts before any number.
	    if (number1 == null && number2 == null) {
	        return 0;
	    } else if (number1 == null) {
	        return -1;
	    } else if (number2 == null){
	        return 1;
	    }

	    // Compares the boxed values, so "2.50" and "2.5" tie even though the strings differ.
	    if (number1.equals(number2)){
	        return 0;
	    }
		    
		// Example: "10" against "9" gives 1, where a text comparison would put "10" first.
		if (number1.doubleValue() > number2.doubleValue()){
			return 1;
			} else {
			return -1;
		}
	}

	private static final String[] pzMetadataString = {
		"defaultCompareDecimals",
		"RULE-UTILITY-FUNCTION SORT DEFAULTCOMPAREDECIMALS #20180713T131441.569 GMT",
		"08-01-01",
		"20180713T131441.569 GMT",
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
