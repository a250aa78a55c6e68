/*
 * Divides one BigDecimal by another through the two-argument FUAUtil.divide, with no scale or
 * rounding supplied here. invoke casts both positional arguments and returns the quotient as an
 * Object.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;

public class divide_080101_4996457058695897038 extends pega_rules_math implements com.lanritec.belvarex.pub.runtime.Function {
/**
 * 
 * Divides two BigDecimal numbers.
 * @param dividend
 *   Dividend
 *   - **Type:** BigDecimal
 
 * @param divisor
 *   Divisor
 *   - **Type:** BigDecimal
 

*/



	private static final LogHelper oLog = new LogHelper(pega_rules_math.class);

	

public Object invoke(Object[] aArgs) throws Exception{

	 

// A non-BigDecimal argument throws ClassCastException here, before FUAUtil is reached.
com.lanritec.ibm.icu.math.BigDecimal pzReturnValue = divide08_01_01 ( (com.lanritec.ibm.icu.math.BigDecimal)aArgs[0],(com.lanritec.ibm.icu.math.BigDecimal)aArgs[1]);

    

	return (Object) pzReturnValue;

}



    public static final com.lanritec.ibm.icu.math.BigDecimal divide08_01_01(com.lanritec.ibm.icu.math.BigDecimal dividend,com.lanritec.ibm.icu.math.BigDecimal divisor){
    return FUAUtil.divide(dividend, divisor);
}

	


private static final String[] pzMetadataString = {
						"divide",
				"RULE-UTILITY-FUNCTION MATH DIVIDE #20180713T131439.867 GMT",
				"08-01-01",
				"20180713T131439.867 GMT",
				"Pega-RULES",
				"Final"
			  };

public final String[] pzGetMetaData() {
	return pzMetadataString;
}

/**
 * Builds a fresh two-element array on each call from indexes 4 and 2, so changing the result
 * leaves pzMetadataString untouched.
 */
public static String [] getRuleSetForUnqualifiedVersion(){
	return new String[] { pzMetadataString[4], pzMetadataString[2] };
}


}
