package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;

public class equalsIgnoreCase_080101__6346325540566400749 extends pega_rules_string implements com.lanritec.belvarex.pub.runtime.Function {
/**
 * 
 * Compares two strings to see if they are alphabetically identical without respect to case. 
 *For example, 'adam' and 'Adam' would return true with this function, as would 'JAVA' and 'jaVa'.
 * @param str1
 *   First string to be compared.
 *   - **Type:** String
 
 * @param str2
 *   Second string to be compared.
 *   - **Type:** String
 

*/



	private static final LogHelper oLog = new LogHelper(pega_rules_string.class);

	

public Object invoke(Object[] aArgs) throws Exception{

	 

// Both arguments are passed through as given; null is handled inside the function rather than
// here.
boolean pzReturnValue = equalsIgnoreCase08_01_01 ( (java.lang.String)aArgs[0],(java.lang.String)aArgs[1]);

    

	return (Object) pzReturnValue;

}



    public static final boolean equalsIgnoreCase08_01_01(java.lang.String str1,java.lang.String str2){
	// If either argument is null the result is false, even when both are null; no exception is
	// thrown.
	if (str1 != null && str2 != null) {
			return str1.equalsIgnoreCase(str2);
	} else {
		return false;
	}
}

	


private static final String[] pzMetadataString = {
						"equalsIgnoreCase",
				"RULE-UTILITY-FUNCTION STRING EQUALSIGNORECASE #20180713T131441.600 GMT",
				"08-01-01",
				"20180713T131441.600 GMT",
				"Pega-RULES",
				"Yes"
			  };

public final String[] pzGetMetaData() {
	return pzMetadataString;
}

public static String [] getRuleSetForUnqualifiedVersion(){
	return new String[] { pzMetadataString[4], pzMetadataString[2] };
}


}
