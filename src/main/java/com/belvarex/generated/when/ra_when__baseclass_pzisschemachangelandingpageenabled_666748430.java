/*
 * Decides a when condition from two checks joined by AND: the Boolean returned by the
 * pzevaluateWhenfalse method for "pyIsMultiTenant", and the result of the pzIsSystemCached when
 * rule run through the rule dispatcher. The rule handle is made once in the constructor from the
 * Loadtime's RuleHandleFactory, and every evaluate call on this instance reuses it.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

public class ra_when__baseclass_pzisschemachangelandingpageenabled_666748430 extends AbstractWhen
{
  private final RuleHandle rule0;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISSCHEMACHANGELANDINGPAGEENABLED #20180713T142516.565 GMT", "@baseclass pzIsSchemaChangeLandingPageEnabled", "Pega-LP", "08-01-01", "20180713T142516.565 GMT");
  public ra_when__baseclass_pzisschemachangelandingpageenabled_666748430(Loadtime loadtime)
  {
    super(ruleTracer);
    RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);
    // The handle only names the rule to run; evaluate hands it to RuleDispatcher.invokeBoolean
    // together with the current step page and parameters.
    this.rule0 = ruleHandleFactory.create("Rule-Obj-When", "!PZISSYSTEMCACHED", "pzIsSystemCached");
  }
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime r, ClipboardPage myStepPage, ParameterPage params)
  {
    RuleDispatcher ruleDispatcher = r.get(RuleDispatcher.class);
    PegaAPI pega = r.getPega();
    r.getTools();
    // The dispatched rule runs only when the first check is true. True followed by true returns
    // true, and any other pair falls through to false. The Boolean cast throws if the method call
    // yields a non-Boolean, and unboxing throws if it yields null.
    if (((Boolean)pega.resolveMethodCall("pzevaluateWhenfalse--(String)", "pzevaluateWhenfalse", "Pega-RULES", "ExpressionEvaluators", new Object[] {"pyIsMultiTenant" })).booleanValue())
      if (!ruleDispatcher.invokeBoolean(r, this.rule0, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL));
      else return true;
    return false;
  }
}
