/*
 * Fetches the runtime's engine and tools handles and builds a trace context from this rule's trace
 * info, then returns null without reading or changing the step page or the parameters.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_work__pyupgradeonperform__1757184745 extends AbstractDataTransform
{
  /**
   * Static trace info for this rule, shared by every instance and handed to the superclass
   * constructor along with true.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL WORK- PYUPGRADEONPERFORM #20200519T114057.842 GMT", 
    "Work- pyUpgradeOnPerform", "Pega-ProcessEngine", "08-05-01", "20200519T114057.842 GMT");

  public ra_model_work__pyupgradeonperform__1757184745(Loadtime loadtime) {
    super(ruleTracer, true);
  }

  @Override
  protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    runtime.getPega();
    runtime.getTools();
    new AbstractDataTransform.RuntimeTraceContext(runtime, this.tracerInfo);
    Object result = null;

    return result;
  }
}
