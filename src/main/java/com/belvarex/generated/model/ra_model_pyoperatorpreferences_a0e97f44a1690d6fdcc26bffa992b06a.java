/*
 * Writes a fixed set of literal values into properties under .pyPreferences on the current step
 * page, one numbered step at a time, and wraps each step in actionProlog and actionEpilog trace
 * calls. perform runs every step. It captures the step page from tools and writes each value
 * through this.pega.setViaPropRef, addressing the property both by its dotted path and by a static
 * pRef_ path array. Partway through, it removes and reseeds a class list, then loops over the
 * pages of a category list and calls markSelectedCategory for each page. The run sits inside a try
 * whose finally calls modelEpilog, which pairs with the modelProlog call made just before it.
 * cleanForReuse resets the per-run fields so the same instance can run again, while the metadata,
 * dependency, path and trace tables are static and shared by all instances.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A runnable unit of property writes. Its instance state is limited to the API handles, the
 * current step page and a rule key, and cleanForReuse resets all of them before each use.
 */
public class ra_model_pyoperatorpreferences_a0e97f44a1690d6fdcc26bffa992b06a extends AbstractModel
  implements Activity, FUASupport, FUAReusable, MetadataAvail
{
  /**
   * Used in only one place: logging the failure when the class list cannot be removed in step 8,
   * just before that failure is rethrown.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pyOperatorPreferences.Data_Admin_Operator_ID.Model");
  /**
   * Shared by all instances and filled with a single entry in the static block. getMetadata
   * returns this map object itself, so a change made by any caller is seen by every other caller.
   */
  private static final Map oMetaData = new HashMap(1);
  /**
   * A single dependency key, returned as-is by getUsedRules, so callers share this one array.
   */
  private static final String[] oDependencies = { "Rule-Obj-Model:PYOPERATORPREFERENCES" };

  /**
   * A single entry describing the rule this class depends on. getDependentRuleInfos returns this
   * shared array directly rather than a copy.
   */
  private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("PYOPERATORPREFERENCES", "Rule-Obj-Model", "DATA-ADMIN-OPERATOR-ID", false, "", "Pega-Desktop", "08-01-01", "RULE-OBJ-MODEL DATA-ADMIN-OPERATOR-ID PYOPERATORPREFERENCES #20180713T135510.190 GMT", "!PYOPERATORPREFERENCES", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1050135968) };
  /**
   * Returned by markSelectedCategory to let the For Each loop in perform go on to the next page.
   */
  private static final int CODE_CONTINUE = 0;
  /**
   * Tells the loop in perform to break out. The finally block still pops the TARGET scope first,
   * and step 24's epilog and all later steps still run.
   */
  private static final int CODE_EXIT_ITERATION = 1;
  /**
   * Tells perform to trace "Exit Data Transform" and return at once. Every step after the loop is
   * skipped, but the scope pop and modelEpilog still run from their finally blocks.
   */
  private static final int CODE_EXIT_MODEL = 2;
  /**
   * The page that the top-level writes go to. perform sets it from tools.getStepPage,
   * markSelectedCategory swaps it for a pushed frame's page and then restores it, and
   * cleanForReuse sets it back to null between runs.
   */
  private ClipboardPage myStepPage;

  /**
   * Delegates to cleanForReuse, so a new instance and a reused one start from the same field
   * values.
   */
  public ra_model_pyoperatorpreferences_a0e97f44a1690d6fdcc26bffa992b06a(PegaAPI paramPegaAPI)
  {
    cleanForReuse(paramPegaAPI);
  }
  /**
   * Returns the shared static map, which holds only the entry put there in the static block.
   */
  @Override
  public Map getMetadata() {
    return oMetaData;
  }

  /**
   * Holds no work: all per-run state is set by cleanForReuse and by the start of perform.
   */
  @Override
  public void fuaInit()
  {
  }

  /**
   * Holds no work: the instance keeps only references, and cleanForReuse overwrites them anyway.
   */
  @Override
  public void fuaDestroy() {
  }

  /**
   * Returns the shared static array, not a copy.
   */
  @Override
  public String[] getUsedRules() {
    return oDependencies;
  }

  /**
   * Returns the shared static array built at field initialisation, not a copy.
   */
  @Override
  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }

  /**
   * Returns a constant literal that does not depend on any instance or static state.
   */
  public static String getFUAContentHash() {
    return "d7d0aadaab7e477076f94663f2d5ebea";
  }

  /**
   * The same class name appears in upper case in oDependentRuleInfos and in mixed case in the
   * label of oTraceInfo_0.
   */
  @Override
  public String getDefinitionAppliesToClass() {
    return "Data-Admin-Operator-ID";
  }

  @Override
  public String getAspect() {
    return "Model";
  }

  /**
   * Returns the one static trace object that perform also passes to every prolog, epilog and trace
   * call.
   */
  @Override
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return oTraceInfo_0;
  }

  /**
   * Builds a new two-element array on each call: index 0 holds the rule-set name and index 1 the
   * rule-set version, both read from oTraceInfo_0.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
  }

  /**
   * Sets both tools and pega to the same API object. perform reads the step page and writes loop
   * parameters through tools but does all property work through pega, so the two must refer to one
   * context. Clearing myStepPage drops the page from any earlier run. Resetting pz_CurrentRuleKey
   * to an empty string fixes what the step 8 error message will show unless something else sets
   * the key.
   */
  @Override
  public void cleanForReuse(PegaAPI paramPegaAPI)
  {
    this.tools = paramPegaAPI;
    this.pega = paramPegaAPI;
    this.myStepPage = null;
    this.pz_CurrentRuleKey = "";
  }

  /**
   * Runs steps 1 to 68 in order, plus the nested step 24.1 once per category page. A
   * RuntimeException from any step is traced and then rethrown, and the steps already done stay
   * written, because nothing undoes them. Whatever the outcome, modelEpilog closes the trace that
   * modelProlog opened.
   */
  @Override
  public void perform()
  {
    HashStringMap activityParams = new HashStringMap();
    activityParams.putString("pxObjClass", "Rule-Obj-Model");

    // A single trace object is threaded through every prolog, epilog and traceActionEnd call, so
    // all steps report under the same rule.
    RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo_0;
    // Called before the try, so the finally's modelEpilog only ever runs after this prolog has
    // succeeded.
    this.pega.modelProlog(pz_CurrentTraceInfo);
    // The data transform counts as traced if any one of the four begin and end events is enabled.
    // Only if none of them is enabled is the flag false.
    setDataTransformBeingTraced(this.pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo) || this.pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo) || this.pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo) || this.pega.isTraceEnabled("Action End", pz_CurrentTraceInfo));

    // Read once, so every top-level write in this run targets the same page, apart from the
    // temporary swap inside markSelectedCategory.
    this.myStepPage = this.tools.getStepPage();

    try
    {
      // Reassigned before each step from the scoped SOURCE and TARGET contexts, so each step's
      // prolog and epilog receive the same pair, even if the scopes change between steps.
      ClipboardPage pMark;
      ClipboardPage pTarget;
      // Each set step has the same three parts: a prolog with the step number and label, the
      // write, and an epilog with identical arguments. A new step must keep the label and number
      // the same in its prolog and epilog.
      actionProlog(pz_CurrentTraceInfo, "1", "Set .pyPreferences.pyCurrentTaskGroup", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      // The dotted path and pRef_1 name the same property. The fourth argument carries the value,
      // which here is an empty string, so the property is written empty rather than removed.
      this.pega.setViaPropRef(".pyPreferences.pyCurrentTaskGroup", pRef_1, this.myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "1", "Set .pyPreferences.pyCurrentTaskGroup", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "2", "Set .pyPreferences.pyCurrentProject", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyCurrentProject", pRef_2, this.myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "2", "Set .pyPreferences.pyCurrentProject", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "3", "Set .pyPreferences.pyCurrentClassListType", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      // This is one of the few text steps given a non-empty value; steps 10, 15 and 31 are others.
      this.pega.setViaPropRef(".pyPreferences.pyCurrentClassListType", pRef_3, this.myStepPage, "Implementation", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "3", "Set .pyPreferences.pyCurrentClassListType", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "4", "Set .pyPreferences.pyCaptionDisplay", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyCaptionDisplay", pRef_4, this.myStepPage, "NAME", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "4", "Set .pyPreferences.pyCaptionDisplay", pMark, pTarget);
      // The "(1)" in the path matches the "1" element in pRef_5, so the write goes to the first
      // entry of pyClassOptions.
      actionProlog(pz_CurrentTraceInfo, "5", "Set .pyPreferences.pyClassOptions(1).pyTopLevelClassLabel", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyClassOptions(1).pyTopLevelClassLabel", pRef_5, this.myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "5", "Set .pyPreferences.pyClassOptions(1).pyTopLevelClassLabel", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "6", "Set .pyPreferences.pyClassOptions(1).pyTopLevelClassName", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyClassOptions(1).pyTopLevelClassName", pRef_6, this.myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "6", "Set .pyPreferences.pyClassOptions(1).pyTopLevelClassName", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "7", "Set .pyPreferences.pyHierarchyDisplay", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyHierarchyDisplay", pRef_7, this.myStepPage, "PARENT", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "7", "Set .pyPreferences.pyHierarchyDisplay", pMark, pTarget);
      // Unlike the set steps, this step passes null for both scopes to its prolog and its epilog.
      actionProlog(pz_CurrentTraceInfo, "8", "Remove .pyPreferences.pySelectedClassList", null, null);
      // Looks up the whole list through pRef_8, which has no index element, so the removal below
      // acts on every entry of the list and not on just one.
      ClipboardProperty property = this.pega.getViaPropRef(".pyPreferences.pySelectedClassList", pRef_8, this.myStepPage, false, true);
      try {
        // When the list does not exist, the lookup gives null and nothing is removed. The step
        // still counts as done and its epilog is traced.
        if (property != null)
          property.removeFromClipboard(); 
      } catch (Exception ex) { String strErrMessage = new StringBuilder().append("Exception caught in ").append(this.pz_CurrentRuleKey).append(".").toString();
        // Logs a message built from pz_CurrentRuleKey. After cleanForReuse that key is an empty
        // string, so by default the message reads "Exception caught in ."
        oLog.error(strErrMessage);
        // PRRuntimeException is caught by the outer RuntimeException handler, which traces the
        // failure, rethrows it, and leaves steps 9 onward unrun.
        throw new PRRuntimeException(strErrMessage, ex);
      }

      actionEpilog(pz_CurrentTraceInfo, "8", "Remove .pyPreferences.pySelectedClassList", null, null);
      // This must come after the removal in step 8. Afterwards the list holds a single empty entry
      // at index 1, whatever it held before. If the two steps were swapped, this new entry would
      // be removed.
      actionProlog(pz_CurrentTraceInfo, "9", "Set .pyPreferences.pySelectedClassList(1)", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pySelectedClassList(1)", pRef_10, this.myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "9", "Set .pyPreferences.pySelectedClassList(1)", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "10", "Set .pyPreferences.pyDeveloperLevel", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      // The literal "Expert" replaces whatever developer level was there before the run.
      this.pega.setViaPropRef(".pyPreferences.pyDeveloperLevel", pRef_11, this.myStepPage, "Expert", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "10", "Set .pyPreferences.pyDeveloperLevel", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "11", "Set .pyPreferences.pyNavigationPrefs.pyRecentRulesLimit", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      // Numeric limits are passed as strings. Here "10" is written, and step 12 writes the same
      // value.
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyRecentRulesLimit", pRef_12, this.myStepPage, "10", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "11", "Set .pyPreferences.pyNavigationPrefs.pyRecentRulesLimit", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "12", "Set .pyPreferences.pyNavigationPrefs.pyRecentWorkLimit", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyRecentWorkLimit", pRef_13, this.myStepPage, "10", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "12", "Set .pyPreferences.pyNavigationPrefs.pyRecentWorkLimit", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "13", "Set .pyPreferences.pyNavigationPrefs.pyDefaultAppExplorerDisplay", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyDefaultAppExplorerDisplay", pRef_14, this.myStepPage, "ClassGroup", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "13", "Set .pyPreferences.pyNavigationPrefs.pyDefaultAppExplorerDisplay", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "14", "Set .pyPreferences.pyNavigationPrefs.pyDefaultTab", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyDefaultTab", pRef_15, this.myStepPage, "AppExplorer", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "14", "Set .pyPreferences.pyNavigationPrefs.pyDefaultTab", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "15", "Set .pyPreferences.pyNavigationPrefs.pyDefaultTabLabel", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      // The value contains a space and is passed as one literal, "Application Explorer".
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyDefaultTabLabel", pRef_16, this.myStepPage, "Application Explorer", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "15", "Set .pyPreferences.pyNavigationPrefs.pyDefaultTabLabel", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "16", "Set .pyPreferences.pyNavigationPrefs.pySaveFullState", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      // Flag values are the strings "true" or "false", not Java booleans. The type code differs
      // from the code used for text steps.
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pySaveFullState", pRef_17, this.myStepPage, "true", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "16", "Set .pyPreferences.pyNavigationPrefs.pySaveFullState", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "17", "Set .pyPreferences.pyNavigationPrefs.pySaveLastNavTreeSelection", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pySaveLastNavTreeSelection", pRef_18, this.myStepPage, "false", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "17", "Set .pyPreferences.pyNavigationPrefs.pySaveLastNavTreeSelection", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "18", "Set .pyPreferences.pyNavigationPrefs.pyLastTopRule", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyLastTopRule", pRef_19, this.myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "18", "Set .pyPreferences.pyNavigationPrefs.pyLastTopRule", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "19", "Set .pyPreferences.pyNavigationPrefs.pySaveListOpenRules", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pySaveListOpenRules", pRef_20, this.myStepPage, "true", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "19", "Set .pyPreferences.pyNavigationPrefs.pySaveListOpenRules", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "20", "Set .pyPreferences.pyNavigationPrefs.pySaveCurrentNavTab", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pySaveCurrentNavTab", pRef_21, this.myStepPage, "true", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "20", "Set .pyPreferences.pyNavigationPrefs.pySaveCurrentNavTab", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "21", "Set .pyPreferences.pyNavigationPrefs.pySaveOpenList", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pySaveOpenList", pRef_22, this.myStepPage, "false", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "21", "Set .pyPreferences.pyNavigationPrefs.pySaveOpenList", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "22", "Set .pyPreferences.pyNavigationPrefs.pyLastOpenSpace", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyLastOpenSpace", pRef_23, this.myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "22", "Set .pyPreferences.pyNavigationPrefs.pyLastOpenSpace", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "23", "Set .pyPreferences.pyNavigationPrefs.pyHideNonAppliesToRules", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      // This flag is written as "true" but with the same type code that steps 11 and 12 use, not
      // the code the other flags use.
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyHideNonAppliesToRules", pRef_24, this.myStepPage, "true", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "23", "Set .pyPreferences.pyNavigationPrefs.pyHideNonAppliesToRules", pMark, pTarget);
      // foreachProp holds the list that the loop walks. Its reference string is also passed to
      // markSelectedCategory on each pass.
      ClipboardProperty foreachProp = null;
      // The list is read through pRef_25 with no index, so the lookup returns the whole page list,
      // or null if it is absent.
      ClipboardProperty pCurProp = this.pega.getViaPropRef(".pyPreferences.pyNavigationPrefs.pySelectedCategoryList", pRef_25, this.myStepPage, false, true);
      foreachProp = pCurProp;
      // Step 24's prolog gets the list itself as its target, rather than the scoped TARGET page
      // that the set steps use.
      actionProlog(pz_CurrentTraceInfo, "24", "For Each Page In", null, pCurProp);

      // When the list is absent, the loop is skipped but step 24's epilog still runs, and so do
      // all the steps after it.
      if (foreachProp != null)
      {
        // The counter is one-based and goes up only when the loop moves to the next page. For a
        // list of three pages, pyForEachCount is set to "1", "2" and "3" in turn.
        int forEachCount = 1;
        for (Iterator it = foreachProp.iterator(); it.hasNext(); forEachCount++)
        {
          // Published as a parameter before each page is handled, so code run for that page can
          // read its position.
          tools.putParamValue("pyForEachCount", Integer.toString(forEachCount));
          // Each element is a list entry property, and the loop works on the page it holds.
          ClipboardPage pPage = ((ClipboardProperty)it.next()).getPageValue();
          boolean recDepth = false;
          try
          {
            // Each page is used as it stands as the TARGET scope; nothing is copied or created.
            ClipboardPage targetPage = null;
            targetPage = pPage;
            // Makes the current list page the TARGET for markSelectedCategory. recDepth records
            // whether the push took effect, so the finally below pops only a scope that was
            // actually pushed.
            recDepth = this.pega.pushScopedStepContext("TARGET", ".pyPreferences.pyNavigationPrefs.pySelectedCategoryList(<CURRENT>)", targetPage);
            // The step reports whether to go on, stop the loop or leave the whole data transform
            int rc = markSelectedCategory(forEachCount, foreachProp.getReference(), pz_CurrentTraceInfo);
            // On a break, the finally still pops TARGET, and control then reaches step 24's
            // epilog.
            if (rc == CODE_EXIT_ITERATION) {
              break;
            }
            // This return skips step 24's epilog and steps 25 to 68. Both finally blocks still
            // run, so TARGET is popped and modelEpilog closes the trace.
            if (rc == CODE_EXIT_MODEL)
            {
              traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
              return;
            }
          } finally {
            // Without this pop, the TARGET scope would grow by one page per iteration and would
            // stay pointed at the last list page for the steps that follow.
            if (recDepth)
              this.pega.popScopedStepContext("TARGET");
          }
        }
      }
      // Reached after the loop ends normally, after a break, or when the list was absent, but not
      // after a CODE_EXIT_MODEL return.
      actionEpilog(pz_CurrentTraceInfo, "24", "For Each Page In", null, pCurProp);
      // From here on, the scopes are read again for each step, so after the loop TARGET is
      // whatever it was before step 24.
      actionProlog(pz_CurrentTraceInfo, "25", "Set .pyPreferences.pyFormPrefs.pyRemoveRuleAfterDelete", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyFormPrefs.pyRemoveRuleAfterDelete", pRef_27, this.myStepPage, "false", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "25", "Set .pyPreferences.pyFormPrefs.pyRemoveRuleAfterDelete", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "26", "Set .pyPreferences.pyFormPrefs.pyWarnBeforeDelete", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyFormPrefs.pyWarnBeforeDelete", pRef_28, this.myStepPage, "true", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "26", "Set .pyPreferences.pyFormPrefs.pyWarnBeforeDelete", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "27", "Set .pyPreferences.pyFormPrefs.pyMaxOpenRules", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      // "20" is written with the same type code as the other numeric limits, such as steps 11, 12,
      // 40 and 41.
      this.pega.setViaPropRef(".pyPreferences.pyFormPrefs.pyMaxOpenRules", pRef_29, this.myStepPage, "20", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "27", "Set .pyPreferences.pyFormPrefs.pyMaxOpenRules", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "28", "Set .pyPreferences.pyFormPrefs.pyAlwaysExpandHeader", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyFormPrefs.pyAlwaysExpandHeader", pRef_30, this.myStepPage, "false", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "28", "Set .pyPreferences.pyFormPrefs.pyAlwaysExpandHeader", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "29", "Set .pyPreferences.pyFormPrefs.pyShowTabs", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyFormPrefs.pyShowTabs", pRef_31, this.myStepPage, "true", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "29", "Set .pyPreferences.pyFormPrefs.pyShowTabs", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "30", "Set .pyPreferences.pyFormPrefs.pyWarnDeleteCheckout", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyFormPrefs.pyWarnDeleteCheckout", pRef_32, this.myStepPage, "true", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "30", "Set .pyPreferences.pyFormPrefs.pyWarnDeleteCheckout", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "31", "Set .pyPreferences.pyFormPrefs.pyWarnDVPropertyPanel", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      // A text value, "autoapply", is written here, while step 32 sets a separate flag for
      // automatic apply.
      this.pega.setViaPropRef(".pyPreferences.pyFormPrefs.pyWarnDVPropertyPanel", pRef_33, this.myStepPage, "autoapply", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "31", "Set .pyPreferences.pyFormPrefs.pyWarnDVPropertyPanel", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "32", "Set .pyPreferences.pyFormPrefs.pyAutoApply", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyFormPrefs.pyAutoApply", pRef_34, this.myStepPage, "true", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "32", "Set .pyPreferences.pyFormPrefs.pyAutoApply", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "33", "Set .pyPreferences.pyFormPrefs.pyFlowStencil", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyFormPrefs.pyFlowStencil", pRef_35, this.myStepPage, "Standard", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "33", "Set .pyPreferences.pyFormPrefs.pyFlowStencil", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "34", "Set .pyPreferences.pyFormPrefs.pyCollapseNavPane", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyFormPrefs.pyCollapseNavPane", pRef_36, this.myStepPage, "false", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "34", "Set .pyPreferences.pyFormPrefs.pyCollapseNavPane", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "35", "Set .pyPreferences.pyFormPrefs.pyGridLines", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyFormPrefs.pyGridLines", pRef_37, this.myStepPage, "true", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "35", "Set .pyPreferences.pyFormPrefs.pyGridLines", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "36", "Set .pyPreferences.pyFormPrefs.pyAutoCheckout", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyFormPrefs.pyAutoCheckout", pRef_38, this.myStepPage, "true", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "36", "Set .pyPreferences.pyFormPrefs.pyAutoCheckout", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "37", "Set .pyPreferences.pyFormPrefs.pyOrientation", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      // Like the other choice values, "Landscape" is written as a single literal.
      this.pega.setViaPropRef(".pyPreferences.pyFormPrefs.pyOrientation", pRef_39, this.myStepPage, "Landscape", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "37", "Set .pyPreferences.pyFormPrefs.pyOrientation", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "38", "Set .pyPreferences.pyGeneralPrefs.pyDisableJSCompacting", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyDisableJSCompacting", pRef_40, this.myStepPage, "false", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "38", "Set .pyPreferences.pyGeneralPrefs.pyDisableJSCompacting", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "39", "Set .pyPreferences.pyGeneralPrefs.pyShowWorkSkin", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyGeneralPrefs.pyShowWorkSkin", pRef_41, this.myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "39", "Set .pyPreferences.pyGeneralPrefs.pyShowWorkSkin", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "40", "Set .pyPreferences.pySearchPrefs.pyMaxReturnCount", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      // Search limits: "50" in this step, and "5000" in steps 41 and 42.
      this.pega.setViaPropRef(".pyPreferences.pySearchPrefs.pyMaxReturnCount", pRef_42, this.myStepPage, "50", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "40", "Set .pyPreferences.pySearchPrefs.pyMaxReturnCount", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "41", "Set .pyPreferences.pySearchPrefs.pyMaxRuleCount", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pySearchPrefs.pyMaxRuleCount", pRef_43, this.myStepPage, "5000", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "41", "Set .pyPreferences.pySearchPrefs.pyMaxRuleCount", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "42", "Set .pyPreferences.pySearchPrefs.pyMaxDataCount", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pySearchPrefs.pyMaxDataCount", pRef_44, this.myStepPage, "5000", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "42", "Set .pyPreferences.pySearchPrefs.pyMaxDataCount", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "43", "Set .pyPreferences.pySearchPrefs.pySearchType", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      // A text choice value, written as the literal "MostRecent".
      this.pega.setViaPropRef(".pyPreferences.pySearchPrefs.pySearchType", pRef_45, this.myStepPage, "MostRecent", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "43", "Set .pyPreferences.pySearchPrefs.pySearchType", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "44", "Set .pyPreferences.pyNavigationPrefs.pySelectorSourceString", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pySelectorSourceString", pRef_46, this.myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "44", "Set .pyPreferences.pyNavigationPrefs.pySelectorSourceString", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "45", "Set .pyPreferences.pyNavigationPrefs.pyListOpenRules(1)", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      // pRef_47 ends with the index "1" and no slot after it, like pRef_10, because the target is
      // a list entry itself and not a property inside an entry.
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyListOpenRules(1)", pRef_47, this.myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "45", "Set .pyPreferences.pyNavigationPrefs.pyListOpenRules(1)", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "46", "Set .pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyFullName", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      // Steps 46 to 53 each write an empty value into one property of entry 1 of pyOpenRulesList,
      // creating that entry's fields if they are not already present.
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyFullName", pRef_48, this.myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "46", "Set .pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyFullName", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "47", "Set .pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyVersion", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyVersion", pRef_49, this.myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "47", "Set .pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyVersion", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "48", "Set .pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyRuleInsKey", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyRuleInsKey", pRef_50, this.myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "48", "Set .pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyRuleInsKey", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "49", "Set .pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyRuleObjClass", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyRuleObjClass", pRef_51, this.myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "49", "Set .pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyRuleObjClass", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "50", "Set .pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyRuleSourceString", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyRuleSourceString", pRef_52, this.myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "50", "Set .pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyRuleSourceString", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "51", "Set .pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyRuleSourceType", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyRuleSourceType", pRef_53, this.myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "51", "Set .pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyRuleSourceType", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "52", "Set .pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyRuleSet", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyRuleSet", pRef_54, this.myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "52", "Set .pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyRuleSet", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "53", "Set .pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyLabel", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      // This is the only step that uses this type code; every other text step in the run uses a
      // shorter one.
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyLabel", pRef_55, this.myStepPage, "", "sTN64", false, true);
      actionEpilog(pz_CurrentTraceInfo, "53", "Set .pyPreferences.pyNavigationPrefs.pyOpenRulesList(1).pyLabel", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "54", "Set .pyPreferences.pyNavigationPrefs.pyShowFullManageRules", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyShowFullManageRules", pRef_56, this.myStepPage, "false", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "54", "Set .pyPreferences.pyNavigationPrefs.pyShowFullManageRules", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "55", "Set .pyPreferences.pyNavigationPrefs.pyShowProfileExplorer", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyShowProfileExplorer", pRef_57, this.myStepPage, "false", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "55", "Set .pyPreferences.pyNavigationPrefs.pyShowProfileExplorer", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "56", "Set .pyPreferences.pyNavigationPrefs.pyShowAppExplorer", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      // Of the panel visibility flags in steps 54 to 61, only steps 56, 59, 60 and 61 are set to
      // "true".
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyShowAppExplorer", pRef_58, this.myStepPage, "true", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "56", "Set .pyPreferences.pyNavigationPrefs.pyShowAppExplorer", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "57", "Set .pyPreferences.pyNavigationPrefs.pyShowUsedByApp", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyShowUsedByApp", pRef_59, this.myStepPage, "false", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "57", "Set .pyPreferences.pyNavigationPrefs.pyShowUsedByApp", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "58", "Set .pyPreferences.pyNavigationPrefs.pyShowClassExplorer", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyShowClassExplorer", pRef_60, this.myStepPage, "false", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "58", "Set .pyPreferences.pyNavigationPrefs.pyShowClassExplorer", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "59", "Set .pyPreferences.pyNavigationPrefs.pyShowRulesByType", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyShowRulesByType", pRef_61, this.myStepPage, "true", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "59", "Set .pyPreferences.pyNavigationPrefs.pyShowRulesByType", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "60", "Set .pyPreferences.pyNavigationPrefs.pyShowMyRules", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyShowMyRules", pRef_62, this.myStepPage, "true", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "60", "Set .pyPreferences.pyNavigationPrefs.pyShowMyRules", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "61", "Set .pyPreferences.pyNavigationPrefs.pyShowWelcomeScreen", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyNavigationPrefs.pyShowWelcomeScreen", pRef_63, this.myStepPage, "true", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "61", "Set .pyPreferences.pyNavigationPrefs.pyShowWelcomeScreen", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "62", "Set .pyPreferences.pyToolsPrefs.pyLaunchClipboard", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      // Steps 62 to 66 all set their tool flags to "true".
      this.pega.setViaPropRef(".pyPreferences.pyToolsPrefs.pyLaunchClipboard", pRef_64, this.myStepPage, "true", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "62", "Set .pyPreferences.pyToolsPrefs.pyLaunchClipboard", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "63", "Set .pyPreferences.pyToolsPrefs.pyLaunchImageCatalog", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyToolsPrefs.pyLaunchImageCatalog", pRef_65, this.myStepPage, "true", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "63", "Set .pyPreferences.pyToolsPrefs.pyLaunchImageCatalog", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "64", "Set .pyPreferences.pyToolsPrefs.pyLaunchPerformance", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyToolsPrefs.pyLaunchPerformance", pRef_66, this.myStepPage, "true", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "64", "Set .pyPreferences.pyToolsPrefs.pyLaunchPerformance", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "65", "Set .pyPreferences.pyToolsPrefs.pyLaunchStyleViewer", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyToolsPrefs.pyLaunchStyleViewer", pRef_67, this.myStepPage, "true", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "65", "Set .pyPreferences.pyToolsPrefs.pyLaunchStyleViewer", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "66", "Set .pyPreferences.pyToolsPrefs.pyShowFeedbackPin", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyToolsPrefs.pyShowFeedbackPin", pRef_68, this.myStepPage, "true", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "66", "Set .pyPreferences.pyToolsPrefs.pyShowFeedbackPin", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "67", "Set .pyPreferences.pyToolsPrefs.pyPMFUserID", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      // The two user ID fields, written in this step and the next, are both set to empty strings.
      this.pega.setViaPropRef(".pyPreferences.pyToolsPrefs.pyPMFUserID", pRef_69, this.myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "67", "Set .pyPreferences.pyToolsPrefs.pyPMFUserID", pMark, pTarget);
      actionProlog(pz_CurrentTraceInfo, "68", "Set .pyPreferences.pyToolsPrefs.pyProjectUserID", pMark = this.pega.getScopedStepContextIfPresent("SOURCE"), pTarget = this.pega.getScopedStepContextIfPresent("TARGET"));
      this.pega.setViaPropRef(".pyPreferences.pyToolsPrefs.pyProjectUserID", pRef_70, this.myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "68", "Set .pyPreferences.pyToolsPrefs.pyProjectUserID", pMark, pTarget);
    } catch (RuntimeException e) {
      traceActionEnd(pz_CurrentTraceInfo, null, e);
      throw e;
    } finally {
      // Runs on normal completion, on the CODE_EXIT_MODEL return and on a rethrown exception, so
      // the trace opened by modelProlog is always closed.
      modelEpilog(pz_CurrentTraceInfo);
    }
  }

  /**
   * Handles step 24.1 for one list page. It traces the step against the current scopes, pushes a
   * stack frame on the TARGET page, writes .pySelected as "true" on that frame's step page, then
   * pops the frame and restores myStepPage. With no other return, the result is CODE_CONTINUE
   * every time, so the loop in perform visits every page.
   */
  private int markSelectedCategory(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo) {
    // Read before the frame is pushed, so the prolog and epilog report the same SOURCE and TARGET
    // pages that perform set up.
    ClipboardPage pMark = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage pTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "24.1", "Set .pySelected", pMark, pTarget);
    String strValue = "";
    // The value for every page is the fixed string "true"; nothing is read from the page itself.
    strValue = "true";
    PRStackFrame stackFrame = null;
    try {
      // Uses getScopedStepContext rather than the IfPresent form, because perform has just pushed
      // TARGET to the current list page. The frame is pushed with the literal class name
      // "Embed-Preferences-Navigation-RuleSet".
      stackFrame = this.pega.pushStackFrame("Embed-Preferences-Navigation-RuleSet", null, this.pega.getScopedStepContext("TARGET"), false, false);
      // The frame's step page becomes myStepPage, so the write below, made through the short
      // pRef_72 path, lands on the list page and not on the operator's top-level page.
      this.myStepPage = stackFrame.getStepPage();
      this.pega.setViaPropRef(".pySelected", pRef_72, this.myStepPage, strValue, "sSN", false, true);
    } finally {
      // Runs even if the write throws, so perform's later steps always go back to the page that
      // the frame pop returns.
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(stackFrame);
    }

    // Traced after the frame is popped, using the scope pair captured at entry.
    actionEpilog(pz_CurrentTraceInfo, "24.1", "Set .pySelected", pMark, pTarget);

    return CODE_CONTINUE;
  }

  /**
   * Package-private. It is reset to an empty string by cleanForReuse and read only to build the
   * error message in step 8.
   */
  String pz_CurrentRuleKey = "";
  /**
   * Each pRef_ array is a path to one property, assigned once in the static block. Its number does
   * not always match a step number: steps 1 to 8 use pRef_1 to pRef_8, step 9 uses pRef_10, and
   * step 24.1 uses pRef_72.
   */
  public static final String[] pRef_68;
  public static final String[] pRef_52;
  /**
   * The one path relative to an embedded page rather than to the top-level step page. It is used
   * only by markSelectedCategory.
   */
  public static final String[] pRef_72;
  public static final String[] pRef_10;
  public static final String[] pRef_4;
  public static final String[] pRef_60;
  public static final String[] pRef_61;
  public static final String[] pRef_33;
  public static final String[] pRef_20;
  public static final String[] pRef_65;
  public static final String[] pRef_62;
  public static final String[] pRef_63;
  public static final String[] pRef_66;
  public static final String[] pRef_23;
  public static final String[] pRef_46;
  public static final String[] pRef_5;
  public static final String[] pRef_28;
  public static final String[] pRef_59;
  public static final String[] pRef_37;
  public static final String[] pRef_3;
  public static final String[] pRef_22;
  public static final String[] pRef_15;
  public static final String[] pRef_49;
  /**
   * Names the whole class list, with no index, and is used only for the removal in step 8.
   */
  public static final String[] pRef_8;
  public static final String[] pRef_1;
  public static final String[] pRef_42;
  public static final String[] pRef_14;
  public static final String[] pRef_43;
  public static final String[] pRef_58;
  public static final String[] pRef_70;
  public static final String[] pRef_53;
  public static final String[] pRef_13;
  public static final String[] pRef_47;
  public static final String[] pRef_18;
  public static final String[] pRef_24;
  public static final String[] pRef_44;
  public static final String[] pRef_7;
  public static final String[] pRef_6;
  public static final String[] pRef_69;
  public static final String[] pRef_16;
  public static final String[] pRef_31;
  public static final String[] pRef_34;
  public static final String[] pRef_56;
  public static final String[] pRef_19;
  public static final String[] pRef_30;
  public static final String[] pRef_32;
  public static final String[] pRef_39;
  public static final String[] pRef_17;
  public static final String[] pRef_41;
  /**
   * Names the category list that step 24 iterates.
   */
  public static final String[] pRef_25;
  public static final String[] pRef_50;
  public static final String[] pRef_48;
  public static final String[] pRef_12;
  public static final String[] pRef_21;
  public static final String[] pRef_35;
  public static final String[] pRef_55;
  public static final String[] pRef_40;
  public static final String[] pRef_11;
  public static final String[] pRef_2;
  public static final String[] pRef_57;
  public static final String[] pRef_27;
  public static final String[] pRef_67;
  public static final String[] pRef_54;
  public static final String[] pRef_45;
  public static final String[] pRef_51;
  public static final String[] pRef_64;
  public static final String[] pRef_29;
  public static final String[] pRef_36;
  public static final String[] pRef_38;
  /**
   * Assigned last in the static block. Every method that reads it runs only after class
   * initialisation has finished.
   */
  private static final RuleTraceInfo oTraceInfo_0;

  /**
   * Runs once when the class loads, before any instance exists. Each final field is assigned
   * exactly once here, so code that reads it can rely on it being set.
   */
  static
  {
    // The only metadata entry. Its value is the string "true", and getMetadata hands it out in the
    // shared map.
    oMetaData.put(".pyCallSuperClassModel", "true");
    // Path layout: each segment name sits at an even index, and the slot after it is "" for a
    // plain property or "1" for a list entry. Here, "pyPreferences", "pyToolsPrefs" and
    // "pyShowFeedbackPin" give .pyPreferences.pyToolsPrefs.pyShowFeedbackPin.
    pRef_68 = new String[] { "", "", "pyPreferences", "", "pyToolsPrefs", "", "pyShowFeedbackPin", "" };

    // The "1" after "pyOpenRulesList" corresponds to "(1)" in the dotted path, so the write
    // reaches pyRuleSourceString in the first entry.
    pRef_52 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyOpenRulesList", "1", "pyRuleSourceString", "" };

    // Only four elements, for the single segment "pySelected", which is resolved against the
    // pushed frame's page.
    pRef_72 = new String[] { "", "", "pySelected", "" };

    // Ends at the index "1", so it names the first entry of pySelectedClassList itself, which step
    // 9 writes.
    pRef_10 = new String[] { "", "", "pyPreferences", "", "pySelectedClassList", "1" };

    pRef_4 = new String[] { "", "", "pyPreferences", "", "pyCaptionDisplay", "" };

    pRef_60 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyShowClassExplorer", "" };

    pRef_61 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyShowRulesByType", "" };

    pRef_33 = new String[] { "", "", "pyPreferences", "", "pyFormPrefs", "", "pyWarnDVPropertyPanel", "" };

    pRef_20 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pySaveListOpenRules", "" };

    pRef_65 = new String[] { "", "", "pyPreferences", "", "pyToolsPrefs", "", "pyLaunchImageCatalog", "" };

    pRef_62 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyShowMyRules", "" };

    pRef_63 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyShowWelcomeScreen", "" };

    pRef_66 = new String[] { "", "", "pyPreferences", "", "pyToolsPrefs", "", "pyLaunchPerformance", "" };

    pRef_23 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyLastOpenSpace", "" };

    pRef_46 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pySelectorSourceString", "" };

    // As with pRef_6, the "1" after "pyClassOptions" selects entry 1 before the final property
    // name.
    pRef_5 = new String[] { "", "", "pyPreferences", "", "pyClassOptions", "1", "pyTopLevelClassLabel", "" };

    pRef_28 = new String[] { "", "", "pyPreferences", "", "pyFormPrefs", "", "pyWarnBeforeDelete", "" };

    pRef_59 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyShowUsedByApp", "" };

    pRef_37 = new String[] { "", "", "pyPreferences", "", "pyFormPrefs", "", "pyGridLines", "" };

    pRef_3 = new String[] { "", "", "pyPreferences", "", "pyCurrentClassListType", "" };

    pRef_22 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pySaveOpenList", "" };

    pRef_15 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyDefaultTab", "" };

    pRef_49 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyOpenRulesList", "1", "pyVersion", "" };

    // The same segments as pRef_10 but without the trailing index, so it names the list as a
    // whole.
    pRef_8 = new String[] { "", "", "pyPreferences", "", "pySelectedClassList", "" };

    pRef_1 = new String[] { "", "", "pyPreferences", "", "pyCurrentTaskGroup", "" };

    pRef_42 = new String[] { "", "", "pyPreferences", "", "pySearchPrefs", "", "pyMaxReturnCount", "" };

    pRef_14 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyDefaultAppExplorerDisplay", "" };

    pRef_43 = new String[] { "", "", "pyPreferences", "", "pySearchPrefs", "", "pyMaxRuleCount", "" };

    pRef_58 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyShowAppExplorer", "" };

    pRef_70 = new String[] { "", "", "pyPreferences", "", "pyToolsPrefs", "", "pyProjectUserID", "" };

    pRef_53 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyOpenRulesList", "1", "pyRuleSourceType", "" };

    pRef_13 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyRecentWorkLimit", "" };

    // Like pRef_10, it ends at the index and so names an entry of pyListOpenRules rather than a
    // property inside an entry.
    pRef_47 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyListOpenRules", "1" };

    pRef_18 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pySaveLastNavTreeSelection", "" };

    pRef_24 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyHideNonAppliesToRules", "" };

    pRef_44 = new String[] { "", "", "pyPreferences", "", "pySearchPrefs", "", "pyMaxDataCount", "" };

    pRef_7 = new String[] { "", "", "pyPreferences", "", "pyHierarchyDisplay", "" };

    pRef_6 = new String[] { "", "", "pyPreferences", "", "pyClassOptions", "1", "pyTopLevelClassName", "" };

    pRef_69 = new String[] { "", "", "pyPreferences", "", "pyToolsPrefs", "", "pyPMFUserID", "" };

    pRef_16 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyDefaultTabLabel", "" };

    pRef_31 = new String[] { "", "", "pyPreferences", "", "pyFormPrefs", "", "pyShowTabs", "" };

    pRef_34 = new String[] { "", "", "pyPreferences", "", "pyFormPrefs", "", "pyAutoApply", "" };

    pRef_56 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyShowFullManageRules", "" };

    pRef_19 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyLastTopRule", "" };

    pRef_30 = new String[] { "", "", "pyPreferences", "", "pyFormPrefs", "", "pyAlwaysExpandHeader", "" };

    pRef_32 = new String[] { "", "", "pyPreferences", "", "pyFormPrefs", "", "pyWarnDeleteCheckout", "" };

    pRef_39 = new String[] { "", "", "pyPreferences", "", "pyFormPrefs", "", "pyOrientation", "" };

    pRef_17 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pySaveFullState", "" };

    pRef_41 = new String[] { "", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyShowWorkSkin", "" };

    // Names the whole category list. perform reads it through getViaPropRef and iterates it rather
    // than writing to it.
    pRef_25 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pySelectedCategoryList", "" };

    pRef_50 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyOpenRulesList", "1", "pyRuleInsKey", "" };

    pRef_48 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyOpenRulesList", "1", "pyFullName", "" };

    pRef_12 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyRecentRulesLimit", "" };

    pRef_21 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pySaveCurrentNavTab", "" };

    pRef_35 = new String[] { "", "", "pyPreferences", "", "pyFormPrefs", "", "pyFlowStencil", "" };

    // One of seven paths, with pRef_48 to pRef_54, that all share the prefix for entry 1 of
    // pyOpenRulesList and differ only in the last segment.
    pRef_55 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyOpenRulesList", "1", "pyLabel", "" };

    pRef_40 = new String[] { "", "", "pyPreferences", "", "pyGeneralPrefs", "", "pyDisableJSCompacting", "" };

    pRef_11 = new String[] { "", "", "pyPreferences", "", "pyDeveloperLevel", "" };

    pRef_2 = new String[] { "", "", "pyPreferences", "", "pyCurrentProject", "" };

    pRef_57 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyShowProfileExplorer", "" };

    pRef_27 = new String[] { "", "", "pyPreferences", "", "pyFormPrefs", "", "pyRemoveRuleAfterDelete", "" };

    pRef_67 = new String[] { "", "", "pyPreferences", "", "pyToolsPrefs", "", "pyLaunchStyleViewer", "" };

    pRef_54 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyOpenRulesList", "1", "pyRuleSet", "" };

    pRef_45 = new String[] { "", "", "pyPreferences", "", "pySearchPrefs", "", "pySearchType", "" };

    pRef_51 = new String[] { "", "", "pyPreferences", "", "pyNavigationPrefs", "", "pyOpenRulesList", "1", "pyRuleObjClass", "" };

    pRef_64 = new String[] { "", "", "pyPreferences", "", "pyToolsPrefs", "", "pyLaunchClipboard", "" };

    pRef_29 = new String[] { "", "", "pyPreferences", "", "pyFormPrefs", "", "pyMaxOpenRules", "" };

    pRef_36 = new String[] { "", "", "pyPreferences", "", "pyFormPrefs", "", "pyCollapseNavPane", "" };

    pRef_38 = new String[] { "", "", "pyPreferences", "", "pyFormPrefs", "", "pyAutoCheckout", "" };

    // Built from a fixed rule key, label, rule-set name, version and timestamp.
    // getTraceInfoForUnqualifiedVersion returns this object, and getRuleSetForUnqualifiedVersion
    // reads its rule-set name and version back.
    oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-MODEL DATA-ADMIN-OPERATOR-ID PYOPERATORPREFERENCES #20180713T135510.190 GMT", "Data-Admin-Operator-ID pyOperatorPreferences", "Pega-Desktop", "08-01-01", "20180713T135510.190 GMT");
  }
}
