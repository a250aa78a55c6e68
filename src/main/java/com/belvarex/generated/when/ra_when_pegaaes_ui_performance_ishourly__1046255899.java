/*
 * Returns true when the Interval property on the step page reads "Last24hours" or "Custom", and
 * false for any other value. The scalar query for Interval is built once at construction. Evaluate
 * resolves it against the step page itself, unlike the sibling rules that look up a named page.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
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
 * Rule resolved:      PegaAES-UI-Performance IsHourly
 * Resolved from Ruleset/Version: UsageViewer_20190214T080944193/02-01-03
 */
public class ra_when_pegaaes_ui_performance_ishourly__1046255899 extends AbstractWhen
  {
  /**
   * Reads Interval from the page passed in, which evaluate makes the step page.
   */
  private final ScalarValueQuery scalarValueQuery;
  private static final RuleTraceInfo ruleTracer =
  		new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-UI-PERFORMANCE ISHOURLY #20190731T142312.419 GMT",
                    "PegaAES-UI-Performance IsHourly","UsageViewer_20190214T080944193",
                    "02-01-03","20190731T142312.419 GMT");

  public ra_when_pegaaes_ui_performance_ishourly__1046255899(Loadtime loadTime)
  	{
  	super(ruleTracer);
  	QueryBuilderFactory queryBuilderFactory = loadTime.get(QueryBuilderFactory.class);
  	scalarValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("Interval").buildScalarValueQuery();
  	}

  /**
   * Interval is resolved once per step, and step 2 runs only when step 1 fails. Example: "Custom"
   * fails step 1, matches step 2 and returns true, while "Last7days" fails both steps and returns
   * false.
   */
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) 
    {
    runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // Step 1 - Compare Property
    if ( FUAUtil.compareTwoValues(
    scalarValueQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, 
    "Last24hours") )
    return true;
    else // Step 2 - Compare Property
    if ( FUAUtil.compareTwoValues(
      scalarValueQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, 
      "Custom") )
      return true;
      else return false;
  }
}
