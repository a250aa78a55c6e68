/*
 * Passes when the caller has the pxUIInspector privilege and, in addition, either express mode is
 * active or the pyIsMobile when rule returns false. The constructor builds a rule handle for
 * pyIsMobile. Evaluate dispatches it through the runtime's RuleDispatcher only when the privilege
 * holds and express mode is not active.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

public class ra_when__baseclass_pyenableuiinspector_139038045 extends AbstractWhen
{
   /**
    * The other "when" function invoked as a method by this "when" function
    */
   private final RuleHandle ruleHandle;
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYENABLEUIINSPECTOR #20180713T133329.526 GMT",
      "@baseclass pyEnableUIInspector","Pega-UIEngine","08-01-01","20180713T133329.526 GMT");

   public ra_when__baseclass_pyenableuiinspector_139038045(Loadtime loadtime)
   {
      super(ruleTracer);
      RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);
      // Resolved once here. Evaluate dispatches it against the current step page and parameters.
      ruleHandle = ruleHandleFactory.create("Rule-Obj-When", "!PYISMOBILE", "pyIsMobile");
   }

   /**
    * The "when" function for @baseclass.pyEnableUIInspector
    *
    * @param ca current clipboard context of the rule.
    * @return true if when passed, false otherwise.
    */
   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ca, ClipboardPage myStepPage, ParameterPage params)
   {
      // Taken from the runtime on each call because it is what runs ruleHandle.
      final RuleDispatcher ruleDispatcher = ca.get(RuleDispatcher.class);
      final PegaAPI _Pega = ca.getPega();
      final PublicAPI _Pub = ca.getTools();
      // The boolean from pzIsExpressModeActive is compared as text with String.valueOf(true),
      // which is "true". Because || short-circuits, the pyIsMobile rule is dispatched only when
      // that comparison fails. Example: with the privilege present and express mode off,
      // pyIsMobile true gives false overall and pyIsMobile false gives true.
      return (boolean) _Pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege","Pega-RULES","Default", new Object[]{_Pub, "pxUIInspector", "@baseclass", null}) && (FUAUtil.compareTwoValues(String.valueOf((boolean) _Pega.resolveMethodCall("pzIsExpressModeActive--()", "pzIsExpressModeActive","Pega-UIEngine","Portal", new Object[0])), FUAUtil.C2VOp.EQ, String.valueOf(true)) || !ruleDispatcher.invokeBoolean(ca, ruleHandle, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL));
   }
}
