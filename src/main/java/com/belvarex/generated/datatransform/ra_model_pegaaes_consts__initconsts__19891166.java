/*
 * Fills a clipboard page with fixed constants. The values are date and time patterns, a time-zone
 * id, short labels and names, and two numeric thresholds. They are written into four list
 * properties: DateTime, ValueOf, Integer and Double. The runtime calls evaluate, which runs steps
 * 2 to 25 in order. Each step writes one value with PegaAPI.setViaPropRef, between an actionProlog
 * and an actionEpilog call that share the same step number and label. No step reads what another
 * wrote, so steps can be reordered freely. If a step throws, the remaining steps are skipped and
 * the error is recorded on the trace context before it propagates.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * Extends AbstractDataTransform, whose evaluate hook is the single entry point; all state is the
 * static reference arrays plus the tracer info.
 */
public class ra_model_pegaaes_consts__initconsts__19891166 extends AbstractDataTransform
{
  /**
   * Each reference array has four entries; the last two are the list property name and its
   * subscript, and must match the reference string passed beside the array in the corresponding
   * step, or the two describe different targets.
   */
  private static final String[] dateTimeMediumWithMsRef = {
	"", "", "DateTime", "DATE_TIME_MEDIUM_WITH_MS"
  };
  private static final String[] dpsSlaRef = {
	"", "", "ValueOf", "DPS_SLA"
  };
  private static final String[] dateTimeLongRef = {
	"", "", "DateTime", "DATE_TIME_LONG"
  };
  private static final String[] failedSlaEmailNameRef = {
	"", "", "ValueOf", "FAILED_SLA_EMAILName"
  };
  private static final String[] palAlertsPercentageThresholdRef = {
	"", "", "Integer", "PALALERTS_PERCENTAGE_THRESHOLD"
  };
  private static final String[] gmtTimezoneRef = {
	"", "", "DateTime", "GMT_TIMEZONE"
  };
  private static final String[] dpsSlaEmailNameRef = {
	"", "", "ValueOf", "DPS_SLA_EMAILName"
  };
  private static final String[] dateRef = {
	"", "", "DateTime", "DATE"
  };
  private static final String[] timezoneDisplayNameRef = {
	"", "", "DateTime", "TIMEZONE_DISPLAYNAME"
  };
  private static final String[] palAlertsSecTimeThresholdRef = {
	"", "", "Double", "PALALERTS_SEC_TIME_THRESHOLD"
  };
  private static final String[] timezoneOffsetRef = {
	"", "", "DateTime", "TIMEZONE_OFFSET"
  };
  private static final String[] dateTimeMediumWithYearRef = {
	"", "", "DateTime", "DATE_TIME_MEDIUM_WITH_YEAR"
  };
  private static final String[] dateTimeMediumNoAtWithYearRef = {
	"", "", "DateTime", "DATE_TIME_MEDIUM_NOAT_WITH_YEAR"
  };
  private static final String[] dateTimeMediumWithCommaRef = {
	"", "", "DateTime", "DATE_TIME_MEDIUM_WITH_COMMA"
  };
  private static final String[] dateTimeShortCommaRef = {
	"", "", "DateTime", "DATE_TIME_SHORT_COMMA"
  };
  private static final String[] dateTimeMediumRef = {
	"", "", "DateTime", "DATE_TIME_MEDIUM"
  };
  private static final String[] passedResponseRef = {
	"", "", "ValueOf", "PASSED_RESPONSE"
  };
  private static final String[] dateTimeShortWithTimezoneRef = {
	"", "", "DateTime", "DATE_TIME_SHORT_WITH_TIMEZONE"
  };
  private static final String[] eventsHorizonRef = {
	"", "", "ValueOf", "EVENTS_HORIZON"
  };
  private static final String[] dateTimeShortWithYearTimezoneRef = {
	"", "", "DateTime", "DATE_TIME_SHORT_WITH_YEAR_TIMEZONE"
  };
  private static final String[] pastSlaRef = {
	"", "", "ValueOf", "PAST_SLA"
  };
  private static final String[] failedSlaRef = {
	"", "", "ValueOf", "FAILED_SLA"
  };
  private static final String[] dateTimeShortRef = {
	"", "", "DateTime", "DATE_TIME_SHORT"
  };
  private static final String[] pastSlaEmailNameRef = {
	"", "", "ValueOf", "PAST_SLA_EMAILName"
  };
  /**
   * Built once per class and passed to the superclass, so every instance and every call traces
   * under the same rule identity.
   */
  private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-CONSTS- INITCONSTS #20210617T022643.374 GMT", "PegaAES-Consts- InitConsts", "PegaAES", "09-01-01", "20210617T022643.374 GMT");


  /**
   * Takes a Loadtime argument but forwards only the shared tracer info and the flag true to
   * AbstractDataTransform.
   */
  public ra_model_pegaaes_consts__initconsts__19891166 (Loadtime loadtime)
  {
    super(ruleTracer, true);
  }

  /**
   * Writes every constant onto myStepPage and returns null; params is never read, so callers
   * cannot vary the values.
   */
  @Override
  protected Object evaluate (com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    // One PegaAPI handle is fetched per call and reused for all twenty-four writes.
    PegaAPI Pega = runtime.getPega();
    runtime.getTools();
    // Holds the per-call trace state that every prolog/epilog pair and the error path share;
    // tracerInfo comes from the superclass.
    RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
    // The try covers every step, so any exception from a write or a trace call reaches the single
    // catch below.
    try
    {
      // 2. Set .DateTime(DATE_TIME_SHORT)
      actionProlog(runtime, "2", "Set .DateTime(DATE_TIME_SHORT)" , null, null, runtimeTraceContext);
      // Arguments are the property reference, its matching reference array, the target page, the
      // value, a type code and two flags. Every text value in steps 2 to 23 uses the code "sTN".
      // The pattern uses java.text.SimpleDateFormat letters, with quoted 'at' kept as literal
      // text.
      Pega.setViaPropRef(".DateTime(DATE_TIME_SHORT)", dateTimeShortRef, myStepPage, "MMM dd 'at' HH:mm", "sTN", false, true);
      actionEpilog(runtime, "2", "Set .DateTime(DATE_TIME_SHORT)" , null, null, runtimeTraceContext);

      // 3. Set .DateTime(DATE_TIME_SHORT_WITH_TIMEZONE)
      actionProlog(runtime, "3", "Set .DateTime(DATE_TIME_SHORT_WITH_TIMEZONE)" , null, null, runtimeTraceContext);
      // Same pattern as step 2 with a trailing z; under SimpleDateFormat z adds a short zone name
      // after the time.
      Pega.setViaPropRef(".DateTime(DATE_TIME_SHORT_WITH_TIMEZONE)", dateTimeShortWithTimezoneRef, myStepPage, "MMM dd 'at' HH:mm z", "sTN", false, true);
      actionEpilog(runtime, "3", "Set .DateTime(DATE_TIME_SHORT_WITH_TIMEZONE)" , null, null, runtimeTraceContext);

      // 4. Set .DateTime(DATE_TIME_SHORT_WITH_YEAR_TIMEZONE)
      actionProlog(runtime, "4", "Set .DateTime(DATE_TIME_SHORT_WITH_YEAR_TIMEZONE)" , null, null, runtimeTraceContext);
      // Adds yyyy and seconds to the step 3 pattern, so this is the only short variant carrying
      // year, seconds and zone together.
      Pega.setViaPropRef(".DateTime(DATE_TIME_SHORT_WITH_YEAR_TIMEZONE)", dateTimeShortWithYearTimezoneRef, myStepPage, "MMM dd yyyy 'at' HH:mm:ss z", "sTN", false, true);
      actionEpilog(runtime, "4", "Set .DateTime(DATE_TIME_SHORT_WITH_YEAR_TIMEZONE)" , null, null, runtimeTraceContext);

      // 5. Set .DateTime(DATE_TIME_SHORT_COMMA)
      actionProlog(runtime, "5", "Set .DateTime(DATE_TIME_SHORT_COMMA)" , null, null, runtimeTraceContext);
      // Replaces the literal 'at' of step 2 with a comma; otherwise identical in fields.
      Pega.setViaPropRef(".DateTime(DATE_TIME_SHORT_COMMA)", dateTimeShortCommaRef, myStepPage, "MMM dd, HH:mm", "sTN", false, true);
      actionEpilog(runtime, "5", "Set .DateTime(DATE_TIME_SHORT_COMMA)" , null, null, runtimeTraceContext);

      // 6. Set .DateTime(DATE_TIME_MEDIUM)
      actionProlog(runtime, "6", "Set .DateTime(DATE_TIME_MEDIUM)" , null, null, runtimeTraceContext);
      // Medium variants add seconds (ss) to the short ones; this one keeps the quoted 'at'
      // separator.
      Pega.setViaPropRef(".DateTime(DATE_TIME_MEDIUM)", dateTimeMediumRef, myStepPage, "MMM dd 'at' HH:mm:ss", "sTN", false, true);
      actionEpilog(runtime, "6", "Set .DateTime(DATE_TIME_MEDIUM)" , null, null, runtimeTraceContext);

      // 7. Set .DateTime(DATE_TIME_MEDIUM_WITH_COMMA)
      actionProlog(runtime, "7", "Set .DateTime(DATE_TIME_MEDIUM_WITH_COMMA)" , null, null, runtimeTraceContext);
      Pega.setViaPropRef(".DateTime(DATE_TIME_MEDIUM_WITH_COMMA)", dateTimeMediumWithCommaRef, myStepPage, "MMM dd, HH:mm:ss", "sTN", false, true);
      actionEpilog(runtime, "7", "Set .DateTime(DATE_TIME_MEDIUM_WITH_COMMA)" , null, null, runtimeTraceContext);

      // 8. Set .DateTime(DATE_TIME_MEDIUM_WITH_MS)
      actionProlog(runtime, "8", "Set .DateTime(DATE_TIME_MEDIUM_WITH_MS)" , null, null, runtimeTraceContext);
      // SSS appends milliseconds after a dot, so a time renders like 14:05:09.123 under
      // SimpleDateFormat.
      Pega.setViaPropRef(".DateTime(DATE_TIME_MEDIUM_WITH_MS)", dateTimeMediumWithMsRef, myStepPage, "MMM dd, HH:mm:ss.SSS", "sTN", false, true);
      actionEpilog(runtime, "8", "Set .DateTime(DATE_TIME_MEDIUM_WITH_MS)" , null, null, runtimeTraceContext);

      // 9. Set .DateTime(DATE_TIME_MEDIUM_WITH_YEAR)
      actionProlog(runtime, "9", "Set .DateTime(DATE_TIME_MEDIUM_WITH_YEAR)" , null, null, runtimeTraceContext);
      // Both a comma after the day and the 'at' literal before the time appear here.
      Pega.setViaPropRef(".DateTime(DATE_TIME_MEDIUM_WITH_YEAR)", dateTimeMediumWithYearRef, myStepPage, "MMM dd, yyyy 'at' HH:mm:ss", "sTN", false, true);
      actionEpilog(runtime, "9", "Set .DateTime(DATE_TIME_MEDIUM_WITH_YEAR)" , null, null, runtimeTraceContext);

      // 10. Set .DateTime(DATE_TIME_MEDIUM_NOAT_WITH_YEAR)
      actionProlog(runtime, "10", "Set .DateTime(DATE_TIME_MEDIUM_NOAT_WITH_YEAR)" , null, null, runtimeTraceContext);
      // Same fields as step 9 but without the 'at' literal.
      Pega.setViaPropRef(".DateTime(DATE_TIME_MEDIUM_NOAT_WITH_YEAR)", dateTimeMediumNoAtWithYearRef, myStepPage, "MMM dd, yyyy HH:mm:ss", "sTN", false, true);
      actionEpilog(runtime, "10", "Set .DateTime(DATE_TIME_MEDIUM_NOAT_WITH_YEAR)" , null, null, runtimeTraceContext);

      // 11. Set .DateTime(DATE_TIME_LONG)
      actionProlog(runtime, "11", "Set .DateTime(DATE_TIME_LONG)" , null, null, runtimeTraceContext);
      // The only pattern with numeric month and fixed field order; fully zero-padded, so its
      // output sorts correctly as plain text.
      Pega.setViaPropRef(".DateTime(DATE_TIME_LONG)", dateTimeLongRef, myStepPage, "yyyy-MM-dd HH:mm:ss.SSS", "sTN", false, true);
      actionEpilog(runtime, "11", "Set .DateTime(DATE_TIME_LONG)" , null, null, runtimeTraceContext);

      // 12. Set .DateTime(DATE)
      actionProlog(runtime, "12", "Set .DateTime(DATE)" , null, null, runtimeTraceContext);
      // Unlike the other patterns it uses d rather than dd, so single-digit days are not padded,
      // and EEE adds a weekday abbreviation.
      Pega.setViaPropRef(".DateTime(DATE)", dateRef, myStepPage, "EEE, MMM d z", "sTN", false, true);
      actionEpilog(runtime, "12", "Set .DateTime(DATE)" , null, null, runtimeTraceContext);

      // 13. Set .DateTime(GMT_TIMEZONE)
      actionProlog(runtime, "13", "Set .DateTime(GMT_TIMEZONE)" , null, null, runtimeTraceContext);
      // Stored in the DateTime list although it is a zone id, not a pattern.
      Pega.setViaPropRef(".DateTime(GMT_TIMEZONE)", gmtTimezoneRef, myStepPage, "GMT", "sTN", false, true);
      actionEpilog(runtime, "13", "Set .DateTime(GMT_TIMEZONE)" , null, null, runtimeTraceContext);

      // 14. Set .DateTime(TIMEZONE_OFFSET)
      actionProlog(runtime, "14", "Set .DateTime(TIMEZONE_OFFSET)" , null, null, runtimeTraceContext);
      // Under SimpleDateFormat, XXX yields an ISO offset such as +02:00, or Z for zero offset.
      Pega.setViaPropRef(".DateTime(TIMEZONE_OFFSET)", timezoneOffsetRef, myStepPage, "XXX", "sTN", false, true);
      actionEpilog(runtime, "14", "Set .DateTime(TIMEZONE_OFFSET)" , null, null, runtimeTraceContext);

      // 15. Set .DateTime(TIMEZONE_DISPLAYNAME)
      actionProlog(runtime, "15", "Set .DateTime(TIMEZONE_DISPLAYNAME)" , null, null, runtimeTraceContext);
      // A plain text value kept alongside the patterns; nothing here interprets it.
      Pega.setViaPropRef(".DateTime(TIMEZONE_DISPLAYNAME)", timezoneDisplayNameRef, myStepPage, "DisplayName", "sTN", false, true);
      actionEpilog(runtime, "15", "Set .DateTime(TIMEZONE_DISPLAYNAME)" , null, null, runtimeTraceContext);

      // 16. Set .ValueOf(EVENTS_HORIZON)
      actionProlog(runtime, "16", "Set .ValueOf(EVENTS_HORIZON)" , null, null, runtimeTraceContext);
      // Stored as the text "15" with the text type code, not as a number; contrast step 24.
      Pega.setViaPropRef(".ValueOf(EVENTS_HORIZON)", eventsHorizonRef, myStepPage, "15", "sTN", false, true);
      actionEpilog(runtime, "16", "Set .ValueOf(EVENTS_HORIZON)" , null, null, runtimeTraceContext);

      // 17. Set .ValueOf(PASSED_RESPONSE)
      actionProlog(runtime, "17", "Set .ValueOf(PASSED_RESPONSE)" , null, null, runtimeTraceContext);
      // Both codes sit in one text value separated by a comma, not as two list entries.
      Pega.setViaPropRef(".ValueOf(PASSED_RESPONSE)", passedResponseRef, myStepPage, "200,202", "sTN", false, true);
      actionEpilog(runtime, "17", "Set .ValueOf(PASSED_RESPONSE)" , null, null, runtimeTraceContext);

      // 18. Set .ValueOf(FAILED_SLA)
      actionProlog(runtime, "18", "Set .ValueOf(FAILED_SLA)" , null, null, runtimeTraceContext);
      Pega.setViaPropRef(".ValueOf(FAILED_SLA)", failedSlaRef, myStepPage, "Failed requests", "sTN", false, true);
      actionEpilog(runtime, "18", "Set .ValueOf(FAILED_SLA)" , null, null, runtimeTraceContext);

      // 19. Set .ValueOf(PAST_SLA)
      actionProlog(runtime, "19", "Set .ValueOf(PAST_SLA)" , null, null, runtimeTraceContext);
      Pega.setViaPropRef(".ValueOf(PAST_SLA)", pastSlaRef, myStepPage, "Requests past SLA", "sTN", false, true);
      actionEpilog(runtime, "19", "Set .ValueOf(PAST_SLA)" , null, null, runtimeTraceContext);

      // 20. Set .ValueOf(PAST_SLA_EMAILName)
      actionProlog(runtime, "20", "Set .ValueOf(PAST_SLA_EMAILName)" , null, null, runtimeTraceContext);
      // The three email-name entries (steps 20, 21, 23) are single words without spaces, unlike
      // the label entries in steps 18, 19 and 22.
      Pega.setViaPropRef(".ValueOf(PAST_SLA_EMAILName)", pastSlaEmailNameRef, myStepPage, "PASTSLARequest", "sTN", false, true);
      actionEpilog(runtime, "20", "Set .ValueOf(PAST_SLA_EMAILName)" , null, null, runtimeTraceContext);

      // 21. Set .ValueOf(FAILED_SLA_EMAILName)
      actionProlog(runtime, "21", "Set .ValueOf(FAILED_SLA_EMAILName)" , null, null, runtimeTraceContext);
      Pega.setViaPropRef(".ValueOf(FAILED_SLA_EMAILName)", failedSlaEmailNameRef, myStepPage, "FAILEDSLARequest", "sTN", false, true);
      actionEpilog(runtime, "21", "Set .ValueOf(FAILED_SLA_EMAILName)" , null, null, runtimeTraceContext);

      // 22. Set .ValueOf(DPS_SLA)
      actionProlog(runtime, "22", "Set .ValueOf(DPS_SLA)" , null, null, runtimeTraceContext);
      Pega.setViaPropRef(".ValueOf(DPS_SLA)", dpsSlaRef, myStepPage, "DPS SLA", "sTN", false, true);
      actionEpilog(runtime, "22", "Set .ValueOf(DPS_SLA)" , null, null, runtimeTraceContext);

      // 23. Set .ValueOf(DPS_SLA_EMAILName)
      actionProlog(runtime, "23", "Set .ValueOf(DPS_SLA_EMAILName)" , null, null, runtimeTraceContext);
      Pega.setViaPropRef(".ValueOf(DPS_SLA_EMAILName)", dpsSlaEmailNameRef, myStepPage, "DPSSLARequest", "sTN", false, true);
      actionEpilog(runtime, "23", "Set .ValueOf(DPS_SLA_EMAILName)" , null, null, runtimeTraceContext);

      // 24. Set .Integer(PALALERTS_PERCENTAGE_THRESHOLD)
      actionProlog(runtime, "24", "Set .Integer(PALALERTS_PERCENTAGE_THRESHOLD)" , null, null, runtimeTraceContext);
      // Passes the int 30 with type code "sNN", the only step that writes an Integer-list entry.
      Pega.setViaPropRef(".Integer(PALALERTS_PERCENTAGE_THRESHOLD)", palAlertsPercentageThresholdRef, myStepPage, 30, "sNN", false, true);
      actionEpilog(runtime, "24", "Set .Integer(PALALERTS_PERCENTAGE_THRESHOLD)" , null, null, runtimeTraceContext);

      // 25. Set .Double(PALALERTS_SEC_TIME_THRESHOLD)
      actionProlog(runtime, "25", "Set .Double(PALALERTS_SEC_TIME_THRESHOLD)" , null, null, runtimeTraceContext);
      // Passes the double 0.15 with type code "sEN"; it is the single Double-list entry.
      Pega.setViaPropRef(".Double(PALALERTS_SEC_TIME_THRESHOLD)", palAlertsSecTimeThresholdRef, myStepPage, 0.15, "sEN", false, true);
      actionEpilog(runtime, "25", "Set .Double(PALALERTS_SEC_TIME_THRESHOLD)" , null, null, runtimeTraceContext);

      // Success yields null; the transform's effect lies entirely in the page writes.
      return null;
    }
    catch (Exception exception)
    {
      // Values already written by earlier steps stay on the page; the catch only records the
      // failure.
      runtimeTraceContext.setError(exception);
      // Closes the open trace action, since the failing step never reached its actionEpilog.
      this.traceActionEnd(runtime, runtimeTraceContext);
      // Rethrows the same exception unchanged, so the caller sees the original failure after
      // tracing is closed.
      throw exception;
    }
  }
}
