/*
 * Returns true when the step page's MemoryPoolName is "Code Cache" and its MemoryPercentage is at
 * least a threshold read from a data system setting. The constructor builds both scalar queries
 * once. evaluate compares the name first, and && short-circuits, so the setting lookup and the
 * percentage read happen only for that pool.
 */
package com.belvarex.generated.when;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pegaaes_data_jvm_memorypool_isjvmcodecachepoolabovethreshold__807984631 extends AbstractWhen {
   private final ScalarValueQuery memoryPercentageQuery;
   private final ScalarValueQuery memoryPoolNameQuery;
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-JVM-MEMORYPOOL ISJVMCODECACHEPOOLABOVETHRESHOLD #20210628T133112.243 GMT", "PegaAES-Data-JVM-MemoryPool IsJVMCodeCachePoolAboveThreshold", "JVMMetrics_20200416T171725655", "01-01-19", "20210628T133112.244 GMT");

   public ra_when_pegaaes_data_jvm_memorypool_isjvmcodecachepoolabovethreshold__807984631(Loadtime loadtime) {
      super(ruleTracer);
      QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
      this.memoryPoolNameQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("MemoryPoolName").buildScalarValueQuery();
      this.memoryPercentageQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("MemoryPercentage").buildScalarValueQuery();
   }

   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
      PegaAPI pega = runtime.getPega();
      PublicAPI tools = runtime.getTools();
      // The threshold comes from getDataSystemSetting("PegaAES",
      // "PDC/JVMMetrics/memorypool_threshold_codecache", "95"). toDecimal turns it into an icu
      // BigDecimal, and doubleValue turns that into a double. GE includes equality: if the lookup
      // yields 95, a percentage of 95.0 or 96.5 returns true and 94.9 returns false. A pool named
      // otherwise returns false whatever its percentage.
      return FUAUtil.compareTwoValues(this.memoryPoolNameQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "Code Cache") && FUAUtil.compareTwoValues(this.memoryPercentageQuery.resolveToDouble(tools, myStepPage, 'E'), FUAUtil.C2VOp.GE, ((BigDecimal)pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[]{pega.resolveMethodCall("getDataSystemSetting--(String,String,String)", "getDataSystemSetting", null, null, new Object[]{"PegaAES", "PDC/JVMMetrics/memorypool_threshold_codecache", Integer.toString(95)})})).doubleValue());
   }
}
