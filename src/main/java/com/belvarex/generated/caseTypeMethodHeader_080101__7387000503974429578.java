/*
 * Starts generated case type code by registering two wildcard imports and emitting a blank line
 * and the opening line of a public no-argument perform method. The matching closing brace is
 * emitted later by the Finish generator.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/*  
 *
 *  This is the Function Java generator for "caseTypeMethodHeader08_01_01"
 *
 */

public class caseTypeMethodHeader_080101__7387000503974429578 extends pega_processengine_casetypefua implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class);

  public Object invoke(Object[] objArray)
    throws Exception
  {
    caseTypeMethodHeader08_01_01((PublicAPI)objArray[0], (ClipboardPage)objArray[1]);
    return null;
  }

  public static final void caseTypeMethodHeader08_01_01(PublicAPI tools, ClipboardPage aAssemblerContext) {

     // The context page must hold a FirstUseAssembler under .pyFUAInstance, or this cast fails.
     FirstUseAssembler fua = (FirstUseAssembler) aAssemblerContext.getObject(".pyFUAInstance");

     boolean lIsEditing = fua.isEditing();

// @template "caseTypeMethodHeader08_01_01"
// First part of emitted Java code for case type Activities
	fua.addImport("java.util.*");	
	// This wildcard import lets emitted code use classes of the generated package by simple name.
	fua.addImport("com.belvarex.generated.*");

	fua.addCode("\n");
	// The brace is left open, so later steps append perform's body before Finish closes it.
	fua.addCode("public void perform() {\n");
  }

  private static final String[] pzMetadataString = {
	 /*0*/"caseTypeMethodHeader", "RULE-UTILITY-FUNCTION CASETYPEFUA CASETYPEMETHODHEADER "
	 + "#20180713T133137.419 GMT",
	 /*2*/"08-01-01", "20180713T133137.419 GMT", "Pega-ProcessEngine",
	 /*5*/"Final"
  };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Returns a new array of metadata elements 4 and 2.
    return new String[] {
      pzMetadataString[4], pzMetadataString[2]
    };
  }
}
