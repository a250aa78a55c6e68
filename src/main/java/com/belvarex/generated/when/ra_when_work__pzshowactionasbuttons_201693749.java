/*
 * Decides whether an action area shows its actions as buttons, combining a display-mode property
 * with the outcome of two other when rules. The constructor resolves handles for those rules
 * through RuleHandleFactory and builds the pyDisplayMode query. Evaluate dispatches the nested
 * rules through the runtime's RuleDispatcher, passing along the same step page and parameters it
 * received.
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
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

// Source code generated from rule when: Work-.pzShowActionAsButtons

public class ra_when_work__pzshowactionasbuttons_201693749 extends AbstractWhen
{
   private final ScalarValueQuery displayModeQuery;
   /**
    * Handles are created once in the constructor, so each evaluation dispatches by handle without
    * building a new one.
    */
   private final RuleHandle inScreenFlowRule;
   private final RuleHandle localOrFlowActionRule;
   
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN WORK- PZSHOWACTIONASBUTTONS #20180713T133529.715 GMT", "Work- pzShowActionAsButtons", "Pega-Gadgets", "08-01-01", "20180713T133529.715 GMT");
   
   public ra_when_work__pzshowactionasbuttons_201693749(Loadtime loadtime)
   {
      super(ruleTracer);
      RuleHandleFactory f = loadtime.get(RuleHandleFactory.class);
      // The first argument is the rule type, and the last is the name of the when rule to invoke.
      this.localOrFlowActionRule = f.create("Rule-Obj-When", "!PZISLOCALORFLOWACTION", "pzIsLocalOrFlowAction");
      this.inScreenFlowRule = f.create("Rule-Obj-When", "!PZINSCREENFLOW", "pzInScreenFlow");
      QueryBuilderFactory q = loadtime.get(QueryBuilderFactory.class);
      this.displayModeQuery = q.create().
         allowMissingPropertyException().
         scalarProperty("pyDisplayMode").
         buildScalarValueQuery();
   }
   
   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime,ClipboardPage myStepPage,ParameterPage params)
   {
      boolean result = true;
      RuleDispatcher _ruleDispatcher = runtime.get(RuleDispatcher.class);
      PegaAPI _api = runtime.getPega();
      PublicAPI _tools = runtime.getTools();
      
      // True only when pyDisplayMode on myParamPage equals "ActionButton" exactly and both nested
      // rules return false. Calling equals on the literal avoids an exception when the property
      // resolves to null. The && short-circuits, so if the mode is "Dropdown", neither nested rule
      // runs. If pzIsLocalOrFlowAction is true, pzInScreenFlow is skipped.
      if (!( "ActionButton".equals(displayModeQuery.resolveToString(_tools,_api.findPageWithException("myParamPage", "PegaGadget-ActionArea"),'T'))  && !(_ruleDispatcher.invokeBoolean(runtime, localOrFlowActionRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL)) && !(_ruleDispatcher.invokeBoolean(runtime, inScreenFlowRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL))  ) )
      {
         result = false;
         return result;
      }
      
      return result;
   }
}
