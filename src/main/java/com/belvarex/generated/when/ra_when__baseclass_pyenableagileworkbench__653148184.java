/*
 * Decides a condition in two stages that must both pass. First it dispatches another when rule,
 * pzHasAgileWorkbenchPrivilege, through a rule handle built in the constructor; a false result
 * ends evaluation at once. Then it rejects the request in three cases: pzevaluateWhenfalse returns
 * false for pyIsMobile, or it returns false for pxIsMashup, or the current thread name equals
 * OpenPortal_InnerLive. The thread name is read through a property query prepared in the
 * constructor.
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

public class ra_when__baseclass_pyenableagileworkbench__653148184 extends AbstractWhen
{
   /**
    * The other "when" function invoked as a method by this "when" function
    */
   private final RuleHandle ruleHandle;
   /**
    * Reads pxThreadName from the thread page. It is used only in the second stage of evaluate.
    */
   private final ScalarValueQuery scalarValueQuery;
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYENABLEAGILEWORKBENCH #20181114T095708.795 GMT",
      "@baseclass pyEnableAgileWorkbench","Pega-AppDefinition","08-02-01","20181114T095708.795 GMT");

   public ra_when__baseclass_pyenableagileworkbench__653148184(Loadtime loadtime)
   {
      super(ruleTracer);
      QueryBuilderFactory mgrQueryFactory_ = loadtime.get(QueryBuilderFactory.class);
      scalarValueQuery = mgrQueryFactory_.create().allowMissingPropertyException().scalarProperty("pxThreadName").buildScalarValueQuery();
      RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);
      // Created once here and reused on every call. Its rule runs only when evaluate dispatches it
      // through the RuleDispatcher.
      ruleHandle = ruleHandleFactory.create("Rule-Obj-When", "!PZHASAGILEWORKBENCHPRIVILEGE", "pzHasAgileWorkbenchPrivilege");
   }

   /**
    * The "when" function for @baseclass.pyEnableAgileWorkbench
    *
    * @param ca current clipboard context of the rule.
    * @return true if when passed, false otherwise.
    */
   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ca, ClipboardPage myStepPage, ParameterPage params)
   {
      final RuleDispatcher ruleDispatcher = ca.get(RuleDispatcher.class);
      final PegaAPI _Pega = ca.getPega();
      final PublicAPI _Pub = ca.getTools();

      // To check for agile workbench privilege
      if (!ruleDispatcher.invokeBoolean(ca, ruleHandle, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL))
      {
         // Returning here skips the mobile, thread and mashup checks, including the pxThread page
         // lookup.
         return false;
      }
      // To check for mobile and mashups inside portal
      if (!(Boolean) _Pega.resolveMethodCall("pzevaluateWhenfalse--(String)", "pzevaluateWhenfalse","Pega-RULES","ExpressionEvaluators", new Object[]{"pyIsMobile"}) || FUAUtil.compareTwoValues(scalarValueQuery.resolveToString(_Pub, _Pega.findPageWithException("pxThread","Code-Pega-Thread"), 'T'), FUAUtil.C2VOp.EQ, "OpenPortal_InnerLive") || !(Boolean) _Pega.resolveMethodCall("pzevaluateWhenfalse--(String)", "pzevaluateWhenfalse","Pega-RULES","ExpressionEvaluators", new Object[]{"pxIsMashup"}))
      {
         // The three tests are joined by ||, so evaluation stops at the first one that rejects.
         // For example, if the pyIsMobile evaluation returns false, neither the pxThread page nor
         // pxIsMashup is consulted.
         return false;
      }
      // Reached only when the privilege rule passed and none of the three rejection tests fired.
      return true;

   }
}
