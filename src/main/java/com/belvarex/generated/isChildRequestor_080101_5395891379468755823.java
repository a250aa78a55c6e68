/*
 * Answers whether the requestor behind the given PublicAPI is a child requestor, by asking the
 * requestor object itself. invoke reads the PublicAPI from argument slot 0 and returns the boolean
 * boxed as an Object.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

//
// Implementation of the Function rule:  pega::rulesengine::default.isChildRequestor
//
public class isChildRequestor_080101_5395891379468755823 extends com.belvarex.generated.pega_rulesengine_default implements Function
{

    private static final LogHelper oLog = new LogHelper(pega_rulesengine_default.class);

    /**
     * Invoke an instance of the rule
     */
    public Object invoke(Object[] aParams) throws Exception
    {
        boolean pzReturnValue = false;
        
        pzReturnValue = isChildRequestor08_01_01((PublicAPI)aParams[0]);
        return pzReturnValue;        
    }

    public static final boolean isChildRequestor08_01_01(PublicAPI tools)
    {
        // The cast reaches isChildRequestor through the private requestor type. A requestor object
        // of any other class makes this line throw ClassCastException instead of returning false.
        return ((PegaRequestor)tools.getRequestor()).isChildRequestor();
    }
    
    private static final String[] pzMetadataString = {"isChildRequestor", "RULE-UTILITY-FUNCTION DEFAULT ISCHILDREQUESTOR #20180713T132723.227 GMT", "08-01-01", "20180713T132723.227 GMT", "Pega-RulesEngine", "Final"};
    
    /**
     * Get Instance MetaData
     */
    public final String[] pzGetMetaData() {
        return pzMetadataString ;
    }
    
    public static String[] getRuleSetForUnqualifiedVersion() {
        // Returns a newly built pair of metadata element 4 followed by element 2, taken from the
        // same static array that pzGetMetaData returns.
        return new String[] { pzMetadataString[4], pzMetadataString[2]};
    }    
}
