/*
 * Tests whether the step page's ThrottlingEvents property list holds any entries. It sizes the
 * list through the SizeOfPropertyList call and widens that Integer to double. It then hands the
 * value to the compareTwoNumbers evaluator from Pega-RULES with the ">" operator against 0.00 and
 * returns that Boolean unchanged.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * Generated When rule
 * Rule resolved:      PegaAES-UI-EventViewer IsPEGA0044InTimeRange
 * Resolved from Ruleset/Version: PegaAESEventViewer/02-01-07
 */
public class ra_when_pegaaes_ui_eventviewer_ispega0044intimerange__927771734 extends AbstractWhen
  {
  /**
   * Identifies this rule in trace output. It is static, so all instances share it.
   */
  private static final RuleTraceInfo ruleTracer =
  		new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-UI-EVENTVIEWER ISPEGA0044INTIMERANGE #20190905T063424.353 GMT",
                    "PegaAES-UI-EventViewer IsPEGA0044InTimeRange","PegaAESEventViewer",
                    "02-01-07","20190905T063424.353 GMT");

  public ra_when_pegaaes_ui_eventviewer_ispega0044intimerange__927771734(Loadtime loadTime)
  	{
  	super(ruleTracer);
  	}

  /**
   * The (double)(Integer) cast first unboxes the size and then widens it, to match the
   * (double,String,double) signature. Example: a size of 3 becomes 3.0, and 3.0 > 0.00 gives true,
   * while an empty list gives 0.0 and false.
   */
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) 
    {
    PegaAPI pega = runtime.getPega();
    runtime.getTools();
    // Step 1 - Compare Property
    return (Boolean) pega.resolveMethodCall(
    "compareTwoNumbers--(double,String,double)", "compareTwoNumbers", 
    "Pega-RULES", 
    "ExpressionEvaluators", 
    new Object[] {
      (double) (Integer) pega.resolveMethodCall(
      "SizeOfPropertyList--(ClipboardProperty)", "SizeOfPropertyList", 
      null, 
      null, 
      new Object[] {
        myStepPage.getProperty(pega,"ThrottlingEvents")}),
      ">",
      0.00
      });
  }
}
