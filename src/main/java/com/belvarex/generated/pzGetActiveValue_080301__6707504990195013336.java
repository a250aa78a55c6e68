package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * <p>
 * PRIVATE GENERATED CLASS - DO NOT EDIT
 * </p>
 */
public  class pzGetActiveValue_080301__6707504990195013336  extends pega_uiengine_pzcontrol implements Function
{
    private static final LogHelper oLog = new LogHelper( pega_uiengine_pzcontrol.class );

    /**
     * Routine to invoke this per the Function interface.
     */
    public Object invoke( Object[] aArgs )
        throws Exception
    {
        String pzReturnValue = pzGetActiveValue08_03_01( (PegaStreamAPI) aArgs[ 0 ], ((Boolean) aArgs[ 1 ]).booleanValue() );
        return pzReturnValue;
    }
    public static final String pzGetActiveValue08_03_01(
        PegaStreamAPI pzStreamModel,
        boolean pzUseResearch
    )
    {
        // Standard Activity Header
        PRThread thrHandle = ThreadContainer.get();
        PublicAPI tools = thrHandle.getPublicAPI();
        // Step 2, Method Invocation.
        pzStreamModel.checkIfActivePropertyMissing();
        // Step 3a, Research the active property reference
        if ( pzUseResearch
          && pzStreamModel.isResearchMode() )
        {
            pzStreamModel.researchPropertyReference(
                "input",
                pzStreamModel.getActive().getReference()
              );
        }
        // Step 3, Set Local Object Property Value.
        String propValue = "";
        if ( ( pzStreamModel.getActive() != null && pzStreamModel.getActive().isList() ) || pzStreamModel.getActive().isGroup() )
        {
                String index = tools.getParamValue("pega_RLindex");
                int intIndex = -1;
                try {
                    intIndex = Integer.parseInt(index.trim()) ;
                } catch (NumberFormatException nfe) {
                    // Just ignore this, it means no index was parsed.
                }
                if ("".equals(index))
                {
                    propValue = pzStreamModel.getActive().getStringValue();
                }
                else if ( intIndex > -1 )
                {
                    propValue = pzStreamModel.getActive().getStringValue(intIndex);
                }
                else
                {
                    propValue = pzStreamModel.getActive().getStringValue(index);
                }
        }
        else
        {
            propValue = pzStreamModel.getActive().getStringValue();
        }
        // Step 5, Return.
        return propValue;
    }
    private static final String[] pzMetadataString = {
        "pzGetActiveValue",  // Rule Name
        "RULE-UTILITY-FUNCTION PZCONTROL PZGETACTIVEVALUE #20181228T074929.289 GMT",  // The Rule Key
        "08-03-01",  // Version
        "20181228T074929.289 GMT",  // Last Modification Date stamp
        "Pega-UIEngine",  // Application Ruleset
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
}// --end of class pzGetActiveValue_080301__6707504990195013336 ---
