/*
 * Answers a fixed no. evaluate returns false without consulting the runtime, the step page or the
 * parameters, so the condition changes only by editing this method.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pyuseaccessibledropdown__1450943429
  extends AbstractWhen
{
  /**
   * Built once when the class loads, this trace record is shared by all instances and passed to
   * AbstractWhen.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYUSEACCESSIBLEDROPDOWN #20180713T133329.672 GMT", "@baseclass pyUseAccessibleDropdown", "Pega-UIEngine", "08-01-01", "20180713T133329.672 GMT");
  
  public ra_when__baseclass_pyuseaccessibledropdown__1450943429(Loadtime loadtime) {
    super(ruleTracer);
  }
  
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    runtime.getPega();
    runtime.getTools();
    
    return false;
  }
}
