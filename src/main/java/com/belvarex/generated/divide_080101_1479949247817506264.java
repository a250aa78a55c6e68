/*
 * Divides one BigDecimal by another at a caller-given scale by delegating to the three-argument
 * FUAUtil.divide. invoke casts the three positional arguments and returns the quotient as an
 * Object.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;

public class divide_080101_1479949247817506264 extends pega_rules_math implements com.lanritec.belvarex.pub.runtime.Function {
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
 *   Scale
 *   - **Type:** Integer
 

*/



	private static final LogHelper oLog = new LogHelper(pega_rules_math.class);

	

public Object invoke(Object[] aArgs) throws Exception{

	 

// The third argument is cast to Integer and unboxed into the int scale, so a null there throws
// NullPointerException before any division.
com.lanritec.ibm.icu.math.BigDecimal pzReturnValue = divide08_01_01 ( (com.lanritec.ibm.icu.math.BigDecimal)aArgs[0],(com.lanritec.ibm.icu.math.BigDecimal)aArgs[1],(java.lang.Integer)aArgs[2]);

    

	return (Object) pzReturnValue;

}



    public static final com.lanritec.ibm.icu.math.BigDecimal divide08_01_01(com.lanritec.ibm.icu.math.BigDecimal dividend,com.lanritec.ibm.icu.math.BigDecimal divisor,int scale){
    return FUAUtil.divide(dividend, divisor, scale);
}

	


/**
 * getRuleSetForUnqualifiedVersion returns the entries at indexes 4 and 2 of this array, while
 * pzGetMetaData returns the array itself.
 */
private static final String[] pzMetadataString = {
						"divide",
				"RULE-UTILITY-FUNCTION MATH DIVIDE--(COM.IBM.ICU.MATH.BIGDECA49D5B1937938DBCB5D7DEE848EB64E8 #20180713T131439.870 GMT",
				"08-01-01",
				"20180713T131439.870 GMT",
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
