/*
 * Answers a fixed condition for the rule engine. evaluate compares two constant strings, so the
 * answer never depends on the runtime, the step page or the parameters.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pyshowsurveymenu__655798389
  extends AbstractWhen
{
  /**
   * One static trace record is built when the class loads, shared by every instance and handed to
   * AbstractWhen in the constructor.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYSHOWSURVEYMENU #20180713T134642.629 GMT", "@baseclass pyShowSurveyMenu", "Pega-Survey", "08-01-01", "20180713T134642.629 GMT");
  
  public ra_when__baseclass_pyshowsurveymenu__655798389(Loadtime loadtime) {
    super(ruleTracer);
  }
  
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    runtime.getPega();
    runtime.getTools();
    
    // Both operands are "true", from String.valueOf(true). The != false turns the comparison
    // result back into a plain boolean.
    return FUAUtil.compareTwoValues(String.valueOf(true), FUAUtil.C2VOp.EQ, String.valueOf(true)) != false;
  }
}
