/*
 * Supplies a when condition that evaluates to true on every call, with no dependence on the
 * runtime, step page or parameters.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// When Rule Form

public class ra_when__baseclass_pyiswindowstealfocusinieallowed_799157698 extends AbstractWhen
{
  private static final RuleTraceInfo ruleTracer;

  public ra_when__baseclass_pyiswindowstealfocusinieallowed_799157698(Loadtime loadtime)
  {
    super(ruleTracer);

  }

  static
  {
  	// Static initialization completes before any instance exists, so ruleTracer is set when the
  	// constructor passes it to AbstractWhen.
  	ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYISWINDOWSTEALFOCUSINIEALLOWED #20180713T134945.846 GMT", "@baseclass pyIsWindowStealFocusInIEAllowed", "Pega-EndUserUI", "08-01-01", "20180713T134945.846 GMT");
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    runtime.getPega();
    runtime.getTools();
    // The outcome is a literal, so editing it here is the only way to change what callers of this
    // condition see.
    return true;
  }
}
