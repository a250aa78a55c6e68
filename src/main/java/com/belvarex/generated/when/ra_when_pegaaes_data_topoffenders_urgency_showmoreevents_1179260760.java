/*
 * Evaluates a boolean condition for the step page. It holds only when the page's ActionItemDetails
 * list has exactly five entries and the pyDisplayHarness page is not of class
 * PegaAES-UI-ExtendedImprovementPlan. The constructor builds the pxObjClass query once, and
 * evaluate reuses it on every call.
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

public class ra_when_pegaaes_data_topoffenders_urgency_showmoreevents_1179260760
  extends AbstractWhen
{
  /**
   * Built once in the constructor. It reads pxObjClass from whichever page it is resolved against,
   * which here is the pyDisplayHarness page rather than the step page.
   */
  private final ScalarValueQuery objClassQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-TOPOFFENDERS-URGENCY SHOWMOREEVENTS #20210617T022737.252 GMT", "PegaAES-Data-TopOffenders-Urgency ShowMoreEvents", "PegaAES", "09-01-01", "20210617T022737.252 GMT");


  public ra_when_pegaaes_data_topoffenders_urgency_showmoreevents_1179260760(Loadtime loadtime)
  {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = (QueryBuilderFactory)loadtime.get(QueryBuilderFactory.class);

    this.objClassQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxObjClass").buildScalarValueQuery();
  }


  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();

    // Because && short-circuits, the harness page is looked up only when the list length is
    // exactly 5. A list of 4 or 6 entries returns false without touching that page.
    if ((
      ((Integer)pega
      .resolveMethodCall("LengthOfPageList--(ClipboardProperty)", "LengthOfPageList", null, null, new Object[] { myStepPage
      .getProperty(pega, "ActionItemDetails") })).intValue() == 5) &&
      (FUAUtil.compareTwoValues(this.objClassQuery
      .resolveToString(tools, 
      
      pega.findPageWithException("pyDisplayHarness", "@baseclass"), 'T'), FUAUtil.C2VOp.NE, "PegaAES-UI-ExtendedImprovementPlan"))) {
      return true;
    }
    // Also reached when the count is 5 but the harness class equals
    // PegaAES-UI-ExtendedImprovementPlan.
    return false;
  }
}
