/*
 * Returns true when the aggregate value for run type SMS or run type SMSStaging, in the current
 * cluster, is strictly above zero. For each run type, CurrentCluster is read from the operator
 * page and used as the ClusterName parameter of the D_CDHMetricsAggregate data page.
 * AggregateValue is then read from that page as a double. The constructor prepares both property
 * queries once for reuse.
 */
package com.belvarex.generated.when;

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

public class ra_when__baseclass_showsmstile_2139122135 extends AbstractWhen {
   private final ScalarValueQuery aggregateValueQuery;
   private final ScalarValueQuery currentClusterQuery;
   /**
    * Static and shared by every instance; passed to the superclass for tracing.
    */
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS SHOWSMSTILE #20200922T190646.019 GMT", "@baseclass ShowSMSTile", "CDHMetrics_20200814T132934378", "01-01-01", "20200922T192652.809 GMT");

   public ra_when__baseclass_showsmstile_2139122135(Loadtime loadtime) {
      super(ruleTracer);
      QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
      // CurrentCluster is resolved against the operator page, and AggregateValue against each data
      // page returned by the lookups.
      this.currentClusterQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("CurrentCluster").buildScalarValueQuery();
      this.aggregateValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("AggregateValue").buildScalarValueQuery();
   }

   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
      PegaAPI pega = runtime.getPega();
      PublicAPI tools = runtime.getTools();
      // The ternary "both not above zero ? false : true" is the same as SMS greater than 0 or
      // SMSStaging greater than 0. If SMS is above zero, short-circuiting skips the second data
      // page lookup. Example: SMS 0 and SMSStaging 0 gives false. SMS 0 and SMSStaging 2.5 gives
      // true.
      return !FUAUtil.compareTwoValues(this.aggregateValueQuery.resolveToDouble(tools, pega.findDataPage("D_CDHMetricsAggregate", false, new Object[]{"RunType", "SMS", "ClusterName", this.currentClusterQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')}), 'R'), FUAUtil.C2VOp.GT, (double)0.0F) && !FUAUtil.compareTwoValues(this.aggregateValueQuery.resolveToDouble(tools, pega.findDataPage("D_CDHMetricsAggregate", false, new Object[]{"RunType", "SMSStaging", "ClusterName", this.currentClusterQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')}), 'R'), FUAUtil.C2VOp.GT, (double)0.0F) ? false : true;
   }
}
