/*
 * Decides whether the performance view has partial data. The DateWithoutLog property on the
 * HourlyCheck list page must have a value, and two other When rules, IsReportTimedOut and
 * EmptyChart, must both answer false. The constructor creates the handles to those rules and the
 * property query once. Evaluate runs the checks in that order and stops at the first failure, so
 * the dispatched rules run only when DateWithoutLog has a value.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

/**
 * Generated When rule
 * Rule resolved:      PegaAES-UI-Performance HasPartialData
 * Resolved from Ruleset/Version: UsageViewer_20190214T080944193/02-01-10
 */
public class ra_when_pegaaes_ui_performance_haspartialdata__526956518 extends AbstractWhen
  {
  /**
   * Built with buildPropertyQuery rather than as a scalar query, because PropertyHasValue takes
   * the clipboard property itself, not its text.
   */
  private final PropertyQuery dateWithoutLogQuery;
  /**
   * Created at load time from a rule type and name. Step 2 dispatches it against the same step
   * page and parameters this rule received.
   */
  private final RuleHandle isReportTimedOutRule;
  /**
   * Dispatched in step 3 only after IsReportTimedOut returns false. A true result from it makes
   * this rule false.
   */
  private final RuleHandle emptyChartRule;
  private static final RuleTraceInfo ruleTracer =
  		new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-UI-PERFORMANCE HASPARTIALDATA #20190925T154823.786 GMT",
                    "PegaAES-UI-Performance HasPartialData","UsageViewer_20190214T080944193",
                    "02-01-10","20190925T154823.786 GMT");

  public ra_when_pegaaes_ui_performance_haspartialdata__526956518(Loadtime loadTime)
  	{
  	super(ruleTracer);
  	RuleHandleFactory ruleHandleFactory = loadTime.get(RuleHandleFactory.class);
  	isReportTimedOutRule = ruleHandleFactory.create("Rule-Obj-When","!ISREPORTTIMEDOUT",  "IsReportTimedOut");
  	emptyChartRule = ruleHandleFactory.create("Rule-Obj-When","!EMPTYCHART",  "EmptyChart");
  	QueryBuilderFactory queryBuilderFactory = loadTime.get(QueryBuilderFactory.class);
  	dateWithoutLogQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("DateWithoutLog").buildPropertyQuery();
  	}

  /**
   * Each else pairs with the nearest if. The innermost else returns false when EmptyChart is true,
   * the next when IsReportTimedOut is true, and the outer one when DateWithoutLog has no value.
   * Example: a value present with both rules false gives true, while a timed-out report gives
   * false without EmptyChart being called.
   */
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) 
    {
    // The dispatcher is fetched from the runtime on each call, whereas the rule handles are kept
    // in fields.
    RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class);
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // Step 1 - Compare Property
    if ( (Boolean) pega.resolveMethodCall(
    "PropertyHasValue--(ClipboardProperty)", "PropertyHasValue", 
    null, 
    null, 
    new Object[] {
      dateWithoutLogQuery.resolve(tools, pega.findPageWithException("HourlyCheck", "Code-Pega-List"))})
    )
    // Step 2 - When
    if ( !ruleDispatcher.invokeBoolean(runtime, isReportTimedOutRule, 
      myStepPage, 
    params, 
    Aspect.When, 
    RuleDispatcher.StackBehavior.NONE) )
    // Step 3 - When
    if ( !ruleDispatcher.invokeBoolean(runtime, emptyChartRule, 
      myStepPage, 
      params, 
      Aspect.When, 
      RuleDispatcher.StackBehavior.NONE) )
      return true;
      else return false;
    else return false;
    else return false;
  }
}
