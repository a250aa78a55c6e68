/*
 * Emits a call to a version method into the generated code. It reads the method name stored under
 * pyParamMethodVersionName on the context page and appends the name, "();" and a newline through
 * the FirstUseAssembler found at .pyFUAInstance. flowActionMethodVersionHeader08_01_01 stores that
 * name, so it must run first on the same context page.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

public class flowActionMethodCallVersion_080101__8616283927287621146 extends pega_processengine_flowactionfua implements Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_processengine_flowactionfua.class);

  public Object invoke(Object[] aArgs) throws Exception
  {
    flowActionMethodCallVersion08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);
    return null;
  }

  public static final void flowActionMethodCallVersion08_01_01(com.lanritec.belvarex.pub.runtime.PublicAPI tools, ClipboardPage aAssemblerContext) {
  com.lanritec.belvarex.pub.generator.FirstUseAssembler fua = (com.lanritec.belvarex.pub.generator.FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");

  String methodName = aAssemblerContext.getString("pyParamMethodVersionName");

  // addCode returns something that supports append, so the whole line is built in one chain; a
  // stored name such as m1 yields the line m1(); in the output.
  fua.addCode(methodName).append("();\n");

  return;
  }
  private static final String[] pzMetadataString = new String[] {
        "flowActionMethodCallVersion",
        "RULE-UTILITY-FUNCTION FLOWACTIONFUA FLOWACTIONMETHODCALLVERSION #20180713T133137.554 GMT",
        "08-01-01",
        "20180713T133137.554 GMT",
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
