/*
 * Flags a step page whose MsgID text contains the substring GC00. The constructor builds the MsgID
 * query once. Each evaluate call resolves MsgID as a string from the step page and passes it, with
 * the literal, to the contains function through resolveMethodCall.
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

public class ra_when_pegaaes_data_alert_isgcalert__933270841 extends AbstractWhen {
  private final ScalarValueQuery msgIdQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
      "RULE-OBJ-WHEN PEGAAES-DATA-ALERT ISGCALERT #20210617T022732.923 GMT",
      "PegaAES-Data-Alert IsGCAlert",
      "PegaAES", "09-01-01",
      "20210617T022732.923 GMT");

  public ra_when_pegaaes_data_alert_isgcalert__933270841(Loadtime loadtime) {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.msgIdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("MsgID").buildScalarValueQuery();
  }

  /**
   * The cast unboxes the call's Object result into the boolean return. A non-Boolean result would
   * throw ClassCastException, and a null one would throw NullPointerException. No threshold page
   * is read here.
   */
  @Override protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // true when the message ID contains "GC00"
    return (Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", "Pega-RULES", "String", new Object[] {this.msgIdQuery.resolveToString(tools, myStepPage, 'T'), "GC00"});
  }
}
