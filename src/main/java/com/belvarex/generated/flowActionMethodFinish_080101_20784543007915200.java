/*
 * Closes the generated perform method, declares six instance fields, and then adds trace and
 * separator output. It writes through the FirstUseAssembler at .pyFUAInstance. The closing brace
 * goes to the code text, while the field declarations and a blank line go to the support text
 * through addToSupport. After that, LogTraceEvent and then AddActionSeparator run on the same
 * assembler, once the fields have been declared.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

public class flowActionMethodFinish_080101_20784543007915200 extends pega_processengine_flowactionfua implements Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_processengine_flowactionfua.class);

  public Object invoke(Object[] aArgs) throws Exception
  {
    flowActionMethodFinish08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);
    return null;
  }

  public static final void flowActionMethodFinish08_01_01(com.lanritec.belvarex.pub.runtime.PublicAPI tools, ClipboardPage aAssemblerContext) {
  com.lanritec.belvarex.pub.generator.FirstUseAssembler fua = (com.lanritec.belvarex.pub.generator.FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
  com.lanritec.belvarex.pub.generator.JavaGeneratorExtended assembler = (com.lanritec.belvarex.pub.generator.JavaGeneratorExtended)aAssemblerContext.getObject(".pyAssembler");
  ClipboardPage assemblerContext = aAssemblerContext.getPage("pyAssemblerContext");

  boolean tIsEditing = fua.isEditing();

  // ****************************** close the perform routine and output class variables ****************************************
  fua.addCode("\t} // end of perform definition\n\n");

  // Each declaration is a separate addToSupport call that ends in a newline, so it goes to the
  // support text and is kept apart from the perform body just closed.
  fua.addToSupport("\tprivate com.lanritec.belvarex.priv.tracer.RuleTraceInfo mTraceInfo;\n");
  fua.addToSupport("\tprivate String mRuleSet;\n");
  fua.addToSupport("\tprivate String mFlowActionHandle;\n");
  fua.addToSupport("\t\n");
  fua.addToSupport("\tprivate ClipboardPage workPage;\n");
  fua.addToSupport("\tprivate ClipboardPage interestPage;\n");
  fua.addToSupport("\tprivate ClipboardPage myStepPage;\n");
  
  // log the tracer event
  LogTraceEvent(fua);
  // add an action separator
  AddActionSeparator(fua);
  
  return;
 }

 private static final String[] pzMetadataString = new String[] {
        "flowActionMethodFinish",
        "RULE-UTILITY-FUNCTION FLOWACTIONFUA FLOWACTIONMETHODFINISH #20180713T133137.561 GMT",
        "08-01-01",
        "20180713T133137.561 GMT",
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
