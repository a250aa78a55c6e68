package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * <p>
 * This Java Class represents the generated implementation of the <code>PEGA_UIDESIGN_PZUIDESIGNUTILS.PZGETCURRENTSKIN</code> rule.
 * </p>
 * <p> The specific overload of the "pzGetCurrentSkin" rule which this Java class represents accepts
 * one argument which is typed as follows:
 * </p>
 * <ol>
 * <li>The first argument is a <code>PublicAPI</code> singleton.</li>
 * </ol>
 * <p> This rule returns a value of type <code>String</code>.</p>
 */
public class pzGetCurrentSkin_080101__8481127587945176268 extends pega_uidesign_pzuidesignutils implements Function {
    //  The logger for this rule
    private static final LogHelper oLog = new LogHelper(pega_uidesign_pzuidesignutils.class);

    /**
     * Invoke the function.
     *
     * @return The return value.
     */
    @Override
    public Object invoke(Object[] aArgs)
            throws Exception {
        String pzReturnValue;
        pzReturnValue = pzGetCurrentSkin08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI) aArgs[0]);
        return pzReturnValue;
    }


    /**
     * <p>
     * The rule's code refers to its parameters as follows:
     * <ol>
     * <li>The first argument is denoted by the name &quot;tools&quot; and is of type PublicAPI class.</li>
     * </ol>
     */
    public static final String pzGetCurrentSkin08_01_01(PublicAPI tools) {
        // Precedence is operator's pyShowWorkSkin, then application pySkinType, then "pyEndUser".
        // An empty string at any step falls through to the next.
        String skinName = "";
        // The page is looked up again on each access. A present but empty pyShowWorkSkin still
        // falls through.
        if (tools.findPage("OperatorID.pyPreferences.pyGeneralPrefs") != null && tools.findPage("OperatorID.pyPreferences.pyGeneralPrefs").getIfPresent("pyShowWorkSkin") != null) {
            skinName = tools.findPage("OperatorID.pyPreferences.pyGeneralPrefs").getString("pyShowWorkSkin");
        }
        if (skinName.equals("") && tools.findPage("Application") != null && tools.findPage("Application").getIfPresent("pySkinType") != null) {
            skinName = tools.findPage("Application").getString("pySkinType");
        }
        if (skinName.equals("")) {
            skinName = "pyEndUser";
        }
        return skinName;
    }


    //  The resolved metadata for this rule.
    private static final String[] pzMetadataString =
            {
                    "pzGetCurrentSkin",
                    "RULE-UTILITY-FUNCTION PZUIDESIGNUTILS PZGETCURRENTSKIN #20180713T134017.358 GMT",

                    "08-01-01",
                    "20180713T134017.358 GMT",

                    "Pega-UIDesign",
                    "Final",
            };

    /**
     * Returns the rule metadata.
     *
     * @return The metadata string.
     */
    @Override
    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }


    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }
}
