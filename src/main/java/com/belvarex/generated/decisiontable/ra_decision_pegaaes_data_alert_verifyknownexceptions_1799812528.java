/*
 * Sorts an alert into a short category code by testing the text of its Line property, and in one
 * row its LastStep property, for fixed message fragments, and it returns "EXP" when no row fires.
 * The constructor builds one scalar query per property from the QueryBuilderFactory held by the
 * Loadtime. evaluate then walks a single nested if/else chain in which each row finds the
 * alertPage page, resolves the query and calls the platform contains method through
 * resolveMethodCall. The first row whose result equals the boolean read from the Temp parameter
 * returns its code, so the order of the rows sets their precedence. Nothing is stored between
 * calls except the two prebuilt queries.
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
 * Instances hold only the two final queries and the shared trace info that goes to the superclass.
 * Both queries are set once in the constructor and only read afterwards, so one instance can serve
 * repeated evaluate calls without rebuilding anything.
 */
public class ra_decision_pegaaes_data_alert_verifyknownexceptions_1799812528 extends AbstractDecisionTable {
  /**
   * Query for the LastStep scalar property. Only one row, the INTG0003 check, reads it, and it
   * searches the result for RULE-CONNECT-SOAP or RULE-CONNECT-REST. Every other row works on Line
   * alone.
   */
  private final ScalarValueQuery lastStepQuery;
  /**
   * Query for the Line scalar property, which almost every row searches. It is resolved again
   * against the alert page for each single substring test, not once per evaluation, so one call to
   * evaluate can resolve it many times.
   */
  private final ScalarValueQuery lineQuery;
  /**
   * Static trace descriptor shared by all instances and passed to the superclass constructor. Its
   * strings identify this decision rule, the class it applies to and its ruleset for the tracer.
   * evaluate does not read it.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT VERIFYKNOWNEXCEPTIONS #20210617T022254.208 GMT", "PegaAES-Data-Alert VerifyKnownExceptions", "PegaAES", "09-01-01", "20210617T022254.208 GMT");
  /**
   * The Loadtime is used only to obtain the QueryBuilderFactory. Java requires the super call to
   * come first, and both query fields must be assigned in this constructor because they are final.
   */
  public ra_decision_pegaaes_data_alert_verifyknownexceptions_1799812528(final Loadtime loadtime) {
    super(ruleTracer);
    // The factory is looked up by its class token. The two queries below each start from their own
    // create() call, so configuring one builder does not touch the other.
    final QueryBuilderFactory queryBuilderFactory = loadtime.<QueryBuilderFactory>get((QueryBuilderFactory.class));
    // Builds a query for the single scalar property named Line. The
    // allowMissingPropertyException() setting becomes part of the built query and so applies to
    // every later resolveToString call on Line.
    this.lineQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("Line").buildScalarValueQuery();
    // Built with the same chain as the Line query, so both properties are read under the same
    // builder settings and differ only in the property name.
    this.lastStepQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("LastStep").buildScalarValueQuery();
  }
  // Matches the alert's Line (and LastStep) against known exception signatures; returns the matching code or "EXP".
  @Override
  protected String evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, final ClipboardPage myStepPage, final ParameterPage params) {
    // Platform handles fetched once and reused by every row. pega finds the alertPage page and
    // dispatches each contains call; tools interprets Temp and is passed into every query
    // resolution.
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    {
      // Temp is read once as a String, but interpretBoolean(tempValue) is called again in every
      // row. Its result is the value a row's condition must equal for that row to fire. Example:
      // if Temp reads as true, this first row fires when Line contains the connect-failure text;
      // if Temp reads as false, it fires when Line lacks that text.
      String tempValue = ((String)tools.getParamValue("Temp"));
      // Each substring test passes resolveMethodCall the key contains--(String,String) and two
      // arguments. The first is the Line text, resolved with the 'T' flag from the page that
      // findPageWithException looks up by the name alertPage and the class PegaAES-Data-Alert. The
      // second is the fragment to look for. The returned Object is cast to Boolean and unboxed for
      // ==, so a null result would throw NullPointerException.
      if (tools.interpretBoolean(tempValue) == ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.sun.mail.util.MailConnectException: Couldn't connect to host"}))) {
        return "SMTP0001";
      }
      else {
        // Compound rows join their fragments with Java's short-circuit && and ||. Once the
        // combined result is settled, the remaining contains calls are skipped, along with their
        // page lookups and Line resolutions. Here the send-failure text and the connection-reset
        // text must both appear before the combined value is compared with Temp.
        if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "Unexpected exception caught while trying to send an email message"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "java.net.SocketException: Connection reset"})))) {
          return "SMTP0002";
        }
        else {
          // Single-fragment row. The chain stops at the first row whose condition equals the Temp
          // value, so a row placed earlier wins over every row below it. Moving a row therefore
          // changes which code overlapping signatures produce.
          if (tools.interpretBoolean(tempValue) == ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "One of the join conditions involving the following unoptimized property is not allowed"}))) {
            return "DBMS0004";
          }
          else {
            // Requires the statement-cancel text together with the generated action-class prefix.
            // A cancel message without that prefix falls through. DBMS0003 is also returned by a
            // later row that matches a different cancel message, so two signatures share this
            // code.
            if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "org.postgresql.util.PSQLException: ERROR: canceling statement due to user request"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.belvarex.generated.definition.ra_action_"})))) {
              return "DBMS0003";
            }
            else {
              // Requires both the read-timeout cause line and the backend I/O error. Worked case
              // with Temp true: a Line holding both of these plus a SOAP service failure message
              // returns DBMS0002 here. It never reaches the INTG0004 row below, which accepts the
              // same read-timeout cause line.
              if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "Caused by: java.net.SocketTimeoutException: Read timed out"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "org.postgresql.util.PSQLException: An I/O error occurred while sending to the backend"})))) {
                return "DBMS0002";
              }
              else {
                // Matched with no second fragment, so with Temp true any Line containing this
                // cancel text returns DBMS0003. This row sits after the other DBMS0003 row, but
                // the two test different messages, so neither one hides the other.
                if (tools.interpretBoolean(tempValue) == ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "ORA-01013: user requested cancel of current operation"}))) {
                  return "DBMS0003";
                }
                else {
                  // Requires both the authentication-failure text and the prior-exception wrapper
                  // text. The authentication message on its own falls through to the later rows
                  // and, if nothing else matches, to EXP.
                  if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "FATAL: password authentication failed"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "DatabaseException caused by prior exception"})))) {
                    return "DBMS0006";
                  }
                  else {
                    // Three-way && row. The borrow timeout for the service package, the
                    // idle-object wait and the pool borrowObject frame must all appear. If any one
                    // of them is missing, the Line goes on to the later pool-related rows for
                    // OPS0008 and OPS0023.
                    if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "Timed out borrowing service requestor from requestor pool for service package"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "Timeout waiting for idle object"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.lanritec.apache.commons.pool.impl.GenericObjectPool.borrowObject"})))) {
                      return "OPS0003";
                    }
                    else {
                      // This long fragment contains the shorter recovery-mode fragment tested in
                      // the next row. With Temp true, any Line matching here would also match
                      // there, and both rows return OPS0005, so the result is the same either way.
                      // This row, the next one and the FTP row pass "String" rather than null as
                      // the fourth argument to resolveMethodCall.
                      if (tools.interpretBoolean(tempValue) == ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, "String", new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "57P03 FATAL: the database system is in recovery modeDatabaseException caused by prior exception: org.postgresql.util.PSQLException: FATAL: the database system is in recovery mode | SQL Code: 0 | SQL State: 57P03"}))) {
                        return "OPS0005";
                      }
                      else {
                        // Catches the recovery-mode driver message when it appears without the
                        // surrounding prefix and suffix that the previous row's single long
                        // fragment requires.
                        if (tools.interpretBoolean(tempValue) == ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, "String", new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "org.postgresql.util.PSQLException: FATAL: the database system is in recovery mode"}))) {
                          return "OPS0005";
                        }
                        else {
                          // Parenthesised as A && (B || C). The runtime read-timeout exception
                          // must appear along with at least one of two class names, the REST
                          // connector or the session Executable. If the REST connector name is
                          // found, the Executable test is skipped.
                          if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "java.lang.RuntimeException: java.net.SocketTimeoutException: Read timed out"})) && (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.lanritec.belvarex.integration.engine.internal.connect.rest.RESTConnector"})) || ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.lanritec.belvarex.session.internal.mgmt.Executable"}))))) {
                            return "INTG0001";
                          }
                          else {
                            // Requires both the FTP connector invocation frame and the
                            // connection-failed text. The frame fragment starts partway into a
                            // package path, so it matches wherever that tail appears inside Line,
                            // whatever prefix comes before it.
                            if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, "String", new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "integration.engine.internal.util.PRServiceUtils.invokeFTPConnector"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, "String", new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "FTP Connection failed"})))) {
                              return "INTG0002";
                            }
                            else {
                              // The only row that reads LastStep. The step text must contain a
                              // SOAP or a REST connect rule name, and Line must also hold the
                              // outbound mapping error for a Calendar argument. Example with Temp
                              // true: LastStep containing RULE-CONNECT-REST and the mapping error
                              // in Line returns INTG0003; the same Line with any other LastStep
                              // falls through.
                              if (tools.interpretBoolean(tempValue) == (((((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lastStepQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "RULE-CONNECT-SOAP"})) || ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lastStepQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "RULE-CONNECT-REST"}))) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.lanritec.belvarex.pub.services.OutboundMappingException: Invalid argument for java.util.Calendar"}))))) {
                                return "INTG0003";
                              }
                              else {
                                // The fragment ends with a colon, so it needs the exception class
                                // name followed directly by that colon. The bare class name
                                // without the colon does not match.
                                if (tools.interpretBoolean(tempValue) == ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.lanritec.belvarex.pub.database.LockGoneException:"}))) {
                                  return "LOCK0001";
                                }
                                else {
                                  // Worked case with Temp true: a Line that carries this pool
                                  // error, the pool borrowObject frame and the
                                  // NoSuchElementException idle-object text returns OPS0008 here.
                                  // The OPS0023 row that tests the NoSuchElementException text
                                  // comes later and is never reached.
                                  if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "java.sql.SQLException: Cannot get a connection, pool error Timeout waiting for idle object"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "org.apache.tomcat.dbcp.pool2.impl.GenericObjectPool.borrowObject"})))) {
                                    return "OPS0008";
                                  }
                                  else {
                                    // Either of two connection-limit messages is enough. With ||,
                                    // the second contains call runs only when the first fragment
                                    // is absent, and the lookup it would make is saved when the
                                    // first one is found.
                                    if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "FATAL: remaining connection slots are reserved for non-replication superuser connections"})) || ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "FATAL: sorry, too many clients already"})))) {
                                      return "OPS0007";
                                    }
                                    else {
                                      // Requires the SOAP service failure plus either a
                                      // connect-timeout or a read-timeout cause line. A read
                                      // timeout that is paired with the backend I/O error has
                                      // already been taken by the DBMS0002 row above.
                                      if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.lanritec.belvarex.pub.services.ResourceUnavailableException: SOAP service failed"})) && (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "Caused by: java.net.SocketTimeoutException: connect timed out"})) || ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "Caused by: java.net.SocketTimeoutException: Read timed out"}))))) {
                                        return "INTG0004";
                                      }
                                      else {
                                        // A single colon-terminated exception name, matched on its
                                        // own with no second fragment, returns OPS0010 when Temp
                                        // is true.
                                        if (tools.interpretBoolean(tempValue) == ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.lanritec.belvarex.priv.search.nextgen.FTSNotInitializedException:"}))) {
                                          return "OPS0010";
                                        }
                                        else {
                                          // Either of the two statistics-extension error messages
                                          // is enough. The first contains escaped double quotes,
                                          // which are matched as literal quote characters inside
                                          // Line.
                                          if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "ERROR: relation \"pg_stat_statements\" does not exist"})) || ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "ERROR: pg_stat_statements must be loaded via shared_preload_libraries"})))) {
                                            return "OPS0009";
                                          }
                                          else {
                                            // The exception class name and the plain message are
                                            // alternatives, so a Line that holds only the message
                                            // text, without the class name, still returns OPS0011.
                                            if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.hazelcast.core.HazelcastInstanceNotActiveException"})) || ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "Hazelcast instance is not active"})))) {
                                              return "OPS0011";
                                            }
                                            else {
                                              // Four alternatives, each a Throwable followed by a
                                              // generated activity frame. The fragments contain
                                              // the literal characters <CR> and a tab, matched
                                              // exactly as written. Together they cover one or two
                                              // <CR> markers before either activity prefix.
                                              if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "java.lang.Throwable<CR>\tat com.belvarex.generated.activity.sh_action"})) || ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "java.lang.Throwable<CR>\tat com.belvarex.generated.activity.ra_action"})) || ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "java.lang.Throwable<CR><CR>\tat com.belvarex.generated.activity.ra_action"})) || ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "java.lang.Throwable<CR><CR>\tat com.belvarex.generated.activity.sh_action"})))) {
                                                return "OPS0012";
                                              }
                                              else {
                                                // All three fragments are required: the
                                                // report-definition resolution error, the
                                                // unexposed-property message and the report-data
                                                // retrieval activity name. A Line missing any one of
                                                // them moves on to the next row.
                                                if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "An error occured during resolving the report definition - InvalidReferenceException"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "Unexposed properties cannot be selected for classes mapped to external tables"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "action_pxretrievereportdata"})))) {
                                                  return "DBMS0005";
                                                }
                                                else {
                                                  // Single-fragment row for the disk-full I/O error,
                                                  // matched on its own and returning OPS0016 when Temp
                                                  // is true.
                                                  if (tools.interpretBoolean(tempValue) == ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "java.io.IOException: No space left on device"}))) {
                                                    return "OPS0016";
                                                  }
                                                  else {
                                                    // All three fragments are required: the resubmit
                                                    // refusal, its partition-state reason and the
                                                    // dataflow package name. The refusal alone falls
                                                    // through.
                                                    if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "java.lang.IllegalStateException: Cannot resubmit the run"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "because some of its partitions are not in end state"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.lanritec.dsm.dnode.impl.dataflow"})))) {
                                                      return "OPS0017";
                                                    }
                                                    else {
                                                      // The exception class and its error key form one
                                                      // fragment, so the two must appear next to each
                                                      // other in Line exactly as written.
                                                      if (tools.interpretBoolean(tempValue) == ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.lanritec.belvarex.pub.database.BadTableMappingException: Database-BadTableMapping-TooManyProperties"}))) {
                                                        return "DBMS0007";
                                                      }
                                                      else {
                                                        if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.lanritec.belvarex.pub.PRRuntimeException"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.belvarex.generated.activity.ra_action_pxextractdatawithargs"})) || ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.belvarex.generated.activity.ra_action_pxextractdatawithargs"})))) {
                                                          return "OPS0018";
                                                        }
                                                        else {
                                                          // Requires both the platform connection exception
                                                          // and the closed-connection driver message. Either
                                                          // one alone continues down the chain.
                                                          if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.lanritec.belvarex.pub.database.ConnectionException"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "org.postgresql.util.PSQLException: This connection has been closed"})))) {
                                                            return "OPS0020";
                                                          }
                                                          else {
                                                            // The driver exception, the stream-reading function
                                                            // error and the list-retrieval text are all
                                                            // required. Any two of them alone fall through to
                                                            // later rows and, if nothing else matches, to EXP.
                                                            if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "org.postgresql.util.PSQLException"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "ERROR: function pegadata.pr_read_from_stream"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "There was a problem getting a list"})))) {
                                                              return "DBMS0008";
                                                            }
                                                            else {
                                                              // Matches the broker start failure only with this
                                                              // exact last-state wording. A different last state
                                                              // in the message would not match this fragment.
                                                              if (tools.interpretBoolean(tempValue) == ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "Unable to start Kafka broker. Last state was: NotConnected"}))) {
                                                                return "OPS0021";
                                                              }
                                                              else {
                                                                // First of four rows that return SMTP0003. Each
                                                                // pairs an email-client exception message with its
                                                                // matching Caused-by line, and the four differ only
                                                                // in the failure text, so they share one code.
                                                                if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.lanritec.platform.integrationcore.client.email.EmailClientException: Unable to connect email client due to : Read timed out"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "Caused by: javax.mail.AuthenticationFailedException: Read timed out"})))) {
                                                                  return "SMTP0003";
                                                                }
                                                                else {
                                                                  // Connect-failure variant. Both fragments end at the
                                                                  // host-name colon, so whatever host name follows in
                                                                  // Line does not affect the match.
                                                                  if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.lanritec.platform.integrationcore.client.email.EmailClientException: Unable to connect email client due to : Could not connect to SMTP host:"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "Caused by: javax.mail.MessagingException: Could not connect to SMTP host:"})))) {
                                                                    return "SMTP0003";
                                                                  }
                                                                  else {
                                                                    // Send-failure variant. The wrapper line and the
                                                                    // cause line must both contain the reply text
                                                                    // exactly as shown.
                                                                    if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.lanritec.platform.integrationcore.client.email.EmailClientException: Unable to send email due to : 451 4.3.2 Please try again later"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "Caused by: com.sun.mail.smtp.SMTPSendFailedException: 451 4.3.2 Please try again later"})))) {
                                                                      return "SMTP0003";
                                                                    }
                                                                    else {
                                                                      // Last SMTP0003 variant, built the same way: a
                                                                      // wrapper line and a cause line with identical reply
                                                                      // text, both required.
                                                                      if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.lanritec.platform.integrationcore.client.email.EmailClientException: Unable to send email due to : 454 Temporary service failure"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "Caused by: com.sun.mail.smtp.SMTPSendFailedException: 454 Temporary service failure"})))) {
                                                                        return "SMTP0003";
                                                                      }
                                                                      else {
                                                                        // The fragment ends at the colon after the
                                                                        // unknown-host exception name, so the row matches
                                                                        // whatever host name follows.
                                                                        if (tools.interpretBoolean(tempValue) == ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "java.lang.RuntimeException: java.net.UnknownHostException:"}))) {
                                                                          return "OPS0022";
                                                                        }
                                                                        else {
                                                                          // Single-fragment deadlock row. It returns DBMS0009
                                                                          // on its own, with no second fragment required.
                                                                          if (tools.interpretBoolean(tempValue) == ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "ORA-00060: deadlock detected while waiting for resource"}))) {
                                                                            return "DBMS0009";
                                                                          }
                                                                          else {
                                                                            // Reached only when the earlier pool rows for
                                                                            // OPS0003 and OPS0008 have not fired. A Line
                                                                            // carrying their extra fragments is therefore
                                                                            // classified there instead.
                                                                            if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "java.util.NoSuchElementException: Timeout waiting for idle object"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "java.util.NoSuchElementException: Timeout waiting for idle object"})))) {
                                                                              return "OPS0023";
                                                                            }
                                                                            else {
                                                                              // Heap exhaustion and the metaspace case on the next
                                                                              // row are told apart by the text after
                                                                              // OutOfMemoryError:. Each gets its own code, and
                                                                              // other OutOfMemoryError text matches neither row.
                                                                              if (tools.interpretBoolean(tempValue) == ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "java.lang.OutOfMemoryError: Java heap space"}))) {
                                                                                return "OPS0024";
                                                                              }
                                                                              else {
                                                                                // Metaspace exhaustion. This is checked after the
                                                                                // heap row, but the two fragments do not overlap, so
                                                                                // the order of these two rows does not change the
                                                                                // result.
                                                                                if (tools.interpretBoolean(tempValue) == ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "java.lang.OutOfMemoryError: Metaspace"}))) {
                                                                                  return "OPS0025";
                                                                                }
                                                                                else {
                                                                                  // Matches the client exception for a pool timeout
                                                                                  // during an HTTP request only as the full message
                                                                                  // shown, from the class name through the pool
                                                                                  // wording.
                                                                                  if (tools.interpretBoolean(tempValue) == ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.amazonaws.SdkClientException: Unable to execute HTTP request: Timeout waiting for connection from pool"}))) {
                                                                                    return "OPS0026";
                                                                                  }
                                                                                  else {
                                                                                    // The unsupported-operation exception counts only
                                                                                    // when the internal email client package name also
                                                                                    // appears in Line.
                                                                                    if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "java.lang.UnsupportedOperationException"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.lanritec.platform.integrationcore.client.email.internal.javamail"})))) {
                                                                                      return "OPS0031";
                                                                                    }
                                                                                    else {
                                                                                      // Grouped as (A || B) && C. Either mail exception
                                                                                      // class is enough, but it must appear together with
                                                                                      // the email-client runtime exception.
                                                                                      if (tools.interpretBoolean(tempValue) == (((((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "javax.mail.MessagingException"})) || ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "javax.mail.FolderClosedException"}))) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.lanritec.platform.integrationcore.client.email.EmailClientRuntimeException"}))))) {
                                                                                        return "OPS0032";
                                                                                      }
                                                                                      else {
                                                                                        // Requires the mail connection exception together
                                                                                        // with the email-client exception. This is the last
                                                                                        // specific row before the fallback.
                                                                                        if (tools.interpretBoolean(tempValue) == (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.sun.mail.iap.ConnectionException"})) && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "com.lanritec.platform.integrationcore.client.email.EmailClientException"})))) {
                                                                                          return "OPS0033";
                                                                                        }
                                                                                        else {
                                                                                          // Fallback when no row's condition equals the Temp
                                                                                          // value. With Temp true, this means Line, and
                                                                                          // LastStep for the INTG0003 row, held none of the
                                                                                          // required fragment combinations.
                                                                                          return "EXP";
                                                                                        }
                                                                                      }
                                                                                    }
                                                                                  }
                                                                                }
                                                                              }
                                                                            }
                                                                          }
                                                                        }
                                                                      }
                                                                    }
                                                                  }
                                                                }
                                                              }
                                                            }
                                                          }
                                                        }
                                                      }
                                                    }
                                                  }
                                                }
                                              }
                                            }
                                          }
                                        }
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }
}
