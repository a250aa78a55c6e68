/*
 * Starts the generated class. It marks the rule as declarative on the assembler, adds two wildcard
 * imports, and opens the perform method whose closing brace flowActionMethodFinish08_01_01 writes.
 * Every step that emits body code has to run after this one and before the finish step, or its
 * lines fall outside perform.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

public class flowActionMethodHeader_080101__6528430405202067826 extends pega_processengine_flowactionfua implements Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_processengine_flowactionfua.class);

  public Object invoke(Object[] aArgs) throws Exception
  {
    flowActionMethodHeader08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);
    return null;
  }

  public static final void flowActionMethodHeader08_01_01(com.lanritec.belvarex.pub.runtime.PublicAPI tools, ClipboardPage aAssemblerContext) {
  com.lanritec.belvarex.pub.generator.FirstUseAssembler fua = (com.lanritec.belvarex.pub.generator.FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
  boolean tIsEditing = fua.isEditing();

  fua.setDeclarativeRule(true);

  // ********************** header for generated file **************************
  
  // imports for the generated rule class
  fua.addImport("java.util.*");
  // Importing this package with a wildcard lets the generated code name its classes without
  // qualification.
  fua.addImport("com.belvarex.generated.*");
  // The blank line separates the header output from the method declaration that follows it.
  fua.addCode("\n");
  
  // then declare the perform
  fua.addCode("public void perform() {\n");
  
  return;
  }
  private static final String[] pzMetadataString = new String[] {
        "flowActionMethodHeader",
        "RULE-UTILITY-FUNCTION FLOWACTIONFUA FLOWACTIONMETHODHEADER #20180713T133137.565 GMT",
        "08-01-01",
        "20180713T133137.565 GMT",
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
