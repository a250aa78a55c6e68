/*
 * Runs a model that changes no page data. perform() sets up tracing, captures the step page and
 * runs one action with an empty label. That action makes no property write and only emits action
 * prolog and epilog trace events. The class exposes the rule's descriptor, its dependency list and
 * a reset for reusing instances. Its metadata records .pyCallSuperClassModel as "false".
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

public class ra_model_pydefault_7355b97b58dee02209e366a481325436 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pyDefault.Embed_.Model");

  /**
   * Calls cleanForReuse, so a new instance and a reused one start with the same context and a
   * cleared step page.
   */
  public ra_model_pydefault_7355b97b58dee02209e366a481325436(PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }

  public void perform()
  {
    HashStringMap modelKeys = new HashStringMap();
    modelKeys.putString("pxObjClass", "Rule-Obj-Model");

    RuleTraceInfo traceInfo = oTraceInfo;
    pega.modelProlog(traceInfo);

    // Action tracing is on if any of the four trace events is enabled for this rule.
    setDataTransformBeingTraced(
      pega.isTraceEnabled("Data Transform Begin", traceInfo) || 
      pega.isTraceEnabled("Data Transform End", traceInfo) || 
      pega.isTraceEnabled("Action Begin", traceInfo) || 
      pega.isTraceEnabled("Action End", traceInfo));

    // The step page is read even though no step writes to it, so after a run myStepPage holds the
    // context's current page.
    myStepPage = tools.getStepPage();
    try
    {
      ClipboardPage S = pega.getScopedStepContextIfPresent("SOURCE");

      ClipboardPage T = pega.getScopedStepContextIfPresent("TARGET");
      // The only action is labelled "Set " and has no setViaPropRef call between its prolog and
      // epilog, so running it leaves clipboard values unchanged.
      actionProlog(traceInfo, "1", "Set ", S, T);
      actionEpilog(traceInfo, "1", "Set ", S, T); return;
    }
    catch (RuntimeException XO) {
      // A runtime failure is traced as the end of the action and then rethrown unchanged. The
      // finally block still closes the model trace.
      traceActionEnd(traceInfo, null, XO);
      throw XO;
    } finally {
      modelEpilog(traceInfo);
    }
  }

  /**
   * Static map shared by all instances, and getMetadata returns the map itself.
   */
  private static final Map oMetaData = new HashMap(1);

  public Map getMetadata() {
    return oMetaData;
  }

  private static final String[] oDependencies = { "Rule-Obj-Model:PYDEFAULT" };

  private static final DependentRuleInfo[] oDependentRuleInfos = {      new DependentRuleInfo(
      "PYDEFAULT", "Rule-Obj-Model", "EMBED-", false, "", "Pega-UIDesign", "08-01-01", "RULE-OBJ-MODEL EMBED- PYDEFAULT #20180713T133937.441 GMT", "!PYDEFAULT", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -796913987)     };

  private static final int CODE_CONTINUE = 0; private static final int CODE_EXIT_ITERATION = 1; private static final int CODE_EXIT_MODEL = 2;
  private ClipboardPage myStepPage;
  public void fuaInit() {  } 
  public void fuaDestroy() {  }

  public String[] getUsedRules() { return oDependencies; }

  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }
  public static String getFUAContentHash() { return "d20e83e2dd91a33108944bc85d9ac4aa"; }

  public String getDefinitionAppliesToClass()
  {
    return "Embed-";
  }

  public String getAspect()
  {
    return "Model";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return oTraceInfo;
  }

  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
  }

  /**
   * Points both handles at the new context and clears the step page, so the next perform() starts
   * from fresh state.
   */
  public void cleanForReuse(PegaAPI aContext) {
    tools = aContext;
    pega = aContext;
    myStepPage = null;
    pz_CurrentRuleKey = "";
  }
  String pz_CurrentRuleKey = "";

  private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-OBJ-MODEL EMBED- PYDEFAULT #20180713T133937.441 GMT", "Embed- pyDefault", "Pega-UIDesign", "08-01-01", "20180713T133937.441 GMT");
  static
  {
    // Runs after oMetaData is created, because static initialisers run in source order. Here the
    // flag is "false".
    oMetaData.put(".pyCallSuperClassModel", "false");
  }
}
