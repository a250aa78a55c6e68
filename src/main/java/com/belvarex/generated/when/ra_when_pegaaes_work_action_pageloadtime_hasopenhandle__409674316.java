/*
 * Decides whether the step page's OpenHandle property holds any text. The constructor obtains the
 * QueryBuilderFactory from Loadtime and builds a single scalar query for OpenHandle. Each evaluate
 * call resolves that query against the page it is handed and compares the text with "" under
 * FUAUtil's NE operator. The static RuleTraceInfo is shared and passed to AbstractWhen.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pegaaes_work_action_pageloadtime_hasopenhandle__409674316 extends AbstractWhen {

  private final ScalarValueQuery scalarValueQuery;

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-WORK-ACTION-PAGELOADTIME HASOPENHANDLE #20210617T025337.468 GMT", "PegaAES-Work-Action-PageLoadTime HasOpenHandle", "ActionItems_20180413T134857116", "03-01-01", "20210617T025337.468 GMT");

  public ra_when_pegaaes_work_action_pageloadtime_hasopenhandle__409674316(Loadtime loadtime) {
    super(ruleTracer);
    final QueryBuilderFactory queryBuilderFactory = (QueryBuilderFactory) loadtime.get(QueryBuilderFactory.class);
    // The query is fixed at construction, so changing the property name means rebuilding the
    // instance.
    scalarValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("OpenHandle").buildScalarValueQuery();
  }

  /**
   * Neither params nor the result of runtime.getPega() affects the outcome, which depends only on
   * the resolved OpenHandle text. A handle "H123" yields true against "", and an empty value
   * yields false.
   */
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    runtime.getPega();
    final PublicAPI tools = runtime.getTools();
    return FUAUtil.compareTwoValues(scalarValueQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.NE, "");
  }

}
