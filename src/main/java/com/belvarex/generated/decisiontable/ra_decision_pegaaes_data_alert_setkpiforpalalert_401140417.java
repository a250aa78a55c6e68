/*
 * Returns the timing value that matches the PALType parameter, read from the step page, for use as
 * an alert's KPI. It mirrors the execution-count table: the constructor builds one scalar query
 * per elapsed-time or CPU property from the Loadtime's QueryBuilderFactory. evaluate then picks
 * one by exact code match and resolves it as a string. Unlike the count table, it also handles
 * PAL0004, which reads TotalReqCPU, and every lookup uses the 'R' flag instead of 'N'. Unmatched
 * codes yield an empty string.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_decision_pegaaes_data_alert_setkpiforpalalert_401140417 extends AbstractDecisionTable {

  private final ScalarValueQuery ruleIoElapsedQuery;

  private final ScalarValueQuery declarativePageLoadElapsedQuery;

  private final ScalarValueQuery otherIoElapsedQuery;

  /**
   * This is the only query with no counterpart in the count table; it serves PAL0004.
   */
  private final ScalarValueQuery totalReqCpuQuery;

  private final ScalarValueQuery rdbIoElapsedQuery;

  private final ScalarValueQuery declarativeRulesInvokedElapsedQuery;

  private final ScalarValueQuery connectElapsedQuery;

  private final ScalarValueQuery javaAssembleElapsedQuery;

  private final ScalarValueQuery javaCompileElapsedQuery;

  private final ScalarValueQuery commitElapsedQuery;

  private final ScalarValueQuery inferGeneratedJavaHLElapsedQuery;

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT SETKPIFORPALALERT #20190710T083119.308 GMT", "PegaAES-Data-Alert SetKPIForPALAlert", "PALAlerts_20190322T083543700", "02-01-01", "20190710T083119.308 GMT");

  /**
   * All eleven queries are built once per instance and reused by every evaluate call, which keeps
   * query building out of the per-request path.
   */
  public ra_decision_pegaaes_data_alert_setkpiforpalalert_401140417(Loadtime loadtime) {
    super(ruleTracer);
    final QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    inferGeneratedJavaHLElapsedQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("InferGeneratedJavaHLElapsed").buildScalarValueQuery();
    commitElapsedQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("CommitElapsed").buildScalarValueQuery();
    javaCompileElapsedQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("JavaCompileElapsed").buildScalarValueQuery();
    javaAssembleElapsedQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("JavaAssembleElapsed").buildScalarValueQuery();
    connectElapsedQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("ConnectElapsed").buildScalarValueQuery();
    declarativeRulesInvokedElapsedQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("DeclarativeRulesInvokedElapsed").buildScalarValueQuery();
    rdbIoElapsedQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("RDBIOElapsed").buildScalarValueQuery();
    totalReqCpuQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("TotalReqCPU").buildScalarValueQuery();
    otherIoElapsedQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("OtherIOElapsed").buildScalarValueQuery();
    declarativePageLoadElapsedQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("DeclarativePageLoadElapsed").buildScalarValueQuery();
    ruleIoElapsedQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("RuleIOElapsed").buildScalarValueQuery();
  }

  @Override
  protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    runtime.getPega();
    PublicAPI tools = runtime.getTools();
    String palType;
    // The code is read from the parameters and matched with equals, so it must be exact and
    // case-sensitive. The step page supplies only the value, not the code.
    palType = tools.getParamValue("PALType");
    // For PAL0001 the value comes from RuleIOElapsed, while the count table reads RuleCount for
    // the same code. A change to one code's property should be checked against both tables and the
    // name table.
    if (palType.equals("PAL0001")) return ruleIoElapsedQuery.resolveToString(tools, myStepPage, 'R');
    if (palType.equals("PAL0002")) return declarativePageLoadElapsedQuery.resolveToString(tools, myStepPage, 'R');
    if (palType.equals("PAL0003")) return otherIoElapsedQuery.resolveToString(tools, myStepPage, 'R');
    if (palType.equals("PAL0004")) return totalReqCpuQuery.resolveToString(tools, myStepPage, 'R');
    if (palType.equals("PAL0005")) return rdbIoElapsedQuery.resolveToString(tools, myStepPage, 'R');
    if (palType.equals("PAL0006")) return declarativeRulesInvokedElapsedQuery.resolveToString(tools, myStepPage, 'R');
    if (palType.equals("PAL0007")) return connectElapsedQuery.resolveToString(tools, myStepPage, 'R');
    if (palType.equals("PAL0008")) return javaAssembleElapsedQuery.resolveToString(tools, myStepPage, 'R');
    if (palType.equals("PAL0009")) return javaCompileElapsedQuery.resolveToString(tools, myStepPage, 'R');
    if (palType.equals("PAL0010")) return commitElapsedQuery.resolveToString(tools, myStepPage, 'R');
    if (palType.equals("PAL0011")) return inferGeneratedJavaHLElapsedQuery.resolveToString(tools, myStepPage, 'R');
    // Any code outside PAL0001 to PAL0011 ends here with an empty string.
    return "";
  }
}
