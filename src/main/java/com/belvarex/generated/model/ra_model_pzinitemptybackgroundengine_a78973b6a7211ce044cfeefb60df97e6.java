/*
 * Fills a background-style page with default values each time the model runs. perform goes through
 * seventeen numbered steps on the current step page, fifteen of them unconditional sets, and wraps
 * each step in trace prolog and epilog calls. Steps 4 and 6 copy the backgroundPreset parameter
 * into two theme reference properties. Steps 5 and 7 then replace those values with a default
 * style path when the parameter is the literal text "null". The static block builds the
 * property-reference arrays, dependency list, metadata and trace info once. cleanForReuse installs
 * a context and clears per-run state, and the constructor calls it, so tools and pega are set
 * before perform runs.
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

import java.util.HashMap;
import java.util.Map;

/**
 * The metadata and dependency getters below return the shared static objects rather than copies,
 * so every instance reports the same values.
 */
public class ra_model_pzinitemptybackgroundengine_a78973b6a7211ce044cfeefb60df97e6 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{
  /**
   * Shared by all instances and written to only when evaluating a when-condition fails.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pzInitEmptyBackgroundEngine.Embed_Skin_Background.Model");

  /**
   * Delegates to cleanForReuse so that a freshly built instance and a reused one start from the
   * same state.
   */
  public ra_model_pzinitemptybackgroundengine_a78973b6a7211ce044cfeefb60df97e6(PegaAPI context)
  {
    cleanForReuse(context);
  }

  /**
   * Runs the steps in number order and stops early only if a when-branch returns 2. Both
   * when-branches here return 0, so a run reaches step 17 unless an exception is thrown. On any
   * exit the finally block calls modelEpilog, matching the modelProlog call made before the try.
   */
  public void perform()
  {
    HashStringMap modelKeyMap = new HashStringMap();
    modelKeyMap.putString("pxObjClass", "Rule-Obj-Model");

    // The same class-level trace info is used for every step and passed into the when helpers, so
    // all trace events of one run share one rule identity.
    RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo_0;
    pega.modelProlog(pz_CurrentTraceInfo);
    
    // The flag is true when any one of the four begin/end event types is enabled, and false only
    // when all four are disabled.
    setDataTransformBeingTraced((pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo)) || (pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo)) || (pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo)) || (pega.isTraceEnabled("Action End", pz_CurrentTraceInfo)));
    // Captured once per run; every set step, including those inside when_1 and when_2, writes to
    // this page through the field rather than looking it up again.
    myStepPage = tools.getStepPage();
    try
    {
      // Source and target contexts are looked up again for each step and passed only to the trace
      // prolog and epilog; the write itself always targets myStepPage.
      ClipboardPage source1 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target1 = pega.getScopedStepContextIfPresent("TARGET");

      actionProlog(pz_CurrentTraceInfo, "1", "Set .pyColor", source1, target1);
      pega.setViaPropRef(".pyColor", pRef_1, myStepPage, "transparent", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "1", "Set .pyColor", source1, target1);
      ClipboardPage source2 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target2 = pega.getScopedStepContextIfPresent("TARGET");

      actionProlog(pz_CurrentTraceInfo, "2", "Set .pyIsImagePreset", source2, target2);
      pega.setViaPropRef(".pyIsImagePreset", pRef_2, myStepPage, "CUSTOMCOLOR", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "2", "Set .pyIsImagePreset", source2, target2);
      ClipboardPage source3 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target3 = pega.getScopedStepContextIfPresent("TARGET");

      actionProlog(pz_CurrentTraceInfo, "3", "Set .pyOption", source3, target3);
      pega.setViaPropRef(".pyOption", pRef_3, myStepPage, "none", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "3", "Set .pyOption", source3, target3);
      ClipboardPage source4 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target4 = pega.getScopedStepContextIfPresent("TARGET");

      actionProlog(pz_CurrentTraceInfo, "4", "Set .pyThemePropertyRef", source4, target4);
      // Copies the raw parameter text; if it is the string "null", step 5 overwrites it, otherwise
      // it stays as given, e.g. a preset "Dark" leaves .pyThemePropertyRef equal to "Dark".
      pega.setViaPropRef(".pyThemePropertyRef", pRef_4, myStepPage, tools.getParamValue("backgroundPreset"), "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "4", "Set .pyThemePropertyRef", source4, target4);
      // Without a preset the theme reference falls back to the default background
      if (whenCondition_1(pz_CurrentTraceInfo))
      {
        ClipboardPage target5 = pega.getScopedStepContext("TARGET");

        actionProlog(pz_CurrentTraceInfo, "5", "When", null, target5);
        // when_1 returns 0, so this comparison is false and the run continues to step 6; a return
        // of 2 would trace the exit and end the transform here, with the finally block still
        // calling modelEpilog.
        if (when_1(pz_CurrentTraceInfo) == 2) {
          traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
          return;
        }
        actionEpilog(pz_CurrentTraceInfo, "5", "When", null, target5);
      }
      ClipboardPage source6 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target6 = pega.getScopedStepContextIfPresent("TARGET");

      actionProlog(pz_CurrentTraceInfo, "6", "Set .pyThemePropertyRefColor", source6, target6);
      // Reads the parameter again rather than copying .pyThemePropertyRef, so the replacement made
      // in step 5 does not carry over to the color reference; step 7 applies its own.
      pega.setViaPropRef(".pyThemePropertyRefColor", pRef_5, myStepPage, tools.getParamValue("backgroundPreset"), "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "6", "Set .pyThemePropertyRefColor", source6, target6);
      // Evaluates the same expression as the step-5 condition and reads the parameter afresh.
      if (whenCondition_2(pz_CurrentTraceInfo))
      {
        ClipboardPage target7 = pega.getScopedStepContext("TARGET");

        actionProlog(pz_CurrentTraceInfo, "7", "When", null, target7);
        if (when_2(pz_CurrentTraceInfo) == 2) {
          traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
          return;
        }
        actionEpilog(pz_CurrentTraceInfo, "7", "When", null, target7);
      }
      ClipboardPage source8 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target8 = pega.getScopedStepContextIfPresent("TARGET");

      // From here on every value is a fixed literal, so steps 8 to 17 write the same values on
      // every run regardless of parameters.
      actionProlog(pz_CurrentTraceInfo, "8", "Set .pyUseCustom", source8, target8);
      pega.setViaPropRef(".pyUseCustom", pRef_6, myStepPage, "true", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "8", "Set .pyUseCustom", source8, target8);
      ClipboardPage source9 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target9 = pega.getScopedStepContextIfPresent("TARGET");

      // Two-segment paths such as .pyGradient.pyDirection write into an embedded page; their
      // reference arrays hold six entries instead of four and name both segments.
      actionProlog(pz_CurrentTraceInfo, "9", "Set .pyGradient.pyDirection", source9, target9);
      pega.setViaPropRef(".pyGradient.pyDirection", pRef_7, myStepPage, "vertical", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "9", "Set .pyGradient.pyDirection", source9, target9);
      ClipboardPage source10 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target10 = pega.getScopedStepContextIfPresent("TARGET");

      actionProlog(pz_CurrentTraceInfo, "10", "Set .pyGradient.pyStartColor", source10, target10);
      pega.setViaPropRef(".pyGradient.pyStartColor", pRef_8, myStepPage, "#BBBBBB", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "10", "Set .pyGradient.pyStartColor", source10, target10);
      ClipboardPage source11 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target11 = pega.getScopedStepContextIfPresent("TARGET");

      actionProlog(pz_CurrentTraceInfo, "11", "Set .pyGradient.pyEndColor", source11, target11);
      pega.setViaPropRef(".pyGradient.pyEndColor", pRef_9, myStepPage, "#F0F0F0", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "11", "Set .pyGradient.pyEndColor", source11, target11);
      ClipboardPage source12 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target12 = pega.getScopedStepContextIfPresent("TARGET");

      actionProlog(pz_CurrentTraceInfo, "12", "Set .pyGradient.pyBackupColor", source12, target12);
      pega.setViaPropRef(".pyGradient.pyBackupColor", pRef_10, myStepPage, "#F0F0F0", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "12", "Set .pyGradient.pyBackupColor", source12, target12);
      ClipboardPage source13 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target13 = pega.getScopedStepContextIfPresent("TARGET");

      actionProlog(pz_CurrentTraceInfo, "13", "Set .pyImageBg.pyPath", source13, target13);
      pega.setViaPropRef(".pyImageBg.pyPath", pRef_11, myStepPage, "desktopimages/logowatermark.gif ", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "13", "Set .pyImageBg.pyPath", source13, target13);
      ClipboardPage source14 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target14 = pega.getScopedStepContextIfPresent("TARGET");

      actionProlog(pz_CurrentTraceInfo, "14", "Set .pyImageBg.pyPositionHorizontal", source14, target14);
      pega.setViaPropRef(".pyImageBg.pyPositionHorizontal", pRef_12, myStepPage, "left", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "14", "Set .pyImageBg.pyPositionHorizontal", source14, target14);
      ClipboardPage source15 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target15 = pega.getScopedStepContextIfPresent("TARGET");

      actionProlog(pz_CurrentTraceInfo, "15", "Set .pyImageBg.pyPositionVertical", source15, target15);
      pega.setViaPropRef(".pyImageBg.pyPositionVertical", pRef_13, myStepPage, "top", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "15", "Set .pyImageBg.pyPositionVertical", source15, target15);
      ClipboardPage source16 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target16 = pega.getScopedStepContextIfPresent("TARGET");

      actionProlog(pz_CurrentTraceInfo, "16", "Set .pyImageBg.pyTiling", source16, target16);
      pega.setViaPropRef(".pyImageBg.pyTiling", pRef_14, myStepPage, "none", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "16", "Set .pyImageBg.pyTiling", source16, target16);
      ClipboardPage source17 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target17 = pega.getScopedStepContextIfPresent("TARGET");

      actionProlog(pz_CurrentTraceInfo, "17", "Set .pyImageBg.pyWidthOption", source17, target17);
      pega.setViaPropRef(".pyImageBg.pyWidthOption", pRef_15, myStepPage, "auto", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "17", "Set .pyImageBg.pyWidthOption", source17, target17);
    }
    catch (RuntimeException e)
    {
      // Records the end of the failing step in the trace along with the exception, then rethrows
      // that same exception so callers see the original error.
      traceActionEnd(pz_CurrentTraceInfo, null, e);
      throw e;
    }
    finally
    {
      // Runs on normal completion, early return and exception alike.
      modelEpilog(pz_CurrentTraceInfo);
    }
  }

  /**
   * Pushes a When stack frame, traces the expression text, and returns whether backgroundPreset
   * equals the string "null". The comparison is exact and case-sensitive, so "NULL" or an empty
   * string yields false.
   */
  private boolean whenCondition_1(RuleTraceInfo traceInfo)
  {
    boolean checkMessage = true;
    // The frame is pushed before the try so the finally block can always pass it to the
    // indeterminate-conditional check, whether evaluation returns or throws.
    PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
    try
    {
      pega.activityStepWhenExpressionProlog(traceInfo, "param.backgroundPreset==\"null\"");
      try
      {
        // Any runtime failure here, including a NullPointerException if getParamValue returns
        // null, is caught below.
        boolean result = tools.getParamValue("backgroundPreset").equals("null");
        pega.activityStepWhenExpressionEpilog(traceInfo, "param.backgroundPreset==\"null\"", result);
        return result;
      } catch (RuntimeException e) {
        oLog.error("Exception caught while evaluating when", e);
        // The wrapped message is the expression text, a space, and the original message, so the
        // log shows which condition failed.
        throw new IndeterminateConditionalException(new StringBuilder().append("param.backgroundPreset==\"null\" ").append(e.getMessage()).toString(), e);
      }
    }
    finally
    {
      // checkMessage is still true here, since nothing in the method changes it.
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
    }
  }

  /**
   * Body of the step-5 branch, traced as sub-step 5.1. It overwrites .pyThemePropertyRef through
   * the same pRef_4 array that step 4 used, then returns 0 so perform continues.
   */
  private int when_1(RuleTraceInfo traceInfo) {
    ClipboardPage sourcePage = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage targetPage = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog(traceInfo, "5.1", "Set .pyThemePropertyRef", sourcePage, targetPage);
    // Worked example: with backgroundPreset "null", step 4 first writes "null", the condition is
    // true, and this line replaces that value with the default style path.
    pega.setViaPropRef(".pyThemePropertyRef", pRef_4, myStepPage, "1.pyStyles(Default).pyBackground(Default)", "sTN", false, true);
    actionEpilog(traceInfo, "5.1", "Set .pyThemePropertyRef", sourcePage, targetPage);
    return 0; }

  /**
   * Repeats whenCondition_1 for step 7 with its own stack frame and trace calls, so the two
   * conditions appear as separate entries in the trace.
   */
  private boolean whenCondition_2(RuleTraceInfo traceInfo) {
    boolean checkMessage = true;
    PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
    try
    {
      pega.activityStepWhenExpressionProlog(traceInfo, "param.backgroundPreset==\"null\"");
      try
      {
        boolean result = tools.getParamValue("backgroundPreset").equals("null");
        pega.activityStepWhenExpressionEpilog(traceInfo, "param.backgroundPreset==\"null\"", result);
        return result;
      } catch (RuntimeException e) {
        oLog.error("Exception caught while evaluating when", e);
        throw new IndeterminateConditionalException(new StringBuilder().append("param.backgroundPreset==\"null\" ").append(e.getMessage()).toString(), e);
      }
    }
    finally
    {
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
    }
  }

  /**
   * Step-7 branch, traced as 7.1: writes the same default style path to .pyThemePropertyRefColor
   * through pRef_5 and returns 0.
   */
  private int when_2(RuleTraceInfo traceInfo) {
    ClipboardPage sourcePage = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage targetPage = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog(traceInfo, "7.1", "Set .pyThemePropertyRefColor", sourcePage, targetPage);
    pega.setViaPropRef(".pyThemePropertyRefColor", pRef_5, myStepPage, "1.pyStyles(Default).pyBackground(Default)", "sTN", false, true);
    actionEpilog(traceInfo, "7.1", "Set .pyThemePropertyRefColor", sourcePage, targetPage);
    return 0;
  }

  /**
   * Sized for its single entry, which the static block adds.
   */
  private static final Map oMetaData = new HashMap(1);
  private static final String[] oDependencies;
  private static final DependentRuleInfo[] oDependentRuleInfos;
  private static final int CODE_CONTINUE = 0;
  private static final int CODE_EXIT_ITERATION = 1;
  private static final int CODE_EXIT_MODEL = 2;
  /**
   * Per-instance and reset to null by cleanForReuse; perform reloads it before any step writes, so
   * a reused instance does not write to a page from an earlier run.
   */
  private ClipboardPage myStepPage;

  public Map getMetadata()
  {
    return oMetaData;
  }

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
    return "c9dbf360bf2863c0daa2f5b3da6d886f";
  }

  public String getDefinitionAppliesToClass()
  {
    return "Embed-Skin-Background";
  }

  public String getAspect()
  {
    return "Model";
  }

  /**
   * Returns the same trace info object that perform uses for every step.
   */
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return oTraceInfo_0;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new two-element array on each call, holding the rule set name and version taken
    // from the shared trace info.
    return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
  }

  /**
   * Sets both tools and pega to the same context; perform and the when helpers use them for every
   * parameter read and property write, so this must run before perform.
   */
  public void cleanForReuse(PegaAPI context)
  {
    tools = context;
    pega = context;
    myStepPage = null;
    pz_CurrentRuleKey = "";
  }

  String pz_CurrentRuleKey = "";
  /**
   * Each reference array pairs with the dotted path passed next to it in setViaPropRef. A
   * one-segment path uses four entries with the name at index 2; a two-segment path uses six
   * entries with names at indexes 2 and 4.
   */
  public static final String[] pRef_10;
  public static final String[] pRef_4;
  public static final String[] pRef_11;
  public static final String[] pRef_15;
  public static final String[] pRef_6;
  public static final String[] pRef_14;
  public static final String[] pRef_8;
  public static final String[] pRef_13;
  public static final String[] pRef_12;
  public static final String[] pRef_1;
  public static final String[] pRef_7;
  public static final String[] pRef_2;
  public static final String[] pRef_3;
  public static final String[] pRef_5;
  public static final String[] pRef_9;

  private static final RuleTraceInfo oTraceInfo_0;

  /**
   * Runs once at class load, before any instance exists, so every static final used by perform and
   * the getters is set by the time a constructor runs.
   */
  static
  {
    oMetaData.put(".pyCallSuperClassModel", "true");
    // Holds one dependency entry, which names this model rule itself; getUsedRules returns this
    // array directly.
    oDependencies = new String[] { "Rule-Obj-Model:PZINITEMPTYBACKGROUNDENGINE" };
    oDependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo("PZINITEMPTYBACKGROUNDENGINE", "Rule-Obj-Model", "EMBED-SKIN-BACKGROUND", false, "", "Pega-UIEngine", "08-01-01", "RULE-OBJ-MODEL EMBED-SKIN-BACKGROUND PZINITEMPTYBACKGROUNDENGINE #20180713T133324.985 GMT", "!PZINITEMPTYBACKGROUNDENGINE", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1994573789) };

    // The order of these assignments does not matter, since each array is independent and is only
    // read by perform and the when helpers.
    pRef_10 = new String[] { "", "", "pyGradient", "", "pyBackupColor", "" };
    pRef_4 = new String[] { "", "", "pyThemePropertyRef", "" };
    pRef_11 = new String[] { "", "", "pyImageBg", "", "pyPath", "" };
    pRef_15 = new String[] { "", "", "pyImageBg", "", "pyWidthOption", "" };
    pRef_6 = new String[] { "", "", "pyUseCustom", "" };
    pRef_14 = new String[] { "", "", "pyImageBg", "", "pyTiling", "" };
    pRef_8 = new String[] { "", "", "pyGradient", "", "pyStartColor", "" };
    pRef_13 = new String[] { "", "", "pyImageBg", "", "pyPositionVertical", "" };
    pRef_12 = new String[] { "", "", "pyImageBg", "", "pyPositionHorizontal", "" };
    pRef_1 = new String[] { "", "", "pyColor", "" };
    pRef_7 = new String[] { "", "", "pyGradient", "", "pyDirection", "" };
    pRef_2 = new String[] { "", "", "pyIsImagePreset", "" };
    pRef_3 = new String[] { "", "", "pyOption", "" };
    pRef_5 = new String[] { "", "", "pyThemePropertyRefColor", "" };
    pRef_9 = new String[] { "", "", "pyGradient", "", "pyEndColor", "" };

    // getTraceInfoForUnqualifiedVersion and getRuleSetForUnqualifiedVersion read this object, as
    // does every trace call in perform.
    oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-MODEL EMBED-SKIN-BACKGROUND PZINITEMPTYBACKGROUNDENGINE #20180713T133324.985 GMT", "Embed-Skin-Background pzInitEmptyBackgroundEngine", "Pega-UIEngine", "08-01-01", "20180713T133324.985 GMT");
  }
}
