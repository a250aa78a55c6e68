/*
 * Encodes a single string for use as a URL parameter by delegating to StringUtils.encodeURL.
 * invoke casts the one positional argument and returns the encoded string.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.util.StringUtils;

public class encodeURLParameter_080101_320337465515853210 extends pega_rules_utilities implements com.lanritec.belvarex.pub.runtime.Function {
/**
 * 
 * Encodes the URL Parameter and returns the encoded parameter.
 * @param strParamterValue
 *   Paramter Value
 *   - **Type:** String
 

*/



	private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

	

public Object invoke(Object[] aArgs) throws Exception{

	 

// A non-String argument throws ClassCastException here; otherwise the value goes unchanged to
// StringUtils.
java.lang.String pzReturnValue = encodeURLParameter08_01_01 ( (java.lang.String)aArgs[0]);

    

	return (Object) pzReturnValue;

}



    public static final java.lang.String encodeURLParameter08_01_01(java.lang.String strParamterValue){
    return  StringUtils.encodeURL(strParamterValue);
}

	


private static final String[] pzMetadataString = {
						"encodeURLParameter",
				"RULE-UTILITY-FUNCTION UTILITIES ENCODEURLPARAMETER #20180713T131443.027 GMT",
				"08-01-01",
				"20180713T131443.027 GMT",
				"Pega-RULES",
				"Yes"
			  };

/**
 * Returns the same array instance on every call.
 */
public final String[] pzGetMetaData() {
	return pzMetadataString;
}

public static String [] getRuleSetForUnqualifiedVersion(){
	return new String[] { pzMetadataString[4], pzMetadataString[2] };
}


}
