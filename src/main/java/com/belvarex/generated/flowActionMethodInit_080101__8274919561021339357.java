/*
 * Does nothing when run, because the init step of a flow action emits no code and leaves the
 * context page untouched. invoke still casts aArgs[0] to the API and aArgs[1] to the context page
 * before the call, so a wrong argument type throws ClassCastException. The metadata accessors work
 * as they do in the sibling functions.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

public class flowActionMethodInit_080101__8274919561021339357 extends pega_processengine_flowactionfua implements Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_processengine_flowactionfua.class);

  public Object invoke(Object[] aArgs) throws Exception
  {
    flowActionMethodInit08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);
    return null;
  }

  public static final void flowActionMethodInit08_01_01(com.lanritec.belvarex.pub.runtime.PublicAPI tools, ClipboardPage aAssemblerContext) {
  return;
  }
  private static final String[] pzMetadataString = new String[] {
        "flowActionMethodInit",
        "RULE-UTILITY-FUNCTION FLOWACTIONFUA FLOWACTIONMETHODINIT #20180713T133137.568 GMT",
        "08-01-01",
        "20180713T133137.568 GMT",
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
