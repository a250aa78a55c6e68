/*
 * Fills the step page with starting values: perform runs 31 numbered set steps in a fixed order,
 * and each step writes one property. The values come from constants, the current time, rule
 * lookups keyed by the primary page's class, scalars read from the requestor and thread pages, and
 * parameters of the current call. actionProlog and actionEpilog bracket each step, passing the
 * SOURCE and TARGET contexts, and modelProlog and modelEpilog bracket the whole run. Static
 * metadata, dependency and trace fields describe the rule to the runtime, and cleanForReuse resets
 * an instance so it can run again.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.FUAUtil;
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
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Map;

/**
 * perform provides the Activity behaviour, and the accessors below serve the metadata and reuse
 * interfaces. Per-instance state is limited to the API handles, the step page and the rule key,
 * and cleanForReuse resets all of them.
 */
public class ra_model_pydefault_195021567d5005958c192584ae758815 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pyDefault.Work_.Model");

  public ra_model_pydefault_195021567d5005958c192584ae758815(PegaAPI aPegaAPI) {
    // Uses the same setup path as reuse, so a new instance and a recycled one start from identical
    // state.
    cleanForReuse(aPegaAPI);
  }

  /**
   * Runs the steps strictly in order, and later steps may read what earlier ones wrote: step 2
   * reads the result of step 1. A RuntimeException in any step skips the remaining steps, is
   * reported to the tracer and is rethrown; modelEpilog runs in every case.
   */
  public void perform() {
    HashStringMap hs = new HashStringMap();
    hs.putString("pxObjClass", "Rule-Obj-Model");
    // The static trace info is shared by all instances, and this run passes it to every prolog,
    // epilog and trace call.
    RuleTraceInfo pz_CurrentTraceInfo = traceInfo;
    // Sits outside the try, so if this call throws, modelEpilog is not called for the run.
    pega.modelProlog(pz_CurrentTraceInfo);
    // True when any one of the four begin/end events is enabled. For example, with only Action End
    // enabled the flag is still true.
    setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action End", pz_CurrentTraceInfo));
    // Captured once before the try, and every step below writes to this one page.
    myStepPage = tools.getStepPage();
    try {
      // The contexts are fetched again before each step and handed to both the prolog and the
      // epilog of that step, with the step number as a string label.
      ClipboardPage pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "1", "Set .pyLabel", pSRC, pTGT);
      // Looks up pyLabel in the Rule-Obj-Class record whose pyClassName equals the pxObjClass of
      // the primary page, not the step page. The lookup result is stored as returned.
      pega.setViaPropRef(".pyLabel", pRef_1, myStepPage, (Object) pega.resolveMethodCall("lookup--(String,String,String,String,String)", "lookup", null, null, new Object[]{"pyLabel", "Rule-Obj-Class", "pyClassName", objClassQuery.resolveToString(tools, tools.getPrimaryPage(), 'T'), ""}), "sTN64", false, true);
      actionEpilog(pz_CurrentTraceInfo, "1", "Set .pyLabel", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "2", "Set .pyLabelOld", pSRC, pTGT);
      // Reads .pyLabel from the step page after step 1 has written it, so the value copied here is
      // the label just looked up. If the two steps were swapped, the value copied would change.
      pega.setViaPropRef(".pyLabelOld", pRef_3, myStepPage, labelQuery.resolveToString(tools, myStepPage, 'T'), "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "2", "Set .pyLabelOld", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "3", "Set .pxUrgencyWorkClass", pSRC, pTGT);
      // An int literal, so the value reaches setViaPropRef as a boxed Integer. Steps 12 to 14, 27
      // and 31 pass int literals in the same way.
      pega.setViaPropRef(".pxUrgencyWorkClass", pRef_5, myStepPage, 10, "sRY", false, true);
      actionEpilog(pz_CurrentTraceInfo, "3", "Set .pxUrgencyWorkClass", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "4", "Set .pyFlowName", pSRC, pTGT);
      pega.setViaPropRef(".pyFlowName", pRef_6, myStepPage, "NewWork", "sTN64", false, true);
      actionEpilog(pz_CurrentTraceInfo, "4", "Set .pyFlowName", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "5", "Set .pySLAName", pSRC, pTGT);
      pega.setViaPropRef(".pySLAName", pRef_7, myStepPage, "", "sTN32", false, true);
      actionEpilog(pz_CurrentTraceInfo, "5", "Set .pySLAName", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "6", "Set .pyWorkIDPrefix", pSRC, pTGT);
      pega.setViaPropRef(".pyWorkIDPrefix", pRef_8, myStepPage, "W-", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "6", "Set .pyWorkIDPrefix", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "7", "Set .pyStatusWork", pSRC, pTGT);
      pega.setViaPropRef(".pyStatusWork", pRef_9, myStepPage, "New", "sTN32", false, true);
      actionEpilog(pz_CurrentTraceInfo, "7", "Set .pyStatusWork", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "8", "Set .pyStatusCustomerSat", pSRC, pTGT);
      pega.setViaPropRef(".pyStatusCustomerSat", pRef_10, myStepPage, "New", "stN32", false, true);
      actionEpilog(pz_CurrentTraceInfo, "8", "Set .pyStatusCustomerSat", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "9", "Set .pyConfirmationNote", pSRC, pTGT);
      pega.setViaPropRef(".pyConfirmationNote", pRef_11, myStepPage, "Thank you for your input", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "9", "Set .pyConfirmationNote", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "10", "Set .pyNotifyQuickStream", pSRC, pTGT);
      pega.setViaPropRef(".pyNotifyQuickStream", pRef_12, myStepPage, "QuestionAboutItem", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "10", "Set .pyNotifyQuickStream", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "11", "Set .pyAgeFromDate", pSRC, pTGT);
      // Takes the time of this call in milliseconds since the epoch and formats it with
      // PRDateFormat.formatIDT, so two runs a moment apart store different values.
      pega.setViaPropRef(".pyAgeFromDate", pRef_13, myStepPage, PRDateFormat.formatIDT(System.currentTimeMillis()), "sMN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "11", "Set .pyAgeFromDate", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "12", "Set .pyElapsedStatusNew", pSRC, pTGT);
      pega.setViaPropRef(".pyElapsedStatusNew", pRef_14, myStepPage, 0, "sRN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "12", "Set .pyElapsedStatusNew", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "13", "Set .pyElapsedStatusOpen", pSRC, pTGT);
      pega.setViaPropRef(".pyElapsedStatusOpen", pRef_15, myStepPage, 0, "sRN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "13", "Set .pyElapsedStatusOpen", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "14", "Set .pyElapsedStatusPending", pSRC, pTGT);
      pega.setViaPropRef(".pyElapsedStatusPending", pRef_16, myStepPage, 0, "sRN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "14", "Set .pyElapsedStatusPending", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "15", "Set .pyOrigDivision", pSRC, pTGT);
      // Steps 15 to 23 each look up the pxRequestor page of class Code-Pega-Requestor again and
      // read one scalar from it. A RuntimeException here goes to the catch below and skips every
      // later step.
      pega.setViaPropRef(".pyOrigDivision", pRef_17, myStepPage, orgDivisionQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'), "sTN32", false, true);
      actionEpilog(pz_CurrentTraceInfo, "15", "Set .pyOrigDivision", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "16", "Set .pyOrigOrg", pSRC, pTGT);
      pega.setViaPropRef(".pyOrigOrg", pRef_19, myStepPage, organizationQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'), "sTN32", false, true);
      actionEpilog(pz_CurrentTraceInfo, "16", "Set .pyOrigOrg", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "17", "Set .pyOrigOrgUnit", pSRC, pTGT);
      pega.setViaPropRef(".pyOrigOrgUnit", pRef_21, myStepPage, orgUnitQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'), "sTN32", false, true);
      actionEpilog(pz_CurrentTraceInfo, "17", "Set .pyOrigOrgUnit", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "18", "Set .pyOrigUserDivision", pSRC, pTGT);
      // Reads the same source as step 15, so pyOrigDivision, pyOrigUserDivision and
      // pyOwnerDivision (step 21) all receive the requestor's pxOrgDivision.
      pega.setViaPropRef(".pyOrigUserDivision", pRef_23, myStepPage, orgDivisionQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'), "sTN32", false, true);
      actionEpilog(pz_CurrentTraceInfo, "18", "Set .pyOrigUserDivision", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "19", "Set .pyOrigUserID", pSRC, pTGT);
      // The originating user ID comes from the requestor's pyUserIdentifier.
      pega.setViaPropRef(".pyOrigUserID", pRef_24, myStepPage, userIdentifierQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'), "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "19", "Set .pyOrigUserID", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "20", "Set .pyOrigUserWorkgroup", pSRC, pTGT);
      // The requestor's pxWorkGroup is stored here.
      pega.setViaPropRef(".pyOrigUserWorkgroup", pRef_26, myStepPage, workGroupQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'), "sTN64", false, true);
      actionEpilog(pz_CurrentTraceInfo, "20", "Set .pyOrigUserWorkgroup", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "21", "Set .pyOwnerDivision", pSRC, pTGT);
      pega.setViaPropRef(".pyOwnerDivision", pRef_28, myStepPage, orgDivisionQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'), "sTN32", false, true);
      actionEpilog(pz_CurrentTraceInfo, "21", "Set .pyOwnerDivision", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "22", "Set .pyOwnerOrg", pSRC, pTGT);
      // Steps 21 to 23 read the same requestor properties as steps 15 to 17, so the owner and
      // originator fields start with equal values.
      pega.setViaPropRef(".pyOwnerOrg", pRef_29, myStepPage, organizationQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'), "sTN32", false, true);
      actionEpilog(pz_CurrentTraceInfo, "22", "Set .pyOwnerOrg", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "23", "Set .pyOwnerOrgUnit", pSRC, pTGT);
      pega.setViaPropRef(".pyOwnerOrgUnit", pRef_30, myStepPage, orgUnitQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'), "sTN32", false, true);
      actionEpilog(pz_CurrentTraceInfo, "23", "Set .pyOwnerOrgUnit", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "24", "Set .pyAttachmentCategories", pSRC, pTGT);
      pega.setViaPropRef(".pyAttachmentCategories", pRef_31, myStepPage, "", "lTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "24", "Set .pyAttachmentCategories", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "25", "Set .pxApplication", pSRC, pTGT);
      // Steps 25 and 26 read the current application name and version from the pxThread page of
      // class Code-Pega-Thread rather than from the requestor.
      pega.setViaPropRef(".pxApplication", pRef_32, myStepPage, appNameQuery.resolveToString(tools, pega.findPageWithException("pxThread", "Code-Pega-Thread"), 'T'), "sTY", false, true);
      actionEpilog(pz_CurrentTraceInfo, "25", "Set .pxApplication", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "26", "Set .pxApplicationVersion", pSRC, pTGT);
      pega.setViaPropRef(".pxApplicationVersion", pRef_34, myStepPage, appVersionQuery.resolveToString(tools, pega.findPageWithException("pxThread", "Code-Pega-Thread"), 'T'), "sTY", false, true);
      actionEpilog(pz_CurrentTraceInfo, "26", "Set .pxApplicationVersion", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "27", "Set .pyNextEmailThreadID", pSRC, pTGT);
      // Starts the counter at 1, stored as a boxed Integer.
      pega.setViaPropRef(".pyNextEmailThreadID", pRef_36, myStepPage, 1, "sNN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "27", "Set .pyNextEmailThreadID", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "28", "Set .pyEventID", pSRC, pTGT);
      // Copied from the OfflineID parameter of the current call; whatever getParamValue returns
      // for that name is stored unchanged.
      pega.setViaPropRef(".pyEventID", pRef_37, myStepPage, tools.getParamValue("OfflineID"), "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "28", "Set .pyEventID", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "29", "Set .pyPushNotificationsEnabled", pSRC, pTGT);
      // Looks up pyPushEnable in Rule-Obj-CaseType by pyClassName (the primary page's pxObjClass)
      // and by a pyPurpose of pyDefault, then converts the result with interpretBoolean. The
      // (String) cast throws ClassCastException, a RuntimeException handled below, if the lookup
      // returns a non-null object that is not a String.
      pega.setViaPropRef(".pyPushNotificationsEnabled", pRef_38, myStepPage, tools.interpretBoolean((String)pega.resolveMethodCall("lookup--(String,String,String,St2c086e23263e7513a698846b7b67a739", "lookup", null, null, new Object[]{"pyPushEnable", "Rule-Obj-CaseType", "pyClassName", objClassQuery.resolveToString(tools, tools.getPrimaryPage(), 'T'), "pyPurpose", "pyDefault", "", "", "true"})), "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "29", "Set .pyPushNotificationsEnabled", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "30", "Set .pxLastSyncTimestamp", pSRC, pTGT);
      // Taken from the ClientTimeCreated parameter as returned, not from the server clock as step
      // 11 does.
      pega.setViaPropRef(".pxLastSyncTimestamp", pRef_39, myStepPage, tools.getParamValue("ClientTimeCreated"), "sTY", false, true);
      actionEpilog(pz_CurrentTraceInfo, "30", "Set .pxLastSyncTimestamp", pSRC, pTGT);

      pSRC = pega.getScopedStepContextIfPresent("SOURCE");
      pTGT = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "31", "Set .pxExternalSystemUpdateCount", pSRC, pTGT);
      // Starts the count at 0, stored as a boxed Integer.
      pega.setViaPropRef(".pxExternalSystemUpdateCount", pRef_40, myStepPage, 0, "sNY", false, true);
      actionEpilog(pz_CurrentTraceInfo, "31", "Set .pxExternalSystemUpdateCount", pSRC, pTGT);

    } catch(RuntimeException pz_ruleClassException_1) {
      // Passes null for the String argument together with the exception, so the tracer records the
      // failure before the exception leaves the method.
      traceActionEnd( pz_CurrentTraceInfo, (String) null, pz_ruleClassException_1);

      // Rethrown unchanged, so callers see the original exception. Only RuntimeException is
      // caught; an Error skips this trace call but still reaches the finally.
      throw pz_ruleClassException_1;
    } finally {
      // Runs on both success and failure, so once modelProlog has returned, exactly one
      // modelEpilog follows.
      modelEpilog( pz_CurrentTraceInfo);
    }

  }

  /**
   * Returns the shared static map itself, so every instance and caller sees the same single entry.
   */
  public Map getMetadata() {
    return oMetaData;
  }

  /**
   * Nothing is set up here, because cleanForReuse resets the per-run state instead.
   */
  public void fuaInit() {
  }

  public void fuaDestroy() {
  }

  /**
   * Returns the shared static array itself rather than a copy.
   */
  public String[] getUsedRules() {
    return oDependencies;
  }

  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }

  /**
   * Static and fixed, so it can be read without creating an instance and gives the same value on
   * every call.
   */
  public static String getFUAContentHash() {
    return "8e1a6940ae7ce7cd1c75077f506bac04";
  }

  /**
   * Matches the class key WORK- recorded in oDependentRuleInfos.
   */
  public String getDefinitionAppliesToClass() {
    return "Work-";
  }

  public String getAspect() {
    return "Model";
  }

  /**
   * Every instance returns the same static trace info.
   */
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion(){
    return traceInfo;
  }

  public static String[] getRuleSetForUnqualifiedVersion(){
    // Builds a new two-element array on each call, with the ruleset name at index 0 and the
    // version at index 1, both read from the static trace info.
    return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
  }

  /**
   * Sized for its single entry, which the static block right below fills during class
   * initialization, before any instance can call getMetadata.
   */
  private static final Map oMetaData = new HashMap(1);
  static {
    oMetaData.put(".pyCallSuperClassModel", "true");

  }
  /**
   * Holds a single entry, the model rule that this class implements.
   */
  private static final String[] oDependencies = {"Rule-Obj-Model:PYDEFAULT"};
  /**
   * Holds one entry describing this same rule by name, rule type and class, consistent with
   * oDependencies and getDefinitionAppliesToClass.
   */
  private static final DependentRuleInfo[] oDependentRuleInfos = {new DependentRuleInfo("PYDEFAULT", "Rule-Obj-Model", "WORK-", false, "", "Pega-ProcessEngine", "08-03-01", "RULE-OBJ-MODEL WORK- PYDEFAULT #20190204T061757.965 GMT", "!PYDEFAULT", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 693122956)};
  private static final int CODE_CONTINUE = 0;
  private static final int CODE_EXIT_ITERATION = 1;
  private static final int CODE_EXIT_MODEL = 2;
  /**
   * Set at the start of perform and cleared by cleanForReuse; until that reset it still refers to
   * the page of the previous run.
   */
  private ClipboardPage myStepPage;

  /**
   * Must run before perform on a reused instance, because it installs the new API as both tools
   * and pega and drops the old step page and rule key. If null were passed, perform would throw
   * NullPointerException at pega.modelProlog, before the try, so modelEpilog would not run.
   */
  public void cleanForReuse(PegaAPI aPegaAPI) {
    tools = aPegaAPI;
    pega = aPegaAPI;
    myStepPage = (ClipboardPage)null;
    pz_CurrentRuleKey = "";

  }

  String pz_CurrentRuleKey = "";
  /**
   * Each pRef array names one property in its third slot, with empty strings in the other three.
   * perform passes it to setViaPropRef alongside the dot path of the same property, and all
   * instances share these static arrays.
   */
  public static final String []pRef_15 = {"","","pyElapsedStatusOpen",""};
  public static final String []pRef_8 = {"","","pyWorkIDPrefix",""};
  public static final String []pRef_16 = {"","","pyElapsedStatusPending",""};
  public static final String []pRef_19 = {"","","pyOrigOrg",""};
  public static final String []pRef_28 = {"","","pyOwnerDivision",""};
  public static final String []pRef_10 = {"","","pyStatusCustomerSat",""};
  public static final String []pRef_31 = {"","","pyAttachmentCategories",""};
  public static final String []pRef_23 = {"","","pyOrigUserDivision",""};
  public static final String []pRef_11 = {"","","pyConfirmationNote",""};
  public static final String []pRef_6 = {"","","pyFlowName",""};
  public static final String []pRef_34 = {"","","pxApplicationVersion",""};
  public static final String []pRef_40 = {"","","pxExternalSystemUpdateCount",""};
  public static final String []pRef_5 = {"","","pxUrgencyWorkClass",""};
  public static final String []pRef_7 = {"","","pySLAName",""};
  public static final String []pRef_9 = {"","","pyStatusWork",""};
  public static final String []pRef_17 = {"","","pyOrigDivision",""};
  public static final String []pRef_12 = {"","","pyNotifyQuickStream",""};
  public static final String []pRef_26 = {"","","pyOrigUserWorkgroup",""};
  public static final String []pRef_39 = {"","","pxLastSyncTimestamp",""};
  public static final String []pRef_38 = {"","","pyPushNotificationsEnabled",""};
  public static final String []pRef_13 = {"","","pyAgeFromDate",""};
  public static final String []pRef_37 = {"","","pyEventID",""};
  public static final String []pRef_29 = {"","","pyOwnerOrg",""};
  public static final String []pRef_21 = {"","","pyOrigOrgUnit",""};
  public static final String []pRef_24 = {"","","pyOrigUserID",""};
  public static final String []pRef_30 = {"","","pyOwnerOrgUnit",""};
  public static final String []pRef_36 = {"","","pyNextEmailThreadID",""};
  public static final String []pRef_1 = {"","","pyLabel",""};
  public static final String []pRef_3 = {"","","pyLabelOld",""};
  public static final String []pRef_32 = {"","","pxApplication",""};
  public static final String []pRef_14 = {"","","pyElapsedStatusNew",""};
  /**
   * Each query reads one named scalar property and is built once at class load and shared. perform
   * picks the page it runs against at each call: objClassQuery runs on the primary page,
   * labelQuery on the step page, appNameQuery and appVersionQuery on the thread page, and the rest
   * on the requestor page.
   */
  private static final ScalarValueQuery labelQuery = FUAUtil.createQueryBuilder().scalarProperty("pyLabel" ).buildScalarValueQuery();
  private static final ScalarValueQuery workGroupQuery = FUAUtil.createQueryBuilder().scalarProperty("pxWorkGroup" ).buildScalarValueQuery();
  private static final ScalarValueQuery objClassQuery = FUAUtil.createQueryBuilder().scalarProperty("pxObjClass" ).buildScalarValueQuery();
  private static final ScalarValueQuery orgUnitQuery = FUAUtil.createQueryBuilder().scalarProperty("pxOrgUnit" ).buildScalarValueQuery();
  private static final ScalarValueQuery appVersionQuery = FUAUtil.createQueryBuilder().scalarProperty("pxCurrentApplicationVersion" ).buildScalarValueQuery();
  private static final ScalarValueQuery organizationQuery = FUAUtil.createQueryBuilder().scalarProperty("pxOrganization" ).buildScalarValueQuery();
  private static final ScalarValueQuery userIdentifierQuery = FUAUtil.createQueryBuilder().scalarProperty("pyUserIdentifier" ).buildScalarValueQuery();
  private static final ScalarValueQuery appNameQuery = FUAUtil.createQueryBuilder().scalarProperty("pxCurrentApplicationName" ).buildScalarValueQuery();
  private static final ScalarValueQuery orgDivisionQuery = FUAUtil.createQueryBuilder().scalarProperty("pxOrgDivision" ).buildScalarValueQuery();
  /**
   * Although declared last, it is a static field and so is set during class initialization, before
   * perform or the static accessors can use it. Its key string matches the key recorded in
   * oDependentRuleInfos.
   */
  private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-OBJ-MODEL WORK- PYDEFAULT #20190204T061757.965 GMT", "Work- pyDefault", "Pega-ProcessEngine", "08-03-01", "20190204T061757.965 GMT");
}
