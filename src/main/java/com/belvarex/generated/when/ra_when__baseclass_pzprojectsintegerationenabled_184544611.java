/*
 * Returns true only when both the pyFeaturesToggle and pzPegaAgileEnabled when rules are true for
 * the current step page. Handles for both rules are created once from the Loadtime's
 * RuleHandleFactory. Evaluate runs the rules in order through the RuleDispatcher, using the When
 * aspect and the PUSH_PRIMARY_IF_NOT_NULL stack behaviour.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

public class ra_when__baseclass_pzprojectsintegerationenabled_184544611 extends AbstractWhen
{
  /**
   * Both handles are final and assigned in the constructor, so every evaluation dispatches the
   * same two rule names.
   */
  private final RuleHandle pegaAgileEnabledRule;
  private final RuleHandle featuresToggleRule;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZPROJECTSINTEGERATIONENABLED #20180713T142106.847 GMT", "@baseclass pzProjectsIntegerationEnabled", "Pega-AppDefinition", "08-01-01", "20180713T142106.847 GMT");
  public ra_when__baseclass_pzprojectsintegerationenabled_184544611(Loadtime loadtime)
  {
    super(ruleTracer);
    RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);
    this.featuresToggleRule = ruleHandleFactory.create("Rule-Obj-When", "!PYFEATURESTOGGLE", "pyFeaturesToggle");
    this.pegaAgileEnabledRule = ruleHandleFactory.create("Rule-Obj-When", "!PZPEGAAGILEENABLED", "pzPegaAgileEnabled");
  }
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime r, ClipboardPage myStepPage, ParameterPage params)
  {
    RuleDispatcher ruleDispatcher = r.get(RuleDispatcher.class);
    r.getPega();
    r.getTools();
    // pzPegaAgileEnabled is dispatched only after pyFeaturesToggle returns true. If the toggle is
    // false, the second rule never runs and the result is false. Both calls receive the same
    // myStepPage and params.
    if (ruleDispatcher.invokeBoolean(r, this.featuresToggleRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL))
      if (!ruleDispatcher.invokeBoolean(r, this.pegaAgileEnabledRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL));
      else return true;
    return false;
  }
}
