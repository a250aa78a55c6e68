/*
 * Reports a fixed condition. evaluate compares the string "true" with the string "false" and reads
 * nothing from the runtime, step page or parameters, so every call gives the same answer.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pyunittestingenabled_2113887756
  extends AbstractWhen
{
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYUNITTESTINGENABLED #20180713T133329.663 GMT", "@baseclass pyUnitTestingEnabled", "Pega-UIEngine", "08-01-01", "20180713T133329.663 GMT");
  
  public ra_when__baseclass_pyunittestingenabled_2113887756(Loadtime loadtime) {
    super(ruleTracer);
  }
  
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    runtime.getPega();
    runtime.getTools();
    
    // String.valueOf yields "true" and "false". The EQ operator decides the comparison, and !=
    // false converts its result to a plain boolean.
    return FUAUtil.compareTwoValues(String.valueOf(true), FUAUtil.C2VOp.EQ, String.valueOf(false)) != false;
  }
}
