/*
 * Decides whether the performance chart has nothing to show for the current view. It checks the
 * pxResults lists of the BrowserUsage and ServiceUsageHour list pages. When one of them is empty,
 * it reads RequestorName from the pyDisplayHarness page to see whether the view is WEB or SERVICE.
 * One scalar query for RequestorName, built in the constructor, serves every step, and the method
 * returns true as soon as any pair passes.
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
 * Rule resolved:      PegaAES-UI-Performance EmptyChart
 * Resolved from Ruleset/Version: UsageViewer_20190214T080944193/02-01-10
 */
public class ra_when_pegaaes_ui_performance_emptychart_2017049668 extends AbstractWhen
  {
  /**
   * Shared by all steps. Each use resolves RequestorName again against pyDisplayHarness, so the
   * value read in step 2 is read afresh in step 4.
   */
  private final ScalarValueQuery scalarValueQuery;
  private static final RuleTraceInfo ruleTracer =
  		new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-UI-PERFORMANCE EMPTYCHART #20190925T154823.535 GMT",
                    "PegaAES-UI-Performance EmptyChart","UsageViewer_20190214T080944193",
                    "02-01-10","20190925T154823.535 GMT");

  public ra_when_pegaaes_ui_performance_emptychart_2017049668(Loadtime loadTime)
  	{
  	super(ruleTracer);
  	QueryBuilderFactory queryBuilderFactory = loadTime.get(QueryBuilderFactory.class);
  	// Resolving this query with the 'T' flag gives the text that FUAUtil compares, using EQ, with
  	// "WEB" and "SERVICE".
  	scalarValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("RequestorName").buildScalarValueQuery();
  	}

  /**
   * The steps are nested if statements without braces. Each list check guards only the single if
   * that follows it, and that inner if guards only its return true. A nonempty list therefore
   * skips its paired RequestorName test without ending the method.
   */
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) 
    {
    // Each LengthOfPageList result is cast to Integer and compared with == 0, so it unboxes, and a
    // length of 0 marks an empty list.
    PegaAPI pega = runtime.getPega();
    // The steps form independent nested pairs. Each pair returns true only when its list is empty
    // and RequestorName equals the given text; otherwise control falls to the next pair. Example:
    // BrowserUsage empty and "WEB" returns true at step 2. ServiceUsageHour empty and "SERVICE"
    // returns true at step 4.
    PublicAPI tools = runtime.getTools();
    // Step 1 - Compare Property
    if ( (Integer) pega.resolveMethodCall(
    "LengthOfPageList--(ClipboardProperty)", "LengthOfPageList", 
    null, 
    null, 
    new Object[] {
      pega.findPageWithException("BrowserUsage", "Code-Pega-List").getProperty(pega,"pxResults")}) == 0 )
    // Step 2 - Compare Property
    if ( FUAUtil.compareTwoValues(
    scalarValueQuery.resolveToString(tools, pega.findPageWithException("pyDisplayHarness", "PegaAES-UI-Performance"), 'T'), FUAUtil.C2VOp.EQ, 
      "WEB") )
    return true;
    // Step 3 - Compare Property
    if ( (Integer) pega.resolveMethodCall(
      "LengthOfPageList--(ClipboardProperty)", "LengthOfPageList", 
      null, 
      null, 
      new Object[] {
        pega.findPageWithException("ServiceUsageHour", "Code-Pega-List").getProperty(pega,"pxResults")}) == 0 )
      // Step 4 - Compare Property
      if ( FUAUtil.compareTwoValues(
      scalarValueQuery.resolveToString(tools, pega.findPageWithException("pyDisplayHarness", "PegaAES-UI-Performance"), 'T'), FUAUtil.C2VOp.EQ, 
        "SERVICE") )
      return true;
    // Step 5 - Compare Property
    if ( (Integer) pega.resolveMethodCall(
        "LengthOfPageList--(ClipboardProperty)", "LengthOfPageList", 
        null, 
        null, 
        new Object[] {
          pega.findPageWithException("BrowserUsage", "Code-Pega-List").getProperty(pega,"pxResults")}) == 0 )
        // Step 6 - Compare Property
        if ( FUAUtil.compareTwoValues(
        scalarValueQuery.resolveToString(tools, pega.findPageWithException("pyDisplayHarness", "PegaAES-UI-Performance"), 'T'), FUAUtil.C2VOp.EQ, 
          "WEB") )
        return true;
    // Step 7 - Compare Property
    if ( (Integer) pega.resolveMethodCall(
          "LengthOfPageList--(ClipboardProperty)", "LengthOfPageList", 
          null, 
          null, 
          new Object[] {
            pega.findPageWithException("ServiceUsageHour", "Code-Pega-List").getProperty(pega,"pxResults")}) == 0 )
          if ( FUAUtil.compareTwoValues(
          scalarValueQuery.resolveToString(tools, pega.findPageWithException("pyDisplayHarness", "PegaAES-UI-Performance"), 'T'), FUAUtil.C2VOp.EQ, 
            "SERVICE") )
          return true;
    // Reached only when no pair returned true. Example: BrowserUsage holds 5 rows and
    // ServiceUsageHour is empty while RequestorName is "WEB". Steps 1 and 5 fail on length, and
    // steps 4 and 7 fail because "WEB" is not "SERVICE", so the result is false.
    return false;
  }
}
