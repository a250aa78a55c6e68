/*
 * Decides whether the SQL text on the step page's QueryInfo page contains either of two fixed
 * statement fragments. The constructor builds a scalar query that enters QueryInfo and reads SQL,
 * and evaluate resolves it as text and checks it with contains through pega.resolveMethodCall. The
 * query is built once per instance and reused, while the static RuleTraceInfo is shared and passed
 * to AbstractWhen.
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

public class ra_when_pegaaes_work_action_queryperformance_isgenerateid_740220943 extends AbstractWhen {

  private final ScalarValueQuery scalarValueQuery;

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-WORK-ACTION-QUERYPERFORMANCE ISGENERATEID #20210617T025337.559 GMT", "PegaAES-Work-Action-QueryPerformance IsGenerateID", "ActionItems_20180413T134857116", "03-01-01", "20210617T025337.559 GMT");

  public ra_when_pegaaes_work_action_queryperformance_isgenerateid_740220943(Loadtime loadtime) {
    super(ruleTracer);
    final QueryBuilderFactory queryBuilderFactory = (QueryBuilderFactory) loadtime.get(QueryBuilderFactory.class);
    // The query reads SQL from inside QueryInfo; without the page step it would read SQL from the
    // step page itself.
    scalarValueQuery = queryBuilderFactory.create().allowMissingPropertyException().page("QueryInfo").scalarProperty("SQL").buildScalarValueQuery();
  }

  /**
   * The text is not lower-cased, unlike the label rules, so the fragments must match as written.
   * With the negations joined by &&, the method returns false only when neither fragment appears.
   * SQL starting "INSERT INTO pegadata.pc_data_uniqueid" makes the first negation true and the
   * second false, so the condition fails and the method returns true. Because && short-circuits,
   * the SQL is resolved a second time only when the first fragment is absent.
   */
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    final PegaAPI pega = runtime.getPega();
    final PublicAPI tools = runtime.getTools();
    // True when the SQL updates or inserts into the unique ID table
    if ((!(boolean)(Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'T'), "UPDATE pegadata.pc_data_uniqueid u SET pylastreservedid = pylastreservedid + 1"}) &&  !(boolean)(Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'T'), "INSERT INTO pegadata.pc_data_uniqueid"}) ))
    {return false;    }
    else
    {return true;    }
  }

}
