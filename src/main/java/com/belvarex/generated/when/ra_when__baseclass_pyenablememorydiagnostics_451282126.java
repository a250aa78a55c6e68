/*
 * Supplies a condition that never passes. Evaluate ignores the step page and parameters and
 * returns false on every call.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pyenablememorydiagnostics_451282126 extends AbstractWhen
{
   /**
    * Static trace descriptor shared by all instances and handed to the superclass in the
    * constructor.
    */
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYENABLEMEMORYDIAGNOSTICS #20180713T133329.519 GMT",
      "@baseclass pyEnableMemoryDiagnostics","Pega-UIEngine","08-01-01","20180713T133329.519 GMT");

   public ra_when__baseclass_pyenablememorydiagnostics_451282126(Loadtime loadtime)
   {
      super(ruleTracer);
   }

   /**
    * The "when" function for @baseclass.pyEnableMemoryDiagnostics
    *
    * @param ca current clipboard context of the rule.
    * @return true if when passed, false otherwise.
    */
   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ca, ClipboardPage myStepPage, ParameterPage params)
   {
      ca.getPega();
      ca.getTools();
      // Constant result: no clipboard data or parameter value can change it.
      return false;
   }
}
