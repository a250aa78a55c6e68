/*
 * Divides one BigDecimal by another at a given scale, with a rounding choice passed as a string,
 * by delegating to the four-argument FUAUtil.divide. invoke casts the four positional arguments in
 * order and returns the quotient.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;

public class divide_080101_358422413548836760 extends pega_rules_math implements com.lanritec.belvarex.pub.runtime.Function {
/**
 * 
 * Divides two BigDecimal numbers.
 * @param dividend
 *   Dividend
 *   - **Type:** BigDecimal
 
 * @param divisor
 *   Divisor
 *   - **Type:** BigDecimal
 
 * @param scale
 *   
 *   - **Type:** Integer
 
 * @param round
 *   
 *   - **Type:** String
 

*/



	private static final LogHelper oLog = new LogHelper(pega_rules_math.class);

	

public Object invoke(Object[] aArgs) throws Exception{

	 

// Argument order is dividend, divisor, scale, round. A null scale throws NullPointerException when
// the Integer is unboxed to int.
com.lanritec.ibm.icu.math.BigDecimal pzReturnValue = divide08_01_01 ( (com.lanritec.ibm.icu.math.BigDecimal)aArgs[0],(com.lanritec.ibm.icu.math.BigDecimal)aArgs[1],(java.lang.Integer)aArgs[2],(java.lang.String)aArgs[3]);

    

	return (Object) pzReturnValue;

}



    public static final com.lanritec.ibm.icu.math.BigDecimal divide08_01_01(com.lanritec.ibm.icu.math.BigDecimal dividend,com.lanritec.ibm.icu.math.BigDecimal divisor,int scale,java.lang.String round){
    return FUAUtil.divide(dividend, divisor, scale, round);
}

	


/**
 * The accessor below pairs the entry at index 4 with the one at index 2.
 */
private static final String[] pzMetadataString = {
						"divide",
				"RULE-UTILITY-FUNCTION MATH DIVIDE--(COM.IBM.ICU.MATH.BIGDECD88EAAA7ED68041699D69266A97DA829 #20180713T131439.874 GMT",
				"08-01-01",
				"20180713T131439.874 GMT",
				"Pega-RULES",
				"Final"
			  };

public final String[] pzGetMetaData() {
	return pzMetadataString;
}

public static String [] getRuleSetForUnqualifiedVersion(){
	return new String[] { pzMetadataString[4], pzMetadataString[2] };
}


}
