/*
 * Fills the DateFrom and DateTo properties of the DatesFromFilter page, and in two cases also the
 * DateWithoutZoneConversion page, from the IntervalValue parameter. perform tests the interval
 * against three fixed strings in order, runs the body paired with the first match, and otherwise
 * copies DateFrom and DateTo from the step page. Each body is a chain of set actions, each wrapped
 * in actionProlog and actionEpilog tracing calls. The step page, the pega/tools context and the
 * shared static queries and property references are the only state the bodies read. A recycled
 * instance must receive cleanForReuse before perform runs again.
 */
package com.belvarex.generated.model;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Map;

////////////////////////////////////////////////////
//              Class Definition                  //
////////////////////////////////////////////////////

public class ra_model_setdatesfromfilter_e29d2b6af3fbfb48589b92974058c1e0
  extends AbstractModel
  implements Activity, FUASupport, FUAReusable, MetadataAvail
{
  /**
   * One static logger shared by every instance; the three condition methods use it only to record
   * exceptions raised while evaluating their expressions.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.SetDatesFromFilter.PegaAES_UI_Performance.Model");

  /**
   * The constructor and later reuse share cleanForReuse, so a new instance and a recycled one
   * start in the same state.
   */
  public ra_model_setdatesfromfilter_e29d2b6af3fbfb48589b92974058c1e0 (PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }

  /**
   * Entry point. The three conditions are tested in a fixed order (Last24hours, Last7days,
   * Last14days), each with an early return, so at most one body runs and the copy-from-step-page
   * fallback runs only when none matches.
   */
  public void perform() {
    HashStringMap modelKeys = new HashStringMap();
    modelKeys.putString("pxObjClass", "Rule-Obj-Model");
    // The trace info is copied once into a local and passed to every prolog, epilog and condition
    // call, so all trace events of this run refer to the same rule.
    RuleTraceInfo pz_CurrentTraceInfo = this.traceInfo;
    pega.modelProlog(pz_CurrentTraceInfo);
    // Action-level tracing is switched on when any one of the four begin or end events is enabled,
    // so enabling just one of them is enough to trace every action.
    setDataTransformBeingTraced((pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo)) || (pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo)) || (pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo)) || (pega.isTraceEnabled("Action End", pz_CurrentTraceInfo)));

    // Holds a body's result; only the value 2 (CODE_EXIT_MODEL) changes the flow, taking the
    // exit-trace path in place of the normal epilog.
    int pz_returnCode = 0;
    // The step page is captured before any condition is evaluated; otherwise_1 reads DateFrom and
    // DateTo from it, so this must stay ahead of the try block.
    this.myStepPage = tools.getStepPage();

    try {
      // The Last24hours branch; its action is traced under step label "2", with "3", "4" and "5"
      // used for the later branches.
      if (whenCondition_1(pz_CurrentTraceInfo)) {
        ClipboardPage target_1 = pega.getScopedStepContext("TARGET");
        actionProlog(pz_CurrentTraceInfo, "2", "When", null, target_1);

        pz_returnCode = when_1(pz_CurrentTraceInfo);
        // On the exit code, only the end-of-data-transform trace is written and the matching
        // actionEpilog is skipped.
        if (pz_returnCode == 2) {
          traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
          return;
        }

        // The return right after the epilog stops the later conditions from being evaluated once a
        // branch has run.
        actionEpilog(pz_CurrentTraceInfo, "2", "When", null, target_1);
        return;
      }

      // Reached only when IntervalValue is not Last24hours; a condition that throws here stops the
      // model before any later branch is tried.
      if (otherwiseWhenCondition_1(pz_CurrentTraceInfo)) {
        ClipboardPage target_2 = pega.getScopedStepContext("TARGET");
        actionProlog(pz_CurrentTraceInfo, "3", "Otherwise When", null, target_2);

        pz_returnCode = otherwiseWhen_1(pz_CurrentTraceInfo);
        if (pz_returnCode == 2) {
          traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
          return;
        }

        actionEpilog(pz_CurrentTraceInfo, "3", "Otherwise When", null, target_2);
        return;
      }

      // Reached only when the value matched neither of the earlier two strings.
      if (otherwiseWhenCondition_2(pz_CurrentTraceInfo)) {
        ClipboardPage target_3 = pega.getScopedStepContext("TARGET");
        actionProlog(pz_CurrentTraceInfo, "4", "Otherwise When", null, target_3);

        pz_returnCode = otherwiseWhen_2(pz_CurrentTraceInfo);
        if (pz_returnCode == 2) {
          traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
          return;
        }

        actionEpilog(pz_CurrentTraceInfo, "4", "Otherwise When", null, target_3);
        return;
      }

      // The fallback needs no condition: any IntervalValue other than the three exact strings,
      // including one that differs only in case, lands here.
      ClipboardPage target_4 = pega.getScopedStepContext("TARGET");
      actionProlog(pz_CurrentTraceInfo, "5", "Otherwise", null, target_4);

      pz_returnCode = otherwise_1(pz_CurrentTraceInfo);
      if (pz_returnCode == 2) {
        traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
        return;
      }

      actionEpilog(pz_CurrentTraceInfo, "5", "Otherwise", null, target_4);
      return;
    }
    catch (RuntimeException pz_Exception)
    {
      // A runtime failure from any condition or body is traced as the end of the current action
      // and then rethrown unchanged to the caller.
      traceActionEnd(pz_CurrentTraceInfo, null, pz_Exception);
      throw pz_Exception;
    } finally {
      // Runs on normal return, early exit and exception alike, so the model epilog always pairs
      // with the modelProlog call above.
      modelEpilog(pz_CurrentTraceInfo);
    }
  }

  /**
   * Tests whether IntervalValue equals "Last24hours" exactly with String.equals, so the comparison
   * is case-sensitive and whitespace is significant.
   */
  private boolean whenCondition_1(RuleTraceInfo pz_CurrentTraceInfo) {
    boolean pz_CheckMessage_1 = true;
    // A stack frame is pushed for the condition and handed to the check in the finally block,
    // which runs whether the condition returns or throws.
    PRStackFrame pz_modelTargetConditionFrame_1 = pega.pushStackFrame("When", null, false, true);
    try {
      pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Param.IntervalValue==\"Last24hours\"");
      try {
        // The result is traced together with the expression text before it is returned, so the
        // trace shows both the expression and the value it gave.
        boolean pz_1 = tools.getParamValue("IntervalValue").equals("Last24hours");
        pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Param.IntervalValue==\"Last24hours\"", pz_1);
        return pz_1;
      }
      catch (RuntimeException anyException) {
        // Any runtime exception is logged and rethrown as an IndeterminateConditionalException
        // whose message starts with the expression text, so the failing comparison can be
        // identified from the message alone.
        oLog.error("Exception caught while evaluating when", anyException);
        throw new IndeterminateConditionalException("Param.IntervalValue==\"Last24hours\" " + anyException.getMessage(), anyException);
      }
    }
    finally
    {
      // pz_CheckMessage_1 is always true here, so this check runs with the same flag on every path
      // out of the condition.
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_1, pz_modelTargetConditionFrame_1);
    }
  }

  /**
   * Builds a window that ends empty and starts from the current whole hour: the hour is stored in
   * a parameter first because the next action reads it back as an integer.
   */
  private int when_1(RuleTraceInfo pz_CurrentTraceInfo) {
    ClipboardPage source_1 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_5 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog(pz_CurrentTraceInfo, "2.1", "Set Param.HoulyPart", source_1, target_5);
    // The current time is formatted, converted to a BigDecimal date-time, and its hour taken; that
    // int is stored in parameter HoulyPart as a BigDecimal, for example 14 for a run at 14:37.
    tools.putParamValue("HoulyPart", 'E', BigDecimal.valueOf((double)(((Integer)pega.resolveMethodCall("hour--(BigDecimal)", "hour", null, null, new Object[] { pega.resolveMethodCall("dateTimeToBigDecimal--(String,String,PublicAPI)", "dateTimeToBigDecimal", null, null, new Object[] { PRDateFormat.formatIDT(System.currentTimeMillis()), "DateTime", tools }) })).intValue())));

    actionEpilog(pz_CurrentTraceInfo, "2.1", "Set Param.HoulyPart", source_1, target_5);
    ClipboardPage source_2 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_6 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog(pz_CurrentTraceInfo, "2.2", "Set DatesFromFilter.DateFrom", source_2, target_6);
    // Sets the time of today to HoulyPart:00:00 in GMT, then shifts it with offsets (0, -24, 0,
    // 0); with HoulyPart 14 the base is 14:00:00 GMT, dropping the 37 minutes, before the shift is
    // applied.
    pega.setViaPropRef(".DateFrom", pRef_2, pega.findPageWithException("DatesFromFilter", "PegaAES-UI-Performance"), 

      FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", "Pega-RULES", "DateTime", new Object[] { pega.resolveMethodCall("pxGetSpecifiedTimeOnDate--(String,int,int,int,String)", "pxGetSpecifiedTimeOnDate", null, null, new Object[] { PRDateFormat.formatIDT(System.currentTimeMillis()), Integer.valueOf(tools.getParamAsInteger('E', "HoulyPart")), Integer.valueOf(0), Integer.valueOf(0), "GMT" }), Integer.toString(0), Integer.toString(-24), Integer.toString(0), Integer.toString(0) })), "sMN", 

      false, true);
    actionEpilog(pz_CurrentTraceInfo, "2.2", "Set DatesFromFilter.DateFrom", source_2, target_6);
    ClipboardPage source_3 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_7 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog(pz_CurrentTraceInfo, "2.3", "Set DatesFromFilter.DateTo", source_3, target_7);
    // In this branch DateTo is set to an empty string rather than a computed date.
    pega.setViaPropRef(".DateTo", pRef_3, pega.findPageWithException("DatesFromFilter", "PegaAES-UI-Performance"), 

      "", "sMN", 

      false, true);
    actionEpilog(pz_CurrentTraceInfo, "2.3", "Set DatesFromFilter.DateTo", source_3, target_7);
    // Always 0, so perform continues to its normal epilog after this body.
    return 0;
  }

  /**
   * Same pattern as whenCondition_1, testing for the exact string "Last7days".
   */
  private boolean otherwiseWhenCondition_1(RuleTraceInfo pz_CurrentTraceInfo)
  {
    boolean pz_CheckMessage_2 = true;
    PRStackFrame pz_modelTargetConditionFrame_2 = pega.pushStackFrame("When", null, false, true);
    try {
      pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Param.IntervalValue==\"Last7days\"");
      try {
        // Exact, case-sensitive match; a value such as "last7days" fails here and the later tests.
        boolean pz_4 = tools.getParamValue("IntervalValue").equals("Last7days");
        pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Param.IntervalValue==\"Last7days\"", pz_4);
        return pz_4;
      }
      catch (RuntimeException anyException1) {
        oLog.error("Exception caught while evaluating when", anyException1);
        throw new IndeterminateConditionalException("Param.IntervalValue==\"Last7days\" " + anyException1.getMessage(), anyException1);
      }
    }
    finally
    {
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_2, pz_modelTargetConditionFrame_2);
    }
  }

  /**
   * Computes the seven-interval window twice: first on DatesFromFilter in the operator's default
   * time zone, then on DateWithoutZoneConversion with GMT fixed, using the same steps.
   */
  private int otherwiseWhen_1(RuleTraceInfo pz_CurrentTraceInfo) {
    ClipboardPage source_4 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_8 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog(pz_CurrentTraceInfo, "3.1", "Set DatesFromFilter.DateFrom", source_4, target_8);
    // First pass on DateFrom: the current time with -7 in the first of the four offset arguments,
    // stored as a date-time; the next action reads this value back.
    pega.setViaPropRef(".DateFrom", pRef_2, pega.findPageWithException("DatesFromFilter", "PegaAES-UI-Performance"), 

      FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", "Pega-RULES", "DateTime", new Object[] { PRDateFormat.formatIDT(System.currentTimeMillis()), Integer.toString(-7), Integer.toString(0), Integer.toString(0), Integer.toString(0) })), "sMN", 

      false, true);
    actionEpilog(pz_CurrentTraceInfo, "3.1", "Set DatesFromFilter.DateFrom", source_4, target_8);
    ClipboardPage source_5 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_9 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog(pz_CurrentTraceInfo, "3.2", "Set DatesFromFilter.DateFrom", source_5, target_9);
    // Reads the DateFrom just written and resets its time to 00:00:00 in the zone from the
    // operator's pyDefaultTimeZone, so this action must follow the one above or it would truncate
    // an older value.
    pega.setViaPropRef(".DateFrom", pRef_2, pega.findPageWithException("DatesFromFilter", "PegaAES-UI-Performance"), 

      FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("pxGetSpecifiedTimeOnDate--(String,int,int,int,String)", "pxGetSpecifiedTimeOnDate", null, null, new Object[] { dateFromQuery.resolveToString(tools, pega.findPageWithException("DatesFromFilter", "PegaAES-UI-Performance"), 'M'), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), timeZoneQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T') })), "sMN", 

      false, true);
    actionEpilog(pz_CurrentTraceInfo, "3.2", "Set DatesFromFilter.DateFrom", source_5, target_9);
    ClipboardPage source_6 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_10 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog(pz_CurrentTraceInfo, "3.3", "Set DatesFromFilter.DateTo", source_6, target_10);
    // DateTo becomes today at 00:00:00 in the operator's zone, so the window ends at the start of
    // the current day rather than at the current time.
    pega.setViaPropRef(".DateTo", pRef_3, pega.findPageWithException("DatesFromFilter", "PegaAES-UI-Performance"), 

      FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("pxGetSpecifiedTimeOnDate--(String,int,int,int,String)", "pxGetSpecifiedTimeOnDate", null, null, new Object[] { PRDateFormat.formatIDT(System.currentTimeMillis()), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), timeZoneQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T') })), "sMN", 

      false, true);
    actionEpilog(pz_CurrentTraceInfo, "3.3", "Set DatesFromFilter.DateTo", source_6, target_10);
    ClipboardPage source_7 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_11 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog(pz_CurrentTraceInfo, "3.4", "Set DateWithoutZoneConversion.DateFrom", source_7, target_11);
    // Repeats the first DateFrom computation on the DateWithoutZoneConversion page, independent of
    // the DatesFromFilter values.
    pega.setViaPropRef(".DateFrom", pRef_2, pega.findPageWithException("DateWithoutZoneConversion", "PegaAES-UI-Performance"), 

      FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", "Pega-RULES", "DateTime", new Object[] { PRDateFormat.formatIDT(System.currentTimeMillis()), Integer.toString(-7), Integer.toString(0), Integer.toString(0), Integer.toString(0) })), "sMN", 

      false, true);
    actionEpilog(pz_CurrentTraceInfo, "3.4", "Set DateWithoutZoneConversion.DateFrom", source_7, target_11);
    ClipboardPage source_8 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_12 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog(pz_CurrentTraceInfo, "3.5", "Set DateWithoutZoneConversion.DateFrom", source_8, target_12);
    // Truncates that page's DateFrom to 00:00:00 with the zone fixed to GMT instead of the
    // operator's, so the two pages can differ by the operator's offset from GMT.
    pega.setViaPropRef(".DateFrom", pRef_2, pega.findPageWithException("DateWithoutZoneConversion", "PegaAES-UI-Performance"), 

      FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("pxGetSpecifiedTimeOnDate--(String,int,int,int,String)", "pxGetSpecifiedTimeOnDate", null, null, new Object[] { dateFromQuery.resolveToString(tools, pega.findPageWithException("DateWithoutZoneConversion", "PegaAES-UI-Performance"), 'M'), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), "GMT" })), "sMN", 

      false, true);
    actionEpilog(pz_CurrentTraceInfo, "3.5", "Set DateWithoutZoneConversion.DateFrom", source_8, target_12);
    ClipboardPage source_9 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_13 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog(pz_CurrentTraceInfo, "3.6", "Set DateWithoutZoneConversion.DateTo", source_9, target_13);
    // DateTo on this page is today at 00:00:00 in GMT, mirroring the DatesFromFilter DateTo
    // without the operator's zone.
    pega.setViaPropRef(".DateTo", pRef_3, pega.findPageWithException("DateWithoutZoneConversion", "PegaAES-UI-Performance"), 

      FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("pxGetSpecifiedTimeOnDate--(String,int,int,int,String)", "pxGetSpecifiedTimeOnDate", null, null, new Object[] { PRDateFormat.formatIDT(System.currentTimeMillis()), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), "GMT" })), "sMN", 

      false, true);
    actionEpilog(pz_CurrentTraceInfo, "3.6", "Set DateWithoutZoneConversion.DateTo", source_9, target_13);
    return 0;
  }

  /**
   * Same pattern as the earlier conditions, testing for the exact string "Last14days".
   */
  private boolean otherwiseWhenCondition_2(RuleTraceInfo pz_CurrentTraceInfo)
  {
    boolean pz_CheckMessage_3 = true;
    PRStackFrame pz_modelTargetConditionFrame_3 = pega.pushStackFrame("When", null, false, true);
    try {
      pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Param.IntervalValue==\"Last14days\"");
      try {
        boolean pz_7 = tools.getParamValue("IntervalValue").equals("Last14days");
        pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Param.IntervalValue==\"Last14days\"", pz_7);
        return pz_7;
      }
      catch (RuntimeException anyException2) {
        oLog.error("Exception caught while evaluating when", anyException2);
        throw new IndeterminateConditionalException("Param.IntervalValue==\"Last14days\" " + anyException2.getMessage(), anyException2);
      }
    }
    finally
    {
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_3, pz_modelTargetConditionFrame_3);
    }
  }

  /**
   * Mirrors otherwiseWhen_1 action for action; the only difference is -14 in place of -7 as the
   * first offset in both of its addToDate calls.
   */
  private int otherwiseWhen_2(RuleTraceInfo pz_CurrentTraceInfo) {
    ClipboardPage source_10 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_14 = pega.getScopedStepContextIfPresent("TARGET");

    // The -14 result is an intermediate value only; the next action overwrites it with its own
    // midnight-truncated form.
    actionProlog(pz_CurrentTraceInfo, "4.1", "Set DatesFromFilter.DateFrom", source_10, target_14);
    pega.setViaPropRef(".DateFrom", pRef_2, pega.findPageWithException("DatesFromFilter", "PegaAES-UI-Performance"), 

      FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", "Pega-RULES", "DateTime", new Object[] { PRDateFormat.formatIDT(System.currentTimeMillis()), Integer.toString(-14), Integer.toString(0), Integer.toString(0), Integer.toString(0) })), "sMN", 

      false, true);
    actionEpilog(pz_CurrentTraceInfo, "4.1", "Set DatesFromFilter.DateFrom", source_10, target_14);
    ClipboardPage source_11 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_15 = pega.getScopedStepContextIfPresent("TARGET");

    // Depends on the action above having just written DateFrom; reordering would truncate a stale
    // or empty value.
    actionProlog(pz_CurrentTraceInfo, "4.2", "Set DatesFromFilter.DateFrom", source_11, target_15);
    pega.setViaPropRef(".DateFrom", pRef_2, pega.findPageWithException("DatesFromFilter", "PegaAES-UI-Performance"), 

      FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("pxGetSpecifiedTimeOnDate--(String,int,int,int,String)", "pxGetSpecifiedTimeOnDate", null, null, new Object[] { dateFromQuery.resolveToString(tools, pega.findPageWithException("DatesFromFilter", "PegaAES-UI-Performance"), 'M'), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), timeZoneQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T') })), "sMN", 

      false, true);
    actionEpilog(pz_CurrentTraceInfo, "4.2", "Set DatesFromFilter.DateFrom", source_11, target_15);
    ClipboardPage source_12 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_16 = pega.getScopedStepContextIfPresent("TARGET");

    // DateTo is today at 00:00:00 in the operator's zone, the same end point as the seven-interval
    // branch.
    actionProlog(pz_CurrentTraceInfo, "4.3", "Set DatesFromFilter.DateTo", source_12, target_16);
    pega.setViaPropRef(".DateTo", pRef_3, pega.findPageWithException("DatesFromFilter", "PegaAES-UI-Performance"), 

      FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("pxGetSpecifiedTimeOnDate--(String,int,int,int,String)", "pxGetSpecifiedTimeOnDate", null, null, new Object[] { PRDateFormat.formatIDT(System.currentTimeMillis()), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), timeZoneQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T') })), "sMN", 

      false, true);
    actionEpilog(pz_CurrentTraceInfo, "4.3", "Set DatesFromFilter.DateTo", source_12, target_16);
    ClipboardPage source_13 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_17 = pega.getScopedStepContextIfPresent("TARGET");

    // The GMT copy starts again from the current time instead of reusing DatesFromFilter, so both
    // pages are computed from the clock separately.
    actionProlog(pz_CurrentTraceInfo, "4.4", "Set DateWithoutZoneConversion.DateFrom", source_13, target_17);
    pega.setViaPropRef(".DateFrom", pRef_2, pega.findPageWithException("DateWithoutZoneConversion", "PegaAES-UI-Performance"), 

      FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", "Pega-RULES", "DateTime", new Object[] { PRDateFormat.formatIDT(System.currentTimeMillis()), Integer.toString(-14), Integer.toString(0), Integer.toString(0), Integer.toString(0) })), "sMN", 

      false, true);
    actionEpilog(pz_CurrentTraceInfo, "4.4", "Set DateWithoutZoneConversion.DateFrom", source_13, target_17);
    ClipboardPage source_14 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_18 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog(pz_CurrentTraceInfo, "4.5", "Set DateWithoutZoneConversion.DateFrom", source_14, target_18);
    pega.setViaPropRef(".DateFrom", pRef_2, pega.findPageWithException("DateWithoutZoneConversion", "PegaAES-UI-Performance"), 

      FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("pxGetSpecifiedTimeOnDate--(String,int,int,int,String)", "pxGetSpecifiedTimeOnDate", null, null, new Object[] { dateFromQuery.resolveToString(tools, pega.findPageWithException("DateWithoutZoneConversion", "PegaAES-UI-Performance"), 'M'), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), "GMT" })), "sMN", 

      false, true);
    actionEpilog(pz_CurrentTraceInfo, "4.5", "Set DateWithoutZoneConversion.DateFrom", source_14, target_18);
    ClipboardPage source_15 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_19 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog(pz_CurrentTraceInfo, "4.6", "Set DateWithoutZoneConversion.DateTo", source_15, target_19);
    pega.setViaPropRef(".DateTo", pRef_3, pega.findPageWithException("DateWithoutZoneConversion", "PegaAES-UI-Performance"), 

      FUAUtil.parseStringAsDateTime(pega, (String)pega.resolveMethodCall("pxGetSpecifiedTimeOnDate--(String,int,int,int,String)", "pxGetSpecifiedTimeOnDate", null, null, new Object[] { PRDateFormat.formatIDT(System.currentTimeMillis()), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), "GMT" })), "sMN", 

      false, true);
    actionEpilog(pz_CurrentTraceInfo, "4.6", "Set DateWithoutZoneConversion.DateTo", source_15, target_19);
    return 0;
  }

  /**
   * Fallback body: copies DateFrom and DateTo from the step page captured in perform into
   * DatesFromFilter, with no date arithmetic and no time zone change.
   */
  private int otherwise_1(RuleTraceInfo pz_CurrentTraceInfo) {
    ClipboardPage source_16 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_20 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog(pz_CurrentTraceInfo, "5.1", "Set DatesFromFilter.DateFrom", source_16, target_20);
    // Reads DateFrom from myStepPage through the shared query; if the step page and
    // DatesFromFilter are the same page, this writes the value back onto itself.
    pega.setViaPropRef(".DateFrom", pRef_2, pega.findPageWithException("DatesFromFilter", "PegaAES-UI-Performance"), 

      dateFromQuery.resolveToString(tools, this.myStepPage, 'M'), "sMN", 

      false, true);
    actionEpilog(pz_CurrentTraceInfo, "5.1", "Set DatesFromFilter.DateFrom", source_16, target_20);
    ClipboardPage source_17 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_21 = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog(pz_CurrentTraceInfo, "5.2", "Set DatesFromFilter.DateTo", source_17, target_21);
    // DateTo is copied the same way, so the filter keeps whatever range the step page already
    // held.
    pega.setViaPropRef(".DateTo", pRef_3, pega.findPageWithException("DatesFromFilter", "PegaAES-UI-Performance"), 

      dateToQuery.resolveToString(tools, this.myStepPage, 'M'), "sMN", 

      false, true);
    actionEpilog(pz_CurrentTraceInfo, "5.2", "Set DatesFromFilter.DateTo", source_17, target_21);
    return 0;
  }

  /**
   * Holds one entry, put there in the static block and returned as-is by getMetadata.
   */
  private static final Map oMetaData = new HashMap(1);
  /**
   * Single-entry list naming the model itself, assigned in the static block and returned by
   * getUsedRules.
   */
  private static final String[] oDependencies;
  private static final DependentRuleInfo[] oDependentRuleInfos;
  /**
   * Return codes for body methods; perform only tests for CODE_EXIT_MODEL, and each body shown
   * returns CODE_CONTINUE.
   */
  private static final int CODE_CONTINUE = 0;

  private static final int CODE_EXIT_ITERATION = 1;

  private static final int CODE_EXIT_MODEL = 2;
  /**
   * Set at the start of perform and cleared by cleanForReuse; only otherwise_1 reads it.
   */
  private ClipboardPage myStepPage;

  /**
   * Returns the shared static map itself, so all instances see the same metadata.
   */
  public Map getMetadata()
  {
    return oMetaData;
  }

  /**
   * Both life-cycle hooks are empty; all per-use state is reset in cleanForReuse instead.
   */
  public void fuaInit() {
  }

  public void fuaDestroy() {
  }

  /**
   * Returns the static array itself, shared by every instance and caller.
   */
  public String[] getUsedRules() {
    return oDependencies;
  }

  /**
   * Returns the static array itself, built once in the static block.
   */
  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }

  /**
   * A fixed string for the whole class, the same for every instance.
   */
  public static String getFUAContentHash() {
    return "72cd92393c82895a66586b083144bd75";
  }

  /**
   * Names the class on whose pages this model runs, matching the class used when the
   * DatesFromFilter and DateWithoutZoneConversion pages are looked up.
   */
  public String getDefinitionAppliesToClass() {
    return "PegaAES-UI-Performance";
  }

  public String getAspect() {
    return "Model";
  }

  /**
   * Returns the single static trace info that perform passes to every trace call.
   */
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return traceInfo;
  }

  /**
   * Returns a new two-element array each call: the rule set name first, its version second, both
   * from the static trace info.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
  }

  /**
   * Points both the tools and pega references at the same context and clears the step page and
   * rule key, so nothing from an earlier run leaks into the next perform.
   */
  public void cleanForReuse(PegaAPI aContext) {
    this.tools = aContext;
    this.pega = aContext;
    this.myStepPage = null;
    this.pz_CurrentRuleKey = "";
  }

  /**
   * Package-private and reset to an empty string on each reuse.
   */
  String pz_CurrentRuleKey = "";
  /**
   * Property references for DateTo and DateFrom, passed with the matching property name to every
   * setViaPropRef call; the name sits in the third of four slots.
   */
  public static final String[] pRef_3;
  public static final String[] pRef_2;
  /**
   * Shared queries that read DateFrom, pyDefaultTimeZone and DateTo as strings from whatever page
   * they are resolved against; they hold no page of their own, so one instance serves every call.
   */
  private static final ScalarValueQuery dateFromQuery;
  private static final ScalarValueQuery timeZoneQuery;
  private static final ScalarValueQuery dateToQuery;
  /**
   * Built once in the static block; both the per-instance trace path and the static rule-set
   * lookup read from it.
   */
  private static final RuleTraceInfo traceInfo;

  /**
   * Runs once on class load and fills every static final field before any instance can call
   * perform.
   */
  static
  {
    // The only metadata entry, stored as the string "true" rather than a Boolean.
    oMetaData.put(".pyCallSuperClassModel", "true");
    oDependencies = new String[] { "Rule-Obj-Model:SETDATESFROMFILTER" };
    oDependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo("SETDATESFROMFILTER", "Rule-Obj-Model", "PEGAAES-UI-PERFORMANCE", false, "", "UsageViewer_20190214T080944193", "02-01-03", "RULE-OBJ-MODEL PEGAAES-UI-PERFORMANCE SETDATESFROMFILTER #20190731T142319.395 GMT", "!SETDATESFROMFILTER", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -589161165) };
    // Both reference arrays use the same four-slot layout, differing only in the property name in
    // the third slot.
    pRef_3 = new String[] { "", "", "DateTo", "" };
    pRef_2 = new String[] { "", "", "DateFrom", "" };

    // Each query is built from a single scalar property name, with no page or path fixed at build
    // time.
    dateFromQuery = FUAUtil.createQueryBuilder().scalarProperty("DateFrom").buildScalarValueQuery();
    timeZoneQuery = FUAUtil.createQueryBuilder().scalarProperty("pyDefaultTimeZone").buildScalarValueQuery();
    dateToQuery = FUAUtil.createQueryBuilder().scalarProperty("DateTo").buildScalarValueQuery();
    // Creates the trace info shared by every instance and returned by both
    // getTraceInfoForUnqualifiedVersion and getRuleSetForUnqualifiedVersion.
    traceInfo = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-UI-PERFORMANCE SETDATESFROMFILTER #20190731T142319.395 GMT", "PegaAES-UI-Performance SetDatesFromFilter", "UsageViewer_20190214T080944193", "02-01-03", "20190731T142319.395 GMT");
  }
}
