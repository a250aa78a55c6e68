/*
 * Returns true when the SMS or SMSStaging aggregate in the current cluster is above zero and the
 * metrics context TimeInterval equals Today. Each aggregate check repeats the same chain: read
 * CurrentCluster from the operator page, query D_CDHMetricsAggregate with a run type and that
 * cluster, read AggregateValue, and compare it with zero. TimeInterval is read from the
 * D_MetricsContext page only when one of the aggregates passes.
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

public class ra_when__baseclass_showsmsstaged_1093878005 extends AbstractWhen {
   /**
    * Resolved against the D_MetricsContext page, never against the aggregate data page.
    */
   private final ScalarValueQuery timeIntervalQuery;
   private final ScalarValueQuery aggregateValueQuery;
   private final ScalarValueQuery currentClusterQuery;
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS SHOWSMSSTAGED #20200924T044703.786 GMT", "@baseclass ShowSMSStaged", "CDHMetrics_20200814T132934378", "01-01-01", "20200924T044809.386 GMT");

   public ra_when__baseclass_showsmsstaged_1093878005(Loadtime loadtime) {
      super(ruleTracer);
      QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
      this.currentClusterQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("CurrentCluster").buildScalarValueQuery();
      this.aggregateValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("AggregateValue").buildScalarValueQuery();
      // All three queries are built once here and reused on every evaluate call.
      this.timeIntervalQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("TimeInterval").buildScalarValueQuery();
   }

   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
      PegaAPI pega = runtime.getPega();
      PublicAPI tools = runtime.getTools();
      // If both aggregates are 0 or less, the ternary returns false without reading TimeInterval.
      // Because && short-circuits, an SMS aggregate above zero skips the SMSStaging lookup.
      // Example: SMS 0, SMSStaging 4, TimeInterval Today gives true. The same values with
      // TimeInterval Yesterday give false. The string comparison is EQ against the literal Today.
      return !FUAUtil.compareTwoValues(this.aggregateValueQuery.resolveToDouble(tools, pega.findDataPage("D_CDHMetricsAggregate", false, new Object[]{"RunType", "SMS", "ClusterName", this.currentClusterQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')}), 'R'), FUAUtil.C2VOp.GT, (double)0.0F) && !FUAUtil.compareTwoValues(this.aggregateValueQuery.resolveToDouble(tools, pega.findDataPage("D_CDHMetricsAggregate", false, new Object[]{"RunType", "SMSStaging", "ClusterName", this.currentClusterQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')}), 'R'), FUAUtil.C2VOp.GT, (double)0.0F) ? false : FUAUtil.compareTwoValues(this.timeIntervalQuery.resolveToString(tools, pega.findPageWithException("D_MetricsContext", "PegaAES-Data-CDHSnapshot"), 'T'), FUAUtil.C2VOp.EQ, "Today");
   }
}
