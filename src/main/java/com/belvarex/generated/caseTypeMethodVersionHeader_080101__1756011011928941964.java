/*
 * Opens a new private no-argument method in the generated code, naming it with a unique id from
 * the assembler, prefixed executeVersion. It stores that name under pyParamMethodVersionName in
 * the context page so later steps can refer to it. The version finish generator emits the matching
 * closing brace.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/*  
 *
 *  This is the Function Java generator for "caseTypeMethodVersionHeader08_01_01"
 *
 */

public class caseTypeMethodVersionHeader_080101__1756011011928941964 extends pega_processengine_casetypefua implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class);

  public Object invoke(Object[] objArray)
    throws Exception
  {
    caseTypeMethodVersionHeader08_01_01((PublicAPI)objArray[0], (ClipboardPage)objArray[1]);
    return null;
  }

  public static final void caseTypeMethodVersionHeader08_01_01(PublicAPI tools, ClipboardPage aAssemblerContext) {

     // The context page must hold a FirstUseAssembler under .pyFUAInstance, or this cast fails.
     FirstUseAssembler fua = (FirstUseAssembler) aAssemblerContext.getObject(".pyFUAInstance");


// @template "caseTypeMethodVersionHeader08_01_01"
// Start assembling a method we can call at runtime for a particular version
// Assemble a new method with a unique Id
	String methodName = fua.getUniqueID("executeVersion");
	// A later run of this generator overwrites the stored name, so any step that needs it must
	// read it before the next version header runs.
	aAssemblerContext.putString("pyParamMethodVersionName",methodName);
	// For a name n this emits "private void n() {" followed by a newline, leaving the brace open.
	fua.addCode("private void ").append(methodName).append("() {\n");

  }

  private static final String[] pzMetadataString = {
	 /*0*/"caseTypeMethodVersionHeader", "RULE-UTILITY-FUNCTION CASETYPEFUA CASETYPEMETHODVERSIONHEADER "
	 + "#20180713T133137.430 GMT",
	 /*2*/"08-01-01", "20180713T133137.430 GMT", "Pega-ProcessEngine",
	 /*5*/"Final"
  };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Returns a new array holding metadata element 4, then element 2.
    return new String[] {
      pzMetadataString[4], pzMetadataString[2]
    };
  }
}
