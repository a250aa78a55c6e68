/*
 * Picks which count property of the step page to return for an alert, based on the PALType
 * parameter. The constructor asks the Loadtime for a QueryBuilderFactory and builds one scalar
 * query per count property. These final fields are then shared by every evaluate call on the
 * instance. evaluate reads PALType, walks an ordered chain of exact string matches, and resolves
 * the one matching query against myStepPage as a string. Codes with no branch fall through to an
 * empty string.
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

public class ra_decision_pegaaes_data_alert_setexecutioncountforpalalert_474796870 extends AbstractDecisionTable {

  /**
   * Each query field reads one named scalar property. All ten are assigned in the constructor, so
   * none is null once the instance exists.
   */
  private final ScalarValueQuery ruleCountQuery;

  private final ScalarValueQuery declarativePageLoadCountQuery;

  private final ScalarValueQuery otherIoCountQuery;

  private final ScalarValueQuery rdbIoCountQuery;

  private final ScalarValueQuery declarativeRulesInvokedCountQuery;

  private final ScalarValueQuery connectCountQuery;

  private final ScalarValueQuery javaAssembleCountQuery;

  private final ScalarValueQuery javaCompileCountQuery;

  private final ScalarValueQuery commitCountQuery;

  private final ScalarValueQuery inferGeneratedJavaCountQuery;

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT SETEXECUTIONCOUNTFORPALALERT #20190710T083119.295 GMT", "PegaAES-Data-Alert SetExecutionCountForPALAlert", "PALAlerts_20190322T083543700", "02-01-01", "20190710T083119.295 GMT");

  /**
   * Queries are built once here rather than on each evaluation. Assignment order does not matter,
   * because each query stands alone and none is used until evaluate runs.
   */
  public ra_decision_pegaaes_data_alert_setexecutioncountforpalalert_474796870(Loadtime loadtime) {
    super(ruleTracer);
    final QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    inferGeneratedJavaCountQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("InferGeneratedJavaCount").buildScalarValueQuery();
    commitCountQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("CommitCount").buildScalarValueQuery();
    javaCompileCountQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("JavaCompileCount").buildScalarValueQuery();
    javaAssembleCountQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("JavaAssembleCount").buildScalarValueQuery();
    connectCountQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("ConnectCount").buildScalarValueQuery();
    declarativeRulesInvokedCountQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("DeclarativeRulesInvokedCount").buildScalarValueQuery();
    rdbIoCountQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("RDBIOCount").buildScalarValueQuery();
    otherIoCountQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("OtherIOCount").buildScalarValueQuery();
    declarativePageLoadCountQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("DeclarativePageLoadCount").buildScalarValueQuery();
    ruleCountQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("RuleCount").buildScalarValueQuery();
  }

  @Override
  protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    runtime.getPega();
    PublicAPI tools = runtime.getTools();
    String palType;
    // The code comes from the request parameters, not from myStepPage. It is compared with equals,
    // so matching is exact and case-sensitive: "pal0001" matches no branch.
    palType = tools.getParamValue("PALType");
    // Each branch resolves its property with the same 'N' flag. For example, PALType PAL0002
    // returns the DeclarativePageLoadCount value of myStepPage as text.
    if (palType.equals("PAL0001")) return ruleCountQuery.resolveToString(tools, myStepPage, 'N');
    if (palType.equals("PAL0002")) return declarativePageLoadCountQuery.resolveToString(tools, myStepPage, 'N');
    if (palType.equals("PAL0003")) return otherIoCountQuery.resolveToString(tools, myStepPage, 'N');
    if (palType.equals("PAL0005")) return rdbIoCountQuery.resolveToString(tools, myStepPage, 'N');
    if (palType.equals("PAL0006")) return declarativeRulesInvokedCountQuery.resolveToString(tools, myStepPage, 'N');
    if (palType.equals("PAL0007")) return connectCountQuery.resolveToString(tools, myStepPage, 'N');
    if (palType.equals("PAL0008")) return javaAssembleCountQuery.resolveToString(tools, myStepPage, 'N');
    if (palType.equals("PAL0009")) return javaCompileCountQuery.resolveToString(tools, myStepPage, 'N');
    if (palType.equals("PAL0010")) return commitCountQuery.resolveToString(tools, myStepPage, 'N');
    if (palType.equals("PAL0011")) return inferGeneratedJavaCountQuery.resolveToString(tools, myStepPage, 'N');
    // Reached for any code without a branch. That includes PAL0004, which has no count query here
    // even though the KPI and name tables handle it. Callers get an empty string rather than an
    // error.
    return "";
  }
}
