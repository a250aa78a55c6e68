package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

public class pzRuntimeChartGetLibraryName_080101__425530734373088719 extends pega_uiengine_pzcontrol implements Function
{

private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

public Object invoke(Object[] aArgs) throws Exception
{
  String pzReturnValue = pzRuntimeChartGetLibraryName08_01_01((ClipboardPage) aArgs[0]);
  return pzReturnValue;
}

/**
 * Returns the name of the chart library used at runtime.
 *
 * @param cbpChartControlMetaDataPage Metadata page for chart control.
 */
public static final String pzRuntimeChartGetLibraryName08_01_01(ClipboardPage cbpChartControlMetaDataPage)
{
    // The value is fixed, so the metadata page is never read.
    return "fusion";
}

private static final String[] pzMetadataString =
{
  "pzRuntimeChartGetLibraryName",
  "RULE-UTILITY-FUNCTION PZCONTROL PZRUNTIMECHARTGETLIBRARYNAME #20180713T133346.554 GMT",
  "08-01-01",
  "20180713T133346.554 GMT",
  "Pega-UIEngine",
  "Final"
};

public final String[] pzGetMetaData ()
  {return pzMetadataString;}

/**
 * Returns the ruleset and version this unqualified Java function resolves to.
 * The first element is the ruleset, the second is the version.
 * @return The resolution ruleset of this unqualified Java function on the ruleset stack.
 */
public static String[] getRuleSetForUnqualifiedVersion ()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
