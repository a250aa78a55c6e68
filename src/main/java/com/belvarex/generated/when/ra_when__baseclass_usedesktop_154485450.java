/*
 * Reads pyPortalVersion from the thread page as an integer and returns true when it is greater
 * than zero. The query is built once in the constructor and resolved on each evaluate call.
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

public class ra_when__baseclass_usedesktop_154485450 extends AbstractWhen {
   private final ScalarValueQuery portalVersionQuery;
   /**
    * Shared by all instances and passed to the superclass for tracing.
    */
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS USEDESKTOP #20180713T131737.867 GMT", "@baseclass useDesktop", "Pega-WB", "08-01-01", "20180713T131737.867 GMT");

   public ra_when__baseclass_usedesktop_154485450(Loadtime loadtime) {
      super(ruleTracer);
      QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
      // Built once per instance and reused. It is resolved against the pxThread page, not the step
      // page.
      this.portalVersionQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyPortalVersion").buildScalarValueQuery();
   }

   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
      PegaAPI pega = runtime.getPega();
      PublicAPI tools = runtime.getTools();
      // The test is strict, so a portal version of 0 or below gives false and 1 or more gives
      // true.
      return this.portalVersionQuery.resolveToInt(tools, pega.findPageWithException("pxThread", "Code-Pega-Thread"), 'N') > 0;
   }
}
