/*
 * Returns true when the MetricName property of the step page equals "jvm.gc.pause" or
 * "jvm.gc.concurrent.phase.time", and false otherwise. The query is built once in the constructor
 * and resolved against myStepPage on each evaluation.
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

public class ra_when_pegaaes_interface_metric_isjvmgcpausemetric_1082972606 extends AbstractWhen {
  public ra_when_pegaaes_interface_metric_isjvmgcpausemetric_1082972606(Loadtime pLoadtime) {
    super(ruleTracer);
    QueryBuilderFactory lQueryBuilderFactory = pLoadtime.get(QueryBuilderFactory.class);
    // Built once with allowMissingPropertyException. evaluate supplies the page it reads.
    metricNameQuery = lQueryBuilderFactory.create().allowMissingPropertyException().scalarProperty("MetricName").buildScalarValueQuery();
  }

  protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime pRuntime, final ClipboardPage myStepPage,
      final ParameterPage params) {
    pRuntime.getPega();
    PublicAPI lPublic = pRuntime.getTools();
    // The two names are tried in order with ||, and the query is resolved again for each. Example:
    // "jvm.gc.concurrent.phase.time" fails the first check and matches the second, while
    // "jvm.gc.memory.allocated" fails both and returns false.
    if (FUAUtil.compareTwoValues(metricNameQuery.resolveToString(lPublic, myStepPage, 'T'),FUAUtil.C2VOp.EQ,"jvm.gc.pause")||FUAUtil.compareTwoValues(metricNameQuery.resolveToString(lPublic, myStepPage, 'T'),FUAUtil.C2VOp.EQ,"jvm.gc.concurrent.phase.time"))
    {
      return true;
    }

    return false;
  }

  private final ScalarValueQuery metricNameQuery;
  /**
   * Trace metadata passed to the superclass constructor and shared by all instances.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-INTERFACE-METRIC ISJVMGCPAUSEMETRIC #20201210T115944.764 GMT", "PegaAES-Interface-Metric IsJVMGCPauseMetric", "JVMMetrics_20200416T171725655", "01-01-14", "20201210T115944.764 GMT");
}
