/*
 * Returns true when the ValueListSize function reports at least one entry for the
 * ".HavingCriteria" reference. The function is called by name through PegaAPI.resolveMethodCall
 * and receives tools along with the reference.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pegaaes_data_query_hashavingcriteria__846067122 extends AbstractWhen {
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-QUERY HASHAVINGCRITERIA #20210617T022733.689 GMT", "PegaAES-Data-Query HasHavingCriteria", "PegaAES", "09-01-01", "20210617T022733.689 GMT");

   /**
    * No query is built here because the property is passed to ValueListSize as a reference string
    * at evaluation time.
    */
   public ra_when_pegaaes_data_query_hashavingcriteria__846067122(Loadtime loadtime) {
      super(ruleTracer);
   }

   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
      PegaAPI pega = runtime.getPega();
      PublicAPI tools = runtime.getTools();
      // The Integer result is unboxed, so the call must not return null. A size of 1 or more gives
      // true, and 0 gives false.
      return ((Integer)pega.resolveMethodCall("ValueListSize--(PublicAPI,String)", "ValueListSize", null, null, new Object[]{tools, ".HavingCriteria"})).intValue() > 0;
   }
}
