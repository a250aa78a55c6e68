/*
 * Decides whether the step page's ProblemCorrelationLabel mentions a badly-formed marker by
 * lower-casing the label and checking it for one substring. The constructor builds one scalar
 * query for the label from the Loadtime's QueryBuilderFactory, and evaluate reuses it on every
 * call. This is the same property that the HasDetails rule reads, but here a match makes the
 * result true rather than false. The static tracer is shared through AbstractWhen.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pegaaes_work_action_pageloadtime_isbadlyformed_1725612696 extends AbstractWhen {

  private final ScalarValueQuery scalarValueQuery;

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-WORK-ACTION-PAGELOADTIME ISBADLYFORMED #20210617T025337.531 GMT", "PegaAES-Work-Action-PageLoadTime IsBadlyFormed", "ActionItems_20180413T134857116", "03-01-01", "20210617T025337.531 GMT");

  public ra_when_pegaaes_work_action_pageloadtime_isbadlyformed_1725612696(Loadtime loadtime) {
    super(ruleTracer);
    final QueryBuilderFactory queryBuilderFactory = (QueryBuilderFactory) loadtime.get(QueryBuilderFactory.class);
    // Building the query once keeps each evaluate call to a single lookup of the label.
    scalarValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("ProblemCorrelationLabel").buildScalarValueQuery();
  }

  /**
   * toLowerCase runs first, so the check is effectively case-insensitive: "BADLY_FORMED input"
   * becomes "badly_formed input", contains gives true, and String.valueOf yields "true", which
   * equals "true" under EQ and returns true. A label without the substring gives "false" against
   * "true" and returns false. Unboxing a null Boolean from resolveMethodCall would throw
   * NullPointerException.
   */
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    final PegaAPI pega = runtime.getPega();
    final PublicAPI tools = runtime.getTools();
    return FUAUtil.compareTwoValues(String.valueOf((((boolean)(Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{pega.resolveMethodCall("toLowerCase--(String)", "toLowerCase", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'T')}), "badly_formed"}) ))), FUAUtil.C2VOp.EQ, String.valueOf((((boolean)true))));
  }

}
