/*
 * Answers a constant false. evaluate ignores the step page and parameters, so callers always get
 * the same result.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pyusedeveloperskin_1073904548
  extends AbstractWhen
{
  /**
   * A single static trace record serves every instance of this class and is given to the base
   * class in the constructor.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYUSEDEVELOPERSKIN #20180713T133329.676 GMT", "@baseclass pyUseDeveloperSkin", "Pega-UIEngine", "08-01-01", "20180713T133329.676 GMT");
  
  public ra_when__baseclass_pyusedeveloperskin_1073904548(Loadtime loadtime) {
    super(ruleTracer);
  }
  
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    runtime.getPega();
    runtime.getTools();
    
    return false;
  }
}
