/*
 * Evaluates a condition on an event page that is true when EventType equals "GC" or when MsgID
 * contains "GC". Both property queries are built once in the constructor and resolved against the
 * step page on each evaluate call.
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

public class ra_when_pegaaes_index_events_isgcevent__781366620
  extends AbstractWhen
{
  private final ScalarValueQuery msgIdQuery;
  private final ScalarValueQuery eventTypeQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-INDEX-EVENTS ISGCEVENT #20200708T081441.286 GMT", "PegaAES-Index-Events IsGCEvent", "PegaAESEventViewer", "02-01-33", "20200708T081441.286 GMT");


  public ra_when_pegaaes_index_events_isgcevent__781366620(Loadtime loadtime)
  {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = (QueryBuilderFactory)loadtime.get(QueryBuilderFactory.class);

    this.eventTypeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("EventType").buildScalarValueQuery();
    this.msgIdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("MsgID").buildScalarValueQuery();
  }


  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();

    // The contains call runs only when EventType is not "GC", because || short-circuits. For
    // example, EventType "CPU" with MsgID "XGCY" passes through the second test, while EventType
    // "CPU" with MsgID "CPU1" gives false.
    if ((FUAUtil.compareTwoValues(this.eventTypeQuery
      .resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "GC")) || 
      (((Boolean)pega
      .resolveMethodCall("contains--(String,String)", "contains", "Pega-RULES", "String", new Object[] { this.msgIdQuery
      .resolveToString(tools, myStepPage, 'T'), "GC" })).booleanValue())) {
      return true;
    }
    // Reached only when neither test matches.
    return false;
  }
}
