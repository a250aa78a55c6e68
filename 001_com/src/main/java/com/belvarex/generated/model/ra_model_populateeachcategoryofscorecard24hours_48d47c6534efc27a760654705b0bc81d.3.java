package com.belvarex.generated.model;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

/**
 * Generated model for the scorecard snapshot: each when/otherwise pair decides which properties
 * are written on the TARGET page for one category. All methods share myStepPage, so every push of
 * a stack frame is paired with a pop in a finally block that restores it, even when an evaluation
 * throws.
 */
public class ra_model_populateeachcategoryofscorecard24hours_48d47c6534efc27a760654705b0bc81d extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{
  private ClipboardPage myStepPage;
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.PopulateEachCategoryOfScorecard24Hours.PegaAES_Data_Scorecard_Snapshot.Model");
  // Property references for the target properties
  public static final String[] pRef_107;
  public static final String[] pRef_111;
  public static final String[] pRef_119;

  // Scalar value queries for the source KPI values
  private static final ScalarValueQuery scalarValueQuery_75;
  private static final ScalarValueQuery scalarValueQuery_110;

  /**
   * True only when param.KPIType equals "Time" ignoring case; a missing or differently spelled
   * KPIType sends the model to otherwise_2. The condition runs with TARGET as the step page,
   * although it reads only a parameter.
   */
  private boolean whenCondition_4(int forEachCounter, String iterationTarget, RuleTraceInfo traceInfo) {
    PRStackFrame contextFrame = null;
    try {
      contextFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = contextFrame.getStepPage();
      boolean checkMessage = true;
      PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
      try {
        pega.activityStepWhenExpressionProlog(traceInfo, ("@equalsIgnoreCase(param.KPIType,\"Time\")"));
        try {
          boolean conditionResult = false;
          conditionResult = (Boolean) pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", null, null, new Object[]{tools.getParamValue("KPIType"),"Time"});
          pega.activityStepWhenExpressionEpilog(traceInfo, ("@equalsIgnoreCase(param.KPIType,\"Time\")"), conditionResult);
          return conditionResult;
        }
        catch (RuntimeException anyException) {
          oLog.error("Exception caught while evaluating when",anyException);
          throw new IndeterminateConditionalException("@equalsIgnoreCase(param.KPIType,\"Time\") " + anyException.getMessage(), anyException);
        }
      }
      finally {
        // Runs on both the normal and the exception path, so the "When" frame is always handed
        // back for the indeterminate check.
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,checkMessage,conditionFrame);
      }
    }
    finally {
      myStepPage = pega.popStackFrameAndReturnStepPage(contextFrame);
    }
  }

  /**
   * Copies the current-week and last-week KPI values from the SOURCE action page onto the TARGET
   * urgency page, one traced action each. Always returns 0.
   */
  private int when_4(int forEachCounter, String iterationTarget, RuleTraceInfo traceInfo) {
    ClipboardPage currentWeekSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage currentWeekTargetPage = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(traceInfo, "5.1.5.13.1", "Set .CurrentWeekKPIPerActionItem", currentWeekSourcePage, currentWeekTargetPage);
    BigDecimal currentWeekKpi = null;
    PRStackFrame currentWeekSourceFrame = null;
    try
    {
      currentWeekSourceFrame = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
      myStepPage = currentWeekSourceFrame.getStepPage();
      // An empty source value counts as zero
      currentWeekKpi = BigDecimal.valueOf(scalarValueQuery_75.resolveToString(tools, myStepPage, 'E').equals("") ? 0.00 : scalarValueQuery_75.resolveToDouble(tools, myStepPage, 'E'));
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(currentWeekSourceFrame);
    }
    PRStackFrame currentWeekTargetFrame = null;
    try
    {
      currentWeekTargetFrame = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = currentWeekTargetFrame.getStepPage();
      // The current-week value is set with mode "sRN.0" while the last-week value below uses
      // "sRN"; keep each mode with its own property when editing.
      pega.setViaPropRef(".CurrentWeekKPIPerActionItem", pRef_107, myStepPage, currentWeekKpi, "sRN.0", false, true);
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(currentWeekTargetFrame);
    }
    actionEpilog(traceInfo, "5.1.5.13.1", "Set .CurrentWeekKPIPerActionItem", currentWeekSourcePage, currentWeekTargetPage);
    ClipboardPage lastWeekSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage lastWeekTargetPage = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(traceInfo, "5.1.5.13.2", "Set .LastWeekKPIPerActionItem", lastWeekSourcePage, lastWeekTargetPage);
    BigDecimal lastWeekKpi = null;
    PRStackFrame lastWeekSourceFrame = null;
    try
    {
      lastWeekSourceFrame = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
      myStepPage = lastWeekSourceFrame.getStepPage();
      // Same empty-to-zero rule as the current-week value, read through the second query.
      lastWeekKpi = BigDecimal.valueOf(scalarValueQuery_110.resolveToString(tools, myStepPage, 'E').equals("") ? 0.00 : scalarValueQuery_110.resolveToDouble(tools, myStepPage, 'E'));
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(lastWeekSourceFrame);
    }
    PRStackFrame lastWeekTargetFrame = null;
    try
    {
      lastWeekTargetFrame = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = lastWeekTargetFrame.getStepPage();
      pega.setViaPropRef(".LastWeekKPIPerActionItem", pRef_111, myStepPage, lastWeekKpi, "sRN", false, true);
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(lastWeekTargetFrame);
    }
    actionEpilog(traceInfo, "5.1.5.13.2", "Set .LastWeekKPIPerActionItem", lastWeekSourcePage, lastWeekTargetPage);
    return 0;
  }

  /**
   * Branch for every KPIType other than "Time": both target properties are set to 0 and the SOURCE
   * page is never read. The source frame is still pushed and popped, so tracing and step-page
   * handling match when_4.
   */
  private int otherwise_2(int forEachCounter, String iterationTarget, RuleTraceInfo traceInfo) {
    ClipboardPage currentWeekSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage currentWeekTargetPage = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(traceInfo, "5.1.5.14.1", "Set .CurrentWeekKPIPerActionItem", currentWeekSourcePage, currentWeekTargetPage);
    int currentWeekKpi = 0;
    PRStackFrame currentWeekSourceFrame = null;
    try
    {
      currentWeekSourceFrame = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
      myStepPage = currentWeekSourceFrame.getStepPage();
      currentWeekKpi = 0;
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(currentWeekSourceFrame);
    }
    PRStackFrame currentWeekTargetFrame = null;
    try
    {
      currentWeekTargetFrame = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = currentWeekTargetFrame.getStepPage();
      // The int 0 is passed here where when_4 passes a BigDecimal, with the same property
      // reference and mode.
      pega.setViaPropRef(".CurrentWeekKPIPerActionItem", pRef_107, myStepPage, currentWeekKpi, "sRN.0", false, true);
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(currentWeekTargetFrame);
    }
    actionEpilog(traceInfo, "5.1.5.14.1", "Set .CurrentWeekKPIPerActionItem", currentWeekSourcePage, currentWeekTargetPage);
    ClipboardPage lastWeekSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage lastWeekTargetPage = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(traceInfo, "5.1.5.14.2", "Set .LastWeekKPIPerActionItem", lastWeekSourcePage, lastWeekTargetPage);
    int lastWeekKpi = 0;
    PRStackFrame lastWeekSourceFrame = null;
    try
    {
      lastWeekSourceFrame = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
      myStepPage = lastWeekSourceFrame.getStepPage();
      lastWeekKpi = 0;
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(lastWeekSourceFrame);
    }
    PRStackFrame lastWeekTargetFrame = null;
    try
    {
      lastWeekTargetFrame = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = lastWeekTargetFrame.getStepPage();
      pega.setViaPropRef(".LastWeekKPIPerActionItem", pRef_111, myStepPage, lastWeekKpi, "sRN", false, true);
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(lastWeekTargetFrame);
    }
    actionEpilog(traceInfo, "5.1.5.14.2", "Set .LastWeekKPIPerActionItem", lastWeekSourcePage, lastWeekTargetPage);
    return 0;
  }

  /**
   * True when fewer than one hour separates Param.CDT and the current time. The current time is
   * formatted with PRDateFormat.formatIDT so that both arguments of DateTimeDifference are
   * date-time strings.
   */
  private boolean whenCondition_5(int forEachCounter, String iterationTarget, RuleTraceInfo traceInfo) {
    PRStackFrame contextFrame = null;
    try
    {
      contextFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = contextFrame.getStepPage();
      boolean checkMessage = true;
      PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
      try
      {
        pega.activityStepWhenExpressionProlog(traceInfo, ("@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 1.0"));
        try
        {
          boolean conditionResult = false;
          // The Double result is wrapped in BigDecimal and compared with compareTo, so exactly 1.0
          // hours is false; 0.99 hours is true. A null result or an unreadable CDT raises a
          // runtime exception, which is turned into an indeterminate condition below.
          conditionResult = BigDecimal.valueOf(((Double) pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, null, new Object[]{tools.getParamValue("CDT"),PRDateFormat.formatIDT(System.currentTimeMillis()),"h"})).doubleValue()).compareTo(BigDecimal.valueOf(1.0)) < 0;
          pega.activityStepWhenExpressionEpilog(traceInfo, ("@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 1.0"), conditionResult);
          return conditionResult;
        }
        catch (RuntimeException anyException)
        {
          oLog.error("Exception caught while evaluating when",anyException);
          throw new IndeterminateConditionalException("@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 1.0 " + anyException.getMessage(), anyException);
        }
      }
      finally
      {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,checkMessage,conditionFrame);
      }
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(contextFrame);
    }
  }

  /**
   * Marks the target as "New" by writing that literal to .TimeSaved. The SOURCE frame is pushed
   * only to keep the action's usual source/target framing; nothing is read from it.
   */
  private int when_5(int forEachCounter, String iterationTarget, RuleTraceInfo traceInfo) {
    ClipboardPage currentWeekSourcePage = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage currentWeekTargetPage = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(traceInfo, "5.1.5.26.1", "Set .TimeSaved", currentWeekSourcePage, currentWeekTargetPage);
    String timeSaved = "";
    PRStackFrame currentWeekSourceFrame = null;
    try
    {
      currentWeekSourceFrame = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
      myStepPage = currentWeekSourceFrame.getStepPage();
      timeSaved = "New";
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(currentWeekSourceFrame);
    }
    PRStackFrame currentWeekTargetFrame = null;
    try
    {
      currentWeekTargetFrame = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = currentWeekTargetFrame.getStepPage();
      pega.setViaPropRef(".TimeSaved", pRef_119, myStepPage, timeSaved, "sTN", false, true);
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(currentWeekTargetFrame);
    }
    actionEpilog(traceInfo, "5.1.5.26.1", "Set .TimeSaved", currentWeekSourcePage, currentWeekTargetPage);
    return 0;
  }

  /**
   * Same check as whenCondition_5 with a 24-hour limit, so with both in place the one-hour test
   * must be tried first or it can never match. For example, 5 hours gives true here and false
   * there, and exactly 24.0 hours gives false.
   */
  private boolean otherwiseWhenCondition_1(int forEachCounter, String iterationTarget, RuleTraceInfo traceInfo) {
    PRStackFrame contextFrame = null;
    try
    {
      contextFrame = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = contextFrame.getStepPage();
      boolean checkMessage = true;
      PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
      try
      {
        pega.activityStepWhenExpressionProlog(traceInfo, ("@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 24.0"));
        try
        {
          boolean conditionResult = false;
          conditionResult = BigDecimal.valueOf(((Double) pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, null, new Object[]{tools.getParamValue("CDT"),PRDateFormat.formatIDT(System.currentTimeMillis()),"h"})).doubleValue()).compareTo(BigDecimal.valueOf(24.0)) < 0;
          pega.activityStepWhenExpressionEpilog(traceInfo, ("@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 24.0"), conditionResult);
          return conditionResult;
        }
        catch (RuntimeException anyException)
        {
          oLog.error("Exception caught while evaluating when",anyException);
          throw new IndeterminateConditionalException("@DateTimeDifference(Param.CDT,@CurrentDateTime(),\"h\") &lt; 24.0 " + anyException.getMessage(), anyException);
        }
      }
      finally
      {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,checkMessage,conditionFrame);
      }
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(contextFrame);
    }
  }
}
