/*
 * Checks whether the flow type on the page named newAssignPage (class Assign-) matches either of
 * two survey flow names. The constructor prepares the pyFlowType query. Evaluate applies that
 * query to the named page, not to the step page, and calls the contains function through
 * resolveMethodCall.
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

// Source code generated from rule when: Work-.pzIsSurveyFlow

public class ra_when_work__pzissurveyflow__674670288 extends AbstractWhen
{
   /**
    * Query for pyFlowType; evaluate applies it to newAssignPage, not to myStepPage.
    */
   private final ScalarValueQuery flowTypeQuery;
   
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN WORK- PZISSURVEYFLOW #20180713T134643.064 GMT", "Work- pzIsSurveyFlow", "Pega-Survey", "08-01-01", "20180713T134643.064 GMT");
   
   public ra_when_work__pzissurveyflow__674670288(Loadtime loadtime)
   {
      super(ruleTracer);
      QueryBuilderFactory f = loadtime.get(QueryBuilderFactory.class);
      this.flowTypeQuery = f.create().
         allowMissingPropertyException().
         scalarProperty("pyFlowType").
         buildScalarValueQuery();
   }
   
   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime,ClipboardPage myStepPage,ParameterPage params)
   {
      boolean result = true;
      PegaAPI _api = runtime.getPega();
      PublicAPI _tools = runtime.getTools();
      
      // The page lookup and query run once per operand. Because of the ||, the second lookup
      // happens only when the first contains call yields false. Example: a flow type of
      // "SurveyDriverScrFlow" fails the first check, passes the second, and returns true. A flow
      // type matching neither name leads to false.
      if (!( ( (Boolean) _api.resolveMethodCall("contains--(String,String)", "contains", "Pega-RULES", "String", new Object[] {flowTypeQuery.resolveToString(_tools,_api.findPageWithException("newAssignPage", "Assign-"),'T'), "SurveyDriverQuestionScrFlow"}) )  || ( (Boolean) _api.resolveMethodCall("contains--(String,String)", "contains", "Pega-RULES", "String", new Object[] {flowTypeQuery.resolveToString(_tools,_api.findPageWithException("newAssignPage", "Assign-"),'T'), "SurveyDriverScrFlow"}) )  ) )
      {
         result = false;
         return result;
      }
      
      return result;
   }
}
