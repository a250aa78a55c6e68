/*
 * Tells whether the current requestor's type name is exactly BATCH. invoke takes the PublicAPI
 * from the first slot of the argument array, calls the static check and returns the boolean boxed
 * as an Object.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

//
// Implementation of the Function rule:  pega::rules::default.isBatchRequestor
//
public class isBatchRequestor_080101_1566180705817228726 extends com.belvarex.generated.pega_rules_default implements Function
{

    private static final LogHelper oLog = new LogHelper(pega_rules_default.class);

    /**
     * Invoke an instance of the rule
     */
    public Object invoke(Object[] aParams) throws Exception
    {
        boolean pzReturnValue = false;
        
        pzReturnValue = isBatchRequestor08_01_01((PublicAPI)aParams[0]);
        return pzReturnValue;        
    }

    public static final boolean isBatchRequestor08_01_01(PublicAPI tools)
    {
        // The comparison is case-sensitive, so a type name of batch or Batch yields false.
        return tools.getRequestor().getTypeName().equals("BATCH");
    }
    
    private static final String[] pzMetadataString = {"isBatchRequestor", "RULE-UTILITY-FUNCTION DEFAULT ISBATCHREQUESTOR #20180713T131436.809 GMT", "08-01-01", "20180713T131436.809 GMT", "Pega-RULES", "Final"};
    
    /**
     * Get Instance MetaData
     */
    public final String[] pzGetMetaData() {
        return pzMetadataString ;
    }
    
    public static String[] getRuleSetForUnqualifiedVersion() {
        // Builds a fresh two-element array of metadata elements 4 and then 2 on each call, while
        // pzGetMetaData returns the same static array every time.
        return new String[] { pzMetadataString[4], pzMetadataString[2]};
    }    
}
