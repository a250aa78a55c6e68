/*
 * Adapts the generic Function entry point to a static call. invoke unpacks an eight-element
 * argument array by position and passes it to pzActionOpenWorkByHandle08_01_01, which forwards
 * everything to pzActionOpenWorkByHandle with null as a ninth argument. A constant metadata array
 * backs pzGetMetaData and getRuleSetForUnqualifiedVersion.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.List;

public class pzActionOpenWorkByHandle_080101_6544416279818542672 extends pega_uiengine_pzcontrol
implements Function
{
    private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

    /**
     * Slots 3 to 5 are cast to Boolean and auto-unboxed, so a null there throws
     * NullPointerException before the call. The method always returns null.
     */
    public Object invoke(
        Object aArgs[])
    throws Exception
    {
        /**
         * Macro generated invoke method which will call actual generated method.
         */
    
        pzActionOpenWorkByHandle08_01_01(
            (IAutoStreamRuntime)aArgs[0],
            (ClipboardPage)aArgs[1],
            (ClipboardPage)aArgs[2],
            (java.lang.Boolean)aArgs[3],
            (java.lang.Boolean)aArgs[4],
            (java.lang.Boolean)aArgs[5],
            (List)aArgs[6],
            (ClipboardPage)aArgs[7]);
        return null;
    }

    public final static void pzActionOpenWorkByHandle08_01_01(
        IAutoStreamRuntime pzAuto, 
        ClipboardPage pgActionAPI,
        ClipboardPage cellPage,
        boolean bIsRowAction, 
        boolean bIsGrid,
        boolean bIsNavigationAction,
        List propRefList, 
        ClipboardPage pyGenJava)
    {
        // The trailing null fills the ninth parameter, which this entry point has no argument for.
        pzActionOpenWorkByHandle(pzAuto, pgActionAPI, cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, propRefList, pyGenJava, null);
    }

    private static final String pzMetadataString[] = {
        "pzActionOpenWorkByHandle", 
        "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONOPENWORKBYHANDLE--(IAUTO6405150A125E61114F2136957AEF1CB3 #20180713T133344.523 GMT",
        "08-01-01",
        "20180713T133344.523 GMT",
        "Pega-UIEngine",
        "Final"
    };

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }
 
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        // Builds a new two-element array from elements 4 and 2, in that order, so callers never
        // receive the shared metadata array itself.
        return (new String[]{pzMetadataString[4], pzMetadataString[2]}); 
    }
}
