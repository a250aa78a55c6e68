/*
 * Assigns fixed values, mostly empty strings, to twenty button properties on the current step
 * page, one traced step at a time, and exposes static data describing the rule it runs for. A
 * caller supplies the runtime context through the constructor or cleanForReuse, which stores it in
 * both tools and pega. perform then reads the step page from that context and writes each property
 * through setViaPropRef, using a prebuilt path array from a pRef field. Each step is bracketed by
 * actionProlog and actionEpilog, and the whole run by modelProlog and modelEpilog, so tracing sees
 * the same step numbers and labels that appear in the code. The static block fills the metadata
 * map and dependency arrays that the getters hand back to every instance.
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

/**
 * Instances are reusable. The state for a single run lives in tools, pega, myStepPage and
 * pz_CurrentRuleKey, and cleanForReuse resets all four; everything else is static and shared.
 */
public class ra_model_pzdefaultbuttonmodel_85e2aa3c7c55f63e29874cea4d899667 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pzDefaultButtonModel.Embed_Harness_Button.Model");

  /**
   * Delegates all setup to cleanForReuse, so a new instance and a recycled one start from the same
   * state.
   */
  public ra_model_pzdefaultbuttonmodel_85e2aa3c7c55f63e29874cea4d899667(PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }

  /**
   * Writes the properties in a fixed order, steps 1 to 20. A runtime exception in any step skips
   * the remaining steps, so properties after the failing step keep whatever values they already
   * had.
   */
  public void perform()
  {
    final HashStringMap modelKeys = new HashStringMap();
    modelKeys.putString("pxObjClass", "Rule-Obj-Model");
    // Held in a local so that the prolog, every step, the catch and the epilog all report against
    // the same trace record.
    final RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo_0;
    pega.modelProlog(pz_CurrentTraceInfo);
    // True when any one of the four trace events is enabled for this rule; for example, if only
    // "Action End" tracing is on, the flag is still set.
    setDataTransformBeingTraced(((pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo)) || (pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo)) || (pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo)) || pega.isTraceEnabled("Action End", pz_CurrentTraceInfo)));
    // Relies on cleanForReuse having set tools. The page read here is the one every step writes
    // to, and it is kept in a field that cleanForReuse clears to null.
    myStepPage = tools.getStepPage();
    try
    {
      // SOURCE and TARGET are looked up afresh for each step and only passed to the trace calls;
      // the writes themselves do not use them.
      final ClipboardPage source_1 = pega.getScopedStepContextIfPresent("SOURCE");
      final ClipboardPage target_1 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "1", "Set .pyAction", source_1, target_1);
      // Writes an empty string. The pRef array names the same property as the dotted reference,
      // and the two trailing flags are the same in every step.
      pega.setViaPropRef(".pyAction", pRef_1, myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "1", "Set .pyAction", source_1, target_1);

      final ClipboardPage source_2 = pega.getScopedStepContextIfPresent("SOURCE");
      final ClipboardPage target_2 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "2", "Set .pyLocalAction", source_2, target_2);
      pega.setViaPropRef(".pyLocalAction", pRef_2, myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "2", "Set .pyLocalAction", source_2, target_2);

      final ClipboardPage source_3 = pega.getScopedStepContextIfPresent("SOURCE");
      final ClipboardPage target_3 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "3", "Set .pyActionComplete", source_3, target_3);
      pega.setViaPropRef(".pyActionComplete", pRef_3, myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "3", "Set .pyActionComplete", source_3, target_3);

      final ClipboardPage source_4 = pega.getScopedStepContextIfPresent("SOURCE");
      final ClipboardPage target_4 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "4", "Set .pyActionParams.pyTempPlaceHolder", source_4, target_4);
      // Unlike the other steps, this one writes a two-level reference, so pRef_4 carries both
      // property names. The value is the literal "TempPlaceHolder", with its own type code "s?N".
      pega.setViaPropRef(".pyActionParams.pyTempPlaceHolder", pRef_4, myStepPage, "TempPlaceHolder", "s?N", false, true);
      actionEpilog(pz_CurrentTraceInfo, "4", "Set .pyActionParams.pyTempPlaceHolder", source_4, target_4);

      final ClipboardPage source_5 = pega.getScopedStepContextIfPresent("SOURCE");
      final ClipboardPage target_5 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "5", "Set .pyButtonPosition", source_5, target_5);
      pega.setViaPropRef(".pyButtonPosition", pRef_5, myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "5", "Set .pyButtonPosition", source_5, target_5);

      final ClipboardPage source_6 = pega.getScopedStepContextIfPresent("SOURCE");
      final ClipboardPage target_6 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "6", "Set .pyButtonType", source_6, target_6);
      pega.setViaPropRef(".pyButtonType", pRef_6, myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "6", "Set .pyButtonType", source_6, target_6);

      final ClipboardPage source_7 = pega.getScopedStepContextIfPresent("SOURCE");
      final ClipboardPage target_7 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "7", "Set .pyCaption", source_7, target_7);
      pega.setViaPropRef(".pyCaption", pRef_7, myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "7", "Set .pyCaption", source_7, target_7);

      final ClipboardPage source_8 = pega.getScopedStepContextIfPresent("SOURCE");
      final ClipboardPage target_8 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "8", "Set .pyPassCurrentParameterPage", source_8, target_8);
      // This step and steps 13 and 19 pass "sSN" rather than "sTN"; the code string is handed to
      // setViaPropRef unchanged.
      pega.setViaPropRef(".pyPassCurrentParameterPage", pRef_8, myStepPage, "", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "8", "Set .pyPassCurrentParameterPage", source_8, target_8);

      final ClipboardPage source_9 = pega.getScopedStepContextIfPresent("SOURCE");
      final ClipboardPage target_9 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "9", "Set .pyPrivilege", source_9, target_9);
      pega.setViaPropRef(".pyPrivilege", pRef_9, myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "9", "Set .pyPrivilege", source_9, target_9);

      final ClipboardPage source_10 = pega.getScopedStepContextIfPresent("SOURCE");
      final ClipboardPage target_10 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "10", "Set .pyStyle", source_10, target_10);
      pega.setViaPropRef(".pyStyle", pRef_10, myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "10", "Set .pyStyle", source_10, target_10);

      final ClipboardPage source_11 = pega.getScopedStepContextIfPresent("SOURCE");
      final ClipboardPage target_11 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "11", "Set .pyTargetName", source_11, target_11);
      pega.setViaPropRef(".pyTargetName", pRef_11, myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "11", "Set .pyTargetName", source_11, target_11);

      final ClipboardPage source_12 = pega.getScopedStepContextIfPresent("SOURCE");
      final ClipboardPage target_12 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "12", "Set .pyTooltip", source_12, target_12);
      pega.setViaPropRef(".pyTooltip", pRef_12, myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "12", "Set .pyTooltip", source_12, target_12);

      final ClipboardPage source_13 = pega.getScopedStepContextIfPresent("SOURCE");
      final ClipboardPage target_13 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "13", "Set .pyUseExistingFrame", source_13, target_13);
      pega.setViaPropRef(".pyUseExistingFrame", pRef_13, myStepPage, "", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "13", "Set .pyUseExistingFrame", source_13, target_13);

      final ClipboardPage source_14 = pega.getScopedStepContextIfPresent("SOURCE");
      final ClipboardPage target_14 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "14", "Set .pyVisibleWhen", source_14, target_14);
      pega.setViaPropRef(".pyVisibleWhen", pRef_14, myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "14", "Set .pyVisibleWhen", source_14, target_14);

      final ClipboardPage source_15 = pega.getScopedStepContextIfPresent("SOURCE");
      final ClipboardPage target_15 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "15", "Set .pyWhenNotPrivilege", source_15, target_15);
      pega.setViaPropRef(".pyWhenNotPrivilege", pRef_15, myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "15", "Set .pyWhenNotPrivilege", source_15, target_15);

      final ClipboardPage source_16 = pega.getScopedStepContextIfPresent("SOURCE");
      final ClipboardPage target_16 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "16", "Set .pyWindowHeight", source_16, target_16);
      // Steps 16 and 17 are the only ones writing numbers as text: height "82" here and width "80"
      // next.
      pega.setViaPropRef(".pyWindowHeight", pRef_16, myStepPage, "82", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "16", "Set .pyWindowHeight", source_16, target_16);

      final ClipboardPage source_17 = pega.getScopedStepContextIfPresent("SOURCE");
      final ClipboardPage target_17 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "17", "Set .pyWindowWidth", source_17, target_17);
      pega.setViaPropRef(".pyWindowWidth", pRef_17, myStepPage, "80", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "17", "Set .pyWindowWidth", source_17, target_17);

      final ClipboardPage source_18 = pega.getScopedStepContextIfPresent("SOURCE");
      final ClipboardPage target_18 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "18", "Set .pyButtonId", source_18, target_18);
      pega.setViaPropRef(".pyButtonId", pRef_18, myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "18", "Set .pyButtonId", source_18, target_18);

      final ClipboardPage source_19 = pega.getScopedStepContextIfPresent("SOURCE");
      final ClipboardPage target_19 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "19", "Set .pyIsModalWindow", source_19, target_19);
      // Writes the text "false" with "sSN", while step 20 writes the same text with "sTN".
      pega.setViaPropRef(".pyIsModalWindow", pRef_19, myStepPage, "false", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "19", "Set .pyIsModalWindow", source_19, target_19);

      final ClipboardPage source_20 = pega.getScopedStepContextIfPresent("SOURCE");
      final ClipboardPage target_20 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "20", "Set .pyNoFormSubmit", source_20, target_20);
      pega.setViaPropRef(".pyNoFormSubmit", pRef_20, myStepPage, "false", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "20", "Set .pyNoFormSubmit", source_20, target_20);
    }
    catch (final RuntimeException ex)
    {
      // Only runtime exceptions are traced here. The action end is reported with a null page and
      // the exception, then the exception is rethrown unchanged so callers still see the failure.
      traceActionEnd(pz_CurrentTraceInfo, null, ex);
      throw ex;
    }
    finally
    {
      // Runs on success and failure alike, so the modelProlog call above always gets its matching
      // epilog.
      modelEpilog(pz_CurrentTraceInfo);
    }
    
  }

  /**
   * Sized for one entry, and the static block adds exactly one. Its declaration must stay above
   * that block: static initialisers run in source order, so a later declaration would leave it
   * null when put is called.
   */
  private static final Map oMetaData = new HashMap(1);
  private static final String[] oDependencies;
  private static final DependentRuleInfo[] oDependentRuleInfos;
  private static final int CODE_CONTINUE = 0;
  private static final int CODE_EXIT_ITERATION = 1;
  private static final int CODE_EXIT_MODEL = 2;
  /**
   * Set on each run by perform and cleared by cleanForReuse; each instance has its own.
   */
  private ClipboardPage myStepPage;

  /**
   * Returns the shared static map itself, so all instances see the same entries.
   */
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
    // Single entry naming the rule this class runs for, filled in by the static block.
    return oDependencies;
  }

  public DependentRuleInfo[] getDependentRuleInfos()
  {
    // Returns the static array itself, one element long.
    return oDependentRuleInfos;
  }
  
  public static String getFUAContentHash()
  {
    // Returns a constant; nothing in this class computes or checks it.
    return "c2a90aa6afa10176310d42bc5db1626d";
  }
  
  public String getDefinitionAppliesToClass()
  {
    // Constant class name, matching the applies-to value in oDependentRuleInfos and the key in
    // oTraceInfo_0.
    return "Embed-Harness-Button";
  }
  
  public String getAspect()
  {
    return "Model";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    // The same trace record that perform uses for every step.
    return oTraceInfo_0;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new two-element array on each call, with the ruleset name first and the version
    // second, both read from oTraceInfo_0.
    return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
  }
  
  /**
   * Must run before perform. It stores the one context in both tools and pega, which perform uses
   * for the step page and for every property write. Clearing myStepPage and the rule key lets a
   * reused instance start without leftovers from its previous run.
   */
  public void cleanForReuse(PegaAPI aContext)
  {
    tools = aContext;
    pega = aContext;
    myStepPage = null;
    pz_CurrentRuleKey = "";
  }

  static
  {
    // The only metadata entry: the string "false" under .pyCallSuperClassModel.
    oMetaData.put(".pyCallSuperClassModel", "false");
    oDependencies = new String[] { "Rule-Obj-Model:PZDEFAULTBUTTONMODEL" };
    // Describes the single rule this class depends on; its key string is the same one used to
    // build oTraceInfo_0.
    oDependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo("PZDEFAULTBUTTONMODEL", "Rule-Obj-Model", "EMBED-HARNESS-BUTTON", false, "", "Pega-UIDesign", "08-01-01", "RULE-OBJ-MODEL EMBED-HARNESS-BUTTON PZDEFAULTBUTTONMODEL #20180713T133934.024 GMT", "!PZDEFAULTBUTTONMODEL", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1779172318) };
  }
  /**
   * Starts empty and is set back to empty by cleanForReuse; nothing in this class assigns any
   * other value.
   */
  String pz_CurrentRuleKey = "";
  /**
   * Each pRef array holds its property name at position 2, padded with empty strings. perform
   * passes it next to the matching dotted reference, and the field number equals the step number.
   */
  public final static String[] pRef_14 = new String[] { "", "", "pyVisibleWhen", "" };
  public final static String[] pRef_18 = new String[] { "", "", "pyButtonId", "" };
  /**
   * Two-level path, with pyActionParams at position 2 and pyTempPlaceHolder at position 4,
   * matching .pyActionParams.pyTempPlaceHolder.
   */
  public final static String[] pRef_4 = new String[] { "", "", "pyActionParams", "", "pyTempPlaceHolder", "" };
  public final static String[] pRef_5 = new String[] { "", "", "pyButtonPosition", "" };
  public final static String[] pRef_7 = new String[] { "", "", "pyCaption", "" };
  public final static String[] pRef_16 = new String[] { "", "", "pyWindowHeight", "" };
  public final static String[] pRef_2 = new String[] { "", "", "pyLocalAction", "" };
  public final static String[] pRef_1 = new String[] { "", "", "pyAction", "" };
  public final static String[] pRef_8 = new String[] { "", "", "pyPassCurrentParameterPage", "" };
  public final static String[] pRef_13 = new String[] { "", "", "pyUseExistingFrame", "" };
  public final static String[] pRef_17 = new String[] { "", "", "pyWindowWidth", "" };
  public final static String[] pRef_20 = new String[] { "", "", "pyNoFormSubmit", "" };
  public final static String[] pRef_15 = new String[] { "", "", "pyWhenNotPrivilege", "" };
  public final static String[] pRef_10 = new String[] { "", "", "pyStyle", "" };
  public final static String[] pRef_11 = new String[] { "", "", "pyTargetName", "" };
  public final static String[] pRef_3 = new String[] { "", "", "pyActionComplete", "" };
  public final static String[] pRef_12 = new String[] { "", "", "pyTooltip", "" };
  public final static String[] pRef_6 = new String[] { "", "", "pyButtonType", "" };
  public final static String[] pRef_9 = new String[] { "", "", "pyPrivilege", "" };
  public final static String[] pRef_19 = new String[] { "", "", "pyIsModalWindow", "" };
  /**
   * Identity record of the rule, used by every trace call and as the source of the ruleset name
   * and version in getRuleSetForUnqualifiedVersion. The static block above does not read it, so it
   * can stay declared after that block.
   */
  private final static RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-MODEL EMBED-HARNESS-BUTTON PZDEFAULTBUTTONMODEL #20180713T133934.024 GMT", "Embed-Harness-Button pzDefaultButtonModel", "Pega-UIDesign", "08-01-01", "20180713T133934.024 GMT");
}
