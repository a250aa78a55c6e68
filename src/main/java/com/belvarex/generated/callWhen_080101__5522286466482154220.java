/*
 * Evaluates a when rule, picked by a block name, with a given page as the step page. invoke casts
 * three arguments by position and boxes the boolean result. callWhen08_01_01 pushes a stack frame
 * holding the page, calls evaluateWhen and pops the frame in finally, so the frame is removed even
 * when evaluation throws.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

//------------------------------------------------------------------------------
// RULE-UTILITY-FUNCTION  UTILITIES : callWhen
//------------------------------------------------------------------------------

public class callWhen_080101__5522286466482154220 extends pega_rules_utilities implements Function {

  private final static LogHelper oLog = new LogHelper(pega_rules_utilities.class);

//------------------------------------------------------------------------------
public Object invoke(Object[] aArgs) throws Exception {
  // Arguments come as tools, block name, step page, in that order.
  boolean pzReturnValue = callWhen08_01_01((PublicAPI)aArgs[0],
			(String)aArgs[1],
			(ClipboardPage)aArgs[2]);
  return (boolean) pzReturnValue;
}

//------------------------------------------------------------------------------
public static final boolean callWhen08_01_01(PublicAPI tools, String blockName, ClipboardPage myStepPage) {

  // The when rule is looked up by the single key pyBlockName.
  StringMap	strMap	= new HashStringMap();
  strMap.putString("pyBlockName", blockName);

  // Evaluate the when rule inside a stack frame that carries the step page
  PRStackFrame frame = ((PegaAPI)tools).pushStackFrame("when", null, myStepPage, true, false);

  try {
	return tools.evaluateWhen(strMap);
  } finally {
    // The frame is popped only if the push returned one, and the pop runs before the result or
    // exception leaves the method.
    if(frame!=null)
	    ((PegaAPI)tools).popStackFrame(frame, false);
  }
}

//------------------------------------------------------------------------------
  private final static String[] pzMetadataString = {
    "callWhen",
    "RULE-UTILITY-FUNCTION UTILITIES CALLWHEN #20180713T131442.964 GMT",
    "08-01-01",
    "20180713T131442.964 GMT",
    "Pega-RULES",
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
