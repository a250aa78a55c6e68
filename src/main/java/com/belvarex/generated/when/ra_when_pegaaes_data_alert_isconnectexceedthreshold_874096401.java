/*
 * Decides whether a step page's connect time is high both in seconds and as a share of the whole
 * request time. The constructor builds four scalar queries once from the load-time
 * QueryBuilderFactory, and evaluate reuses them on each call. Two of the queries read
 * ConnectElapsed and TotalReqTime from the step page, and two read thresholds from the D_Consts
 * page.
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

public class ra_when_pegaaes_data_alert_isconnectexceedthreshold_874096401 extends AbstractWhen {
  /**
   * Resolved twice per evaluation: once as a double for the seconds test and once as a BigDecimal
   * for the percentage.
   */
  private final ScalarValueQuery connectElapsedQuery;
  private final ScalarValueQuery secTimeThresholdQuery;
  private final ScalarValueQuery totalReqTimeQuery;
  private final ScalarValueQuery percentageThresholdQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
      "RULE-OBJ-WHEN PEGAAES-DATA-ALERT ISCONNECTEXCEEDTHRESHOLD #20190710T083121.159 GMT",
      "PegaAES-Data-Alert isConnectExceedThreshold",
      "PALAlerts_20190322T083543700", "02-01-01",
      "20190710T083121.159 GMT");

  public ra_when_pegaaes_data_alert_isconnectexceedthreshold_874096401(Loadtime loadtime) {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.connectElapsedQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("ConnectElapsed").buildScalarValueQuery();
    // Both threshold queries are resolved against D_Consts, not the step page; evaluate looks that
    // page up with findPageWithException on each call, up to once per comparison.
    this.secTimeThresholdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarGroup("Double", "PALALERTS_SEC_TIME_THRESHOLD").buildScalarValueQuery();
    this.totalReqTimeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("TotalReqTime").buildScalarValueQuery();
    this.percentageThresholdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarGroup("Integer", "PALALERTS_PERCENTAGE_THRESHOLD").buildScalarValueQuery();
  }

  /**
   * The && short-circuits, so when ConnectElapsed is below the seconds threshold, the division and
   * the second D_Consts lookup never run. Example: ConnectElapsed 3, seconds threshold 2,
   * TotalReqTime 4 and percentage threshold 50 give 3 >= 2 and 3 × 100 / 4 = 75 > 50, so the
   * result is true. A share of exactly 50 would give false, because the second test is strict and
   * the first is not.
   */
  @Override protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // true when the elapsed time reaches the time threshold and its share of the total request time exceeds the percentage threshold
    if (FUAUtil.compareTwoValues(this.connectElapsedQuery.resolveToDouble(tools, myStepPage, 'R'), FUAUtil.C2VOp.GE, this.secTimeThresholdQuery.resolveToDouble(tools, pega.findPageWithException("D_Consts", "PegaAES-Consts-"), 'E')) && FUAUtil.compareTwoValues(FUAUtil.divide(this.connectElapsedQuery.resolveToBigDecimal(tools, myStepPage, 'R').multiply(BigDecimal.valueOf(100l)), this.totalReqTimeQuery.resolveToBigDecimal(tools, myStepPage, 'R')).doubleValue(), FUAUtil.C2VOp.GT, this.percentageThresholdQuery.resolveToDouble(tools, pega.findPageWithException("D_Consts", "PegaAES-Consts-"), 'N'))) {
      return true;
    }
    return false;
  }
}
