/*
 * Fills the step page of a new assignment with its starting values: a creation timestamp, the
 * creating user and system, details of the current application, a long run of fields copied from
 * the caller's parameters, and several counters set to zero. perform runs forty numbered set
 * actions in a fixed order. Each one is wrapped in actionProlog and actionEpilog, and the whole
 * run is wrapped in modelProlog and modelEpilog. Per-run state is the context (tools, pega) and
 * myStepPage, which the constructor and cleanForReuse reset so one instance can run again. The
 * static property references, queries, dependency tables, metadata map and trace info are shared
 * by every instance and are what the getter methods return.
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

/**
 * The instance is meant to be reused: it holds only the context fields tools and pega (assigned
 * here but declared in a supertype), myStepPage and pz_CurrentRuleKey, and cleanForReuse resets
 * all of them. Every other field is static and final, so any number of instances share one set of
 * property references, queries and rule metadata.
 */
public class ra_model_newassignment_d22089ae3e525102062e75211e3624c0 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {
   private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.NewAssignment.Assign_.Model");
   
   /**
    * Hands the context straight to cleanForReuse, so a new instance starts in the same state as a
    * reused one: tools and pega bound to aContext, no step page and an empty rule key.
    */
   public ra_model_newassignment_d22089ae3e525102062e75211e3624c0 (PegaAPI aContext) {
      cleanForReuse(aContext);
   }

   /**
    * Each numbered step does the same four things: it looks up the SOURCE and TARGET scoped
    * contexts, calls actionProlog with the step number and label, writes one property to
    * myStepPage through setViaPropRef, and calls actionEpilog. No step branches or is skipped. The
    * one conditional value is in step 38, and it chooses only what is written, not whether the
    * write happens. A RuntimeException from any step stops the rest of the steps; the values
    * written by earlier steps stay on the page.
    */
   public void perform () {
      HashStringMap modelKeys = new HashStringMap();
      modelKeys.putString("pxObjClass", "Rule-Obj-Model");
      // The shared static trace info goes into a local so every prolog, epilog and trace check in
      // this run uses the same object.
      RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo;
      pega.modelProlog(pz_CurrentTraceInfo);
      // The flag is true if any one of the four trace events is enabled. It is worked out once,
      // before any step runs.
      setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo) || (pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo) || (pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action End", pz_CurrentTraceInfo))));
      // The step page is read once from the context. All forty writes go to it, and step 8 also
      // reads from it, so it must be set before the try block starts.
      myStepPage = tools.getStepPage();
      try {
         // SOURCE and TARGET are looked up again before every step instead of once per run. They
         // are only handed to actionProlog and actionEpilog and never affect the value written, so
         // each step's trace records the contexts as they stand at that step.
         ClipboardPage source_1 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_1 = pega.getScopedStepContextIfPresent("TARGET");
         // The label passed here repeats the property set by the step, and the step number is a
         // string. The epilog call after the write uses the same pair, so a trace shows matching
         // begin and end entries for each step.
         actionProlog(pz_CurrentTraceInfo, "1", "Set .pxCreateDateTime", source_1, target_1);
// The creation time is formatted from the current wall-clock milliseconds. Step 8 reads this
// stored value back, so this step must run before step 8.
pega.setViaPropRef(".pxCreateDateTime"
      , pRef_1
      , myStepPage
      , PRDateFormat.formatIDT(System.currentTimeMillis())
      , "sMY", false, true);
         actionEpilog(pz_CurrentTraceInfo, "1", "Set .pxCreateDateTime", source_1, target_1);
         ClipboardPage source_2 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_2 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "2", "Set .pxCreateOperator", source_2, target_2);
// The user identifier is read from the page named pxRequestor of class Code-Pega-Requestor. Steps
// 2 and 3 each look up that page separately, at the moment they run.
pega.setViaPropRef(".pxCreateOperator"
      , pRef_2
      , myStepPage
      , pyUserIdentifierQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T')
      , "sTY", false, true);
         actionEpilog(pz_CurrentTraceInfo, "2", "Set .pxCreateOperator", source_2, target_2);
         ClipboardPage source_3 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_3 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "3", "Set .pxCreateOpName", source_3, target_3);
// This reads the user name from the same requestor page as step 2, using its own lookup, and
// writes it with the same type code string as step 2.
pega.setViaPropRef(".pxCreateOpName"
      , pRef_4
      , myStepPage
      , pyUserNameQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T')
      , "sTY", false, true);
         actionEpilog(pz_CurrentTraceInfo, "3", "Set .pxCreateOpName", source_3, target_3);
         ClipboardPage source_4 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_4 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "4", "Set .pxCreateSystemID", source_4, target_4);
// The system name comes from the node of the current requestor through the context, not from a
// parameter or a clipboard query.
pega.setViaPropRef(".pxCreateSystemID"
      , pRef_6
      , myStepPage
      , tools.getRequestor().getNode().getSystemName()
      , "sTY", false, true);
         actionEpilog(pz_CurrentTraceInfo, "4", "Set .pxCreateSystemID", source_4, target_4);
         ClipboardPage source_5 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_5 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "5", "Set .pxApplication", source_5, target_5);
// Steps 5, 6 and 38 each look up the pxThread page again and read one scalar from it through a
// prebuilt static query.
pega.setViaPropRef(".pxApplication"
      , pRef_7
      , myStepPage
      , pxCurrentApplicationNameQuery.resolveToString(tools, pega.findPageWithException("pxThread", "Code-Pega-Thread"), 'T')
      , "sTY", false, true);
         actionEpilog(pz_CurrentTraceInfo, "5", "Set .pxApplication", source_5, target_5);
         ClipboardPage source_6 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_6 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "6", "Set .pxApplicationVersion", source_6, target_6);
pega.setViaPropRef(".pxApplicationVersion"
      , pRef_9
      , myStepPage
      , pxCurrentApplicationVersionQuery.resolveToString(tools, pega.findPageWithException("pxThread", "Code-Pega-Thread"), 'T')
      , "sTY", false, true);
         actionEpilog(pz_CurrentTraceInfo, "6", "Set .pxApplicationVersion", source_6, target_6);
         ClipboardPage source_7 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_7 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "7", "Set .pxApplicationLabel", source_7, target_7);
// The label is read from the page named Application, of class Rule-Application, not from pxThread
// like the other application values.
pega.setViaPropRef(".pxApplicationLabel"
      , pRef_11
      , myStepPage
      , pyLabelQuery.resolveToString(tools, pega.findPageWithException("Application", "Rule-Application"), 'T')
      , "sTY", false, true);
         actionEpilog(pz_CurrentTraceInfo, "7", "Set .pxApplicationLabel", source_7, target_7);
         ClipboardPage source_8 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_8 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "8", "Set .pxAssignDateTime", source_8, target_8);
// This copies pxCreateDateTime, which step 1 just wrote, back out of myStepPage, so both
// properties get one clock reading. For example, if step 1 stores value X, this step also stores
// X, not a second, later time. Moving this step above step 1 would copy whatever pxCreateDateTime
// held before the model ran.
pega.setViaPropRef(".pxAssignDateTime"
      , pRef_13
      , myStepPage
      , pxCreateDateTimeQuery.resolveToString(tools, myStepPage, 'M')
      , "sMY", false, true);
         actionEpilog(pz_CurrentTraceInfo, "8", "Set .pxAssignDateTime", source_8, target_8);
         ClipboardPage source_9 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_9 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "9", "Set .pxTimeFlowStarted", source_9, target_9);
// This is the only step that reads its parameter with getParamAsDate; every other parameter-based
// step uses getParamValue.
pega.setViaPropRef(".pxTimeFlowStarted"
      , pRef_15
      , myStepPage
      , tools.getParamAsDate('T', "TimeFlowStarted")
      , "sMY", false, true);
         actionEpilog(pz_CurrentTraceInfo, "9", "Set .pxTimeFlowStarted", source_9, target_9);
         ClipboardPage source_10 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_10 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "10", "Set .pxDoAutoHistory", source_10, target_10);
// From here to step 19, each step copies one parameter into one property. The parameter names
// often differ from the property names (for example ReferenceInsKey becomes pxRefObjectKey), so
// renaming a caller's parameter means changing the string in that step.
pega.setViaPropRef(".pxDoAutoHistory"
      , pRef_16
      , myStepPage
      , tools.getParamValue("DoAutoHistory")
      , "sSY", false, true);
         actionEpilog(pz_CurrentTraceInfo, "10", "Set .pxDoAutoHistory", source_10, target_10);
         ClipboardPage source_11 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_11 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "11", "Set .pxRefObjectKey", source_11, target_11);
pega.setViaPropRef(".pxRefObjectKey"
      , pRef_17
      , myStepPage
      , tools.getParamValue("ReferenceInsKey")
      , "sIY255", false, true);
         actionEpilog(pz_CurrentTraceInfo, "11", "Set .pxRefObjectKey", source_11, target_11);
         ClipboardPage source_12 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_12 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "12", "Set .pxRefObjectClass", source_12, target_12);
pega.setViaPropRef(".pxRefObjectClass"
      , pRef_18
      , myStepPage
      , tools.getParamValue("ReferenceClass")
      , "sIY64", false, true);
         actionEpilog(pz_CurrentTraceInfo, "12", "Set .pxRefObjectClass", source_12, target_12);
         ClipboardPage source_13 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_13 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "13", "Set .pxRefObjectInsName", source_13, target_13);
pega.setViaPropRef(".pxRefObjectInsName"
      , pRef_19
      , myStepPage
      , tools.getParamValue("ReferenceInsName")
      , "sIY", false, true);
         actionEpilog(pz_CurrentTraceInfo, "13", "Set .pxRefObjectInsName", source_13, target_13);
         ClipboardPage source_14 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_14 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "14", "Set .pxRefObjectPageName", source_14, target_14);
pega.setViaPropRef(".pxRefObjectPageName"
      , pRef_20
      , myStepPage
      , tools.getParamValue("ReferencePageName")
      , "sTY", false, true);
         actionEpilog(pz_CurrentTraceInfo, "14", "Set .pxRefObjectPageName", source_14, target_14);
         ClipboardPage source_15 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_15 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "15", "Set .pxFlowName", source_15, target_15);
// The parameter is flowName, in lower camel case. The parameter names are matched exactly as
// written, so its spelling must match what callers pass.
pega.setViaPropRef(".pxFlowName"
      , pRef_21
      , myStepPage
      , tools.getParamValue("flowName")
      , "sIY", false, true);
         actionEpilog(pz_CurrentTraceInfo, "15", "Set .pxFlowName", source_15, target_15);
         ClipboardPage source_16 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_16 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "16", "Set .pxFormName", source_16, target_16);
// The parameter HarnessPurpose is written to pxFormName.
pega.setViaPropRef(".pxFormName"
      , pRef_22
      , myStepPage
      , tools.getParamValue("HarnessPurpose")
      , "sTY", false, true);
         actionEpilog(pz_CurrentTraceInfo, "16", "Set .pxFormName", source_16, target_16);
         ClipboardPage source_17 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_17 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "17", "Set .pxTaskName", source_17, target_17);
pega.setViaPropRef(".pxTaskName"
      , pRef_23
      , myStepPage
      , tools.getParamValue("TaskName")
      , "sTY32", false, true);
         actionEpilog(pz_CurrentTraceInfo, "17", "Set .pxTaskName", source_17, target_17);
         ClipboardPage source_18 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_18 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "18", "Set .pxTaskLabel", source_18, target_18);
pega.setViaPropRef(".pxTaskLabel"
      , pRef_24
      , myStepPage
      , tools.getParamValue("TaskLabel")
      , "sTY128", false, true);
         actionEpilog(pz_CurrentTraceInfo, "18", "Set .pxTaskLabel", source_18, target_18);
         ClipboardPage source_19 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_19 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "19", "Set .pxServiceLevelName", source_19, target_19);
// The parameter ServiceLevelAgreement is written to pxServiceLevelName.
pega.setViaPropRef(".pxServiceLevelName"
      , pRef_25
      , myStepPage
      , tools.getParamValue("ServiceLevelAgreement")
      , "sIY64", false, true);
         actionEpilog(pz_CurrentTraceInfo, "19", "Set .pxServiceLevelName", source_19, target_19);
         ClipboardPage source_20 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_20 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "20", "Set .pxLateExecuteCount", source_20, target_20);
// This writes a literal zero, not a parameter, so every run of this model resets the count on the
// step page, whatever value it held before.
pega.setViaPropRef(".pxLateExecuteCount"
      , pRef_26
      , myStepPage
      , 0
      , "sNY", false, true);
         actionEpilog(pz_CurrentTraceInfo, "20", "Set .pxLateExecuteCount", source_20, target_20);
         ClipboardPage source_21 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_21 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "21", "Set .pyAssignmentStatus", source_21, target_21);
// Steps 21 to 29 copy parameters into py properties. For example, StatusAssign goes to
// pyAssignmentStatus and InterestPageClass goes to pyInterestPageClass.
pega.setViaPropRef(".pyAssignmentStatus"
      , pRef_27
      , myStepPage
      , tools.getParamValue("StatusAssign")
      , "sTN", false, true);
         actionEpilog(pz_CurrentTraceInfo, "21", "Set .pyAssignmentStatus", source_21, target_21);
         ClipboardPage source_22 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_22 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "22", "Set .pyInterestPage", source_22, target_22);
pega.setViaPropRef(".pyInterestPage"
      , pRef_28
      , myStepPage
      , tools.getParamValue("InterestPage")
      , "sTN", false, true);
         actionEpilog(pz_CurrentTraceInfo, "22", "Set .pyInterestPage", source_22, target_22);
         ClipboardPage source_23 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_23 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "23", "Set .pyInterestPageClass", source_23, target_23);
pega.setViaPropRef(".pyInterestPageClass"
      , pRef_29
      , myStepPage
      , tools.getParamValue("InterestPageClass")
      , "sTN", false, true);
         actionEpilog(pz_CurrentTraceInfo, "23", "Set .pyInterestPageClass", source_23, target_23);
         ClipboardPage source_24 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_24 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "24", "Set .pyFlowType", source_24, target_24);
pega.setViaPropRef(".pyFlowType"
      , pRef_30
      , myStepPage
      , tools.getParamValue("flowType")
      , "sTN", false, true);
         actionEpilog(pz_CurrentTraceInfo, "24", "Set .pyFlowType", source_24, target_24);
         ClipboardPage source_25 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_25 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "25", "Set .pyInstructions", source_25, target_25);
pega.setViaPropRef(".pyInstructions"
      , pRef_31
      , myStepPage
      , tools.getParamValue("Instructions")
      , "sTN", false, true);
         actionEpilog(pz_CurrentTraceInfo, "25", "Set .pyInstructions", source_25, target_25);
         ClipboardPage source_26 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_26 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "26", "Set .pyErrorMessage", source_26, target_26);
pega.setViaPropRef(".pyErrorMessage"
      , pRef_32
      , myStepPage
      , tools.getParamValue("ErrorMessage")
      , "sTN", false, true);
         actionEpilog(pz_CurrentTraceInfo, "26", "Set .pyErrorMessage", source_26, target_26);
         ClipboardPage source_27 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_27 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "27", "Set .pyErrorStep", source_27, target_27);
// Steps 27 to 29 take the Problem-prefixed parameters: ProblemFlowStep goes to pyErrorStep,
// ProblemFlowName to pyFlowInError and ProblemFlowStackTrace to pyErrorStackTrace.
pega.setViaPropRef(".pyErrorStep"
      , pRef_33
      , myStepPage
      , tools.getParamValue("ProblemFlowStep")
      , "sTN", false, true);
         actionEpilog(pz_CurrentTraceInfo, "27", "Set .pyErrorStep", source_27, target_27);
         ClipboardPage source_28 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_28 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "28", "Set .pyFlowInError", source_28, target_28);
pega.setViaPropRef(".pyFlowInError"
      , pRef_34
      , myStepPage
      , tools.getParamValue("ProblemFlowName")
      , "sTN", false, true);
         actionEpilog(pz_CurrentTraceInfo, "28", "Set .pyFlowInError", source_28, target_28);
         ClipboardPage source_29 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_29 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "29", "Set .pyErrorStackTrace", source_29, target_29);
pega.setViaPropRef(".pyErrorStackTrace"
      , pRef_35
      , myStepPage
      , tools.getParamValue("ProblemFlowStackTrace")
      , "sTN", false, true);
         actionEpilog(pz_CurrentTraceInfo, "29", "Set .pyErrorStackTrace", source_29, target_29);
         ClipboardPage source_30 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_30 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "30", "Set .pxIsInvestigative", source_30, target_30);
pega.setViaPropRef(".pxIsInvestigative"
      , pRef_36
      , myStepPage
      , tools.getParamValue("IsInvestigative")
      , "sSY", false, true);
         actionEpilog(pz_CurrentTraceInfo, "30", "Set .pxIsInvestigative", source_30, target_30);
         ClipboardPage source_31 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_31 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "31", "Set .pyParentFlowPath", source_31, target_31);
// Here the parameter name and the property name are the same. In the next step the parameter
// pyTopLevelFlow is written to the differently named pxTopLevelFlowName.
pega.setViaPropRef(".pyParentFlowPath"
      , pRef_37
      , myStepPage
      , tools.getParamValue("pyParentFlowPath")
      , "sTN", false, true);
         actionEpilog(pz_CurrentTraceInfo, "31", "Set .pyParentFlowPath", source_31, target_31);
         ClipboardPage source_32 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_32 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "32", "Set .pxTopLevelFlowName", source_32, target_32);
pega.setViaPropRef(".pxTopLevelFlowName"
      , pRef_38
      , myStepPage
      , tools.getParamValue("pyTopLevelFlow")
      , "sTY", false, true);
         actionEpilog(pz_CurrentTraceInfo, "32", "Set .pxTopLevelFlowName", source_32, target_32);
         ClipboardPage source_33 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_33 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "33", "Set .pyDeferCommit", source_33, target_33);
pega.setViaPropRef(".pyDeferCommit"
      , pRef_39
      , myStepPage
      , tools.getParamValue("pyDeferCommit")
      , "sSN", false, true);
         actionEpilog(pz_CurrentTraceInfo, "33", "Set .pyDeferCommit", source_33, target_33);
         ClipboardPage source_34 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_34 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "34", "Set .pyDeferErrors", source_34, target_34);
pega.setViaPropRef(".pyDeferErrors"
      , pRef_40
      , myStepPage
      , tools.getParamValue("pyDeferErrors")
      , "sSN", false, true);
         actionEpilog(pz_CurrentTraceInfo, "34", "Set .pyDeferErrors", source_34, target_34);
         ClipboardPage source_35 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_35 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "35", "Set .pyPerformTaskTime", source_35, target_35);
// Steps 35 to 37 write a literal zero into the three timing properties. Like step 20, they
// overwrite any earlier values.
pega.setViaPropRef(".pyPerformTaskTime"
      , pRef_41
      , myStepPage
      , 0
      , "sNN", false, true);
         actionEpilog(pz_CurrentTraceInfo, "35", "Set .pyPerformTaskTime", source_35, target_35);
         ClipboardPage source_36 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_36 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "36", "Set .pyPerformAssignmentTime", source_36, target_36);
pega.setViaPropRef(".pyPerformAssignmentTime"
      , pRef_42
      , myStepPage
      , 0
      , "sNN", false, true);
         actionEpilog(pz_CurrentTraceInfo, "36", "Set .pyPerformAssignmentTime", source_36, target_36);
         ClipboardPage source_37 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_37 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "37", "Set .pyPerformActionTime", source_37, target_37);
pega.setViaPropRef(".pyPerformActionTime"
      , pRef_43
      , myStepPage
      , 0
      , "sNN", false, true);
         actionEpilog(pz_CurrentTraceInfo, "37", "Set .pyPerformActionTime", source_37, target_37);
         ClipboardPage source_38 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_38 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "38", "Set .pyAccessGroup", source_38, target_38);
// The value is chosen by checking the current application on pxThread. If it is not the empty
// string, the access group is read from the same page; otherwise the empty string is written. For
// example, with no current application the property becomes empty even if pxCurrentAccessGroup
// holds a value. pxThread is looked up twice in this expression.
pega.setViaPropRef(".pyAccessGroup"
      , pRef_44
      , myStepPage
      , ( !pxCurrentApplicationQuery.resolveToString(tools, pega.findPageWithException("pxThread", "Code-Pega-Thread"), 'T').equals("") ? pxCurrentAccessGroupQuery.resolveToString(tools, pega.findPageWithException("pxThread", "Code-Pega-Thread"), 'T') : "" )
      , "sTN", false, true);
         actionEpilog(pz_CurrentTraceInfo, "38", "Set .pyAccessGroup", source_38, target_38);
         ClipboardPage source_39 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_39 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "39", "Set .pxStageID", source_39, target_39);
// The last two steps take the parameters pyStageID and pyStageLabel and write them to pxStageID
// and pxStageLabel.
pega.setViaPropRef(".pxStageID"
      , pRef_47
      , myStepPage
      , tools.getParamValue("pyStageID")
      , "sTY", false, true);
         actionEpilog(pz_CurrentTraceInfo, "39", "Set .pxStageID", source_39, target_39);
         ClipboardPage source_40 = pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target_40 = pega.getScopedStepContextIfPresent("TARGET");
         actionProlog(pz_CurrentTraceInfo, "40", "Set .pxStageLabel", source_40, target_40);
pega.setViaPropRef(".pxStageLabel"
      , pRef_48
      , myStepPage
      , tools.getParamValue("pyStageLabel")
      , "sTY", false, true);
         actionEpilog(pz_CurrentTraceInfo, "40", "Set .pxStageLabel", source_40, target_40);
      } 
      catch (RuntimeException e) {
         // Before the exception leaves, the trace records the end of the failing action with a
         // null second argument. The same exception object is then rethrown unchanged, so callers
         // see the original failure.
         traceActionEnd(pz_CurrentTraceInfo, null, e);
         throw e;
      } 
      finally {
         // Runs after success and after failure alike, so every modelProlog at the start of
         // perform is paired with a modelEpilog.
         modelEpilog(pz_CurrentTraceInfo);
      }
   }

   /**
    * The map has capacity one and holds the single entry added in the static block below.
    * getMetadata returns this one map to every caller, from every instance.
    */
   private static final java.util.Map oMetaData = new java.util.HashMap(1);
   /**
    * A single dependency key, made by joining the rule class and the upper-case rule name with a
    * colon. getUsedRules returns this array itself.
    */
   private static final String[] oDependencies = new String[]{"Rule-Obj-Model:" + "NEWASSIGNMENT"};
   /**
    * A single entry describing the same rule. Its key string is the same one passed to oTraceInfo,
    * so dependency tracking and tracing refer to the rule in the same way.
    */
   private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("NEWASSIGNMENT", "Rule-Obj-Model", "ASSIGN-", false, "".intern() , "Pega-ProcessEngine", "08-01-01", "RULE-OBJ-MODEL ASSIGN- NEWASSIGNMENT #20180713T133119.199 GMT", "!NEWASSIGNMENT", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -661201205)};
   static {
         // The only metadata entry, stored as the string false, not as a Boolean.
         oMetaData.put(".pyCallSuperClassModel", "false");
   }

   /**
    * Returns the shared static map itself, not a copy, so a change made through it would be seen
    * by every instance.
    */
   public java.util.Map getMetadata () {
      return oMetaData;
   }

   /**
    * This lifecycle hook has an empty body. All per-run state is reset in cleanForReuse instead.
    */
   public void fuaInit () {
   }

   /**
    * This lifecycle hook has an empty body as well, and nothing is released here.
    */
   public void fuaDestroy () {
   }

   /**
    * Returns the static array itself, so every call and every instance gets the same one-element
    * array.
    */
   public String[] getUsedRules () {
      return oDependencies;
   }

   /**
    * Returns the static array itself, holding the single DependentRuleInfo built at class load.
    */
   public DependentRuleInfo[] getDependentRuleInfos () {
      return oDependentRuleInfos;
   }

   /**
    * A static method returning a fixed string constant. It does not depend on any instance or on
    * the context.
    */
   public static String getFUAContentHash () {
      return "dc5272d7e623bf04f4ef889688a6e76f";
   }

   /**
    * Returns an interned literal, so every call returns the same String object.
    */
   public String getDefinitionAppliesToClass () {
      return "Assign-".intern() ;
   }

   /**
    * Returns an interned literal, so every call returns the same String object.
    */
   public String getAspect () {
      return "Model".intern() ;
   }

   /**
    * An instance method that returns the shared static trace info. It gives the same result for
    * every instance.
    */
   public RuleTraceInfo getTraceInfoForUnqualifiedVersion () {
      return oTraceInfo;
   }

   /**
    * Builds a new two-element array on every call: the rule set name first, then the rule set
    * version, both taken from the static trace info.
    */
   public static String[] getRuleSetForUnqualifiedVersion () {
      return new String[]{oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()};
   }

   private static final int CODE_CONTINUE = 0;
   private static final int CODE_EXIT_ITERATION = 1;
   private static final int CODE_EXIT_MODEL = 2;
   /**
    * Set at the start of each perform from tools.getStepPage() and set back to null by
    * cleanForReuse, so it refers to a page only while it is set for a run.
    */
   private ClipboardPage myStepPage;

   /**
    * Binds both tools and pega to the same context object and clears the per-run fields, so
    * nothing from an earlier run carries over. A reused instance must go through this method
    * before perform; otherwise tools and pega still point at the old context.
    */
   public void cleanForReuse (PegaAPI aContext) {
      tools = aContext;
      pega = aContext;
      myStepPage = null;
      pz_CurrentRuleKey = "";
   }

   /**
    * Package-private. It starts as the interned empty string and is set back to the empty string
    * by every cleanForReuse.
    */
   String pz_CurrentRuleKey = "".intern() ;

   /**
    * Each property reference is a four-element array with the property name at index 2 and empty
    * strings in the other slots. It is passed to setViaPropRef together with the same name written
    * as a dotted string. The numbers in the names do not follow the step numbers: pRef_4, for
    * example, is used by step 3, and pRef_44 by step 38.
    */
   public static final String[] pRef_39 = new String[]{"", "", "pyDeferCommit".intern() , ""};
   public static final String[] pRef_16 = new String[]{"", "", "pxDoAutoHistory".intern() , ""};
   public static final String[] pRef_24 = new String[]{"", "", "pxTaskLabel".intern() , ""};
   public static final String[] pRef_38 = new String[]{"", "", "pxTopLevelFlowName".intern() , ""};
   public static final String[] pRef_34 = new String[]{"", "", "pyFlowInError".intern() , ""};
   public static final String[] pRef_28 = new String[]{"", "", "pyInterestPage".intern() , ""};
   public static final String[] pRef_33 = new String[]{"", "", "pyErrorStep".intern() , ""};
   public static final String[] pRef_11 = new String[]{"", "", "pxApplicationLabel".intern() , ""};
   public static final String[] pRef_36 = new String[]{"", "", "pxIsInvestigative".intern() , ""};
   public static final String[] pRef_17 = new String[]{"", "", "pxRefObjectKey".intern() , ""};
   public static final String[] pRef_25 = new String[]{"", "", "pxServiceLevelName".intern() , ""};
   public static final String[] pRef_27 = new String[]{"", "", "pyAssignmentStatus".intern() , ""};
   public static final String[] pRef_41 = new String[]{"", "", "pyPerformTaskTime".intern() , ""};
   public static final String[] pRef_43 = new String[]{"", "", "pyPerformActionTime".intern() , ""};
   public static final String[] pRef_9 = new String[]{"", "", "pxApplicationVersion".intern() , ""};
   public static final String[] pRef_13 = new String[]{"", "", "pxAssignDateTime".intern() , ""};
   public static final String[] pRef_37 = new String[]{"", "", "pyParentFlowPath".intern() , ""};
   public static final String[] pRef_23 = new String[]{"", "", "pxTaskName".intern() , ""};
   public static final String[] pRef_35 = new String[]{"", "", "pyErrorStackTrace".intern() , ""};
   public static final String[] pRef_1 = new String[]{"", "", "pxCreateDateTime".intern() , ""};
   public static final String[] pRef_18 = new String[]{"", "", "pxRefObjectClass".intern() , ""};
   public static final String[] pRef_19 = new String[]{"", "", "pxRefObjectInsName".intern() , ""};
   public static final String[] pRef_32 = new String[]{"", "", "pyErrorMessage".intern() , ""};
   public static final String[] pRef_21 = new String[]{"", "", "pxFlowName".intern() , ""};
   public static final String[] pRef_29 = new String[]{"", "", "pyInterestPageClass".intern() , ""};
   public static final String[] pRef_40 = new String[]{"", "", "pyDeferErrors".intern() , ""};
   public static final String[] pRef_31 = new String[]{"", "", "pyInstructions".intern() , ""};
   public static final String[] pRef_42 = new String[]{"", "", "pyPerformAssignmentTime".intern() , ""};
   public static final String[] pRef_48 = new String[]{"", "", "pxStageLabel".intern() , ""};
   public static final String[] pRef_30 = new String[]{"", "", "pyFlowType".intern() , ""};
   public static final String[] pRef_20 = new String[]{"", "", "pxRefObjectPageName".intern() , ""};
   public static final String[] pRef_6 = new String[]{"", "", "pxCreateSystemID".intern() , ""};
   public static final String[] pRef_44 = new String[]{"", "", "pyAccessGroup".intern() , ""};
   public static final String[] pRef_22 = new String[]{"", "", "pxFormName".intern() , ""};
   public static final String[] pRef_7 = new String[]{"", "", "pxApplication".intern() , ""};
   public static final String[] pRef_26 = new String[]{"", "", "pxLateExecuteCount".intern() , ""};
   public static final String[] pRef_47 = new String[]{"", "", "pxStageID".intern() , ""};
   public static final String[] pRef_15 = new String[]{"", "", "pxTimeFlowStarted".intern() , ""};
   public static final String[] pRef_2 = new String[]{"", "", "pxCreateOperator".intern() , ""};
   public static final String[] pRef_4 = new String[]{"", "", "pxCreateOpName".intern() , ""};
 
   /**
    * Each query is built once per class and names one scalar property. perform resolves each one
    * against a page it passes at call time, so one query can serve any page. pxCreateDateTimeQuery
    * is the only one resolved against myStepPage, and the only one given the 'M' flag; the others
    * use 'T'.
    */
   private static final ScalarValueQuery pyLabelQuery = FUAUtil.createQueryBuilder().scalarProperty("pyLabel").buildScalarValueQuery();
   private static final ScalarValueQuery pyUserNameQuery = FUAUtil.createQueryBuilder().scalarProperty("pyUserName").buildScalarValueQuery();
   private static final ScalarValueQuery pxCurrentApplicationVersionQuery = FUAUtil.createQueryBuilder().scalarProperty("pxCurrentApplicationVersion").buildScalarValueQuery();
   private static final ScalarValueQuery pxCreateDateTimeQuery = FUAUtil.createQueryBuilder().scalarProperty("pxCreateDateTime").buildScalarValueQuery();
   private static final ScalarValueQuery pyUserIdentifierQuery = FUAUtil.createQueryBuilder().scalarProperty("pyUserIdentifier").buildScalarValueQuery();
   private static final ScalarValueQuery pxCurrentApplicationNameQuery = FUAUtil.createQueryBuilder().scalarProperty("pxCurrentApplicationName").buildScalarValueQuery();
   private static final ScalarValueQuery pxCurrentApplicationQuery = FUAUtil.createQueryBuilder().scalarProperty("pxCurrentApplication").buildScalarValueQuery();
   private static final ScalarValueQuery pxCurrentAccessGroupQuery = FUAUtil.createQueryBuilder().scalarProperty("pxCurrentAccessGroup").buildScalarValueQuery();
   /**
    * One static trace info shared by every instance. perform passes it to every prolog and epilog,
    * and the getters expose it and its rule set name and version.
    */
   private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-OBJ-MODEL ASSIGN- NEWASSIGNMENT #20180713T133119.199 GMT", "Assign- NewAssignment", "Pega-ProcessEngine", "08-01-01", "20180713T133119.199 GMT");
}
