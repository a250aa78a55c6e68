/*
 * Checks whether the pyID text on the pyDisplayHarness page holds a space somewhere after its
 * first character. The query for pyID is built once at construction. Evaluate resolves it as text,
 * passes it with a single space to the indexOf function, and returns true only for a positive
 * index.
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

/**
 * Generated When rule
 * Rule resolved:      PegaAES-UI-EventViewer NullCaseID
 * Resolved from Ruleset/Version: PegaAESEventViewer/02-01-01
 */
public class ra_when_pegaaes_ui_eventviewer_nullcaseid_1130697879 extends AbstractWhen
  {
  /**
   * Reads pyID, and evaluate applies it to the pyDisplayHarness page, not the step page.
   */
  private final ScalarValueQuery scalarValueQuery;
  private static final RuleTraceInfo ruleTracer =
  		new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-UI-EVENTVIEWER NULLCASEID #20190710T084010.680 GMT",
                    "PegaAES-UI-EventViewer NullCaseID","PegaAESEventViewer",
                    "02-01-01","20190710T084010.680 GMT");

  public ra_when_pegaaes_ui_eventviewer_nullcaseid_1130697879(Loadtime loadTime)
  	{
  	super(ruleTracer);
  	QueryBuilderFactory queryBuilderFactory = loadTime.get(QueryBuilderFactory.class);
  	scalarValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyID").buildScalarValueQuery();
  	}

  /**
   * The test is > 0 rather than >= 0, so a space at position 0 is not counted. Example: "A 12"
   * gives index 1 and true, while " A12" gives index 0 and false.
   */
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) 
    {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // Step 1 - Compare Property
    if ( (Integer) pega.resolveMethodCall(
    "indexOf--(String,String)", "indexOf", 
    null, 
    null, 
    new Object[] {
      scalarValueQuery.resolveToString(tools, pega.findPageWithException("pyDisplayHarness", "PegaAES-UI-EventViewer"), 'T'),
      " "
      }) > 0 )
    return true;
    else return false;
  }
}
