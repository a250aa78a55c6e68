/*
 * Evaluates a when condition over a work page's stage data and one request parameter, and hands
 * the boolean to AbstractWhen through evaluate. The constructor builds three property queries once
 * from the Loadtime's QueryBuilderFactory and keeps them in final fields. Each evaluate call
 * reuses those queries against the step page. The isCreateStageFromPackaging parameter decides
 * whether the stage data is consulted at all.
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

// Source code generated from rule when: Work-.pzIsCreateStage

public class ra_when_work__pziscreatestage__986650439 extends AbstractWhen
{
   private final ScalarValueQuery initializationStageQuery;
   private final ScalarValueQuery stageIdQuery;
   private final ScalarValueQuery currentStageQuery;
   
   /**
    * Trace identity handed to the superclass constructor; being static, one instance serves every
    * object of this class.
    */
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN WORK- PZISCREATESTAGE #20201009T062204.381 GMT", "Work- pzIsCreateStage", "Pega-EndUserUI", "08-05-02", "20201009T062204.381 GMT");
   
   public ra_when_work__pziscreatestage__986650439(Loadtime loadtime)
   {
      super(ruleTracer);
      QueryBuilderFactory f = loadtime.get(QueryBuilderFactory.class);
      this.currentStageQuery = f.create().
         allowMissingPropertyException().
         scalarProperty("pxCurrentStage").
         buildScalarValueQuery();
      this.stageIdQuery = f.create().
         allowMissingPropertyException().
         pageList("pxStageHistory", 1).
         scalarProperty("pxStageID").
         buildScalarValueQuery();
      // Reads entry 1 of the same page list as stageIdQuery, so both values describe one history
      // entry.
      this.initializationStageQuery = f.create().
         allowMissingPropertyException().
         pageList("pxStageHistory", 1).
         scalarProperty("pyIsInitializationStage").
         buildScalarValueQuery();
   }
   
   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime,ClipboardPage myStepPage,ParameterPage params)
   {
      boolean result = true;
      runtime.getPega();
      PublicAPI _tools = runtime.getTools();
      
      // The condition is true in one of two ways. First, the parameter equals the empty literal,
      // pxCurrentStage equals the pxStageID of history entry 1, and that entry's flag equals
      // "true". Second, the parameter is not empty and equals "true". For example, parameter
      // "true" gives true whatever the stage, while parameter "false" fails both ways and leads to
      // false.
      if (!( ( FUAUtil.compareTwoValues(_tools.getParamValue("isCreateStageFromPackaging"), FUAUtil.C2VOp.EQ, "") && FUAUtil.compareTwoValues(currentStageQuery.resolveToString(_tools,myStepPage,'T'), FUAUtil.C2VOp.EQ, stageIdQuery.resolveToString(_tools,myStepPage,'T')) && FUAUtil.compareTwoValues(String.valueOf(true), FUAUtil.C2VOp.EQ, initializationStageQuery.resolveToString(_tools,myStepPage,'S')) )  || ( !FUAUtil.compareTwoValues(_tools.getParamValue("isCreateStageFromPackaging"), FUAUtil.C2VOp.EQ, "")  && FUAUtil.compareTwoValues(String.valueOf(true), FUAUtil.C2VOp.EQ, _tools.getParamValue("isCreateStageFromPackaging")) )  ) )
      {
         result = false;
         return result;
      }
      
      return result;
   }
}
