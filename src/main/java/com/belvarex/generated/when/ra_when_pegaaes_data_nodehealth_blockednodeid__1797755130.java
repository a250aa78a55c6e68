/*
 * Returns true when the step page's nodeID equals one of six fixed names: "pega-stream-0",
 * "pega-stream-1", "pega-stream-lx-0", "pega-stream-lx-1", "stream1" or "stream0". A scalar query
 * built once in the constructor reads nodeID, and each comparison uses FUAUtil.compareTwoValues
 * with EQ.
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

public class ra_when_pegaaes_data_nodehealth_blockednodeid__1797755130 extends AbstractWhen {
   /**
    * This field reads the "nodeID" property, as set up in the constructor.
    */
   private final ScalarValueQuery blockedNodeIdQuery;
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-NODEHEALTH BLOCKEDNODEID #20210617T022733.445 GMT", "PegaAES-Data-NodeHealth blockedNodeID", "PegaAES", "09-01-01", "20210617T022733.445 GMT");

   public ra_when_pegaaes_data_nodehealth_blockednodeid__1797755130(Loadtime loadtime) {
      super(ruleTracer);
      QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
      this.blockedNodeIdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("nodeID").buildScalarValueQuery();
   }

   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
      runtime.getPega();
      PublicAPI tools = runtime.getTools();
      // The five negated checks are joined by &&, so a match on any of them makes the condition
      // false and the else branch returns true. Only a value that matched none of the five reaches
      // the final "stream0" test. For example, "stream0" passes all five negations and then
      // matches, giving true, while "pega-stream-2" fails every test and gives false.
      if (!FUAUtil.compareTwoValues(this.blockedNodeIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "pega-stream-0") && !FUAUtil.compareTwoValues(this.blockedNodeIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "pega-stream-1") && !FUAUtil.compareTwoValues(this.blockedNodeIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "pega-stream-lx-0") && !FUAUtil.compareTwoValues(this.blockedNodeIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "pega-stream-lx-1") && !FUAUtil.compareTwoValues(this.blockedNodeIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "stream1")) {
         return FUAUtil.compareTwoValues(this.blockedNodeIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "stream0");
      } else {
         return true;
      }
   }
}
