/*
 * Returns true only when the UI usage event is enabled and the pzIsOfflineEnabled expression check
 * holds. The pyIsEnabled value is read from the D_pzUsageEvent data page, keyed by UsageEventType
 * "USG-UI-FEATURE". It is read through a query that is built once at construction and reused on
 * each evaluation.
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

public class ra_when__baseclass_pzisuiusageanalyticsenabled__677204585 extends AbstractWhen
{
  /**
   * The query is set in the constructor with allowMissingPropertyException and holds no page. The
   * page is supplied each time the query is resolved.
   */
  private final ScalarValueQuery isEnabledQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISUIUSAGEANALYTICSENABLED #20191115T091143.773 GMT", "@baseclass pzIsUIUsageAnalyticsEnabled", "Pega-Desktop", "08-04-01", "20191115T091143.773 GMT");
  public ra_when__baseclass_pzisuiusageanalyticsenabled__677204585(Loadtime loadtime)
  {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.isEnabledQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyIsEnabled").buildScalarValueQuery();
  }
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime r, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = r.getPega();
    PublicAPI tools = r.getTools();
    // The value is resolved as text and compared with "true", so an empty or other string does not
    // pass this test. Because of &&, the pzevaluateWhenfalse call is made only when that
    // comparison succeeds.
    if ((FUAUtil.compareTwoValues(this.isEnabledQuery.resolveToString(tools, pega.findDataPage("D_pzUsageEvent", false, "UsageEventType", "USG-UI-FEATURE"), 'S'), FUAUtil.C2VOp.EQ, String.valueOf(true))) && (((Boolean)pega.resolveMethodCall("pzevaluateWhenfalse--(String)", "pzevaluateWhenfalse", "Pega-RULES", "ExpressionEvaluators", new Object[] { "pzIsOfflineEnabled" })).booleanValue()))
      return true;
    return false;
  }
}
