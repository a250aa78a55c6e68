/*
 * Reports whether usage tracking is on for one event type, taken from the caller's EventType
 * parameter. It looks up the D_pzUsageEvent data page with UsageEventType set to that value and
 * reads pyIsEnabled from it as a boolean.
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

public class ra_when__baseclass_pzisusageenabled_840702973 extends AbstractWhen
{
  /**
   * Built once in the constructor with allowMissingPropertyException and shared by every evaluate
   * call on this instance.
   */
  private final ScalarValueQuery isEnabledQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISUSAGEENABLED #20191016T091346.145 GMT", "@baseclass pzIsUsageEnabled", "Pega-Desktop", "08-04-01", "20191118T163700.370 GMT");
  public ra_when__baseclass_pzisusageenabled_840702973(Loadtime loadtime)
  {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.isEnabledQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyIsEnabled").buildScalarValueQuery();
  }
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime r, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = r.getPega();
    PublicAPI tools = r.getTools();
    // The event type is read with tools.getParamValue, not from the params argument passed to
    // evaluate. Each distinct EventType value therefore selects its own D_pzUsageEvent page.
    return this.isEnabledQuery.resolveToBoolean(tools, pega.findDataPage("D_pzUsageEvent", false, "UsageEventType", tools.getParamValue("EventType")), 'S');
  }
}
