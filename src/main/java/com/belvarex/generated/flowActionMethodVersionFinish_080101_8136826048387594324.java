/*
 * Closes a version method in the generated code by appending a single closing brace through the
 * FirstUseAssembler at .pyFUAInstance. It pairs with flowActionMethodVersionHeader08_01_01, which
 * opens the method, and the code emitted between the two calls forms that method's body.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

public class flowActionMethodVersionFinish_080101_8136826048387594324 extends pega_processengine_flowactionfua implements Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_processengine_flowactionfua.class);

  public Object invoke(Object[] aArgs) throws Exception
  {
    flowActionMethodVersionFinish08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);
    return null;
  }

  public static final void flowActionMethodVersionFinish08_01_01(com.lanritec.belvarex.pub.runtime.PublicAPI tools, ClipboardPage aAssemblerContext) {
  com.lanritec.belvarex.pub.generator.FirstUseAssembler fua = (com.lanritec.belvarex.pub.generator.FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");

  // Each call writes one brace and a newline, so these calls must match the version-header calls
  // one for one.
  fua.addCode("}\n");
  
  return;
  }
  private static final String[] pzMetadataString = new String[] {
        "flowActionMethodVersionFinish",
        "RULE-UTILITY-FUNCTION FLOWACTIONFUA FLOWACTIONMETHODVERSIONFINISH #20180713T133137.570 GMT",
        "08-01-01",
        "20180713T133137.570 GMT",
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
