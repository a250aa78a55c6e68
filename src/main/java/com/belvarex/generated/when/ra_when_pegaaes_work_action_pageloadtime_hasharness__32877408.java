/*
 * Decides whether the step page's Harness property differs from the empty string, ignoring case.
 * The constructor builds one scalar query for Harness through the Loadtime's QueryBuilderFactory,
 * and every evaluate call reuses that query against whatever page it receives. The static
 * RuleTraceInfo is created once for the class and passed to AbstractWhen for tracing.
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

public class ra_when_pegaaes_work_action_pageloadtime_hasharness__32877408 extends AbstractWhen {

  /**
   * Built once per instance and only read afterwards, so concurrent evaluate calls share it
   * without reassigning it.
   */
  private final ScalarValueQuery scalarValueQuery;

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-WORK-ACTION-PAGELOADTIME HASHARNESS #20210617T025337.437 GMT", "PegaAES-Work-Action-PageLoadTime HasHarness", "ActionItems_20180413T134857116", "03-01-01", "20210617T025337.437 GMT");

  public ra_when_pegaaes_work_action_pageloadtime_hasharness__32877408(Loadtime loadtime) {
    super(ruleTracer);
    final QueryBuilderFactory queryBuilderFactory = (QueryBuilderFactory) loadtime.get(QueryBuilderFactory.class);
    // Unlike the QueryPerformance rules in this package, no intermediate page is named, so Harness
    // is read directly from the step page.
    scalarValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("Harness").buildScalarValueQuery();
  }

  /**
   * The comparison is dispatched by name through pega.resolveMethodCall with the resolved Harness
   * text and "" as its two arguments. Its Boolean result is unboxed and reboxed by the casts, and
   * returning it unboxes it again, so a null result would throw NullPointerException.
   */
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    final PegaAPI pega = runtime.getPega();
    final PublicAPI tools = runtime.getTools();
    return (((Boolean)(boolean) pega.resolveMethodCall("notEqualsIgnoreCase--(String,String)", "notEqualsIgnoreCase", "Pega-RULES", "String", new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'T'), ""}) ));
  }

}
