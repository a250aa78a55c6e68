/*
 * Computes scaled feature values for an action page as a chain of traced steps. perform first
 * zeroes the Time, KPI and Occurrences parameters, loads Weight from the ActionItemWeights
 * decision table and scales it to a fraction. It then fills Occurrences, Time or KPI by dividing a
 * current-week property of the step page by a matching Max parameter. Each division sits behind a
 * when method that requires its divisor parameter to be above zero, and a KPIType of "Time" picks
 * the Time branch while any other value goes to the KPI branch. The step page is captured once in
 * perform and shared with every helper through myStepPage, and cleanForReuse must bind a context
 * before any run.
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
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Map;

public class ra_model_calculatefeaturevector_03badbf22980e921a1d14f56059be970
  extends AbstractModel
  implements Activity, FUASupport, FUAReusable, MetadataAvail
{
  /**
   * One static logger shared by all instances; it is written to only when a when expression
   * throws.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.CalculateFeatureVector.PegaAES_Work_Action.Model");
  
  /**
   * Delegates to cleanForReuse so a new instance and a reused one start from the same field state.
   */
  public ra_model_calculatefeaturevector_03badbf22980e921a1d14f56059be970(PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }
  
  /**
   * Runs the numbered steps in order and writes every result into parameters through tools; steps
   * 6 to 8 nest further steps whose labels extend the parent number, such as 8.1.1.1.
   */
  @Override
  public void perform()
  {
    HashStringMap oStep = new HashStringMap();
    oStep.putString("pxObjClass", "Rule-Obj-Model");
    RuleTraceInfo oRuleInfo = oTraceInfo_0;
    
    pega.modelProlog(oRuleInfo);
    // Per-step trace detail is enabled when any one of the four begin or end events is traced for
    // this rule.
    setDataTransformBeingTraced((pega.isTraceEnabled("Data Transform Begin", oRuleInfo)) || (pega.isTraceEnabled("Data Transform End", oRuleInfo)) || (pega.isTraceEnabled("Action Begin", oRuleInfo)) || (pega.isTraceEnabled("Action End", oRuleInfo)));
    // Every helper and scalar query resolves against this page, so the helpers are only meaningful
    // after this assignment within the same perform call.
    myStepPage = tools.getStepPage();
    
    try
    {
      // Source and target contexts may be absent; the same pair goes to both prolog and epilog so
      // the trace entries for one step match.
      ClipboardPage oPage1 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage oPage2 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(oRuleInfo, "1", "Set Param.Time", oPage1, oPage2);
      // Time, KPI and Occurrences are reset to zero first, so any output whose branch is skipped
      // below still reads 0.
      tools.putParamValue("Time", 'E', 0);
      actionEpilog(oRuleInfo, "1", "Set Param.Time", oPage1, oPage2);
      ClipboardPage oPage3 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage oPage4 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(oRuleInfo, "2", "Set Param.KPI", oPage3, oPage4);
      tools.putParamValue("KPI", 'E', 0);
      actionEpilog(oRuleInfo, "2", "Set Param.KPI", oPage3, oPage4);
      ClipboardPage oPage5 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage oPage6 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(oRuleInfo, "3", "Set Param.Occurrences", oPage5, oPage6);
      tools.putParamValue("Occurrences", 'E', 0);
      actionEpilog(oRuleInfo, "3", "Set Param.Occurrences", oPage5, oPage6);
      ClipboardPage oPage7 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage oPage8 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(oRuleInfo, "4", "Set Param.Weight", oPage7, oPage8);
      // The decision table answer comes back as a String and is parsed to a double before becoming
      // a BigDecimal; for example an answer of "25" gives a Weight of 25.
      tools.putParamValue("Weight", 'E', BigDecimal.valueOf(FUAUtil.parseDouble((String)pega.resolveMethodCall("ObtainValue--(PublicAPI,ClipboardPage,String,boolean)", "ObtainValue", null, "DecisionTable", new Object[] { tools, myStepPage, "ActionItemWeights", Boolean.valueOf(true) }))));
      actionEpilog(oRuleInfo, "4", "Set Param.Weight", oPage7, oPage8);
      ClipboardPage oPage9 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage oPage10 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(oRuleInfo, "5", "Set Param.Weight", oPage9, oPage10);
      // Reads back the Weight written by step 4, so the two steps must stay in this order; 25
      // divided by 100 leaves 0.25.
      tools.putParamValue("Weight", 'E', FUAUtil.divide(tools.getParamAsBigDecimal('E', "Weight"), BigDecimal.valueOf(100L)));
      actionEpilog(oRuleInfo, "5", "Set Param.Weight", oPage9, oPage10);
      int iReturn;
      // This gate is independent of the if/else that follows, so Occurrences is computed whatever
      // KPIType holds.
      if (whenCondition_1(oRuleInfo))
      {
        ClipboardPage oPage = pega.getScopedStepContext("TARGET");
        actionProlog(oRuleInfo, "6", "When", null, oPage);
        iReturn = when_1(oRuleInfo);
        // A return code of 2 matches CODE_EXIT_MODEL: the model ends its trace and returns early,
        // skipping the remaining steps, while the finally block still runs modelEpilog.
        if (iReturn == 2)
        {
          traceActionEnd(oRuleInfo, "Exit Data Transform", null);
          return;
        }
        actionEpilog(oRuleInfo, "6", "When", null, oPage);
      }
      // The if/else means exactly one of the Time branch and the KPI branch is entered on each
      // run.
      if (whenCondition_2(oRuleInfo))
      {
        ClipboardPage oPage = pega.getScopedStepContext("TARGET");
        actionProlog(oRuleInfo, "7", "When", null, oPage);
        iReturn = when_2(oRuleInfo);
        if (iReturn == 2)
        {
          traceActionEnd(oRuleInfo, "Exit Data Transform", null);
          return;
        }
        actionEpilog(oRuleInfo, "7", "When", null, oPage);
      }
      else
      {
        ClipboardPage oPage = pega.getScopedStepContext("TARGET");
        actionProlog(oRuleInfo, "8", "Otherwise", null, oPage);
        iReturn = otherwise_1(oRuleInfo);
        if (iReturn == 2)
        {
          traceActionEnd(oRuleInfo, "Exit Data Transform", null);
          return;
        }
        actionEpilog(oRuleInfo, "8", "Otherwise", null, oPage);
      }
    }
    catch (RuntimeException e)
    {
      // The failure is recorded in the trace before the same exception is rethrown unchanged.
      traceActionEnd(oRuleInfo, null, e);
      throw e;
    }
    finally
    {
      // Runs on normal completion, early exit and exceptions alike, closing what modelProlog
      // opened.
      modelEpilog(oRuleInfo);
    }
  }
  
  /**
   * Gate for step 6: true only when the MaxOccurrences parameter is strictly positive.
   */
  private boolean whenCondition_1(RuleTraceInfo oRuleInfo)
  {
    PRStackFrame frm_when = null;
    // Stays true for the whole call and is handed to the check in the finally block together with
    // the frame pushed below.
    boolean $tranCond = true;
    frm_when = pega.pushStackFrame("When", null, false, true);
    try
    {
      pega.activityStepWhenExpressionProlog(oRuleInfo, "Param.MaxOccurrences&gt;0");
      try
      {
        // A zero or negative MaxOccurrences yields false, so when_1 only ever divides by a
        // positive value.
        boolean bRet = tools.getParamAsBigDecimal('E', "MaxOccurrences").compareTo(BigDecimal.ZERO) > 0;
        pega.activityStepWhenExpressionEpilog(oRuleInfo, "Param.MaxOccurrences&gt;0", bRet);
        return bRet;
      }
      catch (RuntimeException e)
      {
        // The expression text is prefixed to the cause message so the wrapped exception shows
        // which condition failed.
        String msg = "Param.MaxOccurrences&gt;0 ";
        oLog.error("Exception caught while evaluating when", e);
        // Any runtime failure while reading or comparing the parameter is rethrown as an
        // IndeterminateConditionalException that keeps the original as its cause.
        throw new IndeterminateConditionalException(msg + e.getMessage(), e);
      }
    }
    finally
    {
      // In finally so the pushed frame reaches the check whether the expression returned or threw.
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, $tranCond, frm_when);
    }
  }
  
  /**
   * Sets Occurrences to CurrentWeekOccurrences divided by MaxOccurrences, for example 3 over 6
   * gives 0.5; returning 0 lets perform continue.
   */
  private int when_1(RuleTraceInfo oRuleInfo)
  {
    ClipboardPage oPage1 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage oPage2 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(oRuleInfo, "6.1", "Set Param.Occurrences", oPage1, oPage2);
    tools.putParamValue("Occurrences", 'E', FUAUtil.divide(scalarValueQuery_2.resolveToBigDecimal(tools, myStepPage, 'E'), tools.getParamAsBigDecimal('E', "MaxOccurrences")));
    actionEpilog(oRuleInfo, "6.1", "Set Param.Occurrences", oPage1, oPage2);
    return 0;
  }
  
  /**
   * Gate for step 7: compares KPIType, read as text, with the literal "Time" through the resolved
   * equals function.
   */
  private boolean whenCondition_2(RuleTraceInfo oRuleInfo)
  {
    PRStackFrame frm_when = null;
    boolean $tranCond = true;
    frm_when = pega.pushStackFrame("When", null, false, true);
    try
    {
      pega.activityStepWhenExpressionProlog(oRuleInfo, "@equals(.KPIType, \"Time\")");
      try
      {
        // The resolved call returns an Object, which is cast to Boolean and unboxed.
        boolean bRet = ((Boolean)pega.resolveMethodCall("equals--(String,String)", "equals", null, null, new Object[] { scalarValueQuery_3.resolveToString(tools, myStepPage, 'T'), "Time" })).booleanValue();
        pega.activityStepWhenExpressionEpilog(oRuleInfo, "@equals(.KPIType, \"Time\")", bRet);
        return bRet;
      }
      catch (RuntimeException e)
      {
        String msg = "@equals(.KPIType, \"Time\") ";
        oLog.error("Exception caught while evaluating when", e);
        throw new IndeterminateConditionalException(msg + e.getMessage(), e);
      }
    }
    finally
    {
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, $tranCond, frm_when);
    }
  }
  
  /**
   * Adds a nested check on MaxTime inside the Time branch and passes a return code of 2 upward so
   * perform can stop as well.
   */
  private int when_2(RuleTraceInfo oRuleInfo)
  {
    int iReturn;
    if (whenCondition_3(oRuleInfo))
    {
      ClipboardPage oPage = pega.getScopedStepContext("TARGET");
      actionProlog(oRuleInfo, "7.1", "When", null, oPage);
      iReturn = when_3(oRuleInfo);
      if (iReturn == 2)
      {
        traceActionEnd(oRuleInfo, "Exit Data Transform", null);
        return 2;
      }
      actionEpilog(oRuleInfo, "7.1", "When", null, oPage);
    }
    return 0;
  }
  
  /**
   * True only when MaxTime is strictly positive, which keeps the divisor in when_3 above zero.
   */
  private boolean whenCondition_3(RuleTraceInfo oRuleInfo)
  {
    PRStackFrame frm_when = null;
    boolean $tranCond = true;
    frm_when = pega.pushStackFrame("When", null, false, true);
    try
    {
      pega.activityStepWhenExpressionProlog(oRuleInfo, "Param.MaxTime&gt;0");
      try
      {
        boolean bRet = tools.getParamAsBigDecimal('E', "MaxTime").compareTo(BigDecimal.ZERO) > 0;
        pega.activityStepWhenExpressionEpilog(oRuleInfo, "Param.MaxTime&gt;0", bRet);
        return bRet;
      }
      catch (RuntimeException e)
      {
        String msg = "Param.MaxTime&gt;0 ";
        oLog.error("Exception caught while evaluating when", e);
        throw new IndeterminateConditionalException(msg + e.getMessage(), e);
      }
    }
    finally
    {
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, $tranCond, frm_when);
    }
  }
  
  /**
   * Divides a current-week value by MaxTime and stores it as Time; with a value of 30 and MaxTime
   * 60 the result is 0.5.
   */
  private int when_3(RuleTraceInfo oRuleInfo)
  {
    ClipboardPage oPage1 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage oPage2 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(oRuleInfo, "7.1.1", "Set Param.Time", oPage1, oPage2);
    tools.putParamValue("Time", 'E', FUAUtil.divide(scalarValueQuery_6.resolveToBigDecimal(tools, myStepPage, 'E'), tools.getParamAsBigDecimal('E', "MaxTime")));
    actionEpilog(oRuleInfo, "7.1.1", "Set Param.Time", oPage1, oPage2);
    return 0;
  }
  
  /**
   * Taken for every KPIType other than "Time"; KPI is only computed when both nested gates below
   * hold.
   */
  private int otherwise_1(RuleTraceInfo oRuleInfo)
  {
    int iReturn;
    if (whenCondition_4(oRuleInfo))
    {
      ClipboardPage oPage = pega.getScopedStepContext("TARGET");
      actionProlog(oRuleInfo, "8.1", "When", null, oPage);
      iReturn = when_4(oRuleInfo);
      if (iReturn == 2)
      {
        traceActionEnd(oRuleInfo, "Exit Data Transform", null);
        return 2;
      }
      actionEpilog(oRuleInfo, "8.1", "When", null, oPage);
    }
    return 0;
  }
  
  /**
   * Reuses the CurrentWeekOccurrences query from when_1 and compares against ONE, so a single
   * occurrence yields false and only two or more pass.
   */
  private boolean whenCondition_4(RuleTraceInfo oRuleInfo)
  {
    PRStackFrame frm_when = null;
    boolean $tranCond = true;
    frm_when = pega.pushStackFrame("When", null, false, true);
    try
    {
      pega.activityStepWhenExpressionProlog(oRuleInfo, ".CurrentWeekOccurrences&gt;1");
      try
      {
        boolean bRet = scalarValueQuery_2.resolveToBigDecimal(tools, myStepPage, 'E').compareTo(BigDecimal.ONE) > 0;
        pega.activityStepWhenExpressionEpilog(oRuleInfo, ".CurrentWeekOccurrences&gt;1", bRet);
        return bRet;
      }
      catch (RuntimeException e)
      {
        String msg = ".CurrentWeekOccurrences&gt;1 ";
        oLog.error("Exception caught while evaluating when", e);
        throw new IndeterminateConditionalException(msg + e.getMessage(), e);
      }
    }
    finally
    {
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, $tranCond, frm_when);
    }
  }
  
  /**
   * Second gate of the KPI branch; a return code of 2 from below is passed upward unchanged.
   */
  private int when_4(RuleTraceInfo oRuleInfo)
  {
    int iReturn;
    if (whenCondition_5(oRuleInfo))
    {
      ClipboardPage oPage = pega.getScopedStepContext("TARGET");
      actionProlog(oRuleInfo, "8.1.1", "When", null, oPage);
      iReturn = when_5(oRuleInfo);
      if (iReturn == 2)
      {
        traceActionEnd(oRuleInfo, "Exit Data Transform", null);
        return 2;
      }
      actionEpilog(oRuleInfo, "8.1.1", "When", null, oPage);
    }
    return 0;
  }
  
  /**
   * True only when MaxKPI is strictly positive, guarding the division in when_5.
   */
  private boolean whenCondition_5(RuleTraceInfo oRuleInfo)
  {
    PRStackFrame frm_when = null;
    boolean $tranCond = true;
    frm_when = pega.pushStackFrame("When", null, false, true);
    try
    {
      pega.activityStepWhenExpressionProlog(oRuleInfo, "Param.MaxKPI&gt;0");
      try
      {
        boolean bRet = tools.getParamAsBigDecimal('E', "MaxKPI").compareTo(BigDecimal.ZERO) > 0;
        pega.activityStepWhenExpressionEpilog(oRuleInfo, "Param.MaxKPI&gt;0", bRet);
        return bRet;
      }
      catch (RuntimeException e)
      {
        String msg = "Param.MaxKPI&gt;0 ";
        oLog.error("Exception caught while evaluating when", e);
        throw new IndeterminateConditionalException(msg + e.getMessage(), e);
      }
    }
    finally
    {
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, $tranCond, frm_when);
    }
  }
  
  /**
   * Sets KPI to CurrentWeekKPI divided by MaxKPI; with 30 and 120 the result is 0.25.
   */
  private int when_5(RuleTraceInfo oRuleInfo)
  {
    ClipboardPage oPage1 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage oPage2 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(oRuleInfo, "8.1.1.1", "Set Param.KPI", oPage1, oPage2);
    tools.putParamValue("KPI", 'E', FUAUtil.divide(scalarValueQuery_6.resolveToBigDecimal(tools, myStepPage, 'E'), tools.getParamAsBigDecimal('E', "MaxKPI")));
    actionEpilog(oRuleInfo, "8.1.1.1", "Set Param.KPI", oPage1, oPage2);
    return 0;
  }
  
  /**
   * Declared above the static block, so the map already exists when the block adds its single
   * entry; getMetadata hands out this same shared map.
   */
  private static final Map oMetaData = new HashMap(1);
  private static final String[] oDependencies;
  private static final DependentRuleInfo[] oDependentRuleInfos;
  /**
   * Return codes of the step methods; perform and the nested branches compare against 2 to stop
   * early and treat 0 as continue.
   */
  private static final int CODE_CONTINUE = 0;
  private static final int CODE_EXIT_ITERATION = 1;
  private static final int CODE_EXIT_MODEL = 2;
  /**
   * Per-instance state set at the start of perform and cleared by cleanForReuse.
   */
  private ClipboardPage myStepPage;
  
  @Override
  public Map getMetadata()
  {
    return oMetaData;
  }
  
  /**
   * Empty, since the only per-run state lives in fields that cleanForReuse resets.
   */
  @Override
  public void fuaInit() {}
  
  @Override
  public void fuaDestroy() {}
  
  @Override
  public String[] getUsedRules()
  {
    return oDependencies;
  }
  
  @Override
  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }
  
  /**
   * Static constant, available without creating an instance.
   */
  public static String getFUAContentHash()
  {
    return "edd57b4f842e5c4871e9b4a2517bcd5c";
  }
  
  @Override
  public String getDefinitionAppliesToClass()
  {
    return "PegaAES-Work-Action";
  }
  
  @Override
  public String getAspect()
  {
    return "Model";
  }
  
  @Override
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return oTraceInfo_0;
  }
  
  /**
   * Builds a new two-element array of rule-set name and version on each call.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
  }
  
  /**
   * Binds pega and tools to the same context and clears the per-run fields, so a pooled instance
   * does not carry the previous step page into the next run.
   */
  @Override
  public void cleanForReuse(PegaAPI aContext)
  {
    tools = (pega = aContext);
    myStepPage = null;
    pz_CurrentRuleKey = "";
  }
  
  String pz_CurrentRuleKey = "";
  /**
   * Built once and shared by all instances; each query names one property and is resolved against
   * the page passed at call time.
   */
  private static final ScalarValueQuery scalarValueQuery_2;
  private static final ScalarValueQuery scalarValueQuery_6;
  private static final ScalarValueQuery scalarValueQuery_3;
  private static final RuleTraceInfo oTraceInfo_0;
  
  /**
   * Runs once at class initialization, before any instance method can read these static fields.
   */
  static
  {
    oMetaData.put(".pyCallSuperClassModel", "true");
    oDependencies = new String[] { "Rule-Obj-Model:CALCULATEFEATUREVECTOR" };
    oDependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo("CALCULATEFEATUREVECTOR", "Rule-Obj-Model", "PEGAAES-WORK-ACTION", false, "", "UrgencyCalculations_20180604T083445440", "02-01-01", "RULE-OBJ-MODEL PEGAAES-WORK-ACTION CALCULATEFEATUREVECTOR #20190710T084306.320 GMT", "!CALCULATEFEATUREVECTOR", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1452804777) };
    // Used both by when_1 as the dividend and by whenCondition_4 as the value compared with one.
    scalarValueQuery_2 = FUAUtil.createQueryBuilder().scalarProperty("CurrentWeekOccurrences").buildScalarValueQuery();
    scalarValueQuery_6 = FUAUtil.createQueryBuilder().scalarProperty("CurrentWeekKPI").buildScalarValueQuery();
    scalarValueQuery_3 = FUAUtil.createQueryBuilder().scalarProperty("KPIType").buildScalarValueQuery();
    oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION CALCULATEFEATUREVECTOR #20190710T084306.320 GMT", "PegaAES-Work-Action CalculateFeatureVector", "UrgencyCalculations_20180604T083445440", "02-01-01", "20190710T084306.320 GMT");
  }
}
