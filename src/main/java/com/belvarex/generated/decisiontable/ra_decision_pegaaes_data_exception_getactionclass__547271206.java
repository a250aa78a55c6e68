/*
 * Chooses the action class name for an exception record from its MsgID property, which a query
 * built once in the constructor reads from the step page.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_decision_pegaaes_data_exception_getactionclass__547271206 extends AbstractDecisionTable {

  private final ScalarValueQuery msgIdQuery;

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-EXCEPTION GETACTIONCLASS #20210617T025248.509 GMT", "PegaAES-Data-Exception GetActionClass", "ActionItems_20180413T134857116", "03-01-01", "20210617T025248.509 GMT");

  public ra_decision_pegaaes_data_exception_getactionclass__547271206(Loadtime loadtime) {
    super(ruleTracer);
    final QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    msgIdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("MsgID").buildScalarValueQuery();
  }

  @Override
  protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // Only an exact match on EXCP0001 selects the exception action class. Every other ID falls to
    // the default class, so callers always receive one of the two names.
    String msgID = msgIdQuery.resolveToString(tools, myStepPage, 'T');

    if (msgID.equals("EXCP0001"))
      return "PegaAES-Work-Action-Exception";

    else
      return "PegaAES-Work-Action-Default";
  }
}
