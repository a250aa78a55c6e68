/*
 * Decides whether an alert should be skipped, returning "true" or "false" as text. The alert's
 * MsgID is checked first against a short list of fixed IDs. Only when none matches does the
 * RuleApplication property decide, through a platform method call that tests its prefix. Both
 * properties are read from myStepPage by queries built once in the constructor.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_decision_pegaaes_data_alert_skipalert__566183615 extends AbstractDecisionTable {

  private final ScalarValueQuery ruleApplicationQuery;

  private final ScalarValueQuery msgIdQuery;

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT SKIPALERT #20210617T022254.142 GMT", "PegaAES-Data-Alert SkipAlert", "PegaAES", "09-01-01", "20210617T022254.142 GMT");

  public ra_decision_pegaaes_data_alert_skipalert__566183615(Loadtime loadtime) {
    super(ruleTracer);
    final QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    msgIdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("MsgID").buildScalarValueQuery();
    ruleApplicationQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("RuleApplication").buildScalarValueQuery();
  }

  @Override
  protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    // The pega handle is kept here because the final branch calls the startsWith function through
    // it.
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // MsgID is resolved before any branch, so every call pays for this lookup. RuleApplication is
    // resolved only when the message ID falls through the fixed checks.
    String msgID = msgIdQuery.resolveToString(tools, myStepPage, 'T');

    // The ID checks run before the prefix test, so PEGA0031 yields "true" and PEGA0106, DBMS0010,
    // GC0001 and GC0002 yield "false", whatever RuleApplication holds. Any other ID, for example
    // EXCP0001, goes on to the prefix test. That test returns "true" when RuleApplication starts
    // with the given prefix and "false" otherwise.
    if (msgID.equals("PEGA0031"))
      return String.valueOf(true);

    else if (msgID.equals("PEGA0106"))
      return String.valueOf(false);

    else if (msgID.equals("DBMS0010"))
      return String.valueOf(false);

    else if (msgID.equals("GC0001"))
      return String.valueOf(false);

    else if (msgID.equals("GC0002"))
      return String.valueOf(false);


    else if ((Boolean) pega.resolveMethodCall("startsWith--(String,String)", "startsWith", null, null,
      new Object[]{ruleApplicationQuery.resolveToString(tools, myStepPage, 'T'),
      "PegaAESRemote"})) return String.valueOf(true);
    else return String.valueOf(false);
  }
}
