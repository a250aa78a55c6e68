/*
 * Returns true when the MetricName property of the step page equals one of "jvm.memory.committed",
 * "jvm.memory.used" or "jvm.memory.max", and false otherwise. The constructor builds the query
 * once, and evaluate resolves it against myStepPage.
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

public class ra_when_pegaaes_interface_metric_isjvmmemorypoolmetric__573098646 extends AbstractWhen {
  public ra_when_pegaaes_interface_metric_isjvmmemorypoolmetric__573098646(Loadtime pLoadtime) {
    super(ruleTracer);
    QueryBuilderFactory lQueryBuilderFactory = pLoadtime.get(QueryBuilderFactory.class);
    // Built once with allowMissingPropertyException. The page it reads is supplied on each call.
    metricNameQuery = lQueryBuilderFactory.create().allowMissingPropertyException().scalarProperty("MetricName").buildScalarValueQuery();
  }

  protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime pRuntime, final ClipboardPage myStepPage,
      final ParameterPage params) {
    pRuntime.getPega();
    PublicAPI lPublic = pRuntime.getTools();
    // The names are tried in the order committed, used, max with ||, and the query is resolved
    // again for each. Example: "jvm.memory.max" matches only on the third check, while
    // "jvm.memory.usage" fails all three and returns false.
    if (FUAUtil.compareTwoValues(metricNameQuery.resolveToString(lPublic, myStepPage, 'T'),FUAUtil.C2VOp.EQ,"jvm.memory.committed")||FUAUtil.compareTwoValues(metricNameQuery.resolveToString(lPublic, myStepPage, 'T'),FUAUtil.C2VOp.EQ,"jvm.memory.used")||FUAUtil.compareTwoValues(metricNameQuery.resolveToString(lPublic, myStepPage, 'T'),FUAUtil.C2VOp.EQ,"jvm.memory.max"))
    {
      return true;
    }

    return false;
  }

  private final ScalarValueQuery metricNameQuery;
  /**
   * Trace metadata passed to the superclass constructor and shared by all instances.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-INTERFACE-METRIC ISJVMMEMORYPOOLMETRIC #20200526T065137.039 GMT", "PegaAES-Interface-Metric isJVMMemoryPoolMetric", "JVMMetrics_20200416T171725655", "01-01-04", "20200526T065137.039 GMT");
}
