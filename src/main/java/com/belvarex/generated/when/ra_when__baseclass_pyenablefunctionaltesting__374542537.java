/*
 * Passes only when three checks hold, in this order. The caller must have the
 * pxScenarioTestAutomation privilege, pzevaluateWhenfalse must return true for pyIsMobile, and the
 * thread name must not be OpenPortal_InnerLive. The thread-name query is built once in the
 * constructor. Evaluate runs it only after the first two checks pass.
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

public class ra_when__baseclass_pyenablefunctionaltesting__374542537 extends AbstractWhen
{
   private final ScalarValueQuery scalarValueQuery;
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYENABLEFUNCTIONALTESTING #20200821T151000.702 GMT",
      "@baseclass pyEnableFunctionalTesting","Pega-UIEngine","08-05-02","20200821T151000.702 GMT");

   public ra_when__baseclass_pyenablefunctionaltesting__374542537(Loadtime loadtime)
   {
      super(ruleTracer);
      QueryBuilderFactory mgrQueryFactory_ = loadtime.get(QueryBuilderFactory.class);
      // Reads pxThreadName as text. It is used only inside the branch of evaluate that runs after
      // the privilege and mobile checks.
      scalarValueQuery = mgrQueryFactory_.create().allowMissingPropertyException().scalarProperty("pxThreadName").buildScalarValueQuery();
   }

   /**
    * The "when" function for @baseclass.pyEnableFunctionalTesting
    *
    * @param ca current clipboard context of the rule.
    * @return true if when passed, false otherwise.
    */
   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ca, ClipboardPage myStepPage, ParameterPage params)
   {
      final PegaAPI _Pega = ca.getPega();
      final PublicAPI _Pub = ca.getTools();
      // Requires the privilege, the mobile check to pass, and a thread other than OpenPortal_InnerLive
      Boolean showFATUIJS = ((boolean) _Pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", "Pega-RULES","Default", new Object[]{_Pub, "pxScenarioTestAutomation", "@baseclass", null}));
      // && short-circuits, so the mobile evaluator runs only when the privilege check returned
      // true.
      if (showFATUIJS && (Boolean) _Pega.resolveMethodCall("pzevaluateWhenfalse--(String)", "pzevaluateWhenfalse","Pega-RULES","ExpressionEvaluators", new Object[]{"pyIsMobile"}))
      {
         // The thread page is fetched only inside this branch, so calls that fail earlier never
         // look it up.
         final ClipboardPage clipboardPage_TempThreadPage_ = _Pega.findPageWithException("pxThread","Code-Pega-Thread");
         // The equality result is negated: a thread named OpenPortal_InnerLive yields false, and
         // any other name yields true.
         return !FUAUtil.compareTwoValues(scalarValueQuery.resolveToString(_Pub, clipboardPage_TempThreadPage_, 'T'), FUAUtil.C2VOp.EQ, "OpenPortal_InnerLive");
      }
      // Covers both a missing privilege and a mobile evaluation that returned false.
      return false;
   }
}
