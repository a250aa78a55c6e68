/*
 * Fills a step page with a fixed set of default property values, one traced action per property,
 * and exposes static metadata about the rule it was built from. A caller passes a context to the
 * constructor or to cleanForReuse, where it serves as both the tools and pega handles, then calls
 * perform. perform reads the step page from that context, brackets the whole run with modelProlog
 * and modelEpilog, and brackets each of its 33 assignments with actionProlog and actionEpilog. The
 * pRef_ arrays give the property path for each assignment, and the static block fills the
 * metadata, dependency and dependent-rule tables that the getters return.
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
 * Instances can be reset and reused between calls. Every table here is static and shared by all
 * instances, while the step page and currentRuleKey are per instance and cleared on each reset.
 */
public class ra_model_pydefault_c18b3ff413dbf3da78d47167bb22ca6d extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{
  private final static LogHelper oLog = new LogHelper("Rule_Obj_Model.pyDefault.Rule_.Model");

  /**
   * All setup goes through cleanForReuse, so a new instance and a recycled one start from the same
   * state.
   */
  public ra_model_pydefault_c18b3ff413dbf3da78d47167bb22ca6d(PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }

  /**
   * Runs steps 1 to 33 in a fixed order on one step page. Each step writes a single property. A
   * failing step stops the run, so later steps are not applied.
   */
  public void perform()
  {
    HashStringMap metadata = new HashStringMap();
    metadata.putString("pxObjClass", "Rule-Obj-Model");

    // The same static trace info goes to every tracing hook, so the tracer credits all 33 steps to
    // one rule.
    RuleTraceInfo traceInfo = ruleTraceInfo;
    // Opens the model trace scope. The modelEpilog in the finally block closes it.
    pega.modelProlog(traceInfo);
    // The flag is true if any one of the four events is enabled. For example, with only "Action
    // End" enabled, the first three checks return false, the fourth returns true, and tracing of
    // data transforms is switched on.
    setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", traceInfo) || pega.isTraceEnabled("Data Transform End", traceInfo) || pega.isTraceEnabled("Action Begin", traceInfo) || pega.isTraceEnabled("Action End", traceInfo));
    // Every step below writes to this page. It is read once per run and kept in a field until
    // cleanForReuse clears it.
    myStepPage = tools.getStepPage();
    try
    {
      // actionName and stepName are only labels for tracing. They are reassigned before each step
      // so the trace names the property being set.
      String actionName = "Set .pyRuleSet";
      String stepName = "1";
      // SOURCE and TARGET are looked up again before each step rather than once per run. The same
      // values go to both the prolog and the epilog of that step.
      ClipboardPage source = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      // The path text and pRef_1 name the same property. The string after the page is the value
      // written, empty for most steps here.
      pega.setViaPropRef(".pyRuleSet", pRef_1, myStepPage, "", "sTN", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyRuleSetVersion";
      stepName = "2";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pyRuleSetVersion", pRef_2, myStepPage, "", "sTN", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyRuleAvailable";
      stepName = "3";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      // Unlike its neighbours, this step writes the non-empty value "Yes".
      pega.setViaPropRef(".pyRuleAvailable", pRef_3, myStepPage, "Yes", "siN", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyRuleStarts";
      stepName = "4";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pyRuleStarts", pRef_4, myStepPage, "", "sMI", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyRuleEnds";
      stepName = "5";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pyRuleEnds", pRef_5, myStepPage, "", "sMI", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyCircumstanceProp";
      stepName = "6";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pyCircumstanceProp", pRef_6, myStepPage, "", "sTN64", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyCircumstanceVal";
      stepName = "7";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pyCircumstanceVal", pRef_7, myStepPage, "", "sTN64", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyCircumstanceDateProp";
      stepName = "8";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pyCircumstanceDateProp", pRef_8, myStepPage, "", "sIN32", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyCircumstanceDate";
      stepName = "9";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pyCircumstanceDate", pRef_9, myStepPage, "", "sMN", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyCircumstanceType";
      stepName = "10";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pyCircumstanceType", pRef_10, myStepPage, "", "stN", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyLabel";
      stepName = "11";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pyLabel", pRef_11, myStepPage, "", "sTN64", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyDescription";
      stepName = "12";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pyDescription", pRef_12, myStepPage, "", "sTN", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyUsage";
      stepName = "13";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pyUsage", pRef_13, myStepPage, "", "sTN", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyJavaStream";
      stepName = "14";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pyJavaStream", pRef_14, myStepPage, "", "sTN", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pxInstanceLockedBy";
      stepName = "15";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pxInstanceLockedBy", pRef_15, myStepPage, "", "sTY", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pxInstanceLockedDateTime";
      stepName = "16";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pxInstanceLockedDateTime", pRef_16, myStepPage, "", "sMY", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pxInstanceLockedKey";
      stepName = "17";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pxInstanceLockedKey", pRef_17, myStepPage, "", "sTY", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pxInstanceLockedRuleSet";
      stepName = "18";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pxInstanceLockedRuleSet", pRef_18, myStepPage, "", "sTY", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pxInstanceLockedRuleSetVersion";
      stepName = "19";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pxInstanceLockedRuleSetVersion", pRef_19, myStepPage, "", "sTY", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pxInstanceLockedCreateDateTime";
      stepName = "20";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pxInstanceLockedCreateDateTime", pRef_20, myStepPage, "", "sMY", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyWorkKey";
      stepName = "21";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pyWorkKey", pRef_21, myStepPage, "", "sIN", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyMethodStatus";
      stepName = "22";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pyMethodStatus", pRef_22, myStepPage, "", "stN10", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyPagesAndClasses(1).pyPagesAndClassesPage";
      stepName = "23";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      // The path goes into the element with subscript 1 of pyPagesAndClasses. pRef_23 carries the
      // parent name, that subscript and the child name as separate entries.
      pega.setViaPropRef(".pyPagesAndClasses(1).pyPagesAndClassesPage", pRef_23, myStepPage, "", "sTN", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyPagesAndClasses(1).pyPagesAndClassesClass";
      stepName = "24";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      // Uses the same subscript 1 as step 23, so both values land on one element of
      // pyPagesAndClasses.
      pega.setViaPropRef(".pyPagesAndClasses(1).pyPagesAndClassesClass", pRef_24, myStepPage, "", "sTN", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyInterface";
      stepName = "25";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pyInterface", pRef_25, myStepPage, "", "siN64", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyCustomFields(empty).pyCFieldName";
      stepName = "26";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      // Steps 26 to 30 all address pyCustomFields with the subscript written as "empty". That
      // subscript appears both in the path text and in each matching pRef array.
      pega.setViaPropRef(".pyCustomFields(empty).pyCFieldName", pRef_26, myStepPage, "", "sTN", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyCustomFields(empty).pyCFieldValue";
      stepName = "27";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pyCustomFields(empty).pyCFieldValue", pRef_27, myStepPage, "", "sTN", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyCustomFields(empty).pyCFieldType";
      stepName = "28";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pyCustomFields(empty).pyCFieldType", pRef_28, myStepPage, "", "sTN", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyCustomFields(empty).pyCFileKey";
      stepName = "29";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pyCustomFields(empty).pyCFileKey", pRef_29, myStepPage, "", "sTN", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyCustomFields(empty).pyCFileRelativePath";
      stepName = "30";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      pega.setViaPropRef(".pyCustomFields(empty).pyCFileRelativePath", pRef_30, myStepPage, "", "sTN", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyBaseRule";
      stepName = "31";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      // Writes the literal text "false" rather than an empty value.
      pega.setViaPropRef(".pyBaseRule", pRef_31, myStepPage, "false", "sSN", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pySortDateCircumWithinRSMajor";
      stepName = "32";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      // Writes the literal text "true", the only step with that value.
      pega.setViaPropRef(".pySortDateCircumWithinRSMajor", pRef_32, myStepPage, "true", "sSN", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


      actionName = "Set .pyRuleParamsStreamName";
      stepName = "33";
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, stepName, actionName, source, target);
      // This is the last step. After it, control goes straight to the finally block.
      pega.setViaPropRef(".pyRuleParamsStreamName", pRef_33, myStepPage, "", "sTN", false, true);
      actionEpilog(traceInfo, stepName, actionName, source, target);


    }
    catch (RuntimeException e)
    {
      // Closes the current action's trace with the exception before passing it on unchanged. For
      // example, if step 5 throws, steps 1 to 4 stay written on the page, steps 6 to 33 never run,
      // and the caller gets the original exception.
      traceActionEnd(traceInfo, null, e);
      throw e;
    }
    finally
    {
      // Runs after both a normal finish and a rethrown exception, so every modelProlog call above
      // has a matching epilog.
      modelEpilog(traceInfo);
    }
  }

  /**
   * These three tables are assigned once in the static block and shared by every instance. The
   * getters below return them directly.
   */
  private final static Map oMetaData;
  private final static String[] oDependencies;
  private final static DependentRuleInfo[] oDependentRuleInfos;

  /**
   * Returns the same shared map on every call. Its single entry maps ".pyCallSuperClassModel" to
   * "true".
   */
  public Map getMetadata()
  {
    return oMetaData;
  }

  /**
   * Has no work to do. Per-use state is reset in cleanForReuse instead.
   */
  public void fuaInit()
  {
  }

  /**
   * Has no work to do, because no resource is acquired that would need releasing.
   */
  public void fuaDestroy()
  {
  }

  /**
   * Returns the shared one-element array filled in the static block.
   */
  public String[] getUsedRules()
  {
    return oDependencies;
  }

  /**
   * Returns the shared one-element array of dependent-rule records built in the static block.
   */
  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }

  /**
   * Static, so it can be read without an instance. It returns the same fixed string every time.
   */
  public static String getFUAContentHash()
  {
    return "c46a74e9296bd503c89df56b6d06de12";
  }

  /**
   * Fixed class name that this definition applies to. It matches the applies-to field in the
   * dependent-rule record below.
   */
  public String getDefinitionAppliesToClass()
  {
    return "Rule-";
  }

  public String getAspect()
  {
    return "Model";
  }

  /**
   * Returns the single static trace info that perform also passes to every hook.
   */
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return ruleTraceInfo;
  }

  /**
   * Builds a new two-element array on every call: index 0 is the rule set name and index 1 is its
   * version, both read from ruleTraceInfo. Callers can change the result without affecting anyone
   * else.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    String[] aOutputArray = {ruleTraceInfo.getRuleSetName(), ruleTraceInfo.getRuleSetVersion()};
    return aOutputArray;
  }

  /**
   * Sets tools and pega to the same context, because perform reads the step page through tools and
   * calls everything else on pega. Clearing myStepPage keeps a reused instance from holding the
   * previous caller's page; perform reads a new one anyway.
   */
  public void cleanForReuse(PegaAPI aContext)
  {
    tools = aContext;
    pega = aContext;
    myStepPage = null;

    currentRuleKey = "";
  }

  /**
   * Package-private and reset to empty on every reuse, so no key carries over from one use to the
   * next.
   */
  String currentRuleKey = "";

  private final static int CODE_CONTINUE = 0;
  private final static int CODE_EXIT_ITERATION = 1;
  private final static int CODE_EXIT_MODEL = 2;

  /**
   * Set at the start of perform and cleared by cleanForReuse. It is null between a reset and the
   * next perform call.
   */
  private ClipboardPage myStepPage;

  /**
   * A top-level property reference has four entries with the property name at index 2. It is
   * passed alongside the matching path text in perform.
   */
  public final static String[] pRef_1 = {"", "", "pyRuleSet", ""};
  public final static String[] pRef_2 = {"", "", "pyRuleSetVersion", ""};
  public final static String[] pRef_3 = {"", "", "pyRuleAvailable", ""};
  public final static String[] pRef_4 = {"", "", "pyRuleStarts", ""};
  public final static String[] pRef_5 = {"", "", "pyRuleEnds", ""};
  public final static String[] pRef_6 = {"", "", "pyCircumstanceProp", ""};
  public final static String[] pRef_7 = {"", "", "pyCircumstanceVal", ""};
  public final static String[] pRef_8 = {"", "", "pyCircumstanceDateProp", ""};
  public final static String[] pRef_9 = {"", "", "pyCircumstanceDate", ""};
  public final static String[] pRef_10 = {"", "", "pyCircumstanceType", ""};
  public final static String[] pRef_11 = {"", "", "pyLabel", ""};
  public final static String[] pRef_12 = {"", "", "pyDescription", ""};
  public final static String[] pRef_13 = {"", "", "pyUsage", ""};
  public final static String[] pRef_14 = {"", "", "pyJavaStream", ""};
  public final static String[] pRef_15 = {"", "", "pxInstanceLockedBy", ""};
  public final static String[] pRef_16 = {"", "", "pxInstanceLockedDateTime", ""};
  public final static String[] pRef_17 = {"", "", "pxInstanceLockedKey", ""};
  public final static String[] pRef_18 = {"", "", "pxInstanceLockedRuleSet", ""};
  public final static String[] pRef_19 = {"", "", "pxInstanceLockedRuleSetVersion", ""};
  public final static String[] pRef_20 = {"", "", "pxInstanceLockedCreateDateTime", ""};
  public final static String[] pRef_21 = {"", "", "pyWorkKey", ""};
  public final static String[] pRef_22 = {"", "", "pyMethodStatus", ""};
  /**
   * A reference into a list element has six entries: the list name at index 2, the subscript at
   * index 3 and the child property at index 4.
   */
  public final static String[] pRef_23 = {"", "", "pyPagesAndClasses", "1", "pyPagesAndClassesPage", ""};
  public final static String[] pRef_24 = {"", "", "pyPagesAndClasses", "1", "pyPagesAndClassesClass", ""};
  public final static String[] pRef_25 = {"", "", "pyInterface", ""};
  /**
   * The subscript is stored exactly as written, "empty", and matches the subscript in the path
   * text of step 26.
   */
  public final static String[] pRef_26 = {"", "", "pyCustomFields", "empty", "pyCFieldName", ""};
  public final static String[] pRef_27 = {"", "", "pyCustomFields", "empty", "pyCFieldValue", ""};
  public final static String[] pRef_28 = {"", "", "pyCustomFields", "empty", "pyCFieldType", ""};
  public final static String[] pRef_29 = {"", "", "pyCustomFields", "empty", "pyCFileKey", ""};
  public final static String[] pRef_30 = {"", "", "pyCustomFields", "empty", "pyCFileRelativePath", ""};
  public final static String[] pRef_31 = {"", "", "pyBaseRule", ""};
  public final static String[] pRef_32 = {"", "", "pySortDateCircumWithinRSMajor", ""};
  public final static String[] pRef_33 = {"", "", "pyRuleParamsStreamName", ""};
  /**
   * Declared before the static block, and Java runs static initializers in textual order, so this
   * value exists before that block and before any instance is created. Its first two arguments
   * also appear in the dependent-rule record below.
   */
  private final static RuleTraceInfo ruleTraceInfo = new RuleTraceInfo("RULE-OBJ-MODEL RULE- PYDEFAULT #20180713T135526.082 GMT", "Rule- pyDefault", "Pega-Desktop", "08-01-01", "20180713T135526.082 GMT");

  static  {
    // Built with room for one entry, the only entry the block adds.
    oMetaData = new HashMap(1);
    oMetaData.put(".pyCallSuperClassModel", "true");
    // The single dependency names this same rule class and rule name.
    oDependencies = new String[1];
    oDependencies[0] = "Rule-Obj-Model:PYDEFAULT";
    // One record, built from the same class, name, rule set and key text as the trace info above.
    // The remaining flags and numbers are passed through as given.
    oDependentRuleInfos = new DependentRuleInfo[1];
    oDependentRuleInfos[0] = new DependentRuleInfo("PYDEFAULT", "Rule-Obj-Model", "RULE-", false, "", "Pega-Desktop", "08-01-01", "RULE-OBJ-MODEL RULE- PYDEFAULT #20180713T135526.082 GMT", "!PYDEFAULT", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 31302303);
  }
}
