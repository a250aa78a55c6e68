/*
 * Formats a clipboard property's value as a GMT date for display. invoke casts its single argument
 * to ClipboardProperty and hands it to displayDate08_01_01.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.PRDateFormat;

public class displayDate_080101_3276047432224328670 extends pega_rules_default implements com.lanritec.belvarex.pub.runtime.Function {
/**
 * 
 * @param aThisRef
 *   Property holding the inputValue
 *   - **Type:** ClipboardProperty
 

*/



	private static final LogHelper oLog = new LogHelper(pega_rules_default.class);

	

public Object invoke(Object[] aArgs) throws Exception{

	 

java.lang.String pzReturnValue = displayDate08_01_01 ( (ClipboardProperty)aArgs[0]);

    

	return (Object) pzReturnValue;

}



    public static final java.lang.String displayDate08_01_01(ClipboardProperty aThisRef){
    // The string value is read first, so a null aThisRef throws NullPointerException before any
    // validity check. An invalid or empty value comes back unchanged.
    final String theValue = aThisRef.getStringValue();

    // format valid, non-empty values as a GMT date; otherwise return the raw value
    return aThisRef.hasValidValue() && theValue.length() != 0 ? PRDateFormat.format(null, "GMT", "\tdate_default", aThisRef.toDate()) : theValue;
}

	


private static final String[] pzMetadataString = {
						"displayDate",
				"RULE-UTILITY-FUNCTION DEFAULT DISPLAYDATE #20180713T131436.577 GMT",
				"08-01-01",
				"20180713T131436.577 GMT",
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
