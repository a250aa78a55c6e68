/*
 * Answers true only when the step page's pzIsFromBulkAction property compares equal to the text
 * "true". The query is built once in the constructor and reused on every evaluate call.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// Source code generated from rule when: Work-.pzIsFromBulkAction

public class ra_when_work__pzisfrombulkaction_1636161848 extends AbstractWhen
{
   /**
    * Query for pzIsFromBulkAction, built once from the Loadtime factory and read on every
    * evaluation.
    */
   private final ScalarValueQuery bulkActionQuery;
   
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN WORK- PZISFROMBULKACTION #20180713T132434.496 GMT", "Work- pzIsFromBulkAction", "Pega-ProCom", "08-01-01", "20180713T132434.496 GMT");
   
   public ra_when_work__pzisfrombulkaction_1636161848(Loadtime loadtime)
   {
      super(ruleTracer);
      QueryBuilderFactory f = loadtime.get(QueryBuilderFactory.class);
      this.bulkActionQuery = f.create().
         allowMissingPropertyException().
         scalarProperty("pzIsFromBulkAction").
         buildScalarValueQuery();
   }
   
   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime,ClipboardPage myStepPage,ParameterPage params)
   {
      boolean result = true;
      runtime.getPega();
      PublicAPI _tools = runtime.getTools();
      
      // String.valueOf(true) yields "true", so a property value of "true" gives true and "false"
      // gives false. The comparison result is returned directly rather than through an early exit.
      result = FUAUtil.compareTwoValues(bulkActionQuery.resolveToString(_tools,myStepPage,'S'),FUAUtil.C2VOp.EQ,String.valueOf(true));
      
      return result;
   }
}
