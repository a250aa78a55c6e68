/*
 * Reports whether a decision setting is switched on. evaluate reads a data system setting through
 * resolveMethodCall and compares it with "true", ignoring case. Nothing from the step page or
 * parameters is consulted.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pzbiascheckenabled_1243937336
  extends AbstractWhen
{
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZBIASCHECKENABLED #20191103T123727.393 GMT", "@baseclass pzBiasCheckEnabled", "Pega-DecisionArchitect", "08-04-01", "20191109T164232.351 GMT");
  
  public ra_when__baseclass_pzbiascheckenabled_1243937336(Loadtime loadtime) {
    super(ruleTracer);
  }
  
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    PegaAPI pega = runtime.getPega();
    runtime.getTools();
    
    // The literal "true" is the first argument and the setting the second. The result is true for
    // "true", "TRUE" or "True" and false for any other text, such as "yes" or "1".
    return ((Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", "Pega-RULES", "String", new Object[] { String.valueOf(true), pega.resolveMethodCall("getDataSystemSetting--(String,String)", "getDataSystemSetting", "Pega-RULES", "Utilities", new Object[] { "Pega-DecisionEngine", "decision/simulation/biasCheck" }) })).booleanValue();
  }
}
