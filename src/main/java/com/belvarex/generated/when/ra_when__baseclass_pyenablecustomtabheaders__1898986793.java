package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * Always denies, whatever the clipboard holds.
 */
public class ra_when__baseclass_pyenablecustomtabheaders__1898986793 extends AbstractWhen
{
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYENABLECUSTOMTABHEADERS #20180717T131400.699 GMT",
      "@baseclass pyEnableCustomTabHeaders","Pega-UIEngine","08-01-01","20180718T055630.011 GMT");

   public ra_when__baseclass_pyenablecustomtabheaders__1898986793(Loadtime loadtime)
   {
      super(ruleTracer);
   }

   /**
    * The "when" function for @baseclass.pyEnableCustomTabHeaders
    *
    * @param ca current clipboard context of the rule.
    * @return true if when passed, false otherwise.
    */
   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ca, ClipboardPage myStepPage, ParameterPage params)
   {
      ca.getPega();
      // Both calls discard their results, so the rule reads no clipboard state.
      ca.getTools();
      // When is denied by default. Doesn't need to check any condition
      return false;
   }
}
