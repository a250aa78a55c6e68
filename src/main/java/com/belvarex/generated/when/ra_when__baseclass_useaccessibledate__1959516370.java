/*
 * Returns false on every evaluation, whatever the step page or parameters hold. No property
 * queries are built, so the constructor only passes trace info to the superclass.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_useaccessibledate__1959516370 extends AbstractWhen {
   /**
    * Static and shared by all instances.
    */
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS USEACCESSIBLEDATE #20180713T131737.864 GMT", "@baseclass UseAccessibleDate", "Pega-WB", "08-01-01", "20180713T131737.864 GMT");

   public ra_when__baseclass_useaccessibledate__1959516370(Loadtime loadtime) {
      super(ruleTracer);
   }

   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
      runtime.getPega();
      runtime.getTools();
      // The result is a constant, so the runtime calls above do not affect it.
      return false;
   }
}
