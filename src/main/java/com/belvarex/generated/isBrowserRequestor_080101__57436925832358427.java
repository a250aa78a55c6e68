/*
 * Tells whether the current requestor's type name is exactly BROWSER. invoke casts the first
 * argument slot to PublicAPI, runs the static check and returns the boolean boxed as an Object.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

//
// Implementation of the Function rule:  pega::rules::default.isBrowserRequestor
//
public class isBrowserRequestor_080101__57436925832358427 extends com.belvarex.generated.pega_rules_default implements Function
{

    private static final LogHelper oLog = new LogHelper(pega_rules_default.class);

    /**
     * Invoke an instance of the rule
     */
    public Object invoke(Object[] aParams) throws Exception
    {
        boolean pzReturnValue = false;
        
        pzReturnValue = isBrowserRequestor08_01_01((PublicAPI)aParams[0]);
        return pzReturnValue;        
    }

    public static final boolean isBrowserRequestor08_01_01(PublicAPI tools)
    {
        // The match is exact and case-sensitive, so browser in lower case, or a name with extra
        // spaces, yields false.
        return tools.getRequestor().getTypeName().equals("BROWSER");
    }
    
    private static final String[] pzMetadataString = {"isBrowserRequestor", "RULE-UTILITY-FUNCTION DEFAULT ISBROWSERREQUESTOR #20180713T131436.815 GMT", "08-01-01", "20180713T131436.815 GMT", "Pega-RULES", "Final"};
    
    /**
     * Get Instance MetaData
     */
    public final String[] pzGetMetaData() {
        return pzMetadataString ;
    }
    
    public static String[] getRuleSetForUnqualifiedVersion() {
        // Each call allocates a new array holding metadata element 4 and then element 2.
        // pzGetMetaData, by contrast, hands back the shared static array itself.
        return new String[] { pzMetadataString[4], pzMetadataString[2]};
    }    
}
