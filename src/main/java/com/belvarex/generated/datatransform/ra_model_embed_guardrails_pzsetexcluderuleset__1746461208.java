/*
 * Sets the ExcludeRuleset parameter according to the when rule pyExcludePegaRulesets. The rule is
 * evaluated against the step page through the rule dispatcher; if it is true the parameter gets a
 * fixed prefix string, otherwise it gets an empty string. The rule handle is created once in the
 * constructor and dispatched on every evaluate call. Each branch is traced with numbered
 * prolog/epilog calls, and any error is recorded and rethrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

public class ra_model_embed_guardrails_pzsetexcluderuleset__1746461208 extends AbstractDataTransform {

   /**
    * Handle to the when rule, created once and reused by every evaluate call.
    */
   private final RuleHandle excludePegaRulesetsRule;


   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
      "RULE-OBJ-MODEL EMBED-GUARDRAILS PZSETEXCLUDERULESET #20180713T142512.425 GMT",
      "Embed-Guardrails pzSetExcludeRuleset",
      "Pega-LP",
      "08-01-01",
      "20180713T142512.425 GMT");

   public ra_model_embed_guardrails_pzsetexcluderuleset__1746461208(Loadtime loadtime) {
      super(ruleTracer, false);

      RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);

      // Arguments are the rule type, the key and the rule name the dispatcher looks up.
      excludePegaRulesetsRule = ruleHandleFactory.create("Rule-Obj-When", "!PYEXCLUDEPEGARULESETS", "pyExcludePegaRulesets");
   }

   /**
    * Returns null; the only effect is the ExcludeRuleset parameter.
    */
   @Override
   protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, final ParameterPage params) {
      final RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class);
      runtime.getPega();
      PublicAPI tools = runtime.getTools();
      final RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);

      try {

          // The boolean from the when rule picks the branch. The rule runs on the current step
          // page with the caller's params, under the Embed-Guardrails class and the
          // STEP_AND_PRIMARY stack behavior.
          if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
             @Override
             public Boolean apply(ClipboardPage myStepPage) {
                 return ruleDispatcher.invokeBoolean(runtime, excludePegaRulesetsRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.STEP_AND_PRIMARY, "Embed-Guardrails");
             }
          }, "")) {
             try {
                 // The trace calls take null pages because this branch writes only a parameter and
                 // no clipboard page.
                 actionProlog(runtime, "1", "When pyExcludePegaRulesets", null, null, runtimeTraceContext);
                 actionProlog(runtime, "1.1", "Set Param.ExcludeRuleset", null, null, runtimeTraceContext);
                 // Sets the parameter to the fixed prefix, tagged with the type code passed as the
                 // second argument.
                 tools.putParamValue( "ExcludeRuleset", 'T', "Pega-" );
                 actionEpilog(runtime, "1.1", "Set Param.ExcludeRuleset", null, null, runtimeTraceContext);
             } catch (Exception e) {
                 runtimeTraceContext.setError(e);
                 throw e;
             } finally {
                 actionEpilog(runtime, "1", "When pyExcludePegaRulesets", null, null, runtimeTraceContext);
             }
          } else {
             try {
                 actionProlog(runtime, "2", "Otherwise ", null, null, runtimeTraceContext);
                 actionProlog(runtime, "2.1", "Set Param.ExcludeRuleset", null, null, runtimeTraceContext);
                 // Both branches write the parameter, so after a normal return it always holds a
                 // value: the prefix or an empty string.
                 tools.putParamValue( "ExcludeRuleset", 'T', "" );
                 actionEpilog(runtime, "2.1", "Set Param.ExcludeRuleset", null, null, runtimeTraceContext);
             } catch (Exception e) {
                 runtimeTraceContext.setError(e);
                 throw e;
             } finally {
                 actionEpilog(runtime, "2", "Otherwise ", null, null, runtimeTraceContext);
             }
          }


          return null;

      } catch (Exception e) {
         // Catches errors from the when rule and from either branch, ends the action trace and
         // rethrows.
         runtimeTraceContext.setError(e);
         traceActionEnd(runtime, runtimeTraceContext);
         throw e;
      }

   }

}
