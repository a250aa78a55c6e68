/*
 * Checks whether a string reads as a double by handing it straight to the platform
 * StringUtils.isDouble. That method alone decides which inputs count. invoke casts argument slot 0
 * to String and returns the boolean boxed as an Object.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.StringUtils;

//
// Implementation of the Function rule:  pega::rules::string.isDouble
//
public class isDouble_080101_163707322971635377 extends com.belvarex.generated.pega_rules_string implements Function
{

    private static final LogHelper oLog = new LogHelper(pega_rules_string.class);

    /**
     * Invoke an instance of the rule
     */
    public Object invoke(Object[] aParams) throws Exception
    {
        boolean pzReturnValue = false;
        
        pzReturnValue = isDouble08_01_01((java.lang.String)aParams[0]);
        return pzReturnValue;        
    }

    public static final boolean isDouble08_01_01(String strInput)
    {
            // Nothing is trimmed or checked here. Whatever StringUtils.isDouble does with blanks,
            // null or exponent forms is what callers get.
            return StringUtils.isDouble(strInput);
    }
    
    private static final String[] pzMetadataString = {"isDouble", "RULE-UTILITY-FUNCTION STRING ISDOUBLE #20180713T131441.648 GMT", "08-01-01", "20180713T131441.648 GMT", "Pega-RULES", "Yes"};
    
    /**
     * Get Instance MetaData
     */
    public final String[] pzGetMetaData() {
        return pzMetadataString ;
    }
    
    public static String[] getRuleSetForUnqualifiedVersion() {
        // Builds a new array from metadata element 4 and then element 2 each time it is called.
        return new String[] { pzMetadataString[4], pzMetadataString[2]};
    }    
}
