/*
 * Evaluates a when condition that combines one access-group setting with two other when rules. The
 * constructor creates both rule handles once from the loadtime's RuleHandleFactory. On each call,
 * evaluate reads pyIsDesktopOfflinable from the AccessGroup page through a dynamically resolved
 * call and turns it into a boolean with interpretBoolean. It then asks the RuleDispatcher to run
 * each referenced rule against the same step page and parameters.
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

// When Rule Form

public class ra_when__baseclass_pyisofflinebrowser__266784135 extends AbstractWhen
{
  /**
   * Both handles are fixed at construction and reused on every evaluate call, so the referenced
   * rule names cannot change per request.
   */
  private final RuleHandle hybridClientRule;
  private final RuleHandle electronContainerRule;
  private static final RuleTraceInfo ruleTracer;

  public ra_when__baseclass_pyisofflinebrowser__266784135(Loadtime loadtime)
  {
    super(ruleTracer);
    RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);
    this.hybridClientRule = ruleHandleFactory.create("Rule-Obj-When", "!PYISHYBRIDCLIENT", "pyIsHybridClient");
    this.electronContainerRule = ruleHandleFactory.create("Rule-Obj-When", "!PYISPEGAELECTRONCONTAINER", "pyIsPegaElectronContainer");

  }

  static
  {
  	ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYISOFFLINEBROWSER #20180912T131641.337 GMT", "@baseclass pyIsOfflineBrowser", "Pega-Desktop", "08-02-01", "20180912T131641.337 GMT");
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class);
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // True only when the flag reads true and neither referenced rule returns true. Because &&
    // short-circuits, a false flag skips both dispatches, and a true hybrid-client result skips
    // the container dispatch. Example: flag true, first rule false, second rule true gives false.
    return (tools.interpretBoolean((String) pega.resolveMethodCall("getPropertyValueFormPage--(PublicAPI,String,String)", "getPropertyValueFormPage", null, null, new Object[]{tools, "AccessGroup", "pyIsDesktopOfflinable"})) && !ruleDispatcher.invokeBoolean(runtime, hybridClientRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL) && !ruleDispatcher.invokeBoolean(runtime, electronContainerRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL));
  }
}
