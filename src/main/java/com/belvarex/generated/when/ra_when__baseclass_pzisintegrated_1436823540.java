/*
 * Decides whether the application is integrated with a project management system. Three queries
 * built at load time read pyProjectManagementSystem, pyPMFProduct and pyPMFRelease from the
 * Application page of class Rule-Application. A handle to the pyAllowIntegrationWithOtherPM when
 * rule is also prepared once. The method returns true in two cases. In the first, the system name
 * matches a fixed name and both product and release are non-empty. In the second, a different
 * non-empty system is named and the dispatched rule allows it. In both cases the
 * pzevaluateWhenfalse call on PMEnabled must also return true.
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
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

public class ra_when__baseclass_pzisintegrated_1436823540 extends AbstractWhen
{

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISINTEGRATED #20180713T142106.565 GMT", "@baseclass pzIsIntegrated", "Pega-AppDefinition", "08-01-01", "20180713T142106.565 GMT");

  /**
   * Read up to three times per evaluation, once for each comparison that needs it, and every read
   * looks up the Application page again.
   */
  private final ScalarValueQuery pmsQuery;

  private final ScalarValueQuery pmfProductQuery;

  private final ScalarValueQuery pmfReleaseQuery;

  /**
   * Dispatched only in the second branch, so its outcome matters only when the system name is
   * non-empty and differs from the name tested in the first branch.
   */
  private final RuleHandle allowIntegrationWithOtherPmRule;


  public ra_when__baseclass_pzisintegrated_1436823540(Loadtime loadtime)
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

    RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);

    allowIntegrationWithOtherPmRule = ruleHandleFactory.create("Rule-Obj-When", "!PYALLOWINTEGRATIONWITHOTHERPM", "pyAllowIntegrationWithOtherPM");

  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime __runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    RuleDispatcher ruleDispatcher = __runtime.get(RuleDispatcher.class);

    PegaAPI pega = __runtime.getPega();
    PublicAPI tools = __runtime.getTools();
    // The first branch needs the exact fixed system name together with a non-empty product and
    // release, and any failed comparison stops the rest of that branch. The second branch needs a
    // non-empty name that fails the same EQ test, and only then dispatches the allow rule with
    // this step page and parameters. Example: the system is Other and the product and release are
    // empty. Branch one fails at its first test. Branch two passes both comparisons and dispatches
    // the rule, and if the rule returns true, PMEnabled is evaluated next.
    if (((FUAUtil.compareTwoValues(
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
         || (FUAUtil.compareTwoValues(
                                      pmsQuery.resolveToString(
                                                               tools, 
                                                               pega.findPageWithException("Application", "Rule-Application"), 
                                                               'T'), 
                                      FUAUtil.C2VOp.NE, 
                                      "") 
                 && !FUAUtil.compareTwoValues(
                                                  pmsQuery.resolveToString(
                                                                           tools, 
                                                                           pega.findPageWithException("Application", "Rule-Application"), 
                                                                           'T'), 
                                                  FUAUtil.C2VOp.EQ,                                     "AgileStudio") 
                 && ruleDispatcher.invokeBoolean(
                                                  __runtime, 
                                                  allowIntegrationWithOtherPmRule, 
                                                  myStepPage, 
                                                  params, 
                                                  Aspect.When, 
                                                  RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL))) 
        && (Boolean) pega.resolveMethodCall("pzevaluateWhenfalse--(String)", "pzevaluateWhenfalse", "Pega-RULES", "ExpressionEvaluators", new Object[]{"PMEnabled"})) 
    { 
          // Reached only after the PMEnabled call, which itself runs only when one of the two
          // branches holds. A false result from that call overrides either branch.
          return true;
        }
    // Also the result when the system name is empty, because both branches then fail without
    // dispatching the rule or evaluating PMEnabled.
    return false;
  }

}
