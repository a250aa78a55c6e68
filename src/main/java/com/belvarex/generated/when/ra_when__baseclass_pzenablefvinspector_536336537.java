/*
 * Evaluates a when condition that is true only if the caller holds the pxFieldValueInspector
 * privilege on @baseclass and the when rule pyEnableUIInspector also evaluates to true. The rule
 * handle is resolved once in the constructor and reused by every evaluate call. The privilege
 * check runs first, so the rule is dispatched only for callers that hold the privilege.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

public class ra_when__baseclass_pzenablefvinspector_536336537 extends AbstractWhen {

  // External references
  private final RuleHandle enableUIInspectorRule;

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZENABLEFVINSPECTOR #20180713T133329.717 GMT", "@baseclass pzEnableFVInspector", "Pega-UIEngine", "08-01-01", "20180713T133329.717 GMT");

  public ra_when__baseclass_pzenablefvinspector_536336537(Loadtime loadtime) {
    super(ruleTracer);
    RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);
    // The handle is built once per instance at load time, keyed by the rule class Rule-Obj-When
    // and the given rule name, so each evaluate call reuses it.
    enableUIInspectorRule = ruleHandleFactory.create("Rule-Obj-When", "!PYENABLEUIINSPECTOR", "pyEnableUIInspector");
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

    RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class);
    PegaAPI pegaAPI = runtime.getPega();
    PublicAPI publicAPI = runtime.getTools();
    if ((Boolean) pegaAPI.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)",
        "HavePrivilege", "Pega-RULES", "Default",
        new Object[] {publicAPI, "pxFieldValueInspector", "@baseclass", null})) {


      // The invoked rule receives the same step page and parameters as this one; a false from it,
      // like a missing privilege, falls through to the final return false.
      if (ruleDispatcher.invokeBoolean(runtime, enableUIInspectorRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL)) {
        return true;
      }
    }
    return false;


  }

}
