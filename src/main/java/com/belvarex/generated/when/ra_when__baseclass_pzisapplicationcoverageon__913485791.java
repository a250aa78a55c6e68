/*
 * Evaluates to true only when three tests all hold: pzevaluateWhenfalse returns true for the
 * argument pzIsOfflineEnabled, the requestor is a browser requestor, and the pzInsKey of the page
 * D_pzGetAppCoverageDetails, of class Data-RuleCoverage-Results, is not empty. The pzInsKey query
 * is built once in the constructor and reused by each call.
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

public class ra_when__baseclass_pzisapplicationcoverageon__913485791 extends AbstractWhen {

  // External references
  private final ScalarValueQuery insKeyQuery;

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISAPPLICATIONCOVERAGEON #20180713T142641.447 GMT", "@baseclass pzIsApplicationCoverageON", "Pega-LP-Application", "08-01-01", "20180713T142641.447 GMT");

  public ra_when__baseclass_pzisapplicationcoverageon__913485791(Loadtime loadtime) {
    super(ruleTracer);

    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    
    insKeyQuery = queryBuilderFactory.create()
        .allowMissingPropertyException()
        .scalarProperty("pzInsKey")
        .buildScalarValueQuery();
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

    PegaAPI pegaAPI = runtime.getPega();
    PublicAPI publicAPI = runtime.getTools();
    // The && chain short-circuits from left to right, so the coverage page is looked up only after
    // the first two tests pass; an empty pzInsKey string fails the last test.
    if (((Boolean) pegaAPI.resolveMethodCall("pzevaluateWhenfalse--(String)",
        "pzevaluateWhenfalse", "Pega-RULES", "ExpressionEvaluators",
        new Object[] {"pzIsOfflineEnabled"})) && ((Boolean) pegaAPI.resolveMethodCall("isBrowserRequestor--(PublicAPI)",
            "isBrowserRequestor", null, null,
            new Object[] {publicAPI}))
        && !(insKeyQuery.resolveToString(publicAPI, pegaAPI.findPageWithException("D_pzGetAppCoverageDetails", "Data-RuleCoverage-Results"), 'T').equals(""))) {
      // Example: the offline test true, a browser requestor and a non-empty key give true; the
      // same inputs with an empty key give false.
      return true;
    }
    return false;


  }

}
