/*
 * Emits nothing, because the close step of a flow action returns at once. invoke only casts its
 * two arguments and calls that step. The class still follows the shared shape, with a Function
 * entry point and a metadata array whose indexes 4 and 2 give the ruleset name and version
 * returned by getRuleSetForUnqualifiedVersion.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

public class flowActionMethodClose_080101__6902171129067081990 extends pega_processengine_flowactionfua implements Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_processengine_flowactionfua.class);

  public Object invoke(Object[] aArgs) throws Exception
  {
    // The casts still run, so a wrong argument type throws ClassCastException even though the step
    // does nothing.
    flowActionMethodClose08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);
    return null;
  }

  public static final void flowActionMethodClose08_01_01(com.lanritec.belvarex.pub.runtime.PublicAPI tools, ClipboardPage aAssemblerContext) {
  return;
  }
  private static final String[] pzMetadataString = new String[] {
        "flowActionMethodClose",
        "RULE-UTILITY-FUNCTION FLOWACTIONFUA FLOWACTIONMETHODCLOSE #20180713T133137.558 GMT",
        "08-01-01",
        "20180713T133137.558 GMT",
        "Pega-ProcessEngine",
        "Final"
  };
  public final String[] pzGetMetaData() {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion() {
    // [key, majorVersion] = [ruleset, num]
    return new String[] {
        pzMetadataString[4],
        pzMetadataString[2]
    };
  }

}
