package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * Shows the application guide only when the session is not mobile.
 */
public class ra_when__baseclass_pyenableapplicationguide_822472690 extends AbstractWhen
{

   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYENABLEAPPLICATIONGUIDE #20180713T142106.220 GMT",
      "@baseclass pyEnableApplicationGuide","Pega-AppDefinition","08-01-01","20180713T142106.220 GMT");

   public ra_when__baseclass_pyenableapplicationguide_822472690(Loadtime loadtime)
   {
      super(ruleTracer);
   }

   /**
    * The "when" function for @baseclass.pyEnableApplicationGuide
    *
    * @param ca current clipboard context of the rule.
    * @return true if when passed, false otherwise.
    */
   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ca, ClipboardPage myStepPage, ParameterPage params)
   {
      final PegaAPI _Pega = ca.getPega();
      // The result is unused; the call is kept for the same shape as the other when rules.
      ca.getTools();
      // checking for Mobile; if it is mobile then application guide is not visible
      return (Boolean) _Pega.resolveMethodCall("pzevaluateWhenfalse--(String)", "pzevaluateWhenfalse","Pega-RULES","ExpressionEvaluators", new Object[]{"pyIsMobile"});


   }
}
