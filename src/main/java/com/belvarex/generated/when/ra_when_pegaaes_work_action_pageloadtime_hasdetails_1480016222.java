/*
 * Decides a true/false condition from the ProblemCorrelationLabel property of the step page by
 * lower-casing the resolved text and checking it for two substrings. The constructor builds one
 * scalar query for that property from the Loadtime's QueryBuilderFactory, and each evaluate call
 * reuses it against the page it is given. The static RuleTraceInfo is shared by every instance and
 * handed to AbstractWhen.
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

public class ra_when_pegaaes_work_action_pageloadtime_hasdetails_1480016222 extends AbstractWhen {

  private final ScalarValueQuery scalarValueQuery;

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-WORK-ACTION-PAGELOADTIME HASDETAILS #20210617T025337.421 GMT", "PegaAES-Work-Action-PageLoadTime HasDetails", "ActionItems_20180413T134857116", "03-01-01", "20210617T025337.421 GMT");

  public ra_when_pegaaes_work_action_pageloadtime_hasdetails_1480016222(Loadtime loadtime) {
    // Java requires the super call first, so the tracer reaches AbstractWhen before the query
    // field is assigned.
    super(ruleTracer);
    final QueryBuilderFactory queryBuilderFactory = (QueryBuilderFactory) loadtime.get(QueryBuilderFactory.class);
    // Only the property name is fixed here; the page to read it from arrives later through
    // evaluate.
    scalarValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("ProblemCorrelationLabel").buildScalarValueQuery();
  }

  /**
   * Each side of the && resolves the label again and lower-cases it before calling contains, then
   * String.valueOf turns the Boolean into "true" or "false" for an EQ comparison with "false". A
   * label "No Details Found" becomes "no details found", so the first test compares "true" with
   * "false" and the method returns false. A label "Timeout" passes both tests and returns true.
   * Because && short-circuits, the second lookup runs only when the first substring is absent.
   */
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    final PegaAPI pega = runtime.getPega();
    final PublicAPI tools = runtime.getTools();
    // True unless the lower-cased label contains "no details" or "pyactivitypzzzz"
    if (FUAUtil.compareTwoValues(String.valueOf((((boolean)(Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{pega.resolveMethodCall("toLowerCase--(String)", "toLowerCase", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'T')}), "no details"}) ))), FUAUtil.C2VOp.EQ, String.valueOf((((boolean)false)))) && FUAUtil.compareTwoValues(String.valueOf((((boolean)(Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{pega.resolveMethodCall("toLowerCase--(String)", "toLowerCase", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'T')}), "pyactivitypzzzz"}) ))), FUAUtil.C2VOp.EQ, String.valueOf((((boolean)false)))))
    {return true;  }
    else
    {return false;  }
  }

}
