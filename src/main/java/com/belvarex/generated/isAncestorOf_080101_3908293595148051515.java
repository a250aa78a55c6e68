/*
 * Reports whether one named class stands above another in the class hierarchy, using the class
 * dictionary reached through the caller's thread. invoke unpacks a positional argument array and
 * passes it to the static worker, and the two metadata methods expose a fixed descriptor array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

//
// Implementation of the Function rule:  pega::rules::default.isAncestorOf
//
public class isAncestorOf_080101_3908293595148051515 extends com.belvarex.generated.pega_rules_default implements Function
{

    private static final LogHelper oLog = new LogHelper(pega_rules_default.class);

    /**
     * Invoke an instance of the rule
     */
    public Object invoke(Object[] aParams) throws Exception
    {
        boolean pzReturnValue = false;
        
        // aParams must hold at least three elements, in the order PublicAPI, class name, possible
        // ancestor. A shorter array or wrongly typed elements throw before any lookup runs.
        pzReturnValue = isAncestorOf08_01_01((PublicAPI)aParams[0] , (java.lang.String)aParams[1] , (java.lang.String)aParams[2]);
        return pzReturnValue;        
    }

    public static final boolean isAncestorOf08_01_01(PublicAPI myActivity, String className, String possibleAncestor)
    {
          // The class info is fetched for possibleAncestor, and that object's isAncestorOf is
          // asked about className, so swapping the two strings asks the reverse question.
          return myActivity.getThread().getDictionary().getClassInfo(possibleAncestor).isAncestorOf(className);
    }
    
    
    private static final String[] pzMetadataString = {"isAncestorOf", "RULE-UTILITY-FUNCTION DEFAULT ISANCESTOROF #20180713T131436.796 GMT", "08-01-01", "20180713T131436.796 GMT", "Pega-RULES", "Yes"};
    
    /**
     * Get Instance MetaData
     */
    public final String[] pzGetMetaData() {
        return pzMetadataString ;
    }
    
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] { pzMetadataString[4], pzMetadataString[2]};
    }    
}
