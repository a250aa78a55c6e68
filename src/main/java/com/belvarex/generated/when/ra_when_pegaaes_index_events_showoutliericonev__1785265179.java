/*
 * Evaluates a condition on an event page by combining numeric, rule and identifier checks. The
 * page's KPIValue must exceed MinimumMetricValue from the MinMetricPage page, and the
 * IsPegaSSOUser when rule must pass. The pyID on MinMetricPage must be non-empty and equal the
 * pyID of the WO entry in the step page's pxPages, and the NUllCaseID when rule must fail. The
 * constructor resolves handles for the two other rules and builds four queries; evaluate
 * dispatches the rules through the runtime's RuleDispatcher with the same step page and
 * parameters.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

public class ra_when_pegaaes_index_events_showoutliericonev__1785265179
  extends AbstractWhen
{
  private final ScalarValueQuery pageGroupPyIdQuery;
  private final ScalarValueQuery pyIdQuery;
  private final ScalarValueQuery kpiValueQuery;
  private final ScalarValueQuery minimumMetricValueQuery;
  /**
   * This handle and the next name other when rules by class and key. They are created once here
   * and invoked on each evaluate call.
   */
  private final RuleHandle nullCaseIdRule;
  private final RuleHandle isPegaSsoUserRule;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-INDEX-EVENTS SHOWOUTLIERICONEV #20210218T125451.618 GMT", "PegaAES-Index-Events ShowOutlierIconEV", "PegaAESEventViewer", "02-01-53", "20210218T125451.618 GMT");


  public ra_when_pegaaes_index_events_showoutliericonev__1785265179(Loadtime loadtime)
  {
    super(ruleTracer);
    RuleHandleFactory ruleHandleFactory = (RuleHandleFactory)loadtime.get(RuleHandleFactory.class);
    this.isPegaSsoUserRule = ruleHandleFactory.create("Rule-Obj-When", "!ISPEGASSOUSER", "IsPegaSSOUser");
    this.nullCaseIdRule = ruleHandleFactory.create("Rule-Obj-When", "!NULLCASEID", "NUllCaseID");

    QueryBuilderFactory queryBuilderFactory = (QueryBuilderFactory)loadtime.get(QueryBuilderFactory.class);

    this.minimumMetricValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("MinimumMetricValue").buildScalarValueQuery();
    this.kpiValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("KPIValue").buildScalarValueQuery();
    this.pyIdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyID").buildScalarValueQuery();
    // Reads pyID from the page stored under key WO in the step page's pxPages page group.
    this.pageGroupPyIdQuery = queryBuilderFactory.create().allowMissingPropertyException().pageGroup("pxPages", "WO").scalarProperty("pyID").buildScalarValueQuery();
  }


  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    // Each rule is dispatched only when the checks before it pass, since && short-circuits. The
    // NUllCaseID rule runs last, after both pyID checks.
    RuleDispatcher ruleDispatcher = (RuleDispatcher)runtime.get(RuleDispatcher.class);
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();

    // compareTo ignores scale, so 10 and 10.00 count as equal and fail this test. With
    // MinimumMetricValue 10 and KPIValue 12.5, the result is negative and the check passes.
    if (((this.minimumMetricValueQuery
      .resolveToBigDecimal(tools, 
      pega.findPageWithException("MinMetricPage", "PegaAES-Work-Action"), 'R')).compareTo(this.kpiValueQuery
      .resolveToBigDecimal(tools, myStepPage, 'R')) < 0) && (
      ruleDispatcher.invokeBoolean(runtime, this.isPegaSsoUserRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL)) && 

      (!this.pyIdQuery
      .resolveToString(tools, 
      pega.findPageWithException("MinMetricPage", "PegaAES-Work-Action"), 'T').equals("")) && 

      (this.pyIdQuery
      .resolveToString(tools, 
      pega.findPageWithException("MinMetricPage", "PegaAES-Work-Action"), 'T').equals(this.pageGroupPyIdQuery
      .resolveToString(tools, myStepPage, 'T'))) && 
      (!ruleDispatcher.invokeBoolean(runtime, this.nullCaseIdRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL))) {
      // The non-empty test comes before the equality test so that a blank MinMetricPage pyID
      // cannot match a blank WO pyID, which two "" values would otherwise do. MinMetricPage is
      // looked up anew for each of its three uses.
      return true;
    }
    return false;
  }
}
