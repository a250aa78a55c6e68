/*
 * Returns true only when the pxMethodStatus property on the thread page equals the literal Good.
 * The property query is built once in the constructor and resolved on each call.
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

public class ra_when__baseclass_stepstatusgood_306401211 extends AbstractWhen {
   private final ScalarValueQuery methodStatusQuery;
   /**
    * Shared by all instances and passed to the superclass for tracing.
    */
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS STEPSTATUSGOOD #20180713T131426.560 GMT", "@baseclass StepStatusGood", "Pega-RULES", "08-01-01", "20180713T131426.560 GMT");

   public ra_when__baseclass_stepstatusgood_306401211(Loadtime loadtime) {
      super(ruleTracer);
      QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
      // Resolved against the pxThread page, not against the step page passed to evaluate.
      this.methodStatusQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxMethodStatus").buildScalarValueQuery();
   }

   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
      PegaAPI pega = runtime.getPega();
      PublicAPI tools = runtime.getTools();
      // String.equals makes the test exact and case sensitive, so Good passes while good or Good
      // with a trailing space do not.
      return this.methodStatusQuery.resolveToString(tools, pega.findPageWithException("pxThread", "Code-Pega-Thread"), 'T').equals("Good");
   }
}
