/*
 * Always evaluates to false: evaluate ignores the step page and parameters, so any caller that
 * tests this condition never takes its true branch.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pzhaswebanalytics_895480638 extends AbstractWhen {

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZHASWEBANALYTICS #20180713T133329.789 GMT", "@baseclass pzHasWebAnalytics", "Pega-UIEngine", "08-01-01", "20180713T133329.789 GMT");

  public ra_when__baseclass_pzhaswebanalytics_895480638(Loadtime loadtime) {
    super(ruleTracer);
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

    runtime.getPega();
    runtime.getTools();
    // The result is a constant, so changing it here changes the outcome for every caller of this
    // condition at once.
    return false;


  }

}
