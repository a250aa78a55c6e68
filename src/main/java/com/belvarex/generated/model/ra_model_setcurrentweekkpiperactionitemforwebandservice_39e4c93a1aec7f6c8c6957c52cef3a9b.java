/*
 * Sets the parameter CurrentWeekKPIPerActionItemForWebAndService from a count read off a data
 * page. Step 1 reads a summary value from data page D_ComparisonByRequestorTypesForPCFThisWeek,
 * looked up with the ProblemCorrelation parameter, and stores it as text in param
 * CountOfTop5EligibleEvents. whenCondition_1 then tests that text for being non-empty. The result
 * chooses when_1, which converts the text to a number, or otherwise_1, which stores 0; only one of
 * the two runs. Values pass between steps only through the parameter page.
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

public class ra_model_setcurrentweekkpiperactionitemforwebandservice_39e4c93a1aec7f6c8c6957c52cef3a9b
    extends AbstractModel implements Activity, FUASupport, FUAReusable,
    MetadataAvail {

  private static final LogHelper oLog = new LogHelper(
      "Rule_Obj_Model.SetCurrentWeekKPIPerActionItemForWebAndService.PegaAES_Data_TopOffenders.Model");

  public ra_model_setcurrentweekkpiperactionitemforwebandservice_39e4c93a1aec7f6c8c6957c52cef3a9b(
      PegaAPI aContext) {
    // Delegates to cleanForReuse so a new instance and a recycled one start from the same state.
    cleanForReuse(aContext);
  }

  public void perform() {
    HashStringMap modelKeys = new HashStringMap();
    modelKeys.putString("pxObjClass", "Rule-Obj-Model");
    RuleTraceInfo currentTraceInfo = oTraceInfo;
    // modelProlog is matched by modelEpilog in the outer finally, which runs on normal return,
    // early exit and exception alike.
    pega.modelProlog(currentTraceInfo);
    setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", currentTraceInfo) || pega.isTraceEnabled("Data Transform End", currentTraceInfo)
        || pega.isTraceEnabled("Action Begin", currentTraceInfo) || pega.isTraceEnabled("Action End", currentTraceInfo));
    myStepPage = tools.getStepPage();
    try {
      // These contexts are used only to label the trace calls around step 1.
      ClipboardPage sourceContext = pega
          .getScopedStepContextIfPresent("SOURCE");
      ClipboardPage targetContext = pega
          .getScopedStepContextIfPresent("TARGET");
      actionProlog(currentTraceInfo, "1",
          "Set param.CountOfTop5EligibleEvents", sourceContext, targetContext);
      // The data page is found by passing the parameter name ProblemCorrelation with its current
      // param value. Example: if the first result's first pySummaryValue is 7, the param becomes
      // the string "7".
      tools.putParamValue("CountOfTop5EligibleEvents", 'T',
          scalarValueQuery.resolveToString(tools,
              pega.findDataPage("D_ComparisonByRequestorTypesForPCFThisWeek",
                  false, "ProblemCorrelation",
                  tools.getParamValue("ProblemCorrelation")),
              'R'));
      actionEpilog(currentTraceInfo, "1",
          "Set param.CountOfTop5EligibleEvents", sourceContext, targetContext);
      // When the condition holds, step 2 runs and perform returns right after, so step 3 is
      // skipped; the outer finally still runs modelEpilog.
      if (whenCondition_1(currentTraceInfo)) {
        ClipboardPage scopedContext0 = pega.getScopedStepContext("TARGET");
        actionProlog(currentTraceInfo, "2", "When", null, scopedContext0);
        // A return of 2 ends the transform before the epilog trace for step 2.
        if (when_1(currentTraceInfo) == 2) {
          traceActionEnd(currentTraceInfo, "Exit Data Transform", null);
          return;
        }

        actionEpilog(currentTraceInfo, "2", "When", null, scopedContext0);
        return;
      }
      // Reached only when whenCondition_1 returned false.
      ClipboardPage scopedContext1 = pega.getScopedStepContext("TARGET");
      actionProlog(currentTraceInfo, "3", "Otherwise", null, scopedContext1);
      if (otherwise_1(currentTraceInfo) == 2) {
        traceActionEnd(currentTraceInfo, "Exit Data Transform", null);
        return;
      }

      actionEpilog(currentTraceInfo, "3", "Otherwise", null, scopedContext1);

    } catch (RuntimeException aie) {
      // A runtime failure in any step is traced as the end of the current action and then rethrown
      // unchanged.
      traceActionEnd(currentTraceInfo, null, aie);
      throw aie;
    } finally {
      modelEpilog(currentTraceInfo);
    }
  }

  /**
   * Evaluates param.CountOfTop5EligibleEvents != "" inside a dedicated When stack frame, with
   * trace prolog and epilog around the test.
   */
  private boolean whenCondition_1(RuleTraceInfo currentTraceInfo) {
    boolean checkMessage = true;
    PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false,
        true);
    try {
      pega.activityStepWhenExpressionProlog(currentTraceInfo,
          "param.CountOfTop5EligibleEvents!=\"\"");
      try {
        // Any RuntimeException thrown while reading or comparing the value is logged. It is
        // rethrown as IndeterminateConditionalException, carrying the expression text and the
        // original message.
        boolean condition = !tools.getParamValue("CountOfTop5EligibleEvents")
            .equals("");
        pega.activityStepWhenExpressionEpilog(currentTraceInfo,
            "param.CountOfTop5EligibleEvents!=\"\"", condition);
        return condition;
      } catch (RuntimeException anyException) {
        oLog.error("Exception caught while evaluating when", anyException);
        throw new IndeterminateConditionalException(
            "param.CountOfTop5EligibleEvents!=\"\" " + anyException.getMessage(),
            anyException);
      }
    } finally {
      // Runs on every exit from the condition, normal or exceptional, with the frame pushed above.
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage,
          conditionFrame);
    }
  }

  /**
   * Example: a count string "12" goes through pyStringToDouble to 12.0 and is stored as a
   * BigDecimal of value 12.
   */
  private int when_1(RuleTraceInfo currentTraceInfo) {
    {
      ClipboardPage sourceContext = pega
          .getScopedStepContextIfPresent("SOURCE");
      ClipboardPage targetContext = pega
          .getScopedStepContextIfPresent("TARGET");
      actionProlog(currentTraceInfo, "2.1",
          "Set param.CurrentWeekKPIPerActionItemForWebAndService", sourceContext,
          targetContext);
      // The cast requires resolveMethodCall to return a Double; any other result type throws
      // ClassCastException, which perform traces and rethrows.
      tools.putParamValue("CurrentWeekKPIPerActionItemForWebAndService", 'E',
          BigDecimal.valueOf(((Double) pega.resolveMethodCall(
              "pyStringToDouble--(String)", "pyStringToDouble", null, null,
              new Object[] {tools.getParamValue("CountOfTop5EligibleEvents")}))
                  .doubleValue()));
      actionEpilog(currentTraceInfo, "2.1",
          "Set param.CurrentWeekKPIPerActionItemForWebAndService",
          sourceContext, targetContext);
    }
    return CODE_CONTINUE;
  }

  /**
   * Reached only for an empty count string; it stores the integer 0, so on normal completion the
   * parameter is set on both paths.
   */
  private int otherwise_1(RuleTraceInfo currentTraceInfo) {
    {
      ClipboardPage sourceContext = pega
          .getScopedStepContextIfPresent("SOURCE");
      ClipboardPage targetContext = pega
          .getScopedStepContextIfPresent("TARGET");
      actionProlog(currentTraceInfo, "3.1",
          "Set param.CurrentWeekKPIPerActionItemForWebAndService", sourceContext,
          targetContext);
      tools.putParamValue("CurrentWeekKPIPerActionItemForWebAndService", 'E',
          0);
      actionEpilog(currentTraceInfo, "3.1",
          "Set param.CurrentWeekKPIPerActionItemForWebAndService",
          sourceContext, targetContext);
    }
    return CODE_CONTINUE;
  }

  /**
   * Filled once in the static initializer; getMetadata returns this shared map itself.
   */
  private static final Map oMetaData = new HashMap(1);
  private static final java.lang.String[] oDependencies;
  private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos;
  /**
   * Status codes for the step helpers; perform treats a return of 2 as an exit from the whole
   * transform.
   */
  private static final int CODE_CONTINUE = 0;
  private static final int CODE_EXIT_ITERATION = 1;
  private static final int CODE_EXIT_MODEL = 2;
  /**
   * Cleared by cleanForReuse; perform sets it from the tools step page before any step runs.
   */
  private ClipboardPage myStepPage;

  public Map getMetadata() {
    return oMetaData;
  }

  public void fuaInit() {
  }

  public void fuaDestroy() {
  }

  public String[] getUsedRules() {
    return oDependencies;
  }

  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash() {
    return "63c6e33b6a3e1b84d5a45d96d4f5c161";
  }

  public String getDefinitionAppliesToClass() {
    return "PegaAES-Data-TopOffenders";
  }

  public String getAspect() {
    return "Model";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return oTraceInfo;
  }

  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfo.getRuleSetName(),
        oTraceInfo.getRuleSetVersion() };
  }

  /**
   * Points both the tools and pega handles at the same context and clears per-run state, so a
   * reused instance does not keep the previous caller's step page.
   */
  public void cleanForReuse(PegaAPI aContext) {
    tools = aContext;
    pega = aContext;
    myStepPage = null;
    pz_CurrentRuleKey = "";
  }

  String pz_CurrentRuleKey = "";
  public static final String[] pRef_2;
  private static final ScalarValueQuery scalarValueQuery;
  private static final RuleTraceInfo oTraceInfo;
  static {
    // Static initializers run in text order; this block fills the metadata, dependencies and the
    // query used in step 1 before any instance exists.
    oMetaData.put(".pyCallSuperClassModel", "true");
    oDependencies = new String[] { "Rule-Obj-Model:SETCURRENTWEEKKPIPERACTIONITEMFORWEBANDSERVICE" };
    oDependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo(
        "SETCURRENTWEEKKPIPERACTIONITEMFORWEBANDSERVICE", "Rule-Obj-Model",
        "PEGAAES-DATA-TOPOFFENDERS", false, "", "PegaAES", "09-01-01",
        "RULE-OBJ-MODEL PEGAAES-DATA-TOPOFFENDERS SETCURRENTWEEKKPIPERACTIONITEMFORWEBANDSERVICE #20210617T022649.069 GMT",
        "!SETCURRENTWEEKKPIPERACTIONITEMFORWEBANDSERVICE", true, false,
        "ABSOLUTE_ULTIMATE_STEP_PAGE", 155546982) };
    pRef_2 = new String[] { "", "", "pxResults", "1", "pySummaryValue",
        "1" };
    // Addresses entry 1 of pxResults and then entry 1 of pySummaryValue on the page passed to it;
    // in step 1 that page is the data page, and resolveToString returns the value as text.
    scalarValueQuery = FUAUtil.createQueryBuilder().pageList("pxResults", 1)
        .scalarList("pySummaryValue", 1).buildScalarValueQuery();
  }
  static {
    // perform passes this trace info to every prolog, epilog and trace-end call, and the
    // unqualified-version accessors read it.
    oTraceInfo = new RuleTraceInfo(
        "RULE-OBJ-MODEL PEGAAES-DATA-TOPOFFENDERS SETCURRENTWEEKKPIPERACTIONITEMFORWEBANDSERVICE #20210617T022649.069 GMT",
        "PegaAES-Data-TopOffenders SetCurrentWeekKPIPerActionItemForWebAndService",
        "PegaAES", "09-01-01", "20210617T022649.069 GMT");
  }
}
