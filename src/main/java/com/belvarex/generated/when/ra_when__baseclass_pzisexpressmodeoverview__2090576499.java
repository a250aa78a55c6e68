/*
 * Hands the whole decision to the pzIsPegaExpress when rule. A handle to that rule is built once
 * at load time. Each evaluation dispatches it through the runtime's RuleDispatcher with the same
 * step page and parameters and returns its boolean unchanged.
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

public class ra_when__baseclass_pzisexpressmodeoverview__2090576499 extends AbstractWhen
{

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISEXPRESSMODEOVERVIEW #20180713T142641.462 GMT", "@baseclass pzIsExpressModeOverview", "Pega-LP-Application", "08-01-01", "20180713T142641.462 GMT");

  /**
   * Created once in the constructor from the rule class and key, then reused by every evaluation,
   * so the rule is not looked up again on each call.
   */
  private final RuleHandle pzIsPegaExpressRule;


  public ra_when__baseclass_pzisexpressmodeoverview__2090576499(Loadtime loadtime)
  {

    super(ruleTracer);

    RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);

    pzIsPegaExpressRule = ruleHandleFactory.create("Rule-Obj-When", "!PZISPEGAEXPRESS", "pzIsPegaExpress");

  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime __runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    RuleDispatcher ruleDispatcher = __runtime.get(RuleDispatcher.class);

    __runtime.getPega();
    __runtime.getTools();
    // Dispatches with the When aspect and the PUSH_PRIMARY_IF_NOT_NULL stack behaviour, and the
    // caller's step page passes straight into the dispatched rule.
    return ruleDispatcher.invokeBoolean(__runtime, pzIsPegaExpressRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL);
  }

}
