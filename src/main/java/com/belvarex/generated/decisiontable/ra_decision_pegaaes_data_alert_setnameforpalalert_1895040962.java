/*
 * Turns the PALType parameter into a display label for an alert, using a fixed chain of exact
 * matches. It does no page lookups, so the constructor only passes the trace info to the base
 * class. PAL0004, for example, yields "CPU time", which matches the TotalReqCPU value the KPI
 * table picks for that code.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_decision_pegaaes_data_alert_setnameforpalalert_1895040962 extends AbstractDecisionTable {

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT SETNAMEFORPALALERT #20190710T083119.322 GMT", "PegaAES-Data-Alert setNameForPALAlert", "PALAlerts_20190322T083543700", "02-01-01", "20190710T083119.322 GMT");

  public ra_decision_pegaaes_data_alert_setnameforpalalert_1895040962(Loadtime loadtime) {
    super(ruleTracer);
  }

  @Override
  protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    runtime.getPega();
    PublicAPI tools = runtime.getTools();
    String palType;
    palType = tools.getParamValue("PALType");
    if (palType.equals("PAL0001")) return "Rule I/O time";
    if (palType.equals("PAL0002")) return "DP load time";
    if (palType.equals("PAL0003")) return "Other I/O time";
    if (palType.equals("PAL0004")) return "CPU time";
    if (palType.equals("PAL0005")) return "DB I/O time";
    if (palType.equals("PAL0006")) return "Declarative rules time";
    if (palType.equals("PAL0007")) return "Connector rules time";
    if (palType.equals("PAL0008")) return "Java generation time";
    if (palType.equals("PAL0009")) return "Java compilation time";
    if (palType.equals("PAL0010")) return "Commit time";
    if (palType.equals("PAL0011")) return "Inferring generated Java time";
    // Unlike the count and KPI tables, which return an empty string, this table gives an unmatched
    // code a visible label.
    return "Unknown PAL type";
  }
}
