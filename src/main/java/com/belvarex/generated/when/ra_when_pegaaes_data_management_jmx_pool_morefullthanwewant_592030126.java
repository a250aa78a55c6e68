/*
 * Returns true when the step page's Active count exceeds half of its MaxActive count. Both are
 * read as ints through scalar queries built once in the constructor and resolved on each evaluate
 * call.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pegaaes_data_management_jmx_pool_morefullthanwewant_592030126 extends AbstractWhen {
   private final ScalarValueQuery maxActiveQuery;
   private final ScalarValueQuery activeQuery;
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-MANAGEMENT-JMX-POOL MOREFULLTHANWEWANT #20170322T091703.540 GMT", "PegaAES-Data-Management-JMX-POOL MoreFullThanWeWant", "AESManagement", "01-01-03", "20170322T091703.540 GMT");

   public ra_when_pegaaes_data_management_jmx_pool_morefullthanwewant_592030126(Loadtime loadtime) {
      super(ruleTracer);
      QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
      this.activeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("Active").buildScalarValueQuery();
      this.maxActiveQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("MaxActive").buildScalarValueQuery();
   }

   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
      runtime.getPega();
      PublicAPI tools = runtime.getTools();
      // MaxActive / 2 is integer division and truncates. With MaxActive 11 the bound is 5, so
      // Active 6 gives true and Active 5 gives false. With MaxActive 10, Active must be 6 or more.
      // With MaxActive 0 or 1 the bound is 0, so any positive Active gives true.
      if (this.activeQuery.resolveToInt(tools, myStepPage, 'N') > this.maxActiveQuery.resolveToInt(tools, myStepPage, 'N') / 2) {
         return true;
      } else {
         return false;
      }
   }
}
