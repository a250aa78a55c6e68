/*
 * Reports whether the work item's pyStatusWork passes an inString test against "Resolved". The
 * query is built once in the constructor and evaluated on each call against the step page.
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

// Source code generated from rule when: Work-.Resolved

public class ra_when_work__resolved__1310531533 extends AbstractWhen
{
   /**
    * Query for pyStatusWork, resolved on the step page during each evaluation.
    */
   private final ScalarValueQuery statusWorkQuery;
   
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN WORK- RESOLVED #20180713T132434.508 GMT", "Work- Resolved", "Pega-ProCom", "08-01-01", "20180713T132434.508 GMT");
   
   public ra_when_work__resolved__1310531533(Loadtime loadtime)
   {
      super(ruleTracer);
      QueryBuilderFactory f = loadtime.get(QueryBuilderFactory.class);
      this.statusWorkQuery = f.create().
         allowMissingPropertyException().
         scalarProperty("pyStatusWork").
         buildScalarValueQuery();
   }
   
   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime,ClipboardPage myStepPage,ParameterPage params)
   {
      boolean result = true;
      PegaAPI _api = runtime.getPega();
      PublicAPI _tools = runtime.getTools();
      
      // The inString function is looked up by signature and its Integer result is compared with 0.
      // Only a return of exactly 0 keeps the result true; any other value, for example 3, leads to
      // the early return of false.
      if (!( ( ((Integer) _api.resolveMethodCall("inString--(String,String)", "inString", "Pega-RULES", "String", new Object[] {statusWorkQuery.resolveToString(_tools,myStepPage,'T'), "Resolved"}) ).intValue() == 0 )  ) )
      {
         result = false;
         return result;
      }
      
      return result;
   }
}
