package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;

public class endsWith_080101__892637766402876601 extends pega_rules_string implements com.lanritec.belvarex.pub.runtime.Function {
/**
 * 
 * Returns whether the String ends with the provided suffix    For example,
 *   let str = 'Pegasystems' in:
 *  endsWith(str,"systems")           returns true
 *    endsWith(str,"Systems")           returns false -- notice case difference
 * @param str1
 *   The original string
 *   - **Type:** String
 
 * @param str2
 *   The suffix you wish to compare with the end of the string.
 *   - **Type:** String
 

*/



	private static final LogHelper oLog = new LogHelper(pega_rules_string.class);

	

public Object invoke(Object[] aArgs) throws Exception{

	 

// The boolean result is boxed when it is returned as Object.
boolean pzReturnValue = endsWith08_01_01 ( (java.lang.String)aArgs[0],(java.lang.String)aArgs[1]);

    

	return (Object) pzReturnValue;

}



    public static final boolean endsWith08_01_01(java.lang.String str1,java.lang.String str2){
    // The match is case-sensitive. A null str1 throws NullPointerException, and an empty suffix
    // always gives true.
    return str1.endsWith(str2);
}

	


private static final String[] pzMetadataString = {
						"endsWith",
				"RULE-UTILITY-FUNCTION STRING ENDSWITH #20180713T131441.593 GMT",
				"08-01-01",
				"20180713T131441.593 GMT",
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
