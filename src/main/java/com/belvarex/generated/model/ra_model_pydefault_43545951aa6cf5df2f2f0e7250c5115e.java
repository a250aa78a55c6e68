/*
 * Sets default values on the current step page. perform() reads the step page from the context and
 * writes nine properties to it in a fixed order. Each write sits between an action prolog and an
 * action epilog call for tracing. The constructor and cleanForReuse both set the tools and pega
 * handles that perform() uses, so one of them has to run before perform(). Static property
 * references, a dependency list and a trace descriptor describe the rule to the runtime. A shared
 * metadata map records .pyCallSuperClassModel as "true".
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.HashMap;
import java.util.Map;

public class ra_model_pydefault_43545951aa6cf5df2f2f0e7250c5115e extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pyDefault.Rule_Stream.Model");

  /**
   * Calls cleanForReuse, so a new instance starts from the same state as a reused one: context set
   * and step page cleared.
   */
  public ra_model_pydefault_43545951aa6cf5df2f2f0e7250c5115e(PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }

  public void perform()
  {
    HashStringMap modelKeys = new HashStringMap();
    modelKeys.putString("pxObjClass", "Rule-Obj-Model");

    RuleTraceInfo traceInfo = oTraceInfo;
    // Once modelProlog returns, the finally block pairs it with modelEpilog, so the model trace is
    // closed even when a step throws.
    pega.modelProlog(traceInfo);

    // Action tracing is turned on when any one of these four trace events is enabled for this
    // rule, and off only when all four are disabled.
    setDataTransformBeingTraced(
      pega.isTraceEnabled("Data Transform Begin", traceInfo) || 
      pega.isTraceEnabled("Data Transform End", traceInfo) || 
      pega.isTraceEnabled("Action Begin", traceInfo) || 
      pega.isTraceEnabled("Action End", traceInfo));

    // The step page is captured once, before the try, and every step writes to this same
    // reference.
    myStepPage = tools.getStepPage();
    try
    {
      // SOURCE and TARGET are looked up again before each step, so each step's prolog and epilog
      // get the scoped contexts as they are at that moment.
      ClipboardPage S = pega.getScopedStepContextIfPresent("SOURCE");

      ClipboardPage T = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, "1", "Set .pyStreamName", S, T);
      // Each write passes a segmented property reference (pRef_n), the captured page and a default
      // value. Text properties get an empty string, and pyCompact gets the text "false" rather
      // than a boolean.
      pega.setViaPropRef(".pyStreamName", pRef_1, myStepPage, "", "sIN64", false, true);
      actionEpilog(traceInfo, "1", "Set .pyStreamName", S, T);

      S = pega.getScopedStepContextIfPresent("SOURCE");

      T = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, "2", "Set .pyCorrType", S, T);
      pega.setViaPropRef(".pyCorrType", pRef_2, myStepPage, "", "siN", false, true);
      actionEpilog(traceInfo, "2", "Set .pyCorrType", S, T);

      S = pega.getScopedStepContextIfPresent("SOURCE");

      T = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, "3", "Set .pySourceStream", S, T);
      pega.setViaPropRef(".pySourceStream", pRef_3, myStepPage, "", "sTN", false, true);
      actionEpilog(traceInfo, "3", "Set .pySourceStream", S, T);

      S = pega.getScopedStepContextIfPresent("SOURCE");

      T = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, "4", "Set .pyCompact", S, T);
      pega.setViaPropRef(".pyCompact", pRef_4, myStepPage, "false", "sSN", false, true);
      actionEpilog(traceInfo, "4", "Set .pyCompact", S, T);

      S = pega.getScopedStepContextIfPresent("SOURCE");

      T = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, "5", "Set .pyAccessibilityLevel", S, T);
      // Steps 5 to 7 pass the integer 0 as the value instead of a string.
      pega.setViaPropRef(".pyAccessibilityLevel", pRef_5, myStepPage, 0, "stN", false, true);
      actionEpilog(traceInfo, "5", "Set .pyAccessibilityLevel", S, T);

      S = pega.getScopedStepContextIfPresent("SOURCE");

      T = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, "6", "Set .pyBrowserSupportLevel", S, T);
      pega.setViaPropRef(".pyBrowserSupportLevel", pRef_6, myStepPage, 0, "stN", false, true);
      actionEpilog(traceInfo, "6", "Set .pyBrowserSupportLevel", S, T);

      S = pega.getScopedStepContextIfPresent("SOURCE");

      T = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, "7", "Set .pyAccessibilityCount", S, T);
      pega.setViaPropRef(".pyAccessibilityCount", pRef_7, myStepPage, 0, "sTN", false, true);
      actionEpilog(traceInfo, "7", "Set .pyAccessibilityCount", S, T);

      S = pega.getScopedStepContextIfPresent("SOURCE");

      T = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, "8", "Set .pyPagesAndClasses(1).pyPagesAndClassesPage", S, T);
      // Steps 8 and 9 write into entry 1 of pyPagesAndClasses; pRef_8 and pRef_9 hold that index
      // as a separate "1" segment between the list name and the subproperty.
      pega.setViaPropRef(".pyPagesAndClasses(1).pyPagesAndClassesPage", pRef_8, myStepPage, "", "sTN", false, true);
      actionEpilog(traceInfo, "8", "Set .pyPagesAndClasses(1).pyPagesAndClassesPage", S, T);

      S = pega.getScopedStepContextIfPresent("SOURCE");

      T = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, "9", "Set .pyPagesAndClasses(1).pyPagesAndClassesClass", S, T);
      pega.setViaPropRef(".pyPagesAndClasses(1).pyPagesAndClassesClass", pRef_9, myStepPage, "", "sTN", false, true);
      actionEpilog(traceInfo, "9", "Set .pyPagesAndClasses(1).pyPagesAndClassesClass", S, T); return;
    }
    catch (RuntimeException XO) {
      // A runtime failure in any step is recorded as the end of the current action, with the
      // exception attached. The exception is then rethrown unchanged, and the finally block still
      // runs modelEpilog.
      traceActionEnd(traceInfo, null, XO);
      throw XO;
    } finally {
      modelEpilog(traceInfo);
    }
  }

  /**
   * One static map shared by every instance. getMetadata returns this map itself, so a change made
   * through it affects all instances.
   */
  private static final Map oMetaData = new HashMap(1);

  public Map getMetadata() {
    return oMetaData;
  }

  private static final String[] oDependencies = { "Rule-Obj-Model:PYDEFAULT" };

  /**
   * Describes the single rule this class depends on. getDependentRuleInfos returns this same array
   * on every call.
   */
  private static final DependentRuleInfo[] oDependentRuleInfos = {      new DependentRuleInfo(
      "PYDEFAULT", "Rule-Obj-Model", "RULE-STREAM", false, "", "Pega-RULES", "08-01-01", "RULE-OBJ-MODEL RULE-STREAM PYDEFAULT #20180713T131421.669 GMT", "!PYDEFAULT", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 497370899)     };

  private static final int CODE_CONTINUE = 0; private static final int CODE_EXIT_ITERATION = 1; private static final int CODE_EXIT_MODEL = 2;
  private ClipboardPage myStepPage;
  public void fuaInit() {  } 
  public void fuaDestroy() {  }

  public String[] getUsedRules() { return oDependencies; }

  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }
  public static String getFUAContentHash() { return "0bf11b9b70b997cf4d5c60f6715103ba"; }

  public String getDefinitionAppliesToClass()
  {
    return "Rule-Stream";
  }

  public String getAspect()
  {
    return "Model";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return oTraceInfo;
  }

  /**
   * Builds a new two-element array on each call: the rule-set name first, then the rule-set
   * version, both read from oTraceInfo.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
  }

  /**
   * Prepares a pooled instance for another run. Both handles point to the new context, and the
   * step page stays null until perform() reads it again.
   */
  public void cleanForReuse(PegaAPI aContext) {
    tools = aContext;
    pega = aContext;
    myStepPage = null;
    pz_CurrentRuleKey = "";
  }
  String pz_CurrentRuleKey = "";

  /**
   * References are stored as segments around the property name: pRef_3 has pySourceStream between
   * empty strings, while list references such as pRef_8 add the index and the subproperty as
   * further segments.
   */
  public static final String[] pRef_3 = new String[] { "", "", "pySourceStream", "" };

  public static final String[] pRef_1 = new String[] { "", "", "pyStreamName", "" };

  public static final String[] pRef_4 = new String[] { "", "", "pyCompact", "" };

  public static final String[] pRef_8 = new String[] { "", "", "pyPagesAndClasses", "1", "pyPagesAndClassesPage", "" };

  public static final String[] pRef_2 = new String[] { "", "", "pyCorrType", "" };

  public static final String[] pRef_7 = new String[] { "", "", "pyAccessibilityCount", "" };

  public static final String[] pRef_9 = new String[] { "", "", "pyPagesAndClasses", "1", "pyPagesAndClassesClass", "" };

  public static final String[] pRef_5 = new String[] { "", "", "pyAccessibilityLevel", "" };

  public static final String[] pRef_6 = new String[] { "", "", "pyBrowserSupportLevel", "" };

  private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-OBJ-MODEL RULE-STREAM PYDEFAULT #20180713T131421.669 GMT", "Rule-Stream pyDefault", "Pega-RULES", "08-01-01", "20180713T131421.669 GMT");
  static
  {
    // Runs when the class loads. Static initialisers execute in source order, so oMetaData already
    // exists when this put runs.
    oMetaData.put(".pyCallSuperClassModel", "true");
  }
}
