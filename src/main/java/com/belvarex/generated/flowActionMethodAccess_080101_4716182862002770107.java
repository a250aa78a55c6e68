/*
 * Emits the call step of a flow action and then records an access code on the context page. invoke
 * is the Function entry point and unpacks the argument array, so aArgs[0] must be the PublicAPI
 * and aArgs[1] the context page, or the casts throw ClassCastException. The step reads the
 * assembler objects from the context, runs flowActionMethodCall with the same tools and context,
 * and then writes 0 into the pyReturnAccessCode property of that page.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

public class flowActionMethodAccess_080101_4716182862002770107 extends pega_processengine_flowactionfua implements Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_processengine_flowactionfua.class);

  public Object invoke(Object[] aArgs) throws Exception
  {
    flowActionMethodAccess08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);
    return null;
  }

  public static final void flowActionMethodAccess08_01_01(com.lanritec.belvarex.pub.runtime.PublicAPI tools, ClipboardPage aAssemblerContext) {
  com.lanritec.belvarex.pub.generator.FirstUseAssembler fua = (com.lanritec.belvarex.pub.generator.FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
  com.lanritec.belvarex.pub.generator.JavaGeneratorExtended assembler = (com.lanritec.belvarex.pub.generator.JavaGeneratorExtended)aAssemblerContext.getObject(".pyAssembler");
  boolean tIsEditing = fua.isEditing();
  com.lanritec.belvarex.pub.generator.ExpressionMap paramKeys = (com.lanritec.belvarex.pub.generator.ExpressionMap)aAssemblerContext.getObject("pyParamKeys");

  flowActionMethodCall( tools, aAssemblerContext );
    
  com.lanritec.belvarex.pub.clipboard.ClipboardProperty feedOnArg = aAssemblerContext.getProperty("pyReturnAccessCode");
  // The code is set only after flowActionMethodCall returns, so if that call throws, the property
  // keeps its earlier value.
  feedOnArg.setValue(0);

  return;
  }
  /**
   * Index 2 holds the version and index 4 the ruleset name, and getRuleSetForUnqualifiedVersion
   * reads exactly those two, so reordering this array changes what it reports.
   */
  private static final String[] pzMetadataString = new String[] {
        "flowActionMethodAccess",
        "RULE-UTILITY-FUNCTION FLOWACTIONFUA FLOWACTIONMETHODACCESS #20180713T133137.544 GMT",
        "08-01-01",
        "20180713T133137.544 GMT",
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
