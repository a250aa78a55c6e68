/*
 * Generates Java source through a first-use assembler taken from the assembler context page. The
 * output is a single statement that calls FUAUtil.throwUnresolvedAssemblyError with the message
 * descriptor as its argument. invoke casts two arguments by position and returns null.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

//------------------------------------------------------------------------------
// RULE-UTILITY-FUNCTION  CASETYPEFUA : caseTypeMethodAbsent
//------------------------------------------------------------------------------

public class caseTypeMethodAbsent_080101__884794350357106684 extends pega_processengine_casetypefua implements Function {

  private final static LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class);

//------------------------------------------------------------------------------
public Object invoke(Object[] aArgs) throws Exception {

  caseTypeMethodAbsent08_01_01((PublicAPI)aArgs[0],
			(ClipboardPage)aArgs[1]);
  return null;
}

//------------------------------------------------------------------------------
public static final void caseTypeMethodAbsent08_01_01(PublicAPI tools, ClipboardPage aAssemblerContext) {
  // Both objects are read from the context page; a missing .pyFUAInstance gives a null fua, and
  // the first call on it throws.
  FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
  JavaGeneratorExtended assembler = (JavaGeneratorExtended)aAssemblerContext.getObject(".pyAssembler");
  fua.isEditing();
  // Read with the key pyParamMessageDescriptor, without the leading dot that the other reads use.
  String aMsgDescr=aAssemblerContext.getString("pyParamMessageDescriptor");

  // The three appends must stay in this order: method name and opening parenthesis, then the
  // argument expression, then closing parenthesis, semicolon and newline, which together form one
  // complete statement.
  fua.addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(");
  // The descriptor is wrapped as a string expression and appended where the call's argument goes.
  fua.newStringExpression(aMsgDescr, true).addExpression(true, false);
  fua.addCode(");\n");
}

//------------------------------------------------------------------------------
  private final static String[] pzMetadataString = {
    "caseTypeMethodAbsent",
    "RULE-UTILITY-FUNCTION CASETYPEFUA CASETYPEMETHODABSENT #20180713T133137.389 GMT",
    "08-01-01",
    "20180713T133137.389 GMT",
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
