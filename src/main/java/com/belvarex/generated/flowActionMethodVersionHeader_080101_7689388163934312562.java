/*
 * Opens a new private no-argument version method in the generated code and records its name for
 * later steps. It asks the assembler for a unique id with the prefix executeVersion, stores that
 * id under pyParamMethodVersionName on the context page, and then appends the method's opening
 * line. flowActionMethodCallVersion08_01_01 reads the stored name to emit a call, and
 * flowActionMethodVersionFinish08_01_01 closes the body.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

public class flowActionMethodVersionHeader_080101_7689388163934312562 extends pega_processengine_flowactionfua implements Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_processengine_flowactionfua.class);

  public Object invoke(Object[] aArgs) throws Exception
  {
    flowActionMethodVersionHeader08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);
    return null;
  }

  public static final void flowActionMethodVersionHeader08_01_01(com.lanritec.belvarex.pub.runtime.PublicAPI tools, ClipboardPage aAssemblerContext) {
  com.lanritec.belvarex.pub.generator.FirstUseAssembler fua = (com.lanritec.belvarex.pub.generator.FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");

  String methodName = fua.getUniqueID("executeVersion");

  // Later steps read this property instead of asking for a new id, so each call to the version
  // method uses the exact name declared here.
  aAssemblerContext.putString("pyParamMethodVersionName", methodName);

  fua.addCode("private void ").append(methodName).append("() {\n");

  return;
  }
  private static final String[] pzMetadataString = new String[] {
        "flowActionMethodVersionHeader",
        "RULE-UTILITY-FUNCTION FLOWACTIONFUA FLOWACTIONMETHODVERSIONHEADER #20180713T133137.575 GMT",
        "08-01-01",
        "20180713T133137.575 GMT",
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
