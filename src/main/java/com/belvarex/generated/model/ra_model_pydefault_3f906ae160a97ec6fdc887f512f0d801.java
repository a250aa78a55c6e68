/*
 * Writes a fixed set of default property values onto the current step page for a
 * Rule-Obj-FlowAction definition. The values are written as 63 numbered steps that run in order
 * inside perform. Each step looks up the SOURCE and TARGET scoped contexts, hands them to
 * actionProlog, writes one value through setViaPropRef using a static pre-split path array (a
 * pRef_ field), and closes with actionEpilog. Step 45 instead merges a new Rule-HTML-Section page
 * into the page reached by the prebuilt pyIncludedRuleXmlQuery. The context given to the
 * constructor or to cleanForReuse is stored in both tools and pega and must be in place before
 * perform runs. The remaining methods return static descriptive data: metadata, dependencies, the
 * content hash, the class the definition applies to, and trace info.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;

/*
 * Ruleset         : Pega-UIDesign.08-01-01
 * Content Hash    : bdb740b7d1717ba9f80311eb8903f75f
 * RULE-OBJ-MODEL RULE-OBJ-FLOWACTION PYDEFAULT #20180713T133941.238 GMT
 */
public class ra_model_pydefault_3f906ae160a97ec6fdc887f512f0d801 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {
    private static final com.lanritec.belvarex.priv.LogHelper oLog  = new com.lanritec.belvarex.priv.LogHelper("Rule_Obj_Model.pyDefault.Rule_Obj_FlowAction.Model");

    /**
     * Delegates to cleanForReuse, so a new instance and a recycled one start from the same state.
     * Both context fields hold aContext, there is no step page, and the rule key is empty.
     */
    public ra_model_pydefault_3f906ae160a97ec6fdc887f512f0d801(com.lanritec.belvarex.priv.PegaAPI aContext) {
        cleanForReuse(aContext);
    }


    /**
     * Runs every step in order against the page returned by tools.getStepPage(). There is no
     * branching, so each call writes the same values in the same order. A RuntimeException from
     * any step skips the remaining steps and that step's actionEpilog, is reported through
     * traceActionEnd and is rethrown. modelEpilog runs in every case, including after an Error,
     * which the catch does not see.
     */
    public void perform() {
        com.lanritec.belvarex.pub.util.HashStringMap oTraceModelInfo = new com.lanritec.belvarex.pub.util.HashStringMap();
        oTraceModelInfo.putString("pxObjClass","Rule-Obj-Model");
        // Local alias for the shared static trace descriptor. Every prolog, epilog and
        // trace-enabled check in this method receives this same object.
        com.lanritec.belvarex.priv.tracer.RuleTraceInfo oTIA = oTraceInfo;
        // modelProlog is called before the try block, so it is paired with modelEpilog in finally
        // only when it returns normally. If modelProlog itself throws, modelEpilog is not run and
        // no step executes.
        pega.modelProlog(oTIA);

        // Tracing counts as on if any one of the four event names is enabled. For example,
        // enabling only Action End still makes traceData true, and enabling none of the four makes
        // it false.
        boolean traceData = (pega.isTraceEnabled("Data Transform Begin", oTIA)     || pega.isTraceEnabled("Data Transform End", oTIA)     || pega.isTraceEnabled("Action Begin", oTIA)     || pega.isTraceEnabled("Action End", oTIA))    ;
        // Set once per call, before the first step runs.
        this.setDataTransformBeingTraced(traceData);
        // Captured once before the steps. Every setViaPropRef and the step-45 query resolve
        // against this page, so all 63 steps write to the same page. The field keeps this
        // reference after perform returns, until cleanForReuse clears it.
        myStepPage  = tools.getStepPage();
        try {


    

// Step 1 shows the shape every step follows. The SOURCE and TARGET pages are looked up afresh for
// each step, but they only reach actionProlog and actionEpilog; the write itself never uses them.
ClipboardPage srceActionSrcPyExpressionCalculation = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyExpressionCalculation = pega.getScopedStepContextIfPresent("TARGET");
// The step number is passed as a string and the label as the readable path. Both are used only by
// the tracing hooks, so renumbering or relabelling a step does not change what is written.
actionProlog(oTIA,"1","Set .pyExpressionCalculation", srceActionSrcPyExpressionCalculation, trgetActionTrgtPyExpressionCalculation);
// The arguments are, in order: the dotted path, its pre-split form, the page written to, the
// value, a type code string, and two flags. Every step passes false for the first flag; the second
// is true in every step except step 49.
pega.setViaPropRef( ".pyExpressionCalculation", pRef_1, myStepPage, "false",  "sSN", false, true );
actionEpilog(oTIA,"1","Set .pyExpressionCalculation", srceActionSrcPyExpressionCalculation, trgetActionTrgtPyExpressionCalculation);



ClipboardPage srceActionSrcPyClientValidation = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyClientValidation = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"2","Set .pyClientValidation", srceActionSrcPyClientValidation, trgetActionTrgtPyClientValidation);
pega.setViaPropRef( ".pyClientValidation", pRef_2, myStepPage, "false",  "sSN", false, true );
actionEpilog(oTIA,"2","Set .pyClientValidation", srceActionSrcPyClientValidation, trgetActionTrgtPyClientValidation);



ClipboardPage srceActionSrcPyJavaGenerateAPIVersion = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyJavaGenerateAPIVersion = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"3","Set .pyJavaGenerateAPIVersion", srceActionSrcPyJavaGenerateAPIVersion, trgetActionTrgtPyJavaGenerateAPIVersion);
// The value is the text 04-02, passed as a string literal, so it is not treated as a number and
// the leading zero is kept. The same code string stN also appears in steps 22, 30, 42, 50 and 51.
pega.setViaPropRef( ".pyJavaGenerateAPIVersion", pRef_3, myStepPage, "04-02",  "stN", false, true );
actionEpilog(oTIA,"3","Set .pyJavaGenerateAPIVersion", srceActionSrcPyJavaGenerateAPIVersion, trgetActionTrgtPyJavaGenerateAPIVersion);



ClipboardPage srceActionSrcPyActionName = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyActionName = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"4","Set .pyActionName", srceActionSrcPyActionName, trgetActionTrgtPyActionName);
// Step 4 is the first of many steps that pass an empty string as the value with the code string
// sTN.
pega.setViaPropRef( ".pyActionName", pRef_4, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"4","Set .pyActionName", srceActionSrcPyActionName, trgetActionTrgtPyActionName);



ClipboardPage srceActionSrcPyLocalActionActivity = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyLocalActionActivity = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"5","Set .pyLocalActionActivity", srceActionSrcPyLocalActionActivity, trgetActionTrgtPyLocalActionActivity);
pega.setViaPropRef( ".pyLocalActionActivity", pRef_5, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"5","Set .pyLocalActionActivity", srceActionSrcPyLocalActionActivity, trgetActionTrgtPyLocalActionActivity);



ClipboardPage srceActionSrcPyActionTransformRule = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyActionTransformRule = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"6","Set .pyActionTransformRule", srceActionSrcPyActionTransformRule, trgetActionTrgtPyActionTransformRule);
pega.setViaPropRef( ".pyActionTransformRule", pRef_6, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"6","Set .pyActionTransformRule", srceActionSrcPyActionTransformRule, trgetActionTrgtPyActionTransformRule);



ClipboardPage srceActionSrcPyPreProcessingTransformRule = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyPreProcessingTransformRule = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"7","Set .pyPreProcessingTransformRule", srceActionSrcPyPreProcessingTransformRule, trgetActionTrgtPyPreProcessingTransformRule);
pega.setViaPropRef( ".pyPreProcessingTransformRule", pRef_7, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"7","Set .pyPreProcessingTransformRule", srceActionSrcPyPreProcessingTransformRule, trgetActionTrgtPyPreProcessingTransformRule);



ClipboardPage srceActionSrcPyPreProcessingActivity = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyPreProcessingActivity = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"8","Set .pyPreProcessingActivity", srceActionSrcPyPreProcessingActivity, trgetActionTrgtPyPreProcessingActivity);
pega.setViaPropRef( ".pyPreProcessingActivity", pRef_8, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"8","Set .pyPreProcessingActivity", srceActionSrcPyPreProcessingActivity, trgetActionTrgtPyPreProcessingActivity);



ClipboardPage srceActionSrcPyHTMLReference = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyHTMLReference = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"9","Set .pyHTMLReference", srceActionSrcPyHTMLReference, trgetActionTrgtPyHTMLReference);
pega.setViaPropRef( ".pyHTMLReference", pRef_9, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"9","Set .pyHTMLReference", srceActionSrcPyHTMLReference, trgetActionTrgtPyHTMLReference);



ClipboardPage srceActionSrcPyValidateActivity = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyValidateActivity = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"10","Set .pyValidateActivity", srceActionSrcPyValidateActivity, trgetActionTrgtPyValidateActivity);
pega.setViaPropRef( ".pyValidateActivity", pRef_10, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"10","Set .pyValidateActivity", srceActionSrcPyValidateActivity, trgetActionTrgtPyValidateActivity);



ClipboardPage srceActionSrcPyActionPrivilegeListPyPrivilegeClass = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyActionPrivilegeListPyPrivilegeClass = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"11","Set .pyActionPrivilegeList(1).pyPrivilegeClass", srceActionSrcPyActionPrivilegeListPyPrivilegeClass, trgetActionTrgtPyActionPrivilegeListPyPrivilegeClass);
// A one-level list path. pRef_11 splits .pyActionPrivilegeList(1).pyPrivilegeClass into
// pyActionPrivilegeList with subscript "1", followed by pyPrivilegeClass with an empty subscript.
// The subscript is stored as the string "1", not as an int.
pega.setViaPropRef( ".pyActionPrivilegeList(1).pyPrivilegeClass", pRef_11, myStepPage, "",  "sIN", false, true );
actionEpilog(oTIA,"11","Set .pyActionPrivilegeList(1).pyPrivilegeClass", srceActionSrcPyActionPrivilegeListPyPrivilegeClass, trgetActionTrgtPyActionPrivilegeListPyPrivilegeClass);



ClipboardPage srceActionSrcPyActionPrivilegeListPyPrivilegeName = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyActionPrivilegeListPyPrivilegeName = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"12","Set .pyActionPrivilegeList(1).pyPrivilegeName", srceActionSrcPyActionPrivilegeListPyPrivilegeName, trgetActionTrgtPyActionPrivilegeListPyPrivilegeName);
pega.setViaPropRef( ".pyActionPrivilegeList(1).pyPrivilegeName", pRef_12, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"12","Set .pyActionPrivilegeList(1).pyPrivilegeName", srceActionSrcPyActionPrivilegeListPyPrivilegeName, trgetActionTrgtPyActionPrivilegeListPyPrivilegeName);



ClipboardPage srceActionSrcPyActionWhensListPyWhenName = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyActionWhensListPyWhenName = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"13","Set .pyActionWhensList(1).pyWhenName", srceActionSrcPyActionWhensListPyWhenName, trgetActionTrgtPyActionWhensListPyWhenName);
pega.setViaPropRef( ".pyActionWhensList(1).pyWhenName", pRef_13, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"13","Set .pyActionWhensList(1).pyWhenName", srceActionSrcPyActionWhensListPyWhenName, trgetActionTrgtPyActionWhensListPyWhenName);



ClipboardPage srceActionSrcPyCost = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyCost = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"14","Set .pyCost", srceActionSrcPyCost, trgetActionTrgtPyCost);
// pyCost shares the code string sIN with steps 11 and 53. Step 53 is the only one of the three
// that passes a non-empty value.
pega.setViaPropRef( ".pyCost", pRef_14, myStepPage, "",  "sIN", false, true );
actionEpilog(oTIA,"14","Set .pyCost", srceActionSrcPyCost, trgetActionTrgtPyCost);



ClipboardPage srceActionSrcPyActionInstructions = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyActionInstructions = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"15","Set .pyActionInstructions", srceActionSrcPyActionInstructions, trgetActionTrgtPyActionInstructions);
pega.setViaPropRef( ".pyActionInstructions", pRef_15, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"15","Set .pyActionInstructions", srceActionSrcPyActionInstructions, trgetActionTrgtPyActionInstructions);



ClipboardPage srceActionSrcPyActionInstructionsCaption = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyActionInstructionsCaption = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"16","Set .pyActionInstructionsCaption", srceActionSrcPyActionInstructionsCaption, trgetActionTrgtPyActionInstructionsCaption);
// The caption is written as the text Instructions, while step 15 passes an empty string for the
// instructions property itself.
pega.setViaPropRef( ".pyActionInstructionsCaption", pRef_16, myStepPage, "Instructions",  "sTN", false, true );
actionEpilog(oTIA,"16","Set .pyActionInstructionsCaption", srceActionSrcPyActionInstructionsCaption, trgetActionTrgtPyActionInstructionsCaption);



ClipboardPage srceActionSrcPyNextAssignment = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyNextAssignment = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"17","Set .pyNextAssignment", srceActionSrcPyNextAssignment, trgetActionTrgtPyNextAssignment);
// This step passes the Java boolean literal true. Steps 27, 46 and 48 pass the string "true" with
// the same code string, so the two forms differ in argument type and should not be swapped without
// checking how setViaPropRef treats each.
pega.setViaPropRef( ".pyNextAssignment", pRef_17, myStepPage, true,  "sSN", false, true );
actionEpilog(oTIA,"17","Set .pyNextAssignment", srceActionSrcPyNextAssignment, trgetActionTrgtPyNextAssignment);



ClipboardPage srceActionSrcPyNextAssignmentCover = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyNextAssignmentCover = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"18","Set .pyNextAssignmentCover", srceActionSrcPyNextAssignmentCover, trgetActionTrgtPyNextAssignmentCover);
pega.setViaPropRef( ".pyNextAssignmentCover", pRef_18, myStepPage, "",  "sSN", false, true );
actionEpilog(oTIA,"18","Set .pyNextAssignmentCover", srceActionSrcPyNextAssignmentCover, trgetActionTrgtPyNextAssignmentCover);



ClipboardPage srceActionSrcPyNextAssignmentFlow = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyNextAssignmentFlow = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"19","Set .pyNextAssignmentFlow", srceActionSrcPyNextAssignmentFlow, trgetActionTrgtPyNextAssignmentFlow);
pega.setViaPropRef( ".pyNextAssignmentFlow", pRef_19, myStepPage, "",  "sSN", false, true );
actionEpilog(oTIA,"19","Set .pyNextAssignmentFlow", srceActionSrcPyNextAssignmentFlow, trgetActionTrgtPyNextAssignmentFlow);



ClipboardPage srceActionSrcPyNextAssignmentWorkBasket = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyNextAssignmentWorkBasket = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"20","Set .pyNextAssignmentWorkBasket", srceActionSrcPyNextAssignmentWorkBasket, trgetActionTrgtPyNextAssignmentWorkBasket);
pega.setViaPropRef( ".pyNextAssignmentWorkBasket", pRef_20, myStepPage, "",  "sSN", false, true );
actionEpilog(oTIA,"20","Set .pyNextAssignmentWorkBasket", srceActionSrcPyNextAssignmentWorkBasket, trgetActionTrgtPyNextAssignmentWorkBasket);



ClipboardPage srceActionSrcPyConfirmHarness = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyConfirmHarness = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"21","Set .pyConfirmHarness", srceActionSrcPyConfirmHarness, trgetActionTrgtPyConfirmHarness);
// pyConfirmHarness receives the text Confirm.
pega.setViaPropRef( ".pyConfirmHarness", pRef_21, myStepPage, "Confirm",  "sTN", false, true );
actionEpilog(oTIA,"21","Set .pyConfirmHarness", srceActionSrcPyConfirmHarness, trgetActionTrgtPyConfirmHarness);



ClipboardPage srceActionSrcPyUsedAs = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyUsedAs = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"22","Set .pyUsedAs", srceActionSrcPyUsedAs, trgetActionTrgtPyUsedAs);
// The value LOCALANDCONNECTOR is written exactly as shown, in upper case.
pega.setViaPropRef( ".pyUsedAs", pRef_22, myStepPage, "LOCALANDCONNECTOR",  "stN", false, true );
actionEpilog(oTIA,"22","Set .pyUsedAs", srceActionSrcPyUsedAs, trgetActionTrgtPyUsedAs);



ClipboardPage srceActionSrcPyLocalActionActivityParamsPyTempPlaceHolder = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyLocalActionActivityParamsPyTempPlaceHolder = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"23","Set .pyLocalActionActivityParams.pyTempPlaceHolder", srceActionSrcPyLocalActionActivityParamsPyTempPlaceHolder, trgetActionTrgtPyLocalActionActivityParamsPyTempPlaceHolder);
// Writes a placeholder into a params page. pRef_23 holds pyLocalActionActivityParams with an empty
// subscript, followed by pyTempPlaceHolder, which means an embedded page rather than a list
// element. Steps 24, 25, 26, 35 and 54 write the same literal, TempPlaceHolder, with the same code
// string s?N into their own params pages.
pega.setViaPropRef( ".pyLocalActionActivityParams.pyTempPlaceHolder", pRef_23, myStepPage, "TempPlaceHolder",  "s?N", false, true );
actionEpilog(oTIA,"23","Set .pyLocalActionActivityParams.pyTempPlaceHolder", srceActionSrcPyLocalActionActivityParamsPyTempPlaceHolder, trgetActionTrgtPyLocalActionActivityParamsPyTempPlaceHolder);



ClipboardPage srceActionSrcPyPreProcessingActivityParamsPyTempPlaceHolder = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyPreProcessingActivityParamsPyTempPlaceHolder = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"24","Set .pyPreProcessingActivityParams.pyTempPlaceHolder", srceActionSrcPyPreProcessingActivityParamsPyTempPlaceHolder, trgetActionTrgtPyPreProcessingActivityParamsPyTempPlaceHolder);
pega.setViaPropRef( ".pyPreProcessingActivityParams.pyTempPlaceHolder", pRef_24, myStepPage, "TempPlaceHolder",  "s?N", false, true );
actionEpilog(oTIA,"24","Set .pyPreProcessingActivityParams.pyTempPlaceHolder", srceActionSrcPyPreProcessingActivityParamsPyTempPlaceHolder, trgetActionTrgtPyPreProcessingActivityParamsPyTempPlaceHolder);



ClipboardPage srceActionSrcPyLocalActionTransformRuleParamsPyTempPlaceHolder = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyLocalActionTransformRuleParamsPyTempPlaceHolder = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"25","Set .pyLocalActionTransformRuleParams.pyTempPlaceHolder", srceActionSrcPyLocalActionTransformRuleParamsPyTempPlaceHolder, trgetActionTrgtPyLocalActionTransformRuleParamsPyTempPlaceHolder);
pega.setViaPropRef( ".pyLocalActionTransformRuleParams.pyTempPlaceHolder", pRef_25, myStepPage, "TempPlaceHolder",  "s?N", false, true );
actionEpilog(oTIA,"25","Set .pyLocalActionTransformRuleParams.pyTempPlaceHolder", srceActionSrcPyLocalActionTransformRuleParamsPyTempPlaceHolder, trgetActionTrgtPyLocalActionTransformRuleParamsPyTempPlaceHolder);



ClipboardPage srceActionSrcPyPreProcessingTransformRuleParamsPyTempPlaceHolder = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyPreProcessingTransformRuleParamsPyTempPlaceHolder = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"26","Set .pyPreProcessingTransformRuleParams.pyTempPlaceHolder", srceActionSrcPyPreProcessingTransformRuleParamsPyTempPlaceHolder, trgetActionTrgtPyPreProcessingTransformRuleParamsPyTempPlaceHolder);
pega.setViaPropRef( ".pyPreProcessingTransformRuleParams.pyTempPlaceHolder", pRef_26, myStepPage, "TempPlaceHolder",  "s?N", false, true );
actionEpilog(oTIA,"26","Set .pyPreProcessingTransformRuleParams.pyTempPlaceHolder", srceActionSrcPyPreProcessingTransformRuleParamsPyTempPlaceHolder, trgetActionTrgtPyPreProcessingTransformRuleParamsPyTempPlaceHolder);



ClipboardPage srceActionSrcPyAutoHelp = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyAutoHelp = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"27","Set .pyAutoHelp", srceActionSrcPyAutoHelp, trgetActionTrgtPyAutoHelp);
// pyAutoHelp receives the string "true". The code string sSN is also paired with "false" in steps
// 1, 2, 34, 40, 47, 52, 60, 61 and 63, and with an empty string in steps 18 to 20 and 41.
pega.setViaPropRef( ".pyAutoHelp", pRef_27, myStepPage, "true",  "sSN", false, true );
actionEpilog(oTIA,"27","Set .pyAutoHelp", srceActionSrcPyAutoHelp, trgetActionTrgtPyAutoHelp);



ClipboardPage srceActionSrcPyHelpText = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyHelpText = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"28","Set .pyHelpText", srceActionSrcPyHelpText, trgetActionTrgtPyHelpText);
pega.setViaPropRef( ".pyHelpText", pRef_28, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"28","Set .pyHelpText", srceActionSrcPyHelpText, trgetActionTrgtPyHelpText);



ClipboardPage srceActionSrcPyHelpStream = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyHelpStream = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"29","Set .pyHelpStream", srceActionSrcPyHelpStream, trgetActionTrgtPyHelpStream);
pega.setViaPropRef( ".pyHelpStream", pRef_29, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"29","Set .pyHelpStream", srceActionSrcPyHelpStream, trgetActionTrgtPyHelpStream);



ClipboardPage srceActionSrcPyHelpType = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyHelpType = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"30","Set .pyHelpType", srceActionSrcPyHelpType, trgetActionTrgtPyHelpType);
pega.setViaPropRef( ".pyHelpType", pRef_30, myStepPage, "",  "stN", false, true );
actionEpilog(oTIA,"30","Set .pyHelpType", srceActionSrcPyHelpType, trgetActionTrgtPyHelpType);



ClipboardPage srceActionSrcPyStreamType = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyStreamType = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"31","Set .pyStreamType", srceActionSrcPyStreamType, trgetActionTrgtPyStreamType);
pega.setViaPropRef( ".pyStreamType", pRef_31, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"31","Set .pyStreamType", srceActionSrcPyStreamType, trgetActionTrgtPyStreamType);



ClipboardPage srceActionSrcPySectionReference = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPySectionReference = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"32","Set .pySectionReference", srceActionSrcPySectionReference, trgetActionTrgtPySectionReference);
pega.setViaPropRef( ".pySectionReference", pRef_32, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"32","Set .pySectionReference", srceActionSrcPySectionReference, trgetActionTrgtPySectionReference);



ClipboardPage srceActionSrcPySectionReferencePage = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPySectionReferencePage = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"33","Set .pySectionReferencePage", srceActionSrcPySectionReferencePage, trgetActionTrgtPySectionReferencePage);
pega.setViaPropRef( ".pySectionReferencePage", pRef_33, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"33","Set .pySectionReferencePage", srceActionSrcPySectionReferencePage, trgetActionTrgtPySectionReferencePage);



ClipboardPage srceActionSrcPySectionReferencePassParamPage = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPySectionReferencePassParamPage = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"34","Set .pySectionReferencePassParamPage", srceActionSrcPySectionReferencePassParamPage, trgetActionTrgtPySectionReferencePassParamPage);
// This is the only sSN write among the pySectionReference properties written by steps 32 to 39;
// the rest use sTN or s?N.
pega.setViaPropRef( ".pySectionReferencePassParamPage", pRef_34, myStepPage, "false",  "sSN", false, true );
actionEpilog(oTIA,"34","Set .pySectionReferencePassParamPage", srceActionSrcPySectionReferencePassParamPage, trgetActionTrgtPySectionReferencePassParamPage);



ClipboardPage srceActionSrcPySectionReferenceParamsPyTempPlaceHolder = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPySectionReferenceParamsPyTempPlaceHolder = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"35","Set .pySectionReferenceParams.pyTempPlaceHolder", srceActionSrcPySectionReferenceParamsPyTempPlaceHolder, trgetActionTrgtPySectionReferenceParamsPyTempPlaceHolder);
pega.setViaPropRef( ".pySectionReferenceParams.pyTempPlaceHolder", pRef_35, myStepPage, "TempPlaceHolder",  "s?N", false, true );
actionEpilog(oTIA,"35","Set .pySectionReferenceParams.pyTempPlaceHolder", srceActionSrcPySectionReferenceParamsPyTempPlaceHolder, trgetActionTrgtPySectionReferenceParamsPyTempPlaceHolder);



ClipboardPage srceActionSrcPySectionReferenceRefreshWhen = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPySectionReferenceRefreshWhen = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"36","Set .pySectionReferenceRefreshWhen", srceActionSrcPySectionReferenceRefreshWhen, trgetActionTrgtPySectionReferenceRefreshWhen);
pega.setViaPropRef( ".pySectionReferenceRefreshWhen", pRef_36, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"36","Set .pySectionReferenceRefreshWhen", srceActionSrcPySectionReferenceRefreshWhen, trgetActionTrgtPySectionReferenceRefreshWhen);



ClipboardPage srceActionSrcPySectionReferencePrivilegeView = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPySectionReferencePrivilegeView = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"37","Set .pySectionReferencePrivilegeView", srceActionSrcPySectionReferencePrivilegeView, trgetActionTrgtPySectionReferencePrivilegeView);
pega.setViaPropRef( ".pySectionReferencePrivilegeView", pRef_37, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"37","Set .pySectionReferencePrivilegeView", srceActionSrcPySectionReferencePrivilegeView, trgetActionTrgtPySectionReferencePrivilegeView);



ClipboardPage srceActionSrcPySectionReferencePrivilegeUpdate = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPySectionReferencePrivilegeUpdate = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"38","Set .pySectionReferencePrivilegeUpdate", srceActionSrcPySectionReferencePrivilegeUpdate, trgetActionTrgtPySectionReferencePrivilegeUpdate);
pega.setViaPropRef( ".pySectionReferencePrivilegeUpdate", pRef_38, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"38","Set .pySectionReferencePrivilegeUpdate", srceActionSrcPySectionReferencePrivilegeUpdate, trgetActionTrgtPySectionReferencePrivilegeUpdate);



ClipboardPage srceActionSrcPySectionReferenceDisplayWhen = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPySectionReferenceDisplayWhen = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"39","Set .pySectionReferenceDisplayWhen", srceActionSrcPySectionReferenceDisplayWhen, trgetActionTrgtPySectionReferenceDisplayWhen);
pega.setViaPropRef( ".pySectionReferenceDisplayWhen", pRef_39, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"39","Set .pySectionReferenceDisplayWhen", srceActionSrcPySectionReferenceDisplayWhen, trgetActionTrgtPySectionReferenceDisplayWhen);



ClipboardPage srceActionSrcPySectionsPySectionBodyPyDragDrop = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPySectionsPySectionBodyPyDragDrop = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"40","Set .pySections(1).pySectionBody(1).pyDragDrop", srceActionSrcPySectionsPySectionBodyPyDragDrop, trgetActionTrgtPySectionsPySectionBodyPyDragDrop);
// Steps 40, 41, 44, 45 and 46 all address the first pySectionBody entry of the first pySections
// entry. pRef_40 shows the two-level form: pySections, "1", pySectionBody, "1", pyDragDrop, "".
pega.setViaPropRef( ".pySections(1).pySectionBody(1).pyDragDrop", pRef_40, myStepPage, "false",  "sSN", false, true );
actionEpilog(oTIA,"40","Set .pySections(1).pySectionBody(1).pyDragDrop", srceActionSrcPySectionsPySectionBodyPyDragDrop, trgetActionTrgtPySectionsPySectionBodyPyDragDrop);



ClipboardPage srceActionSrcPySectionsPySectionBodyPySectionBodyElementsPyRequired = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPySectionsPySectionBodyPySectionBodyElementsPyRequired = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"41","Set .pySections(1).pySectionBody(1).pySectionBodyElements(1).pyRequired", srceActionSrcPySectionsPySectionBodyPySectionBodyElementsPyRequired, trgetActionTrgtPySectionsPySectionBodyPySectionBodyElementsPyRequired);
// Three list levels deep, so pRef_41 has ten entries: the two leading blanks, then four name and
// subscript pairs, ending with pyRequired and an empty subscript.
pega.setViaPropRef( ".pySections(1).pySectionBody(1).pySectionBodyElements(1).pyRequired", pRef_41, myStepPage, "",  "sSN", false, true );
actionEpilog(oTIA,"41","Set .pySections(1).pySectionBody(1).pySectionBodyElements(1).pyRequired", srceActionSrcPySectionsPySectionBodyPySectionBodyElementsPyRequired, trgetActionTrgtPySectionsPySectionBodyPySectionBodyElementsPyRequired);



ClipboardPage srceActionSrcPySectionsPyPageContext = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPySectionsPyPageContext = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"42","Set .pySections(1).pyPageContext", srceActionSrcPySectionsPyPageContext, trgetActionTrgtPySectionsPyPageContext);
// pySections(1).pyPageContext is set to the text none, with the code string stN.
pega.setViaPropRef( ".pySections(1).pyPageContext", pRef_42, myStepPage, "none",  "stN", false, true );
actionEpilog(oTIA,"42","Set .pySections(1).pyPageContext", srceActionSrcPySectionsPyPageContext, trgetActionTrgtPySectionsPyPageContext);



ClipboardPage srceActionSrcPySectionsPyTitle = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPySectionsPyTitle = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"43","Set .pySections(1).pyTitle", srceActionSrcPySectionsPyTitle, trgetActionTrgtPySectionsPyTitle);
pega.setViaPropRef( ".pySections(1).pyTitle", pRef_43, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"43","Set .pySections(1).pyTitle", srceActionSrcPySectionsPyTitle, trgetActionTrgtPySectionsPyTitle);



ClipboardPage srceActionSrcPySectionsPySectionBodyPyBodyType = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPySectionsPySectionBodyPyBodyType = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"44","Set .pySections(1).pySectionBody(1).pyBodyType", srceActionSrcPySectionsPySectionBodyPyBodyType, trgetActionTrgtPySectionsPySectionBodyPyBodyType);
// pyBodyType becomes INCLUDE in the same pySectionBody entry under which step 45 then merges a
// section page at pyIncludedRuleXML.
pega.setViaPropRef( ".pySections(1).pySectionBody(1).pyBodyType", pRef_44, myStepPage, "INCLUDE",  "sTN", false, true );
actionEpilog(oTIA,"44","Set .pySections(1).pySectionBody(1).pyBodyType", srceActionSrcPySectionsPySectionBodyPyBodyType, trgetActionTrgtPySectionsPySectionBodyPyBodyType);



ClipboardPage srceActionSrcPySectionsPySectionBodyPyIncludedRuleXMLPxObjClass = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPySectionsPySectionBodyPyIncludedRuleXMLPxObjClass = pega.getScopedStepContextIfPresent("TARGET");
// Step 45 keeps the standard prolog and epilog, but its body replaces the usual single
// setViaPropRef call.
actionProlog(oTIA,"45","Set .pySections(1).pySectionBody(1).pyIncludedRuleXML.pxObjClass", srceActionSrcPySectionsPySectionBodyPyIncludedRuleXMLPxObjClass, trgetActionTrgtPySectionsPySectionBodyPyIncludedRuleXMLPxObjClass);

// Merge a fresh Rule-HTML-Section page into the page holding pyIncludedRuleXML.pxObjClass
String action45ClipboardClass = "Rule-HTML-Section";
// Nothing is set on spec45page between its creation and the merge. The merge therefore copies only
// what createPage places on a new page of this class.
ClipboardPage spec45page = tools.createPage(action45ClipboardClass, "");



// pyIncludedRuleXmlQuery encodes the same path as the step label and is resolved against the step
// page instead of going through a pRef array.
com.lanritec.belvarex.pub.clipboard.ClipboardProperty src45clipboardProperty = pyIncludedRuleXmlQuery.resolve(tools, myStepPage);
// The parent of the pxObjClass property is the pyIncludedRuleXML page, so the merge lands on that
// embedded page rather than on the step page. If either call yielded null, the next line would
// throw NullPointerException, which the catch block traces and rethrows.
ClipboardPage tpage45 = src45clipboardProperty.getParentPage();

// The cast is required because the literal 1 is an int, and Java does not narrow an int constant
// to byte when passing a method argument.
tpage45.putAll(spec45page, (byte) 1);
// Dictionary validation of the merged page runs before this step's epilog. Its outcome therefore
// falls inside step 45 in the trace.
tools.getDictionary().validate(tpage45, false);

// The label still reads Set ... pxObjClass, even though no setViaPropRef call is made for this
// step.
actionEpilog(oTIA,"45","Set .pySections(1).pySectionBody(1).pyIncludedRuleXML.pxObjClass", srceActionSrcPySectionsPySectionBodyPyIncludedRuleXMLPxObjClass, trgetActionTrgtPySectionsPySectionBodyPyIncludedRuleXMLPxObjClass);



ClipboardPage srceActionSrcPySectionsPySectionBodyPyPassCurrentParameterPage = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPySectionsPySectionBodyPyPassCurrentParameterPage = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"46","Set .pySections(1).pySectionBody(1).pyPassCurrentParameterPage", srceActionSrcPySectionsPySectionBodyPyPassCurrentParameterPage, trgetActionTrgtPySectionsPySectionBodyPyPassCurrentParameterPage);
// From here on, the pRef suffix runs three ahead of the step number: step 46 uses pRef_49 and step
// 63 uses pRef_66. Match a write to its array by the path string in the call, not by the number.
pega.setViaPropRef( ".pySections(1).pySectionBody(1).pyPassCurrentParameterPage", pRef_49, myStepPage, "true",  "sSN", false, true );
actionEpilog(oTIA,"46","Set .pySections(1).pySectionBody(1).pyPassCurrentParameterPage", srceActionSrcPySectionsPySectionBodyPyPassCurrentParameterPage, trgetActionTrgtPySectionsPySectionBodyPyPassCurrentParameterPage);



ClipboardPage srceActionSrcPyLocalized = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyLocalized = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"47","Set .pyLocalized", srceActionSrcPyLocalized, trgetActionTrgtPyLocalized);
pega.setViaPropRef( ".pyLocalized", pRef_50, myStepPage, "false",  "sSN", false, true );
actionEpilog(oTIA,"47","Set .pyLocalized", srceActionSrcPyLocalized, trgetActionTrgtPyLocalized);



ClipboardPage srceActionSrcPyDisqualifyAction = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyDisqualifyAction = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"48","Set .pyDisqualifyAction", srceActionSrcPyDisqualifyAction, trgetActionTrgtPyDisqualifyAction);
pega.setViaPropRef( ".pyDisqualifyAction", pRef_51, myStepPage, "true",  "sSN", false, true );
actionEpilog(oTIA,"48","Set .pyDisqualifyAction", srceActionSrcPyDisqualifyAction, trgetActionTrgtPyDisqualifyAction);



ClipboardPage srceActionSrcPyPagesAndClasses1 = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyPagesAndClasses1 = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"49","Set .pyPagesAndClasses(1)", srceActionSrcPyPagesAndClasses1, trgetActionTrgtPyPagesAndClasses1);
// Step 49 writes a list element itself rather than a property inside it, so pRef_52 ends with
// subscript "1" and no trailing name, for four entries. It is the only step whose last flag is
// false and whose code string carries a class name, Embed-PagesAndClasses.
pega.setViaPropRef( ".pyPagesAndClasses(1)", pRef_52, myStepPage, "",  "S*NEmbed-PagesAndClasses", false, false );
actionEpilog(oTIA,"49","Set .pyPagesAndClasses(1)", srceActionSrcPyPagesAndClasses1, trgetActionTrgtPyPagesAndClasses1);



ClipboardPage srceActionSrcPyClientRuntimeVersion = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyClientRuntimeVersion = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"50","Set .pyClientRuntimeVersion", srceActionSrcPyClientRuntimeVersion, trgetActionTrgtPyClientRuntimeVersion);
pega.setViaPropRef( ".pyClientRuntimeVersion", pRef_53, myStepPage, "05-03",  "stN", false, true );
actionEpilog(oTIA,"50","Set .pyClientRuntimeVersion", srceActionSrcPyClientRuntimeVersion, trgetActionTrgtPyClientRuntimeVersion);



ClipboardPage srceActionSrcPyBrowserSupportLevel = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyBrowserSupportLevel = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"51","Set .pyBrowserSupportLevel", srceActionSrcPyBrowserSupportLevel, trgetActionTrgtPyBrowserSupportLevel);
// The value is the int literal 1. This is the only numeric value passed in any step.
pega.setViaPropRef( ".pyBrowserSupportLevel", pRef_54, myStepPage, 1,  "stN", false, true );
actionEpilog(oTIA,"51","Set .pyBrowserSupportLevel", srceActionSrcPyBrowserSupportLevel, trgetActionTrgtPyBrowserSupportLevel);



ClipboardPage srceActionSrcPyAuditUse = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyAuditUse = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"52","Set .pyAuditUse", srceActionSrcPyAuditUse, trgetActionTrgtPyAuditUse);
pega.setViaPropRef( ".pyAuditUse", pRef_55, myStepPage, "false",  "sSN", false, true );
actionEpilog(oTIA,"52","Set .pyAuditUse", srceActionSrcPyAuditUse, trgetActionTrgtPyAuditUse);



ClipboardPage srceActionSrcPyAuditActivity = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyAuditActivity = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"53","Set .pyAuditActivity", srceActionSrcPyAuditActivity, trgetActionTrgtPyAuditActivity);
// pyAuditActivity receives the text Audit, with the sIN code string also used by steps 11 and 14.
pega.setViaPropRef( ".pyAuditActivity", pRef_56, myStepPage, "Audit",  "sIN", false, true );
actionEpilog(oTIA,"53","Set .pyAuditActivity", srceActionSrcPyAuditActivity, trgetActionTrgtPyAuditActivity);



ClipboardPage srceActionSrcPyAuditActivityParamsPyTempPlaceHolder = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyAuditActivityParamsPyTempPlaceHolder = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"54","Set .pyAuditActivityParams.pyTempPlaceHolder", srceActionSrcPyAuditActivityParamsPyTempPlaceHolder, trgetActionTrgtPyAuditActivityParamsPyTempPlaceHolder);
pega.setViaPropRef( ".pyAuditActivityParams.pyTempPlaceHolder", pRef_57, myStepPage, "TempPlaceHolder",  "s?N", false, true );
actionEpilog(oTIA,"54","Set .pyAuditActivityParams.pyTempPlaceHolder", srceActionSrcPyAuditActivityParamsPyTempPlaceHolder, trgetActionTrgtPyAuditActivityParamsPyTempPlaceHolder);



ClipboardPage srceActionSrcPyAuditWhenName = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyAuditWhenName = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"55","Set .pyAuditWhenName", srceActionSrcPyAuditWhenName, trgetActionTrgtPyAuditWhenName);
pega.setViaPropRef( ".pyAuditWhenName", pRef_58, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"55","Set .pyAuditWhenName", srceActionSrcPyAuditWhenName, trgetActionTrgtPyAuditWhenName);



ClipboardPage srceActionSrcPySubmitLabel = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPySubmitLabel = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"56","Set .pySubmitLabel", srceActionSrcPySubmitLabel, trgetActionTrgtPySubmitLabel);
// Steps 56 to 59 write the four button captions, Submit, Cancel, Previous and Next, as plain text
// with sTN.
pega.setViaPropRef( ".pySubmitLabel", pRef_59, myStepPage, "Submit",  "sTN", false, true );
actionEpilog(oTIA,"56","Set .pySubmitLabel", srceActionSrcPySubmitLabel, trgetActionTrgtPySubmitLabel);



ClipboardPage srceActionSrcPyCancelLabel = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyCancelLabel = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"57","Set .pyCancelLabel", srceActionSrcPyCancelLabel, trgetActionTrgtPyCancelLabel);
pega.setViaPropRef( ".pyCancelLabel", pRef_60, myStepPage, "Cancel",  "sTN", false, true );
actionEpilog(oTIA,"57","Set .pyCancelLabel", srceActionSrcPyCancelLabel, trgetActionTrgtPyCancelLabel);



ClipboardPage srceActionSrcPyPreviousLabel = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyPreviousLabel = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"58","Set .pyPreviousLabel", srceActionSrcPyPreviousLabel, trgetActionTrgtPyPreviousLabel);
pega.setViaPropRef( ".pyPreviousLabel", pRef_61, myStepPage, "Previous",  "sTN", false, true );
actionEpilog(oTIA,"58","Set .pyPreviousLabel", srceActionSrcPyPreviousLabel, trgetActionTrgtPyPreviousLabel);



ClipboardPage srceActionSrcPyNextLabel = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyNextLabel = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"59","Set .pyNextLabel", srceActionSrcPyNextLabel, trgetActionTrgtPyNextLabel);
pega.setViaPropRef( ".pyNextLabel", pRef_62, myStepPage, "Next",  "sTN", false, true );
actionEpilog(oTIA,"59","Set .pyNextLabel", srceActionSrcPyNextLabel, trgetActionTrgtPyNextLabel);



ClipboardPage srceActionSrcPyShowFAButtons = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyShowFAButtons = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"60","Set .pyShowFAButtons", srceActionSrcPyShowFAButtons, trgetActionTrgtPyShowFAButtons);
// Steps 60 and 61 both write "false" with sSN, for pyShowFAButtons and pyCustomizeFALabels.
pega.setViaPropRef( ".pyShowFAButtons", pRef_63, myStepPage, "false",  "sSN", false, true );
actionEpilog(oTIA,"60","Set .pyShowFAButtons", srceActionSrcPyShowFAButtons, trgetActionTrgtPyShowFAButtons);



ClipboardPage srceActionSrcPyCustomizeFALabels = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyCustomizeFALabels = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"61","Set .pyCustomizeFALabels", srceActionSrcPyCustomizeFALabels, trgetActionTrgtPyCustomizeFALabels);
pega.setViaPropRef( ".pyCustomizeFALabels", pRef_64, myStepPage, "false",  "sSN", false, true );
actionEpilog(oTIA,"61","Set .pyCustomizeFALabels", srceActionSrcPyCustomizeFALabels, trgetActionTrgtPyCustomizeFALabels);



ClipboardPage srceActionSrcPyProposedStatus = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyProposedStatus = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"62","Set .pyProposedStatus", srceActionSrcPyProposedStatus, trgetActionTrgtPyProposedStatus);
pega.setViaPropRef( ".pyProposedStatus", pRef_65, myStepPage, "",  "sTN", false, true );
actionEpilog(oTIA,"62","Set .pyProposedStatus", srceActionSrcPyProposedStatus, trgetActionTrgtPyProposedStatus);



ClipboardPage srceActionSrcPyUpdateStatus = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage trgetActionTrgtPyUpdateStatus = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(oTIA,"63","Set .pyUpdateStatus", srceActionSrcPyUpdateStatus, trgetActionTrgtPyUpdateStatus);
// This is the last step. After its epilog, control leaves the try block and only modelEpilog
// remains.
pega.setViaPropRef( ".pyUpdateStatus", pRef_66, myStepPage, "false",  "sSN", false, true );
actionEpilog(oTIA,"63","Set .pyUpdateStatus", srceActionSrcPyUpdateStatus, trgetActionTrgtPyUpdateStatus);


        } catch (RuntimeException runtime_exception) {
            // Closes the trace for the failing step, whose actionEpilog is never reached, by
            // passing null and the caught exception. Only RuntimeException is caught here; perform
            // declares no checked exceptions, and an Error goes straight to finally.
            traceActionEnd(oTIA, null, runtime_exception);
            // Rethrowing the same object keeps the original stack trace for the caller.
            throw runtime_exception;
        }
        finally {
            // Runs on normal completion and on any throwable, so each modelProlog that returned
            // normally gets exactly one modelEpilog.
            modelEpilog(oTIA);
        }


    }

    /**
     * A static, mutable map that getMetadata returns as the same instance. A caller that puts into
     * it changes the metadata seen by every instance of this class.
     */
    private static final java.util.Map oMetaData = new java.util.HashMap(1);
    public java.util.Map getMetadata() {
        return oMetaData;
    }

    static {
        // This is the only metadata entry. The key and the value are both strings, and the value
        // is the text "true" rather than a Boolean.
        oMetaData.put( ".pyCallSuperClassModel","true" );
    }

    /**
     * fuaInit and fuaDestroy do nothing, so there is no setup or release beyond the field resets
     * done in cleanForReuse.
     */
    public void fuaInit() {
    }

    public void fuaDestroy() {
    }
    /**
     * A single-element array naming this model rule. getUsedRules returns the array itself, so an
     * element changed by a caller is seen by all instances.
     */
    private static final String[] oDependencies = new String[] { "Rule-Obj-Model:PYDEFAULT" };
    public String[] getUsedRules() {
        return oDependencies;
    }
    /**
     * One record describing this rule. Its descriptor string is the same one used in oTraceInfo
     * and in the header comment.
     */
    private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos = new com.lanritec.belvarex.priv.generator.DependentRuleInfo[] { new com.lanritec.belvarex.priv.generator.DependentRuleInfo("PYDEFAULT","Rule-Obj-Model","RULE-OBJ-FLOWACTION",false,"","Pega-UIDesign","08-01-01","RULE-OBJ-MODEL RULE-OBJ-FLOWACTION PYDEFAULT #20180713T133941.238 GMT","!PYDEFAULT",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",-799319376) };
    public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }
    /**
     * Static, so it can be read without an instance. It returns the same string as the Content
     * Hash in the header comment.
     */
    public static String getFUAContentHash() {
        return "bdb740b7d1717ba9f80311eb8903f75f";
    }
    /**
     * Rule-Obj-FlowAction is also the second key in the descriptor strings used by oTraceInfo and
     * oDependentRuleInfos.
     */
    public String getDefinitionAppliesToClass() {
        return "Rule-Obj-FlowAction";
    }
    /**
     * Returns the fixed text Model for every instance.
     */
    public String getAspect() {
        return "Model";
    }



    private static final int CODE_CONTINUE = 0;
    private static final int CODE_EXIT_ITERATION = 1;
    private static final int CODE_EXIT_MODEL = 2;

    /**
     * Returns the same static oTraceInfo used by perform, not a copy.
     */
    public com.lanritec.belvarex.priv.tracer.RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return oTraceInfo;
    }

    /**
     * Builds a new two-element array on each call, holding the rule-set name first and the version
     * second. A caller may change it without affecting other callers.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] { oTraceInfo.getRuleSetName(),oTraceInfo.getRuleSetVersion() };
    }

    /**
     * Set at the start of each perform and nulled by cleanForReuse. Between those points it holds
     * the last page written.
     */
    private ClipboardPage myStepPage;


    /**
     * Prepares an instance for use with a given context. Both tools and pega point at aContext,
     * which is why the steps use either name interchangeably. Static state such as oMetaData and
     * oTraceInfo is not touched.
     */
    public void cleanForReuse(com.lanritec.belvarex.priv.PegaAPI aContext) {
        tools  = aContext;
        pega  = aContext;
        this.myStepPage = null;
        pz_CurrentRuleKey = "";

    }



    String pz_CurrentRuleKey = "";
    
    /**
     * Pre-split paths for setViaPropRef. Every array starts with two empty entries, then
     * alternates a property name with its subscript: empty for a plain property or an embedded
     * page, and "1" for the first list element. For example, .pyUpdateStatus gives "", "",
     * "pyUpdateStatus", "". The declaration order is not numeric; only the field name ties an
     * array to its call.
     */
    public static final String[] pRef_66 = new String[]{"","","pyUpdateStatus",""};
    public static final String[] pRef_1 = new String[]{"","","pyExpressionCalculation",""};
    public static final String[] pRef_16 = new String[]{"","","pyActionInstructionsCaption",""};
    public static final String[] pRef_18 = new String[]{"","","pyNextAssignmentCover",""};
    /**
     * A two-level path through an embedded page, so both subscripts are empty:
     * pyPreProcessingActivityParams then pyTempPlaceHolder.
     */
    public static final String[] pRef_24 = new String[]{"","","pyPreProcessingActivityParams","","pyTempPlaceHolder",""};
    public static final String[] pRef_35 = new String[]{"","","pySectionReferenceParams","","pyTempPlaceHolder",""};
    public static final String[] pRef_21 = new String[]{"","","pyConfirmHarness",""};
    /**
     * The same list prefix as pRef_11, pyActionPrivilegeList with "1", ending in pyPrivilegeName
     * instead.
     */
    public static final String[] pRef_12 = new String[]{"","","pyActionPrivilegeList","1","pyPrivilegeName",""};
    public static final String[] pRef_19 = new String[]{"","","pyNextAssignmentFlow",""};
    public static final String[] pRef_51 = new String[]{"","","pyDisqualifyAction",""};
    public static final String[] pRef_4 = new String[]{"","","pyActionName",""};
    public static final String[] pRef_23 = new String[]{"","","pyLocalActionActivityParams","","pyTempPlaceHolder",""};
    public static final String[] pRef_38 = new String[]{"","","pySectionReferencePrivilegeUpdate",""};
    public static final String[] pRef_27 = new String[]{"","","pyAutoHelp",""};
    public static final String[] pRef_34 = new String[]{"","","pySectionReferencePassParamPage",""};
    public static final String[] pRef_30 = new String[]{"","","pyHelpType",""};
    public static final String[] pRef_61 = new String[]{"","","pyPreviousLabel",""};
    public static final String[] pRef_33 = new String[]{"","","pySectionReferencePage",""};
    public static final String[] pRef_28 = new String[]{"","","pyHelpText",""};
    public static final String[] pRef_17 = new String[]{"","","pyNextAssignment",""};
    public static final String[] pRef_3 = new String[]{"","","pyJavaGenerateAPIVersion",""};
    public static final String[] pRef_65 = new String[]{"","","pyProposedStatus",""};
    public static final String[] pRef_36 = new String[]{"","","pySectionReferenceRefreshWhen",""};
    public static final String[] pRef_50 = new String[]{"","","pyLocalized",""};
    /**
     * Eight entries: two blanks, pySections "1", pySectionBody "1", pyBodyType "".
     */
    public static final String[] pRef_44 = new String[]{"","","pySections","1","pySectionBody","1","pyBodyType",""};
    public static final String[] pRef_15 = new String[]{"","","pyActionInstructions",""};
    public static final String[] pRef_49 = new String[]{"","","pySections","1","pySectionBody","1","pyPassCurrentParameterPage",""};
    public static final String[] pRef_6 = new String[]{"","","pyActionTransformRule",""};
    public static final String[] pRef_53 = new String[]{"","","pyClientRuntimeVersion",""};
    public static final String[] pRef_25 = new String[]{"","","pyLocalActionTransformRuleParams","","pyTempPlaceHolder",""};
    public static final String[] pRef_9 = new String[]{"","","pyHTMLReference",""};
    public static final String[] pRef_13 = new String[]{"","","pyActionWhensList","1","pyWhenName",""};
    public static final String[] pRef_10 = new String[]{"","","pyValidateActivity",""};
    public static final String[] pRef_29 = new String[]{"","","pyHelpStream",""};
    public static final String[] pRef_60 = new String[]{"","","pyCancelLabel",""};
    public static final String[] pRef_20 = new String[]{"","","pyNextAssignmentWorkBasket",""};
    public static final String[] pRef_26 = new String[]{"","","pyPreProcessingTransformRuleParams","","pyTempPlaceHolder",""};
    public static final String[] pRef_32 = new String[]{"","","pySectionReference",""};
    public static final String[] pRef_64 = new String[]{"","","pyCustomizeFALabels",""};
    public static final String[] pRef_22 = new String[]{"","","pyUsedAs",""};
    public static final String[] pRef_59 = new String[]{"","","pySubmitLabel",""};
    public static final String[] pRef_7 = new String[]{"","","pyPreProcessingTransformRule",""};
    public static final String[] pRef_31 = new String[]{"","","pyStreamType",""};
    public static final String[] pRef_55 = new String[]{"","","pyAuditUse",""};
    /**
     * Ends on a subscript with no property name after it, which is why it has only four entries.
     */
    public static final String[] pRef_52 = new String[]{"","","pyPagesAndClasses","1"};
    public static final String[] pRef_14 = new String[]{"","","pyCost",""};
    public static final String[] pRef_56 = new String[]{"","","pyAuditActivity",""};
    public static final String[] pRef_11 = new String[]{"","","pyActionPrivilegeList","1","pyPrivilegeClass",""};
    public static final String[] pRef_8 = new String[]{"","","pyPreProcessingActivity",""};
    public static final String[] pRef_62 = new String[]{"","","pyNextLabel",""};
    public static final String[] pRef_40 = new String[]{"","","pySections","1","pySectionBody","1","pyDragDrop",""};
    public static final String[] pRef_42 = new String[]{"","","pySections","1","pyPageContext",""};
    public static final String[] pRef_54 = new String[]{"","","pyBrowserSupportLevel",""};
    public static final String[] pRef_46 = new String[]{"","","pySections","1","pySectionBody","1","pyIncludedRuleXML","","pxObjClass",""};
    public static final String[] pRef_43 = new String[]{"","","pySections","1","pyTitle",""};
    public static final String[] pRef_5 = new String[]{"","","pyLocalActionActivity",""};
    public static final String[] pRef_39 = new String[]{"","","pySectionReferenceDisplayWhen",""};
    /**
     * The deepest path in the class, with three list subscripts.
     */
    public static final String[] pRef_41 = new String[]{"","","pySections","1","pySectionBody","1","pySectionBodyElements","1","pyRequired",""};
    public static final String[] pRef_63 = new String[]{"","","pyShowFAButtons",""};
    public static final String[] pRef_37 = new String[]{"","","pySectionReferencePrivilegeView",""};
    public static final String[] pRef_57 = new String[]{"","","pyAuditActivityParams","","pyTempPlaceHolder",""};
    public static final String[] pRef_2 = new String[]{"","","pyClientValidation",""};
    public static final String[] pRef_58 = new String[]{"","","pyAuditWhenName",""};
    /**
     * Built once when the class loads and reused on every perform. The builder chain follows
     * pySections(1).pySectionBody(1).pyIncludedRuleXML.pxObjClass, with the list subscripts given
     * as ints rather than the strings used in the pRef arrays.
     */
    private static final com.lanritec.platform.clipboard.query.PropertyQuery pyIncludedRuleXmlQuery = FUAUtil.createQueryBuilder().pageList("pySections",1).pageList("pySectionBody",1).page("pyIncludedRuleXML").scalarProperty("pxObjClass").buildPropertyQuery();



        /**
         * Static trace descriptor shared by every instance and every perform call. No earlier
         * static initializer reads it, so its place after the other fields has no effect on class
         * loading.
         */
        private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo oTraceInfo = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo ("RULE-OBJ-MODEL RULE-OBJ-FLOWACTION PYDEFAULT #20180713T133941.238 GMT" ,"Rule-Obj-FlowAction pyDefault","Pega-UIDesign","08-01-01","20180713T133941.238 GMT");


}
