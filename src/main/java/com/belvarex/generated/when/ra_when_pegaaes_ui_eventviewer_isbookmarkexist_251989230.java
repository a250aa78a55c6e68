/*
 * Answers whether the BookMarks list page has its pyIsSelected flag set. It reads that property as
 * text and compares it with the string form of true. The constructor builds the reading query once
 * from the load-time QueryBuilderFactory, and every evaluation reuses it, so construction must
 * finish before evaluate can work.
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

/**
 * Generated When rule
 * Rule resolved:      PegaAES-UI-EventViewer IsBookMarkExist
 * Resolved from Ruleset/Version: PegaAESEventViewer/02-01-01
 */
public class ra_when_pegaaes_ui_eventviewer_isbookmarkexist_251989230 extends AbstractWhen
  {
  /**
   * Reads pyIsSelected from whatever page it is given. The evaluate method passes it the BookMarks
   * page, not the step page.
   */
  private final ScalarValueQuery scalarValueQuery;
  private static final RuleTraceInfo ruleTracer =
  		new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-UI-EVENTVIEWER ISBOOKMARKEXIST #20190710T084010.651 GMT",
                    "PegaAES-UI-EventViewer IsBookMarkExist","PegaAESEventViewer",
                    "02-01-01","20190710T084010.651 GMT");

  public ra_when_pegaaes_ui_eventviewer_isbookmarkexist_251989230(Loadtime loadTime)
  	{
  	super(ruleTracer);
  	QueryBuilderFactory queryBuilderFactory = loadTime.get(QueryBuilderFactory.class);
  	// The builder chain ends with buildScalarValueQuery, which yields the ScalarValueQuery type
  	// that the field holds and that evaluate calls resolveToString on.
  	scalarValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyIsSelected").buildScalarValueQuery();
  	}

  /**
   * String.valueOf(true) is "true", so the rule holds only when the resolved text equals "true".
   * This rule passes the 'S' flag to resolveToString, where its siblings pass 'T'.
   */
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) 
    {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // Step 1 - Compare Property
    if ( FUAUtil.compareTwoValues(
    scalarValueQuery.resolveToString(tools, pega.findPageWithException("BookMarks", "Code-Pega-List"), 'S'), FUAUtil.C2VOp.EQ, 
    String.valueOf(true)) )
    return true;
    else return false;
  }
}
