/*
 * Emits one generated statement that calls a method with no arguments, the method named by the
 * pyParamMethodVersionName property of the assembler context page. invoke casts tools and the
 * context page by position and returns null.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

//------------------------------------------------------------------------------
// RULE-UTILITY-FUNCTION  CASETYPEFUA : caseTypeMethodCallVersion
//------------------------------------------------------------------------------

public class caseTypeMethodCallVersion_080101_3645282605203148591 extends pega_processengine_casetypefua implements Function {

  private final static LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class);

//------------------------------------------------------------------------------
public Object invoke(Object[] aArgs) throws Exception {

  caseTypeMethodCallVersion08_01_01((PublicAPI)aArgs[0], 
			(ClipboardPage)aArgs[1]);
  return null;
}

//------------------------------------------------------------------------------
public static final void caseTypeMethodCallVersion08_01_01(PublicAPI tools, ClipboardPage aAssemblerContext) {
  // The assembler is read from .pyFUAInstance on the context page; a missing value gives a null
  // fua, and the addCode call throws.
  FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
  // The name is inserted as is; for example a value of runVersion2 makes the next line emit
  // runVersion2(); followed by a newline.
  String methodName=aAssemblerContext.getString("pyParamMethodVersionName");
  
  // The name and the call suffix are appended in one chain, so the statement ends with its
  // semicolon and newline.
  fua.addCode(methodName).append("();\n");
}

//------------------------------------------------------------------------------
  private final static String[] pzMetadataString = {
    "caseTypeMethodCallVersion",
    "RULE-UTILITY-FUNCTION CASETYPEFUA CASETYPEMETHODCALLVERSION #20180713T133137.405 GMT",
    "08-01-01",
    "20180713T133137.405 GMT",
    "Pega-ProcessEngine",
    "Final"
  };

  public final String[] pzGetMetaData(){
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion(){
    return new String[]{
      pzMetadataString[4] /*ruleset name*/,
      pzMetadataString[2] /*version*/
    };
  }
}
