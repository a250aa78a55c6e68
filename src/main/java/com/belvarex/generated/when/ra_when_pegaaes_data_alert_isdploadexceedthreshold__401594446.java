/*
 * Decides whether a step page's DeclarativePageLoadElapsed is high both in seconds and as a share
 * of its TotalReqTime. The constructor builds four scalar queries once from the load-time
 * QueryBuilderFactory for evaluate to reuse. The elapsed and total times come from the step page,
 * and the seconds and percentage thresholds come from the D_Consts page.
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

public class ra_when_pegaaes_data_alert_isdploadexceedthreshold__401594446 extends AbstractWhen {
  /**
   * Resolved twice per evaluation: as a double for the >= test against the seconds threshold and
   * as a BigDecimal multiplied by 100 for the share.
   */
  private final ScalarValueQuery dpLoadElapsedQuery;
  private final ScalarValueQuery secTimeThresholdQuery;
  private final ScalarValueQuery totalReqTimeQuery;
  private final ScalarValueQuery percentageThresholdQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
      "RULE-OBJ-WHEN PEGAAES-DATA-ALERT ISDPLOADEXCEEDTHRESHOLD #20190710T083121.181 GMT",
      "PegaAES-Data-Alert isDPloadExceedThreshold",
      "PALAlerts_20190322T083543700", "02-01-01",
      "20190710T083121.181 GMT");

  public ra_when_pegaaes_data_alert_isdploadexceedthreshold__401594446(Loadtime loadtime) {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.dpLoadElapsedQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("DeclarativePageLoadElapsed").buildScalarValueQuery();
    // Resolved against D_Consts, not the step page, so a change to that page's values changes the
    // outcome without any change to this class.
    this.secTimeThresholdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarGroup("Double", "PALALERTS_SEC_TIME_THRESHOLD").buildScalarValueQuery();
    this.totalReqTimeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("TotalReqTime").buildScalarValueQuery();
    this.percentageThresholdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarGroup("Integer", "PALALERTS_PERCENTAGE_THRESHOLD").buildScalarValueQuery();
  }

  /**
   * The second comparison only runs when the first holds, thanks to &&. Example:
   * DeclarativePageLoadElapsed 2, seconds threshold 2, TotalReqTime 8 and percentage threshold 20
   * give 2 >= 2 and 2 × 100 / 8 = 25 > 20, so the result is true. A percentage threshold of 25
   * would make it false, since that test is strict.
   */
  @Override protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // true when the elapsed time reaches the time threshold and its share of the total request time exceeds the percentage threshold
    if (FUAUtil.compareTwoValues(this.dpLoadElapsedQuery.resolveToDouble(tools, myStepPage, 'R'), FUAUtil.C2VOp.GE, this.secTimeThresholdQuery.resolveToDouble(tools, pega.findPageWithException("D_Consts", "PegaAES-Consts-"), 'E')) && FUAUtil.compareTwoValues(FUAUtil.divide(this.dpLoadElapsedQuery.resolveToBigDecimal(tools, myStepPage, 'R').multiply(BigDecimal.valueOf(100l)), this.totalReqTimeQuery.resolveToBigDecimal(tools, myStepPage, 'R')).doubleValue(), FUAUtil.C2VOp.GT, this.percentageThresholdQuery.resolveToDouble(tools, pega.findPageWithException("D_Consts", "PegaAES-Consts-"), 'N'))) {
      return true;
    }
    return false;
  }
}
