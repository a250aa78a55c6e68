/*
 * Emits a lone closing brace that ends the method opened by the version header generator. It must
 * follow that header, or the braces in the generated source no longer balance.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/*  
 *
 *  This is the Function Java generator for "caseTypeMethodVersionFinish08_01_01"
 *
 */

public class caseTypeMethodVersionFinish_080101__6642560957528404548 extends pega_processengine_casetypefua implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class);

  public Object invoke(Object[] objArray)
    throws Exception
  {
    caseTypeMethodVersionFinish08_01_01((PublicAPI)objArray[0], (ClipboardPage)objArray[1]);
    return null;
  }

  public static final void caseTypeMethodVersionFinish08_01_01(PublicAPI tools, ClipboardPage aAssemblerContext) {

     // The context page must hold a FirstUseAssembler under .pyFUAInstance, or this cast fails
     // before the brace is emitted.
     FirstUseAssembler fua = (FirstUseAssembler) aAssemblerContext.getObject(".pyFUAInstance");


// @template "caseTypeMethodVersionFinish08_01_01"
// Template that closes out a version-specific method
  	fua.addCode("}\n");

  }

  /**
   * Fixed metadata; getRuleSetForUnqualifiedVersion reads elements 4 and 2.
   */
  private static final String[] pzMetadataString = {
	 /*0*/"caseTypeMethodVersionFinish", "RULE-UTILITY-FUNCTION CASETYPEFUA CASETYPEMETHODVERSIONFINISH "
	 + "#20180713T133137.425 GMT",
	 /*2*/"08-01-01", "20180713T133137.425 GMT", "Pega-ProcessEngine",
	 /*5*/"Final"
  };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Returns a new array of metadata elements 4 and 2 on each call.
    return new String[] {
      pzMetadataString[4], pzMetadataString[2]
    };
  }
}
