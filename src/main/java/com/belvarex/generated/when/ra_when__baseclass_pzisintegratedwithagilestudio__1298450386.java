/*
 * Checks a narrower integration case than the general test. The application's project management
 * system name must equal a fixed value, and both the product and the release properties must be
 * non-empty. All three values are read through queries built once at load time, each resolved
 * against the Application page of class Rule-Application. Only when all three conditions hold is
 * the pzevaluateWhenfalse call on PMEnabled made, and its result decides the outcome. No other
 * rule is dispatched.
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

public class ra_when__baseclass_pzisintegratedwithagilestudio__1298450386 extends AbstractWhen
{

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISINTEGRATEDWITHAGILESTUDIO #20180713T142106.587 GMT", "@baseclass pzIsIntegratedWithAgileStudio", "Pega-AppDefinition", "08-01-01", "20180713T142106.587 GMT");

  /**
   * Built in the constructor and shared by every evaluation. Each use resolves against a fresh
   * lookup of the Application page, never against the step page.
   */
  private final ScalarValueQuery pmsQuery;

  private final ScalarValueQuery pmfProductQuery;

  private final ScalarValueQuery pmfReleaseQuery;


  public ra_when__baseclass_pzisintegratedwithagilestudio__1298450386(Loadtime loadtime)
  {

    super(ruleTracer);

    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

    pmsQuery = queryBuilderFactory.create()
       .allowMissingPropertyException()
       .scalarProperty("pyProjectManagementSystem")
       .buildScalarValueQuery();
    pmfProductQuery = queryBuilderFactory.create()
       .allowMissingPropertyException()
       .scalarProperty("pyPMFProduct")
       .buildScalarValueQuery();
    pmfReleaseQuery = queryBuilderFactory.create()
       .allowMissingPropertyException()
       .scalarProperty("pyPMFRelease")
       .buildScalarValueQuery();

  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime __runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = __runtime.getPega();
    PublicAPI tools = __runtime.getTools();
    // The three comparisons short-circuit in order, so a mismatched system name stops evaluation
    // before the product and release are read. Example: the name matches and the product is set,
    // but the release is empty. The third comparison fails, PMEnabled is never evaluated, and the
    // method returns false.
    if ((FUAUtil.compareTwoValues(
                                  pmsQuery.resolveToString(
                                                           tools, 
                                                           pega.findPageWithException("Application", "Rule-Application"), 
                                                           'T'), 
                                  FUAUtil.C2VOp.EQ, 
                                  "AgileStudio") 
            && FUAUtil.compareTwoValues(
                                            pmfProductQuery.resolveToString(
                                                                            tools, 
                                                                            pega.findPageWithException("Application", "Rule-Application"), 
                                                                            'T'), 
                                            FUAUtil.C2VOp.NE, "") 
            && FUAUtil.compareTwoValues(
                                            pmfReleaseQuery.resolveToString(
                                                                            tools, 
                                                                            pega.findPageWithException("Application", "Rule-Application"), 
                                                                            'T'), 
                                            FUAUtil.C2VOp.NE, "")) 
        && (Boolean) pega.resolveMethodCall("pzevaluateWhenfalse--(String)", "pzevaluateWhenfalse", "Pega-RULES", "ExpressionEvaluators", new Object[] {"PMEnabled"})) 
    { 
          return true;
        }
    // Also the result when PMEnabled evaluates to false, even though all three property checks
    // passed.
    return false;
  }

}
