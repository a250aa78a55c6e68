/*
 * Emits a statement that fails only at run time. The generated code calls
 * FUAUtil.throwUnresolvedAssemblyError with the message descriptor read from
 * pyParamMessageDescriptor. Nothing is thrown during assembly, and the error is raised only when
 * the generated statement executes.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

public class flowMethodAbsent_080101_1404066842746367014 extends pega_processengine_flowfua implements Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_processengine_flowfua.class);

  public Object invoke(Object[] aArgs) throws Exception
  {
    flowMethodAbsent08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);
    return null;
  }

  public static final void flowMethodAbsent08_01_01(com.lanritec.belvarex.pub.runtime.PublicAPI tools, ClipboardPage aAssemblerContext) {
    com.lanritec.belvarex.pub.generator.FirstUseAssembler fua = (com.lanritec.belvarex.pub.generator.FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
    com.lanritec.belvarex.pub.generator.JavaGeneratorExtended assembler = (com.lanritec.belvarex.pub.generator.JavaGeneratorExtended)aAssemblerContext.getObject(".pyAssembler");
    @SuppressWarnings("unused") boolean tIsEditing = fua.isEditing();

  String aMsgDescr = aAssemblerContext.getString("pyParamMessageDescriptor");
  
  fua.addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(");
  
  // The descriptor is emitted as a string expression between the opening call text and the closing
  // parenthesis, so these three writes must stay in this order to form one call.
  fua.newStringExpression(aMsgDescr, true).addExpression(true, false);
  fua.addCode(");\n");

  return;
  }
  private static final String[] pzMetadataString = new String[] {
        "flowMethodAbsent",
        "RULE-UTILITY-FUNCTION FLOWFUA FLOWMETHODABSENT #20180713T133137.655 GMT",
        "08-01-01",
        "20180713T133137.655 GMT",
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
