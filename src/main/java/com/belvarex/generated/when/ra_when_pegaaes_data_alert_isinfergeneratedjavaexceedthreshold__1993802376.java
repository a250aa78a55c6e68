/*
 * Decides whether a step page's InferGeneratedJavaHLElapsed is high both in seconds and as a share
 * of its TotalReqTime. The constructor builds four scalar queries once from the load-time
 * QueryBuilderFactory for evaluate to reuse on each call. The elapsed and total times come from
 * the step page, and both thresholds come from the D_Consts page.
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

public class ra_when_pegaaes_data_alert_isinfergeneratedjavaexceedthreshold__1993802376 extends AbstractWhen {
  /**
   * Resolved twice per evaluation: as a double for the seconds test and as a BigDecimal times 100
   * for the share of TotalReqTime.
   */
  private final ScalarValueQuery inferGeneratedJavaElapsedQuery;
  private final ScalarValueQuery secTimeThresholdQuery;
  private final ScalarValueQuery totalReqTimeQuery;
  private final ScalarValueQuery percentageThresholdQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
      "RULE-OBJ-WHEN PEGAAES-DATA-ALERT ISINFERGENERATEDJAVAEXCEEDTHRESHOLD #20190710T083121.201 GMT",
      "PegaAES-Data-Alert IsInferGeneratedJavaExceedThreshold",
      "PALAlerts_20190322T083543700", "02-01-01",
      "20190710T083121.201 GMT");

  public ra_when_pegaaes_data_alert_isinfergeneratedjavaexceedthreshold__1993802376(Loadtime loadtime) {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.inferGeneratedJavaElapsedQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("InferGeneratedJavaHLElapsed").buildScalarValueQuery();
    // Resolved against D_Consts rather than the step page. evaluate finds that page with
    // findPageWithException once for each threshold it compares.
    this.secTimeThresholdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarGroup("Double", "PALALERTS_SEC_TIME_THRESHOLD").buildScalarValueQuery();
    this.totalReqTimeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("TotalReqTime").buildScalarValueQuery();
    this.percentageThresholdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarGroup("Integer", "PALALERTS_PERCENTAGE_THRESHOLD").buildScalarValueQuery();
  }

  /**
   * The && stops after the first test when InferGeneratedJavaHLElapsed is under the seconds
   * threshold, so TotalReqTime is then never read. Example: elapsed 1.5, seconds threshold 1,
   * TotalReqTime 3 and percentage threshold 40 give 1.5 >= 1 and 1.5 × 100 / 3 = 50 > 40, so the
   * result is true. A share equal to the threshold fails, because that test is strict while the
   * seconds test is not.
   */
  @Override protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // true when the elapsed time reaches the time threshold and its share of the total request time exceeds the percentage threshold
    if (FUAUtil.compareTwoValues(this.inferGeneratedJavaElapsedQuery.resolveToDouble(tools, myStepPage, 'R'), FUAUtil.C2VOp.GE, this.secTimeThresholdQuery.resolveToDouble(tools, pega.findPageWithException("D_Consts", "PegaAES-Consts-"), 'E')) && FUAUtil.compareTwoValues(FUAUtil.divide(this.inferGeneratedJavaElapsedQuery.resolveToBigDecimal(tools, myStepPage, 'R').multiply(BigDecimal.valueOf(100l)), this.totalReqTimeQuery.resolveToBigDecimal(tools, myStepPage, 'R')).doubleValue(), FUAUtil.C2VOp.GT, this.percentageThresholdQuery.resolveToDouble(tools, pega.findPageWithException("D_Consts", "PegaAES-Consts-"), 'N'))) {
      return true;
    }
    return false;
  }
}
