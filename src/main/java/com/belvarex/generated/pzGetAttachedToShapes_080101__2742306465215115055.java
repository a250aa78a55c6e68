package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * PRIVATE GENERATED CLASS - DO NOT EDIT
 * </p>
 */
public  class pzGetAttachedToShapes_080101__2742306465215115055  extends pega_processarchitect_pzprocessarchitect implements Function
{
    private static final LogHelper oLog = new LogHelper( pega_processarchitect_pzprocessarchitect.class );

    /**
     * Routine to invoke this per the Function interface.
     */
    public Object invoke( Object[] aArgs )
        throws Exception
    {
        List pzReturnValue = pzGetAttachedToShapes08_01_01( (ClipboardPage) aArgs[ 0 ] );
        return pzReturnValue;
    }
    public static final List pzGetAttachedToShapes08_01_01(
        ClipboardPage flowDefinitionPage
    )
    {
        List toMap = new ArrayList();
        // Get the flowDefinition's connectors
        ClipboardProperty connectorsProp = flowDefinitionPage.getProperty(".pyModelProcess.pyConnectors");
        Iterator it = connectorsProp.iterator();
                
        // Collect each distinct target shape of a connector that has both ends set
        while (it.hasNext()) {
            ClipboardProperty conn = (ClipboardProperty)it.next();
            String pyto = conn.getPageValue().getStringIfPresent("pyTo");
            String pyfrom = conn.getPageValue().getStringIfPresent("pyFrom");
            if (pyto != null && pyto.length() > 0 && pyfrom != null && pyfrom.length() > 0) {
                if (!toMap.contains(pyto))
                    toMap.add(pyto);
            }
        }
        return toMap;
    }
    private static final String[] pzMetadataString = {
        "pzGetAttachedToShapes",  // Rule Name
        "RULE-UTILITY-FUNCTION PZPROCESSARCHITECT PZGETATTACHEDTOSHAPES #20180713T141333.195 GMT",  // The Rule Key
        "08-01-01",  // Version
        "20180713T141333.195 GMT",  // Last Modification Date stamp
        "Pega-ProcessArchitect",  // Application Ruleset
        "Final"   // Circumstance
    };  // -- end of metadata array
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[] { pzMetadataString[ 4 ], pzMetadataString[ 2 ] };
    }
}// --end of class pzGetAttachedToShapes_080101__2742306465215115055 ---
