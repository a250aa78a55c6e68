/*
 * Answers whether the pxRDBSQLCode property on the pgRepPgSubSectionTableB list page holds 57014.
 * The constructor creates the scalar query once and evaluate reuses it. Evaluate reads the
 * property as text and compares it for equality with the decimal text of that number.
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
 * Rule resolved:      PegaAES-UI-EventViewer IsTimeOut
 * Resolved from Ruleset/Version: PegaAESEventViewer/02-01-01
 */
public class ra_when_pegaaes_ui_eventviewer_istimeout__900514846 extends AbstractWhen
  {
  /**
   * Reads pxRDBSQLCode from the page it is given. The evaluate method passes it the
   * pgRepPgSubSectionTableB page rather than the step page.
   */
  private final ScalarValueQuery scalarValueQuery;
  private static final RuleTraceInfo ruleTracer =
  		new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-UI-EVENTVIEWER ISTIMEOUT #20190710T084010.662 GMT",
                    "PegaAES-UI-EventViewer IsTimeOut","PegaAESEventViewer",
                    "02-01-01","20190710T084010.662 GMT");

  public ra_when_pegaaes_ui_eventviewer_istimeout__900514846(Loadtime loadTime)
  	{
  	super(ruleTracer);
  	QueryBuilderFactory queryBuilderFactory = loadTime.get(QueryBuilderFactory.class);
  	scalarValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxRDBSQLCode").buildScalarValueQuery();
  	}

  /**
   * The comparison is between strings, so the code must read exactly "57014", which is what
   * Integer.toString(57014) produces. Any other text returns false.
   */
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) 
    {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // Step 1 - Compare Property
    if ( FUAUtil.compareTwoValues(
    scalarValueQuery.resolveToString(tools, pega.findPageWithException("pgRepPgSubSectionTableB", "Code-Pega-List"), 'T'), FUAUtil.C2VOp.EQ, 
    Integer.toString(57014)) )
    return true;
    else return false;
  }
}
