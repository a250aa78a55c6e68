/*
 * Decides whether a step page's TotalReqCPU is high both in seconds and as a share of its
 * TotalReqTime. The constructor builds four scalar queries once from the load-time
 * QueryBuilderFactory, and evaluate reuses them on each call. TotalReqCPU and TotalReqTime come
 * from the step page, while both thresholds come from the D_Consts page.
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

public class ra_when_pegaaes_data_alert_iscpuexceedthreshold__1681556513 extends AbstractWhen {
  /**
   * Resolved twice per evaluation: as a double against the seconds threshold and as a BigDecimal
   * for the percentage of TotalReqTime.
   */
  private final ScalarValueQuery totalReqCpuQuery;
  private final ScalarValueQuery secTimeThresholdQuery;
  private final ScalarValueQuery totalReqTimeQuery;
  private final ScalarValueQuery percentageThresholdQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
      "RULE-OBJ-WHEN PEGAAES-DATA-ALERT ISCPUEXCEEDTHRESHOLD #20190710T083121.170 GMT",
      "PegaAES-Data-Alert isCPUExceedThreshold",
      "PALAlerts_20190322T083543700", "02-01-01",
      "20190710T083121.170 GMT");

  public ra_when_pegaaes_data_alert_iscpuexceedthreshold__1681556513(Loadtime loadtime) {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.totalReqCpuQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("TotalReqCPU").buildScalarValueQuery();
    // Both threshold queries run against D_Consts, which evaluate finds with findPageWithException
    // each time a threshold is needed, not once per call.
    this.secTimeThresholdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarGroup("Double", "PALALERTS_SEC_TIME_THRESHOLD").buildScalarValueQuery();
    this.totalReqTimeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("TotalReqTime").buildScalarValueQuery();
    this.percentageThresholdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarGroup("Integer", "PALALERTS_PERCENTAGE_THRESHOLD").buildScalarValueQuery();
  }

  /**
   * Because of the short-circuit &&, a TotalReqCPU below the seconds threshold returns false
   * before TotalReqTime is read. Example: TotalReqCPU 6, seconds threshold 5, TotalReqTime 10 and
   * percentage threshold 50 give 6 >= 5 and 6 × 100 / 10 = 60 > 50, so the result is true. With
   * TotalReqCPU 5 the first test still passes (>=), but 50 > 50 fails.
   */
  @Override protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // true when the CPU time reaches the time threshold and its share of the total request time exceeds the percentage threshold
    if (FUAUtil.compareTwoValues(this.totalReqCpuQuery.resolveToDouble(tools, myStepPage, 'R'), FUAUtil.C2VOp.GE, this.secTimeThresholdQuery.resolveToDouble(tools, pega.findPageWithException("D_Consts", "PegaAES-Consts-"), 'E')) && FUAUtil.compareTwoValues(FUAUtil.divide(this.totalReqCpuQuery.resolveToBigDecimal(tools, myStepPage, 'R').multiply(BigDecimal.valueOf(100l)), this.totalReqTimeQuery.resolveToBigDecimal(tools, myStepPage, 'R')).doubleValue(), FUAUtil.C2VOp.GT, this.percentageThresholdQuery.resolveToDouble(tools, pega.findPageWithException("D_Consts", "PegaAES-Consts-"), 'N'))) {
      return true;
    }
    return false;
  }
}
