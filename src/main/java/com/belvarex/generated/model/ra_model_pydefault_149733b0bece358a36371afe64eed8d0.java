/*
 * Fills the first entry of the step page's pyPagesAndClasses list with empty values for three
 * properties, one property per step, while reporting each step to the tracer. The constructor and
 * cleanForReuse bind one context object to both tools and pega and clear the step page, so an
 * instance can be reused across contexts. perform brackets its work with modelProlog and
 * modelEpilog, and wraps each write in actionProlog and actionEpilog, which receive the step
 * number, a label and the current SOURCE and TARGET pages. The static blocks build the property
 * references, dependency lists and trace information that perform and the getters share.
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

public class ra_model_pydefault_149733b0bece358a36371afe64eed8d0 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pyDefault.Rule_Obj_.Model");

  public ra_model_pydefault_149733b0bece358a36371afe64eed8d0(PegaAPI aContext) {
    cleanForReuse(aContext);
  }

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
    return "27c0e0a76d874b9d8a275df0e582f54d";
  }

  public String getDefinitionAppliesToClass() {
    return "Rule-Obj-";
  }

  public String getAspect() {
    return "Model";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return oTraceInfo;
  }

  public static String[] getRuleSetForUnqualifiedVersion() {
    // Builds a new two-element array on every call, so a caller that changes the array leaves
    // oTraceInfo untouched.
    return new String[] {oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()};
  }

  /**
   * Must run before perform, because perform reads pega and tools; it also drops any step page
   * kept from an earlier run.
   */
  public void cleanForReuse(PegaAPI aContext) {
    tools = aContext;
    pega = aContext;
    myStepPage = null;
    pz_CurrentRuleKey = "";
  }
  String pz_CurrentRuleKey = "";

  public void perform() {
    HashStringMap modelKeys = new HashStringMap();
    modelKeys.putString("pxObjClass", "Rule-Obj-Model");
    RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo;
    pega.modelProlog(pz_CurrentTraceInfo);
    // Tracing is on for this run if any one of the four begin or end events is enabled for this
    // rule.
    setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action End", pz_CurrentTraceInfo));
    myStepPage = tools.getStepPage();
    ClipboardPage source;
    ClipboardPage target;
    try {
      // SOURCE and TARGET are looked up again before every step rather than once, so each step's
      // trace sees the pages as they stand at that moment.
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "1", "Set .pyPagesAndClasses(1).pyPagesAndClassesPage", source, target);
      // Writes an empty string through pRef_1, whose path is pyPagesAndClasses, index 1,
      // pyPagesAndClassesPage; steps 2 and 3 do the same for the class and mode properties.
      pega.setViaPropRef(".pyPagesAndClasses(1).pyPagesAndClassesPage", pRef_1, myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "1", "Set .pyPagesAndClasses(1).pyPagesAndClassesPage", source, target);
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "2", "Set .pyPagesAndClasses(1).pyPagesAndClassesClass", source, target);
      pega.setViaPropRef(".pyPagesAndClasses(1).pyPagesAndClassesClass", pRef_2, myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "2", "Set .pyPagesAndClasses(1).pyPagesAndClassesClass", source, target);
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "3", "Set .pyPagesAndClasses(1).pyPagesAndClassesMode", source, target);
      // The mode write passes a different flag string from the other two steps, but the value is
      // still empty.
      pega.setViaPropRef(".pyPagesAndClasses(1).pyPagesAndClassesMode", pRef_3, myStepPage, "", "siN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "3", "Set .pyPagesAndClasses(1).pyPagesAndClassesMode", source, target);
    } catch (RuntimeException aExc) {
      traceActionEnd(pz_CurrentTraceInfo, null, aExc);
      throw aExc;
    } finally {
      // Runs on success and on failure, so each modelProlog is matched by one modelEpilog.
      modelEpilog(pz_CurrentTraceInfo);
    }
  }
  private static final Map oMetaData = new HashMap(1);
  private static final String[] oDependencies;
  private static final DependentRuleInfo[] oDependentRuleInfos;
  private static final int CODE_CONTINUE = 0;
  private static final int CODE_EXIT_ITERATION = 1;
  private static final int CODE_EXIT_MODEL = 2;
  public static final String[] pRef_3;
  public static final String[] pRef_1;
  public static final String[] pRef_2;
  private ClipboardPage myStepPage;

  static {
    oMetaData.put(".pyCallSuperClassModel", "true");

    oDependencies = new String[] {"Rule-Obj-Model:PYDEFAULT"};

    oDependentRuleInfos = new DependentRuleInfo[] {
      new DependentRuleInfo("PYDEFAULT", "Rule-Obj-Model", "RULE-OBJ-", false, "", "Pega-WB", "08-01-01", "RULE-OBJ-MODEL RULE-OBJ- PYDEFAULT #20180713T131730.358 GMT", "!PYDEFAULT", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -156698829)
    };

    // Each reference has six segments: two empty, the list name, the index 1 as text, the property
    // name and a trailing empty one.
    pRef_3 = new String[] {"", "", "pyPagesAndClasses", "1", "pyPagesAndClassesMode", ""};

    pRef_1 = new String[] {"", "", "pyPagesAndClasses", "1", "pyPagesAndClassesPage", ""};

    pRef_2 = new String[] {"", "", "pyPagesAndClasses", "1", "pyPagesAndClassesClass", ""};
  }
  private static final RuleTraceInfo oTraceInfo;

  static {
    // Assigned in its own static block after the first one; perform and
    // getRuleSetForUnqualifiedVersion read it only after class initialisation has run both blocks.
    oTraceInfo = new RuleTraceInfo("RULE-OBJ-MODEL RULE-OBJ- PYDEFAULT #20180713T131730.358 GMT", "Rule-Obj- pyDefault", "Pega-WB", "08-01-01", "20180713T131730.358 GMT");
  }
}
