/*
 * Supplies a when condition that returns true on every call, reading nothing from the runtime,
 * step page or parameters.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// When Rule Form

public class ra_when__baseclass_pyperformthreadwindowcheck_1336383609 extends AbstractWhen
{
  private static final RuleTraceInfo ruleTracer;

  public ra_when__baseclass_pyperformthreadwindowcheck_1336383609(Loadtime loadtime)
  {
    super(ruleTracer);

  }

  static
  {
  	// This block runs when the class is initialized, so ruleTracer is assigned before any
  	// constructor passes it to AbstractWhen.
  	ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYPERFORMTHREADWINDOWCHECK #20180713T135540.085 GMT", "@baseclass pyPerformThreadWindowCheck", "Pega-Desktop", "08-01-01", "20180713T135540.085 GMT");
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    runtime.getPega();
    runtime.getTools();
    // The result is a literal, so no clipboard data or parameter can change this outcome.
    return true;
  }
}
