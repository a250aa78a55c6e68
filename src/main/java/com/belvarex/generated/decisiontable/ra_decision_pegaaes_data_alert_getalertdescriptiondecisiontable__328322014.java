/*
 * Turns an alert ID into a fixed description string. The ID is read from the MsgID property of the
 * step page. The constructor builds one scalar query from the factory that Loadtime supplies. Each
 * evaluate call runs that query against the step page and compares the ID with known codes in
 * turn, returning the text of the first match. IDs not found there go to
 * resolveFurtherDescription, which checks more codes and otherwise returns a hint naming another
 * decision table. The only instance state is the final query, plus the static trace info that all
 * instances share.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * The class holds no mutable fields, so one instance can serve many evaluations; the ID lookup is
 * rebuilt from the page on every call rather than cached.
 */
public class ra_decision_pegaaes_data_alert_getalertdescriptiondecisiontable__328322014  extends AbstractDecisionTable
{
  /**
   * Assigned once in the constructor and reused by every evaluate call, so the query is not
   * rebuilt per evaluation.
   */
  private final  ScalarValueQuery alertIdQuery;
  /**
   * Identifies this rule to the tracing machinery through the super constructor; it is static, so
   * every instance passes the same object.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT GETALERTDESCRIPTIONDECISIONTABLE #20210617T022253.964 GMT","PegaAES-Data-Alert getAlertDescriptionDecisionTable","PegaAES","09-01-01","20210617T022253.964 GMT");

  /**
   * The Loadtime argument must be able to supply a QueryBuilderFactory, because the query is built
   * here, before any evaluation.
   */
  public ra_decision_pegaaes_data_alert_getalertdescriptiondecisiontable__328322014(Loadtime loadtime)
{
    // Java requires the super call first, so the trace info reaches the base class before the
    // query is built.
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.<QueryBuilderFactory>get(QueryBuilderFactory.class);
    // The builder targets the single scalar property MsgID and is told to allow the
    // missing-property case; the result is kept in the final field.
    this.alertIdQuery = queryBuilderFactory.create()
      .allowMissingPropertyException()
      .scalarProperty("MsgID")
      .buildScalarValueQuery();
  }


  /**
   * The result is found by a linear chain of exact String.equals tests that stops at the first
   * match. No code is tested twice across this method and resolveFurtherDescription, so reordering
   * the tests does not change any result.
   */
  protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
{

    // pega is not used in this method except to pass it on to resolveFurtherDescription.
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // Matching is case-sensitive and exact, so a value such as "pega0019" or "PEGA0019 " with a
    // trailing space matches none of the tests below and ends at the fallback hint.
    String alertId = alertIdQuery.resolveToString(  tools, myStepPage, 'T');
    // Example: MsgID "PEGA0019" fails the first four tests and returns "PEGA0019: Long-running
    // request" at the fifth. Each returned text begins with its own code.
    if(alertId.equals("PEGA0001"))
      return "PEGA0001: More than 250 MB Read from DB during a single interaction";
    if(alertId.equals("PEGA0009"))
      return "PEGA0009: PRPC Failed to start";
    if(alertId.equals("PEGA0010"))
        return "PEGA0010: Agent disabled";
    if(alertId.equals("PEGA0017"))
      return "PEGA0017: Cache was forcibly reduced.";
    if(alertId.equals("PEGA0019"))
        return "PEGA0019: Long-running request";
    if(alertId.equals("PEGA0022"))
      return "PEGA0022: Rule cache disabled";
    if(alertId.equals("PEGA0027"))
        return "PEGA0027: Number of rows returned from DB exceeds threshold";
    if(alertId.equals("PEGA0035"))
      return "PEGA0035: Clipboard list size exceeded";
    if(alertId.equals("PEGA0044"))
        return "PEGA0044: Alert Disabled";
    if(alertId.equals("PEGA0055"))
        return "PEGA0055: Clock drift exceeded";
    if(alertId.equals("PEGA0067"))
        return "PEGA0067: DSM social media dataset error";
    if(alertId.equals("PEGA0070"))
        return "PEGA0070: Adaptive Decision Manager has used 90% of the allocated memory";
    if(alertId.equals("PEGA0072"))
        return "PEGA0072: DSM Data Flow Failed";
    if(alertId.equals("PEGA0076"))
        return "PEGA0076: Decision Strategy Manager service node is unreachable";
    if(alertId.equals("PEGA0084"))
        return "PEGA0084: Search node count";
    if(alertId.equals("PEGA0085"))
        return "PEGA0085: Decision Data Store disk space below threshold";
    if(alertId.equals("PEGA0086"))
        return "PEGA0086: Requestor lock detected";
    if(alertId.equals("PEGA0087"))
      return "PEGA0087: Service SLA violation";
    if(alertId.equals("PEGA0113"))
        return "PEGA0113: Under-replicated partitions";
    if(alertId.equals("PEGA0114"))
        return "PEGA0114: Offline partitions count";
    // The codes are not in numeric or prefix order; PEGA0071 and PEGA0073 come after the SMTP
    // entries. Search the whole chain, including resolveFurtherDescription, before adding a code,
    // or a duplicate test could hide a later one.
    if(alertId.equals("SMTP0001"))
        return "SMTP0001: com.sun.mail.util.MailConnectException: Couldn't connect to host";
    if(alertId.equals("SMTP0002"))
        return "SMTP0002: SMTP Connection Reset";
        if(alertId.equals("PEGA0071"))
            return "PEGA0071: VBD has used 90% of allocated memory";
    if(alertId.equals("PEGA0073"))
        return "PEGA0073: DSM Data Flow Error";
    if(alertId.equals("PEGA0098"))
        return "PEGA0098: Job scheduler failed to register";
    if(alertId.equals("PEGA0099"))
      return "PEGA0099: Job Scheduler Execution Failed";
    if(alertId.equals("PEGA0101"))
        return "PEGA0101: Queue Processor Failed";
    if(alertId.equals("PEGA0103"))
        return "PEGA0103: Queue Processor Run Failed";
    if(alertId.equals("PEGA0104"))
        return"PEGA0104: Insufficient threadpool size";
    if(alertId.equals("PEGA0106"))
        return "PEGA0106: Conflicting queries detected";
    // Codes with the OPS, INTG and LOCK prefixes are mixed together here, so a prefix alone does
    // not show where an entry lives.
    if(alertId.equals("OPS0003"))
      return "OPS0003: Requestor Pool Locked";
    if(alertId.equals("OPS0005"))
        return "OPS0005: Database is in Recovery Mode";
    if(alertId.equals("INTG0001"))
      return "INTG0001: Connect-REST Timeout";
    if(alertId.equals("INTG0002"))
        return"INTG0002: Connect-FTP Failure";
    if(alertId.equals("OPS0006"))
        return "OPS0006: Unable to Create Alarm Ticket";
    if(alertId.equals("INTG0003"))
        return "INTG0003: Outbound mapping exception";
    if(alertId.equals("INTG0004"))
        return "INTG0004: SOAP connector timeout";
   if(alertId.equals("LOCK0001"))
        return "LOCK0001: Lock gone Exception";
    if(alertId.equals("OPS0007"))
        return "OPS0007: All Database Connections are in use";
    if(alertId.equals("OPS0008"))
        return "OPS0008: Tomcat connection pool timeout";
    if(alertId.equals("OPS0009"))
        return "OPS0009: Database Configuration issues";
    if(alertId.equals("OPS0010"))
        return"OPS0010: FTS not initialized";
    if(alertId.equals("OPS0011"))
        return "OPS0011: Hazelcast instance is not Active";
    if(alertId.equals("OPS0012"))
        return "OPS0012: Application has requested a stack trace";
    if(alertId.equals("OPS0013"))
        return "OPS0013: Elasticsearch Broken";
    if(alertId.equals("OPS0016"))
        return "OPS0016: No space left on device";
    if(alertId.equals("OPS0017"))
        return"OPS0017: Queue processor partition state failure";
    if(alertId.equals("OPS0018"))
        return "OPS0018: BIX extraction failure";
    if(alertId.equals("OPS0014"))
        return"OPS0014: Search Update Latency Detected";
    if(alertId.equals("OPS0015"))
      return "OPS0015: Agent Status Issue";
    // Codes not matched above continue here. All context is passed along, but the helper reads
    // only alertId, so the other arguments do not affect the result.
    return resolveFurtherDescription(pega, tools, myStepPage, params, alertId);
  }

  // Remaining alert IDs; falls back to the custom decision table hint
  private String resolveFurtherDescription(PegaAPI pega, PublicAPI tools, ClipboardPage myStepPage, ParameterPage params,String alertId) {
    // Checked only after every test in evaluate has failed; each return gives the text for one
    // more code in the same first-match way.
    if(alertId.equals("OPS0020"))
        return "OPS0020: Database connection state issue";
    if(alertId.equals("DBMS0007"))
      return "DBMS0007: Missing Columns in Table";
    if(alertId.equals("DBMS0006"))
        return "DBMS0006: Database Password Expiration";
    if(alertId.equals("DBMS0008"))
        return"DBMS0008: Unavailable pr_read_stream_function";
    if(alertId.equals("OPS0021"))
        return"OPS0021: Unable to start Kafka broker";
    if(alertId.equals("SMTP0003"))
        return "SMTP0003: Email Client Failure";
    if(alertId.equals("OPS0022"))
        return"OPS0022: Unknown Host Failure";
    if(alertId.equals("DBMS0009"))
        return "DBMS0009: Oracle database deadlock detected";
    if(alertId.equals("DBMS0010"))
        return "DBMS0010: DB idle-in-transaction state";
    if(alertId.equals("PEGA0108"))
        return"PEGA0108: Split-brain issue";
    if(alertId.equals("PEGA0102"))
        return "PEGA0102: Queue Processor Schedule";
    if(alertId.equals("PEGA0111"))
        return "PEGA0111: Authentication failed";
    if(alertId.equals("PEGA0112"))
        return "PEGA0112: Connection time-out";
    if(alertId.equals("OPS0023"))
        return "OPS0023: Service package time-out";
    if(alertId.equals("OPS0024"))
           return "OPS0024: Java heap out of memory issue";
    // PEGA0082 and PEGA0083 return the same text apart from their code prefix, so the description
    // alone cannot tell these two apart.
    if(alertId.equals("PEGA0082"))
        return "PEGA0082: DSM Data flow";
    if(alertId.equals("PEGA0083"))
        return "PEGA0083: DSM Data flow";
    // From this entry on, most texts put a space before the colon ("PEGA0090 : ..."), unlike the
    // earlier "CODE: text" form. Code that splits the result on "CODE:" would see a different
    // shape for these entries.
    if(alertId.equals("PEGA0090"))
      return"PEGA0090 : Hazelcast Partition Lost";
    if(alertId.equals("OPS0025"))
      return"OPS0025 : Metaspace is out of memory";
    if(alertId.equals("OPS0026"))
      return"OPS0026 : S3 Connection pool time-out";
    if(alertId.equals("OPS0029"))
      return"OPS0029 : Correspondence queue latency";
    if(alertId.equals("OPS0030"))
      return"OPS0030 : Correspondence queue failure";
    if(alertId.equals("OPS0031"))
      return"OPS0031 : Email processing failure";
    if(alertId.equals("OPS0032"))
      return"OPS0032 : Email messaging";
    if(alertId.equals("OPS0033"))
      return"OPS0033 : Email connection timeout";
    if(alertId.equals("OPS0034"))
      return"OPS0034 : Listener disabled";
    if(alertId.equals("OPS0035"))
      return"OPS0035 : Listeners errors";
    if(alertId.equals("OPS0036"))
      return"OPS0036 : Listeners stopped";
    if(alertId.equals("OPS0037"))
      return"OPS0037 : Listener request threshold";
    if(alertId.equals("OPS0038"))
      return"OPS0038 : Listener time threshold";
    if(alertId.equals("PEGA0117"))
      return"PEGA0117 : Queue Processor activity exceeded threshold during execution";
    // This text contains a double space between "Job" and "Scheduler"; the string is returned
    // exactly as written.
    if(alertId.equals("PEGA0118"))
      return"PEGA0118 : Job  Scheduler activity exceeded threshold during execution";
    if(alertId.equals("OPS0039"))
      return"OPS0039 : Query Time.";
    if(alertId.equals("PEGA0129"))
      return"PEGA0129 : Tracer file limit";
    if(alertId.equals("PEGA0130"))
      return"PEGA0130 : Current Job Scheduler run is taking too long";
    if(alertId.equals("PEGA0119"))
      return"PEGA0119 : Email Listener Activity Time";
    if(alertId.equals("PEGA0120"))
      return"PEGA0120 : Email Listener Timeout Sending";
    if(alertId.equals("PEGA0121"))
      return"PEGA0121 : Email Listener Connection Issue";
    // The three service-registry codes PEGA0125 to PEGA0127 return sentences ending in a period,
    // which most other entries lack.
    if(alertId.equals("PEGA0125"))
      return "PEGA0125: Service registry heartbeat failed.";
    if(alertId.equals("PEGA0126"))
      return "PEGA0126: Service registry is entering safe mode.";
    if(alertId.equals("PEGA0127"))
      return "PEGA0127: Service registry recovered from safe mode.";
    if(alertId.equals("PEGA0128"))
      return"PEGA0128: Email Listener Authentication Issue";
 // Reached by any ID matched in neither method. The result names another decision table instead of
 // describing an alert and has no code prefix, so it differs in form from every matched result.
 return"Call getCustomAlertDescriptionDecisionTable";
  }
}
