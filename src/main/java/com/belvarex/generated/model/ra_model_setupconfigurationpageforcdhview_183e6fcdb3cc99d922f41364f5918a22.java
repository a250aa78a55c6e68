/*
 * Fills pyBooleanValue(1) and pyTextValue(1) on the step page with an availability flag and a
 * message, based on the platform version data. perform first applies the SetPegaPlatformVersion
 * transform to the step page. It then checks two guards in order: whenCondition_1 on the text
 * value and whenCondition_2 on the integer value. Whichever guard is true first runs its when_
 * method, which writes false and a fixed message and ends the transform. If neither guard is true,
 * steps 6 and 7 fill both values from decision table lookups. Every step is bracketed by
 * actionProlog and actionEpilog. Failures are traced and rethrown, and modelEpilog runs on every
 * exit.
 */
package com.belvarex.generated.model;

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
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Map;

public class ra_model_setupconfigurationpageforcdhview_183e6fcdb3cc99d922f41364f5918a22
  extends AbstractModel
  implements Activity, FUASupport, FUAReusable, MetadataAvail 
{
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.SetupConfigurationPageForCDHView.PegaAES_.Model");

  public ra_model_setupconfigurationpageforcdhview_183e6fcdb3cc99d922f41364f5918a22(PegaAPI aContext) {
    // The constructor delegates to cleanForReuse so new and recycled instances start from the same
    // state.
    this.cleanForReuse(aContext);
  }

  public void perform() {
    HashStringMap modelKeys = new HashStringMap();
    modelKeys.putString("pxObjClass", "Rule-Obj-Model");
    int retCode;
    RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo_0;
    this.pega.modelProlog(pz_CurrentTraceInfo);
    // Transform tracing is treated as on if any one of these four trace events is enabled.
    this.setDataTransformBeingTraced((this.pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo)) || 
      (this.pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo)) || 
      (this.pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo)) || 
      (this.pega.isTraceEnabled("Action End", pz_CurrentTraceInfo)));

    // The step page is fetched on each run, because cleanForReuse resets it to null.
    this.myStepPage = this.tools.getStepPage();
    try
    {
      this.actionProlog(pz_CurrentTraceInfo, "2", "Apply Data Transform SetPegaPlatformVersion", null, null);

      String pz_modelClass_1 = null;
      // The version transform is resolved against the step page's own class. The literal class is
      // the fallback when there is no step page or its class name is empty.
      if (this.myStepPage != null)
      {
        pz_modelClass_1 = this.myStepPage.getClassName();
      }
      if ((pz_modelClass_1 == null) || (pz_modelClass_1.length() == 0))
      {
        pz_modelClass_1 = "PegaAES-";
      }
      StringMap pz_modelKey_1 = new HashStringMap(3);
      pz_modelKey_1.putString("pxObjClass", "Rule-Obj-Model");
      pz_modelKey_1.putString("pyModelName", "SetPegaPlatformVersion");
      pz_modelKey_1.putString("pyClassName", pz_modelClass_1);
      // The guards below read pyTextValue(1) and pyIntegerValue(1) from the same page after this
      // transform has run, so this step has to come first.
      this.tools.applyModel(this.myStepPage, pz_modelKey_1, null);

      this.actionEpilog(pz_CurrentTraceInfo, "2", "Apply Data Transform SetPegaPlatformVersion", null, null);

      // The guards are checked in order; a true first guard returns before the second guard is
      // evaluated.
      if (this.whenCondition_1(pz_CurrentTraceInfo))
      {
        ClipboardPage target_1 = this.pega.getScopedStepContext("TARGET");
        this.actionProlog(pz_CurrentTraceInfo, "3", "When", null, target_1);
        retCode = this.when_1(pz_CurrentTraceInfo);
        // Return code 2 means stop the whole transform. The step's actionEpilog is replaced by
        // traceActionEnd, and the return still passes through the finally block.
        if (retCode == 2)
        {
          this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
          return;
        }
        this.actionEpilog(pz_CurrentTraceInfo, "3", "When", null, target_1);
      }

      if (this.whenCondition_2(pz_CurrentTraceInfo))
      {
        ClipboardPage target_2 = this.pega.getScopedStepContext("TARGET");
        this.actionProlog(pz_CurrentTraceInfo, "4", "When", null, target_2);
        retCode = this.when_2(pz_CurrentTraceInfo);
        if (retCode == 2)
        {
          this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
          return;
        }
        this.actionEpilog(pz_CurrentTraceInfo, "4", "When", null, target_2);
      }

      ClipboardPage source_1 = this.pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target_3 = this.pega.getScopedStepContextIfPresent("TARGET");

      this.actionProlog(pz_CurrentTraceInfo, "6", "Set .pyBooleanValue(1)", source_1, target_3);

      // The decision table result is read as a string and turned into a boolean before it is
      // stored in pyBooleanValue(1).
      this.pega.setViaPropRef(".pyBooleanValue(1)", pRef_1, this.myStepPage, this.tools.interpretBoolean((String)this.pega.resolveMethodCall("ObtainValue--(PublicAPI,ClipboardPage,String,boolean)", "ObtainValue", null, "DecisionTable", new Object[] { this.tools, this.tools.getPrimaryPage(), "CDHMetricsAvailableInPegaVersion", Boolean.valueOf(true) })), "sSN", false, true);

      this.actionEpilog(pz_CurrentTraceInfo, "6", "Set .pyBooleanValue(1)", source_1, target_3);

      ClipboardPage source_2 = this.pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target_4 = this.pega.getScopedStepContextIfPresent("TARGET");

      this.actionProlog(pz_CurrentTraceInfo, "7", "Set .pyTextValue(1)", source_2, target_4);

      // The decision table result for the message is stored in pyTextValue(1) as returned, with no
      // conversion.
      this.pega.setViaPropRef(".pyTextValue(1)", pRef_2, this.myStepPage, this.pega.<Object>resolveMethodCall("ObtainValue--(PublicAPI,ClipboardPage,String,boolean)", "ObtainValue", null, "DecisionTable", new Object[] { this.tools, this.tools.getPrimaryPage(), "ObtainMessageAboutPegaVersionWithCDHMetricsEnabled", Boolean.valueOf(true) }), "sTN", false, true);

      this.actionEpilog(pz_CurrentTraceInfo, "7", "Set .pyTextValue(1)", source_2, target_4);
    } catch (RuntimeException e) {
      // The exception is recorded on the trace and rethrown unchanged; modelEpilog still runs
      // afterwards.
      this.traceActionEnd(pz_CurrentTraceInfo, null, e);
      throw e;
    } finally {
      this.modelEpilog(pz_CurrentTraceInfo);
    }
  }

  /**
   * True only when pyTextValue(1) equals the literal not-set message exactly; for example, "Pega
   * Version not set." gives true and any other text gives false. Evaluation runs inside its own
   * pushed stack frame.
   */
  private boolean whenCondition_1(RuleTraceInfo pz_CurrentTraceInfo)
  {
    boolean pz_CheckMessage_1 = true;

    PRStackFrame pz_modelTargetConditionFrame_1 = this.pega.pushStackFrame("When", null, false, true);
    try
    {
      this.pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pyTextValue(1)==\"Pega Version not set.\"");

      boolean conditionResult = false;
      try
      {
        conditionResult = this.scalarValueQuery_3.resolveToString(this.tools, this.myStepPage, 'T')
          .equals("Pega Version not set.");
        // Any runtime failure while reading or comparing is logged and rethrown as
        // IndeterminateConditionalException, with the expression text prepended to the message.
        this.pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pyTextValue(1)==\"Pega Version not set.\"", conditionResult); } catch (RuntimeException exception) {
        oLog.error("Exception caught while evaluating when", exception);
        throw new IndeterminateConditionalException(".pyTextValue(1)==\"Pega Version not set.\" " + exception.getMessage(), exception);
      }
      return conditionResult;
    }
    finally {
      // Runs after both a normal return and an exception, so the pushed frame is always handed to
      // the check.
      FUAUtil.activityPreTranIndeterminateConditionalCheck(this.pega, pz_CheckMessage_1, pz_modelTargetConditionFrame_1);
    }

  }

  // Always returns CODE_EXIT_MODEL so the data transform stops after these steps.
  private int when_1(RuleTraceInfo pz_CurrentTraceInfo)
  {
    ClipboardPage source = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target = this.pega.getScopedStepContextIfPresent("TARGET");

    this.actionProlog(pz_CurrentTraceInfo, "3.1", "Set .pyBooleanValue(1)", source, target);

    this.pega.setViaPropRef(".pyBooleanValue(1)", pRef_1, this.myStepPage, "False", "sSN", false, true);

    this.actionEpilog(pz_CurrentTraceInfo, "3.1", "Set .pyBooleanValue(1)", source, target);

    ClipboardPage source_2 = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_2 = this.pega.getScopedStepContextIfPresent("TARGET");

    this.actionProlog(pz_CurrentTraceInfo, "3.2", "Set .pyTextValue(1)", source_2, target_2);

    // The message includes the ClusterName parameter of the current call, so it names the system
    // whose version could not be found.
    this.pega.setViaPropRef(".pyTextValue(1)", pRef_2, this.myStepPage, "Pega Platform version not found for system " + this.tools.getParamValue("ClusterName") + ".", "sTN", false, true);

    this.actionEpilog(pz_CurrentTraceInfo, "3.2", "Set .pyTextValue(1)", source_2, target_2);

    // Exit Data Transform has no action of its own: it only records prolog and epilog, and the
    // return value below does the exiting.
    this.actionProlog(pz_CurrentTraceInfo, "3.3", "Exit Data Transform", null, null);
    this.actionEpilog(pz_CurrentTraceInfo, "3.3", "Exit Data Transform", null, null);

    return 2;
  }

  /**
   * True when pyIntegerValue(1) is at most 7; for example, 7 gives true and runs when_2, while 8
   * gives false and lets the decision table steps run.
   */
  private boolean whenCondition_2(RuleTraceInfo pz_CurrentTraceInfo)
  {
    boolean pz_CheckMessage_2 = true;

    PRStackFrame pz_modelTargetConditionFrame_2 = this.pega.pushStackFrame("When", null, false, true);
    try
    {
      this.pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pyIntegerValue(1) &lt;= 7");

      boolean conditionResult = false;
      try
      {
        conditionResult = this.scalarValueQuery_5.resolveToInt(this.tools, this.myStepPage, 'N') <= 7;
        // A failed read or comparison is logged and turned into IndeterminateConditionalException
        // carrying the expression text.
        this.pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pyIntegerValue(1) &lt;= 7", conditionResult); } catch (RuntimeException exception) {
        oLog.error("Exception caught while evaluating when", exception);
        throw new IndeterminateConditionalException(".pyIntegerValue(1) &lt;= 7 " + exception.getMessage(), exception);
      }
      return conditionResult;
    }
    finally {
      // The check runs on every exit path with the frame pushed for this condition.
      FUAUtil.activityPreTranIndeterminateConditionalCheck(this.pega, pz_CheckMessage_2, pz_modelTargetConditionFrame_2);
    }

  }

  // Always returns CODE_EXIT_MODEL so the data transform stops after these steps.
  private int when_2(RuleTraceInfo pz_CurrentTraceInfo)
  {
    ClipboardPage source = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target = this.pega.getScopedStepContextIfPresent("TARGET");

    this.actionProlog(pz_CurrentTraceInfo, "4.1", "Set .pyBooleanValue(1)", source, target);

    // This writes the same false flag as when_1 but is paired with a different message.
    this.pega.setViaPropRef(".pyBooleanValue(1)", pRef_1, this.myStepPage, "False", "sSN", false, true);

    this.actionEpilog(pz_CurrentTraceInfo, "4.1", "Set .pyBooleanValue(1)", source, target);

    ClipboardPage source_2 = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_2 = this.pega.getScopedStepContextIfPresent("TARGET");

    this.actionProlog(pz_CurrentTraceInfo, "4.2", "Set .pyTextValue(1)", source_2, target_2);

    this.pega.setViaPropRef(".pyTextValue(1)", pRef_2, this.myStepPage, "You need Pega Platform 8.1.9 or higher to access the CDH metrics.", "sTN", false, true);

    this.actionEpilog(pz_CurrentTraceInfo, "4.2", "Set .pyTextValue(1)", source_2, target_2);

    // As in when_1, this step only traces; returning 2 is what stops perform.
    this.actionProlog(pz_CurrentTraceInfo, "4.3", "Exit Data Transform", null, null);
    this.actionEpilog(pz_CurrentTraceInfo, "4.3", "Exit Data Transform", null, null);

    return 2;
  }

  public Map getMetadata() { return oMetaData; }

  public void fuaInit()
  {
  }

  public void fuaDestroy()
  {
  }

  public String[] getUsedRules()
  {
    return oDependencies;
  }

  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash()
  {
    return "35a3ea08dea99514c5ed69bb27978bb8";
  }

  public String getDefinitionAppliesToClass() {
    return "PegaAES-";
  }

  public String getAspect()
  {
    return "Model";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return oTraceInfo_0;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { 
      oTraceInfo_0.getRuleSetName(), 
      oTraceInfo_0.getRuleSetVersion() };
  }

  public void cleanForReuse(PegaAPI aContext)
  {
    // tools and pega refer to one context object after this, and the step page is cleared until
    // the next perform.
    this.tools = (this.pega = aContext);
    this.myStepPage = null;

    this.pz_CurrentRuleKey = "";
  }

  String pz_CurrentRuleKey = "";

  private static final Map oMetaData = new HashMap(1);
  private static final String[] oDependencies = { "Rule-Obj-Model:SETUPCONFIGURATIONPAGEFORCDHVIEW" };

  private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("SETUPCONFIGURATIONPAGEFORCDHVIEW", "Rule-Obj-Model", "PEGAAES-", false, "", "CDHMetrics_20200814T132934378", "01-01-13", "RULE-OBJ-MODEL PEGAAES- SETUPCONFIGURATIONPAGEFORCDHVIEW #20210505T150419.218 GMT", "!SETUPCONFIGURATIONPAGEFORCDHVIEW", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1366634306) };

  private static final int CODE_CONTINUE = 0;
  private static final int CODE_EXIT_ITERATION = 1;
  private static final int CODE_EXIT_MODEL = 2;
  private ClipboardPage myStepPage;
  /**
   * Property references used by setViaPropRef: the third element names the property and the fourth
   * is the list position, matching the path strings passed alongside them.
   */
  public static final String[] pRef_1 = { "", "", "pyBooleanValue", "1" };

  public static final String[] pRef_2 = { "", "", "pyTextValue", "1" };
  private static final ScalarValueQuery scalarValueQuery_5;
  private static final ScalarValueQuery scalarValueQuery_3;
  private static final RuleTraceInfo oTraceInfo_0;

  /**
   * Built once at class load: the metadata entry and the two queries that read list position 1 of
   * pyIntegerValue and pyTextValue for the guards.
   */
  static
  {
    oMetaData.put(".pyCallSuperClassModel", "true");

    // scalarValueQuery_5 feeds whenCondition_2 as an integer, and scalarValueQuery_3 feeds
    // whenCondition_1 as a string.
    scalarValueQuery_5 = FUAUtil.createQueryBuilder().scalarList("pyIntegerValue", 1).buildScalarValueQuery();
    scalarValueQuery_3 = FUAUtil.createQueryBuilder().scalarList("pyTextValue", 1).buildScalarValueQuery();
    // Trace info shared by every run; the ruleset name and version lookups also read from it.
    oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES- SETUPCONFIGURATIONPAGEFORCDHVIEW #20210505T150419.218 GMT", "PegaAES- SetupConfigurationPageForCDHView", "CDHMetrics_20200814T132934378", "01-01-13", "20210505T150419.218 GMT");
  }
}
