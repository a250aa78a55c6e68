package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;

public class equals_080101__7386828787314545935 extends pega_rules_string implements com.lanritec.belvarex.pub.runtime.Function {
/**
 * 
 * Compares two strings. The result is true if and only if neither argument is null 
 *and both represent the same sequence of characters.
 * @param str1
 *   First string to be compared.
 *   - **Type:** String
 
 * @param str2
 *   Second string to be compared.
 *   - **Type:** String
 

*/



	private static final LogHelper oLog = new LogHelper(pega_rules_string.class);

	

public Object invoke(Object[] aArgs) throws Exception{

	 

// Both arguments are passed through unchanged, and the result is boxed when returned.
boolean pzReturnValue = equals08_01_01 ( (java.lang.String)aArgs[0],(java.lang.String)aArgs[1]);

    

	return (Object) pzReturnValue;

}



    public static final boolean equals08_01_01(java.lang.String str1,java.lang.String str2){
	// Two null arguments compare as false, unlike Objects.equals, which would return true.
	if (str1 != null && str2 != null) {
			return str1.equals(str2);
	} else {
		return false;
	}
}

	


private static final String[] pzMetadataString = {
						"equals",
				"RULE-UTILITY-FUNCTION STRING EQUALS #20180713T131441.596 GMT",
				"08-01-01",
				"20180713T131441.596 GMT",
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
