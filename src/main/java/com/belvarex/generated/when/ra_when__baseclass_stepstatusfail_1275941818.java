/*
 * Tests the pxMethodStatus property on the thread page by passing it and the literal Fail to the
 * inString function. Returns true only when that call returns exactly 0.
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

public class ra_when__baseclass_stepstatusfail_1275941818 extends AbstractWhen {
   private final ScalarValueQuery methodStatusQuery;
   /**
    * Static and shared across instances; handed to the superclass for rule tracing.
    */
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS STEPSTATUSFAIL #20180713T131426.556 GMT", "@baseclass StepStatusFail", "Pega-RULES", "08-01-01", "20180713T131426.556 GMT");

   public ra_when__baseclass_stepstatusfail_1275941818(Loadtime loadtime) {
      super(ruleTracer);
      QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
      // Built once per instance. It is resolved against the pxThread page on each evaluate call.
      this.methodStatusQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxMethodStatus").buildScalarValueQuery();
   }

   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
      PegaAPI pega = runtime.getPega();
      PublicAPI tools = runtime.getTools();
      // The Integer result is unboxed for the == 0 test. Any other value, positive or negative,
      // gives false.
      return (Integer)pega.resolveMethodCall("inString--(String,String)", "inString", "Pega-RULES", "String", new Object[]{this.methodStatusQuery.resolveToString(tools, pega.findPageWithException("pxThread", "Code-Pega-Thread"), 'T'), "Fail"}) == 0;
   }
}
