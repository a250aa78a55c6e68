/*
 * Supplies a when condition that returns false on every call, reading nothing from the runtime,
 * step page or parameters.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// When Rule Form

public class ra_when__baseclass_pyrmavailable__614016391 extends AbstractWhen
{
  private static final RuleTraceInfo ruleTracer;

  public ra_when__baseclass_pyrmavailable__614016391(Loadtime loadtime)
  {
    super(ruleTracer);

  }

  static
  {
  	// Because this block runs at class initialization, ruleTracer is set before the constructor
  	// calls super with it.
  	ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYRMAVAILABLE #20180713T143506.707 GMT", "@baseclass pyRMAvailable", "Pega-DecisionArchitect", "08-01-01", "20180713T143506.707 GMT");
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    runtime.getPega();
    runtime.getTools();
    // The result is a literal false, so no page or parameter value can turn this condition on.
    return false;
  }
}
