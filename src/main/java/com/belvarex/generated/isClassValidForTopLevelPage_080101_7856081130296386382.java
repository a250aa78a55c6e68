/*
 * Decides whether a class name may be used for a top-level page: the class must have a definition
 * and must not be one for which the Embed- definition reports ancestry. Unlike its siblings, it
 * receives no PublicAPI argument. It reaches the database through the PublicAPI of the context
 * bound to the calling thread, so the answer depends on which thread calls it.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

//
// Implementation of the Function rule:  pega::rules::page.isClassValidForTopLevelPage
//
public class isClassValidForTopLevelPage_080101_7856081130296386382 extends com.belvarex.generated.pega_rules_page implements Function
{

    private static final LogHelper oLog = new LogHelper(pega_rules_page.class);

    /**
     * Invoke an instance of the rule
     */
    public Object invoke(Object[] aParams) throws Exception
    {
        boolean pzReturnValue = false;
        
        // Only one argument is read here, a String in slot 0. Any further elements in aParams are
        // ignored.
        pzReturnValue = isClassValidForTopLevelPage08_01_01((java.lang.String)aParams[0]);
        return pzReturnValue;        
    }

    public static final boolean isClassValidForTopLevelPage08_01_01(String ClassName)
    {
          // Global Variables
            PRThread thisThread = ThreadContainer.get();
            PublicAPI tools = thisThread.getPublicAPI();
            // An unknown class has no definition and returns false here, before the Embed-
            // definition is fetched at all.
            ClassDefinition cd = ((com.lanritec.belvarex.pub.database.Database)tools.getDatabase()).getClassDef(ClassName) ;
            if (cd == null) return false ;
            ClassDefinition Embed = ((com.lanritec.belvarex.pub.database.Database)tools.getDatabase()).getClassDef("Embed-") ;
            // Example: a class for which the Embed- definition's isAncestorOf answers true is
            // rejected. A known class outside that branch falls through and returns true.
            if (Embed.isAncestorOf(ClassName) == true) return false ;
            return true ;
    }
    
    private static final String[] pzMetadataString = {"isClassValidForTopLevelPage", "RULE-UTILITY-FUNCTION PAGE ISCLASSVALIDFORTOPLEVELPAGE #20180713T131441.296 GMT", "08-01-01", "20180713T131441.296 GMT", "Pega-RULES", "Yes"};
    
    /**
     * Get Instance MetaData
     */
    public final String[] pzGetMetaData() {
        return pzMetadataString ;
    }
    
    public static String[] getRuleSetForUnqualifiedVersion() {
        // The pair holds metadata element 4 and then element 2, copied into a new array on each
        // call.
        return new String[] { pzMetadataString[4], pzMetadataString[2]};
    }    
}
