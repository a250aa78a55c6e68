/*
 * Returns true only when two inString calls on the thread's pxMethodStatus agree: the call with
 * Fail returns 0, and the call with Lock returns a value above 0. The status is resolved
 * separately for each call.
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
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_stepstatuslocked__128945801 extends AbstractWhen {
   private final ScalarValueQuery methodStatusQuery;
   /**
    * Static and shared across instances; given to the superclass for tracing.
    */
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS STEPSTATUSLOCKED #20180713T131426.571 GMT", "@baseclass StepStatusLocked", "Pega-RULES", "08-01-01", "20180713T131426.571 GMT");

   public ra_when__baseclass_stepstatuslocked__128945801(Loadtime loadtime) {
      super(ruleTracer);
      QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
      // Built once per instance and resolved against the pxThread page in both halves of the test.
      this.methodStatusQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxMethodStatus").buildScalarValueQuery();
   }

   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
      PegaAPI pega = runtime.getPega();
      PublicAPI tools = runtime.getTools();
      // && short-circuits, so if the Fail call does not return 0, the Lock call is skipped and the
      // result is false. Both results are unboxed from Integer before comparison.
      return (Integer)pega.resolveMethodCall("inString--(String,String)", "inString", "Pega-RULES", "String", new Object[]{this.methodStatusQuery.resolveToString(tools, pega.findPageWithException("pxThread", "Code-Pega-Thread"), 'T'), "Fail"}) == 0 && (Integer)pega.resolveMethodCall("inString--(String,String)", "inString", "Pega-RULES", "String", new Object[]{this.methodStatusQuery.resolveToString(tools, pega.findPageWithException("pxThread", "Code-Pega-Thread"), 'T'), "Lock"}) > 0;
   }
}
