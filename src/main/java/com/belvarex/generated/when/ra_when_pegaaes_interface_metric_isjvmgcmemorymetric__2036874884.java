/*
 * Returns true when the MetricName property of the step page equals one of three jvm.gc.memory
 * metric names, and false otherwise. The constructor builds the single query once, and evaluate
 * resolves it against the page passed in as myStepPage.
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

public class ra_when_pegaaes_interface_metric_isjvmgcmemorymetric__2036874884 extends AbstractWhen {
  public ra_when_pegaaes_interface_metric_isjvmgcmemorymetric__2036874884(Loadtime pLoadtime) {
    super(ruleTracer);
    QueryBuilderFactory lQueryBuilderFactory = pLoadtime.get(QueryBuilderFactory.class);
    // Built once with allowMissingPropertyException. The page it reads is supplied on each call to
    // evaluate.
    metricNameQuery = lQueryBuilderFactory.create().allowMissingPropertyException().scalarProperty("MetricName").buildScalarValueQuery();
  }

  protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime pRuntime, final ClipboardPage myStepPage,
      final ParameterPage params) {
    pRuntime.getPega();
    PublicAPI lPublic = pRuntime.getTools();
    // The three names are tried in order with ||, and the query is resolved again for each.
    // Example: "jvm.gc.memory.promoted" fails the first check, matches the second and skips the
    // third, while "jvm.gc.pause" fails all three and reaches return false.
    if (FUAUtil.compareTwoValues(metricNameQuery.resolveToString(lPublic, myStepPage, 'T'),FUAUtil.C2VOp.EQ,"jvm.gc.memory.allocated")||FUAUtil.compareTwoValues(metricNameQuery.resolveToString(lPublic, myStepPage, 'T'),FUAUtil.C2VOp.EQ,"jvm.gc.memory.promoted")||FUAUtil.compareTwoValues(metricNameQuery.resolveToString(lPublic, myStepPage, 'T'),FUAUtil.C2VOp.EQ,"jvm.gc.memory.reclaimed"))
    {
      return true;
    }

    return false;
  }

  private final ScalarValueQuery metricNameQuery;
  /**
   * Trace metadata passed to the superclass constructor and shared by all instances.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-INTERFACE-METRIC ISJVMGCMEMORYMETRIC #20200526T065136.915 GMT", "PegaAES-Interface-Metric isJVMGCMemoryMetric", "JVMMetrics_20200416T171725655", "01-01-04", "20200526T065136.915 GMT");
}
