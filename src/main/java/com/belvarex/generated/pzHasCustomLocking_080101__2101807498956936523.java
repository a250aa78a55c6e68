package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;

public class pzHasCustomLocking_080101__2101807498956936523
    extends pega_procom_pegaprocomutilities
    implements
    com.lanritec.belvarex.pub.runtime.Function
{
    /**
     * Invokes the rule with parameters in an object array
     * The rule takes no parameters.
     */
    public Object invoke( Object[] aArgs ) throws Exception
    {
        boolean pzReturnValue = pzHasCustomLocking08_01_01(  );
        return pzReturnValue;
    }


    /**
     * Invokes the rule with parameters as arguments
     * The rule takes no parameters.
     */
    public static final boolean pzHasCustomLocking08_01_01()
    {
         com.lanritec.belvarex.pub.context.PRThread thrHandle = com.lanritec.belvarex.pub.context.ThreadContainer.get();
        PegaAPI tools = (PegaAPI) thrHandle.getPublicAPI();

             // Check whether a custom locking mode is set on the current application.
           com.lanritec.belvarex.pub.clipboard.ClipboardPage page = tools.findPage("pxThread");
           // The application name and version come from the thread page; findPage returning null
           // for pxThread would fail here.
           String appName = page.getString("pxCurrentApplicationName");
           String appVersion = page.getString("pxCurrentApplicationVersion");
           // Reports whether that application version has a custom locking mode set.
           boolean lockingStrategy = tools.getProcessEngineUtils().isCustomLockingModeSet(appName, appVersion, tools.getThread());

        return lockingStrategy;
    }


    private final static String[] pzMetadataString =
    {
        "pzHasCustomLocking",
        "RULE-UTILITY-FUNCTION PEGAPROCOMUTILITIES PZHASCUSTOMLOCKING #20180713T132452.910 GMT",
        "08-01-01",
        "20180713T132452.910 GMT",
        "Pega-ProCom",
        "Final"
    };

    /**
     * Returns an array containing the rule metadata.
     *
     * @return String[6] containing strings representing the rule meta data.
     */
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    /**
     * Returns an array containing ruleset name and version.
     *
     * @return String[2] containing the ruleset name and version
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }

    private static final LogHelper oLog =
            new LogHelper( pega_procom_pegaprocomutilities.class );
}
