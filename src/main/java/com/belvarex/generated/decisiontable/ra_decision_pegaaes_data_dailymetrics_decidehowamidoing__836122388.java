/*
 * Grades daily performance as Good, Warning, Bad or Critical from two step-page values: the
 * average response time, read as a double, and the alert response-time percentage, read as a
 * BigDecimal. evaluate sorts the average into five bands with edges at 0, .33, .66, 1 and 1.2. It
 * then splits each band by percentage thresholds of 20 and 50 and returns the label of the first
 * matching rule. The bands are half-open and do not overlap, so at most one rule can match, and
 * values outside every rule give an empty string.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_decision_pegaaes_data_dailymetrics_decidehowamidoing__836122388 extends AbstractDecisionTable {

  private final ScalarValueQuery alertTotalResponseTimePctQuery;

  private final ScalarValueQuery averageResponseTimeQuery;

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-DAILYMETRICS DECIDEHOWAMIDOING #20210617T022254.432 GMT", "PegaAES-Data-DailyMetrics DecideHowAmIDoing", "PegaAES", "09-01-01", "20210617T022254.432 GMT");

  public ra_decision_pegaaes_data_dailymetrics_decidehowamidoing__836122388(Loadtime loadtime) {
    super(ruleTracer);
    final QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    averageResponseTimeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("averageResponseTime").buildScalarValueQuery();
    alertTotalResponseTimePctQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("alertTotalResponseTimePct").buildScalarValueQuery();
  }

  @Override
  protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // The two values are resolved once, with different flags, and reused by every rule below.
    double averageResponseTime = averageResponseTimeQuery.resolveToDouble(tools, myStepPage, 'E');
    BigDecimal alertTotalResponseTimePct = alertTotalResponseTimePctQuery.resolveToBigDecimal(tools, myStepPage, 'R');

    // In the lowest band, an average from 0 up to but not including .33, only the 50 percent
    // threshold matters. So 0.2 with 49.9 is Good, and 0.2 with 50 is Warning by the next rule.
    if (averageResponseTime >= FUAUtil.parseDouble("0") && averageResponseTime < FUAUtil.parseDouble(".33") &&
      alertTotalResponseTimePct.compareTo(FUAUtil.parseBigDecimal("0")) >= 0 && alertTotalResponseTimePct.compareTo(FUAUtil.parseBigDecimal("50")) < 0)
      return "Good";

    if (averageResponseTime >= FUAUtil.parseDouble("0") && averageResponseTime < FUAUtil.parseDouble(".33") &&
      alertTotalResponseTimePct.compareTo(FUAUtil.parseBigDecimal("50")) >= 0)
      return "Warning";

    // Worked case: average 0.5 with percentage 30 skips both lowest-band rules and fails this
    // rule's limit of 20. It then matches the next rule as Warning.
    if (averageResponseTime >= FUAUtil.parseDouble(".33") && averageResponseTime < FUAUtil.parseDouble(".66") &&
      alertTotalResponseTimePct.compareTo(FUAUtil.parseBigDecimal("0")) >= 0 && alertTotalResponseTimePct.compareTo(FUAUtil.parseBigDecimal("20")) < 0)
      return "Good";

    if (averageResponseTime >= FUAUtil.parseDouble(".33") && averageResponseTime < FUAUtil.parseDouble(".66") &&
      alertTotalResponseTimePct.compareTo(FUAUtil.parseBigDecimal("20")) >= 0 && alertTotalResponseTimePct.compareTo(FUAUtil.parseBigDecimal("50")) < 0)
      return "Warning";

    if (averageResponseTime >= FUAUtil.parseDouble(".33") && averageResponseTime < FUAUtil.parseDouble(".66") &&
      alertTotalResponseTimePct.compareTo(FUAUtil.parseBigDecimal("50")) >= 0)
      return "Bad";

    // From .66 up to 1, every outcome is one grade worse than the same percentage in the .33 band.
    if (averageResponseTime >= FUAUtil.parseDouble(".66") && averageResponseTime < FUAUtil.parseDouble("1") &&
      alertTotalResponseTimePct.compareTo(FUAUtil.parseBigDecimal("0")) >= 0 && alertTotalResponseTimePct.compareTo(FUAUtil.parseBigDecimal("20")) < 0)
      return "Warning";

    if (averageResponseTime >= FUAUtil.parseDouble(".66") && averageResponseTime < FUAUtil.parseDouble("1") &&
      alertTotalResponseTimePct.compareTo(FUAUtil.parseBigDecimal("20")) >= 0 && alertTotalResponseTimePct.compareTo(FUAUtil.parseBigDecimal("50")) < 0)
      return "Bad";

    if (averageResponseTime >= FUAUtil.parseDouble(".66") && averageResponseTime < FUAUtil.parseDouble("1") &&
      alertTotalResponseTimePct.compareTo(FUAUtil.parseBigDecimal("50")) >= 0)
      return "Critical";

    // From 1 up to 1.2 there is no middle split: a percentage of 20 or more is already Critical.
    if (averageResponseTime >= FUAUtil.parseDouble("1") && averageResponseTime < FUAUtil.parseDouble("1.2") &&
      alertTotalResponseTimePct.compareTo(FUAUtil.parseBigDecimal("0")) >= 0 && alertTotalResponseTimePct.compareTo(FUAUtil.parseBigDecimal("20")) < 0)
      return "Bad";

    if (averageResponseTime >= FUAUtil.parseDouble("1") && averageResponseTime < FUAUtil.parseDouble("1.2") &&
      alertTotalResponseTimePct.compareTo(FUAUtil.parseBigDecimal("20")) >= 0)
      return "Critical";

    // Any average of 1.2 or more is Critical for any non-negative percentage.
    if (averageResponseTime >= FUAUtil.parseDouble("1.2") &&
      alertTotalResponseTimePct.compareTo(FUAUtil.parseBigDecimal("0")) >= 0)
      return "Critical";

    // Reached when the average or the percentage is negative, or when the average is NaN, since
    // every comparison then fails.
    return "";
  }
}
