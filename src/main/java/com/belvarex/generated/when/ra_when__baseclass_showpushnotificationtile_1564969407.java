/*
 * Returns true only when the aggregate value for run type PushNotification in the current cluster
 * is greater than zero. The cluster comes from CurrentCluster on the operator page. It is passed
 * with the run type to the D_CDHMetricsAggregate data page, and AggregateValue is read from that
 * page as a double. Both property queries are prepared in the constructor, so evaluate only
 * resolves them.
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

public class ra_when__baseclass_showpushnotificationtile_1564969407 extends AbstractWhen {
   private final ScalarValueQuery aggregateValueQuery;
   private final ScalarValueQuery currentClusterQuery;
   /**
    * Shared across instances and passed to the superclass constructor, so tracing for this
    * condition uses one fixed identity.
    */
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS SHOWPUSHNOTIFICATIONTILE #20210624T083741.192 GMT", "@baseclass ShowPushNotificationTile", "CDHMetrics_20200814T132934378", "01-01-15", "20210624T083741.192 GMT");

   public ra_when__baseclass_showpushnotificationtile_1564969407(Loadtime loadtime) {
      super(ruleTracer);
      QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
      // The cluster query is resolved against the operator page, and the aggregate query against
      // the data page it helps select.
      this.currentClusterQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("CurrentCluster").buildScalarValueQuery();
      this.aggregateValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("AggregateValue").buildScalarValueQuery();
   }

   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
      PegaAPI pega = runtime.getPega();
      PublicAPI tools = runtime.getTools();
      // The data page parameters are passed as name, value pairs. The comparison is strictly
      // greater than 0.0, so 0 gives false and 12.0 gives true.
      return FUAUtil.compareTwoValues(this.aggregateValueQuery.resolveToDouble(tools, pega.findDataPage("D_CDHMetricsAggregate", false, new Object[]{"RunType", "PushNotification", "ClusterName", this.currentClusterQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')}), 'R'), FUAUtil.C2VOp.GT, (double)0.0F);
   }
}
