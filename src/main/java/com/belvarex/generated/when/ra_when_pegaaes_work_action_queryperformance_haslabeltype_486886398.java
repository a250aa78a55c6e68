/*
 * Decides whether the step page's LabelType property differs from the empty string, ignoring case.
 * The constructor builds one scalar query for LabelType from the Loadtime's QueryBuilderFactory
 * and keeps it for every later call. Each evaluate call passes the resolved text and "" to a
 * method dispatched by name through pega.resolveMethodCall and returns its Boolean result. The
 * class-wide RuleTraceInfo is handed to AbstractWhen.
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
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pegaaes_work_action_queryperformance_haslabeltype_486886398 extends AbstractWhen {

  private final ScalarValueQuery scalarValueQuery;

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-WORK-ACTION-QUERYPERFORMANCE HASLABELTYPE #20210617T025337.545 GMT", "PegaAES-Work-Action-QueryPerformance HasLabelType", "ActionItems_20180413T134857116", "03-01-01", "20210617T025337.545 GMT");

  public ra_when_pegaaes_work_action_queryperformance_haslabeltype_486886398(Loadtime loadtime) {
    super(ruleTracer);
    final QueryBuilderFactory queryBuilderFactory = (QueryBuilderFactory) loadtime.get(QueryBuilderFactory.class);
    // LabelType is read directly from the step page, not from the QueryInfo page that other
    // QueryPerformance rules use.
    scalarValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("LabelType").buildScalarValueQuery();
  }

  /**
   * The extra arguments given to resolveMethodCall select the comparison helper, and they do not
   * change the values being compared. Casting the Boolean to boolean and back means a null result
   * would throw NullPointerException before the method returns.
   */
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    final PegaAPI pega = runtime.getPega();
    final PublicAPI tools = runtime.getTools();
    return (((Boolean)(boolean) pega.resolveMethodCall("notEqualsIgnoreCase--(String,String)", "notEqualsIgnoreCase", "Pega-RULES", "String", new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'T'), ""}) ));
  }

}
