/*
 * Decides whether a step page's DeclarativeRulesInvokedElapsed is high both in seconds and as a
 * percentage of its TotalReqTime. The constructor builds four scalar queries once from the
 * load-time QueryBuilderFactory, and evaluate reuses them on each call. The two times are read
 * from the step page, and the two thresholds from the D_Consts page.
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

public class ra_when_pegaaes_data_alert_isdrinvokedexceedthreshold__2052885221 extends AbstractWhen {
  /**
   * Read as a double for the absolute test and again as a BigDecimal for the share, so both reads
   * must resolve for a true result.
   */
  private final ScalarValueQuery drInvokedElapsedQuery;
  private final ScalarValueQuery secTimeThresholdQuery;
  private final ScalarValueQuery totalReqTimeQuery;
  private final ScalarValueQuery percentageThresholdQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
      "RULE-OBJ-WHEN PEGAAES-DATA-ALERT ISDRINVOKEDEXCEEDTHRESHOLD #20190710T083121.192 GMT",
      "PegaAES-Data-Alert isDRInvokedExceedThreshold",
      "PALAlerts_20190322T083543700", "02-01-01",
      "20190710T083121.192 GMT");

  public ra_when_pegaaes_data_alert_isdrinvokedexceedthreshold__2052885221(Loadtime loadtime) {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.drInvokedElapsedQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("DeclarativeRulesInvokedElapsed").buildScalarValueQuery();
    // Both threshold queries resolve against D_Consts, which evaluate fetches by
    // findPageWithException for each threshold it actually compares.
    this.secTimeThresholdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarGroup("Double", "PALALERTS_SEC_TIME_THRESHOLD").buildScalarValueQuery();
    this.totalReqTimeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("TotalReqTime").buildScalarValueQuery();
    this.percentageThresholdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarGroup("Integer", "PALALERTS_PERCENTAGE_THRESHOLD").buildScalarValueQuery();
  }

  /**
   * With &&, an elapsed value under the seconds threshold ends the check before the division.
   * Example: DeclarativeRulesInvokedElapsed 4, seconds threshold 3, TotalReqTime 5 and percentage
   * threshold 75 give 4 >= 3 and 4 × 100 / 5 = 80 > 75, so the result is true. The multiplication
   * by 100 comes before the division, so the share is compared as a whole-number percentage, not
   * as a fraction.
   */
  @Override protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // true when the elapsed time reaches the time threshold and its share of the total request time exceeds the percentage threshold
    if (FUAUtil.compareTwoValues(this.drInvokedElapsedQuery.resolveToDouble(tools, myStepPage, 'R'), FUAUtil.C2VOp.GE, this.secTimeThresholdQuery.resolveToDouble(tools, pega.findPageWithException("D_Consts", "PegaAES-Consts-"), 'E')) && FUAUtil.compareTwoValues(FUAUtil.divide(this.drInvokedElapsedQuery.resolveToBigDecimal(tools, myStepPage, 'R').multiply(BigDecimal.valueOf(100l)), this.totalReqTimeQuery.resolveToBigDecimal(tools, myStepPage, 'R')).doubleValue(), FUAUtil.C2VOp.GT, this.percentageThresholdQuery.resolveToDouble(tools, pega.findPageWithException("D_Consts", "PegaAES-Consts-"), 'N'))) {
      return true;
    }
    return false;
  }
}
