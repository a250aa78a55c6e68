/*
 * Fills a Rule-HTML-Harness page with default settings by running steps labelled "1" to "171" in a
 * fixed order against the step page. Most steps write one literal value to one property path
 * through setViaPropRef. perform drives the sequence and brackets each step with actionProlog and
 * actionEpilog for tracing. Three condition methods decide whether the nested steps in when_1,
 * otherwiseWhen_1 and when_2 run. The static pRef arrays and query objects are built once in the
 * static block and say where each write lands, while myStepPage, pega and tools are per-instance
 * state that cleanForReuse sets before perform runs.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs as an Activity whose perform method writes the defaults. The accessor methods after the
 * step methods satisfy the other interfaces by handing out the static metadata, dependency and
 * trace records built in the static block. Per-run state lives in myStepPage and pz_CurrentRuleKey
 * plus the pega and tools context fields assigned in cleanForReuse. That state is shared by all
 * methods of one instance, so an instance serves one context at a time and is pointed at a new one
 * through cleanForReuse.
 */
public class ra_model_pydefault_ca5d7081e66a325714961d1220567d07 extends AbstractModel implements Activity, FUASupport,
        FUAReusable, MetadataAvail {
    /**
     * One logger is shared by every instance. The three condition methods write to it when
     * evaluating their expression throws a RuntimeException, just before they wrap that exception
     * and rethrow it.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pyDefault.Rule_HTML_Harness.Model");

    /**
     * Binds a new instance to its first context through the same cleanForReuse path used when an
     * instance is recycled. A fresh object and a reused one therefore start perform from identical
     * state: pega and tools point at the context, myStepPage is null and pz_CurrentRuleKey is
     * empty.
     */
    public ra_model_pydefault_ca5d7081e66a325714961d1220567d07(PegaAPI aContext) {
        cleanForReuse(aContext);
    }

    @Override
    public void perform() {
        HashStringMap modelKeys = new HashStringMap();
        modelKeys.putString("pxObjClass", "Rule-Obj-Model");
        // The single static trace record is the handle for the whole run. It is passed to every
        // prolog, epilog and condition method, so the trace output of all steps, nested ones
        // included, is tied to this one rule record.
        RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo_0;
        // modelProlog opens the run. It is matched by modelEpilog in the finally block, which runs
        // on normal completion, on an early return after a nested step reports exit, and when a
        // RuntimeException escapes a step.
        pega.modelProlog(pz_CurrentTraceInfo);
        // Data-transform tracing is switched on when any one of four trace events is enabled for
        // this rule, and the checks stop at the first true one. Example: if only "Action End" is
        // enabled, the first three tests are false and the fourth true, so the flag is true. With
        // none of the four enabled the flag is false.
        setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo)
                || pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo)
                || pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo)
                || pega.isTraceEnabled("Action End", pz_CurrentTraceInfo));
        // The step page is captured once, before any step runs. Every setViaPropRef below receives
        // it as the page that the leading-dot references start from, and the two scalar queries
        // and the step-96 property query resolve against it too. cleanForReuse sets it back to
        // null, so a value from one run is not carried into the next.
        myStepPage = tools.getStepPage();
        // Only RuntimeException is intercepted here. It is traced as the end of the current action
        // and rethrown unchanged, while the finally block closes the model trace on every path,
        // including the early returns inside the branches.
        try {
            // Each Set step fetches the SOURCE and TARGET scoped contexts anew instead of reusing
            // the ones fetched earlier, and hands both to its prolog and epilog. Tracing therefore
            // sees the contexts as they stand when that particular step starts and ends.
            ClipboardPage source_1 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_1 = pega.getScopedStepContextIfPresent("TARGET");
            // Prolog and epilog carry the same label and description. The label string is the step
            // number shown in traces: "1" to "171" for top-level steps, and dotted labels such as
            // "8.1", "9.1" and "170.1" for steps nested under a condition.
            actionProlog(pz_CurrentTraceInfo, "1", "Set .pyExpressionCalculation", source_1, target_1);
            // Each Set call passes the textual reference, the pRef array for the same path, the
            // step page, the literal value, a type code string and two flags. Here the value
            // "false" is a String, not a Java boolean. A few later steps pass boolean or int
            // literals instead.
            pega.setViaPropRef(".pyExpressionCalculation", pRef_1, myStepPage, "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "1", "Set .pyExpressionCalculation", source_1, target_1);
            ClipboardPage source_2 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_2 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "2", "Set .pyClientValidation", source_2, target_2);
            // Same pattern as step 1: the String "false" under the same type code, written to a
            // top-level property of the step page.
            pega.setViaPropRef(".pyClientValidation", pRef_2, myStepPage, "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "2", "Set .pyClientValidation", source_2, target_2);
            ClipboardPage source_3 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_3 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "3", "Set .pyJavaGenerateAPIVersion", source_3, target_3);
            // The value "04-02" is stored as plain text under its own type code. Nothing in this
            // class parses or compares it; it is written like any other literal.
            pega.setViaPropRef(".pyJavaGenerateAPIVersion", pRef_3, myStepPage, "04-02", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "3", "Set .pyJavaGenerateAPIVersion", source_3, target_3);
            ClipboardPage source_4 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_4 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "4", "Set .pyJSRCompliant", source_4, target_4);
            // pyJSRCompliant gets "false" and pyCompact at step 5 gets "true". Both are Strings
            // under the same type code as steps 1 and 2.
            pega.setViaPropRef(".pyJSRCompliant", pRef_4, myStepPage, "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "4", "Set .pyJSRCompliant", source_4, target_4);
            ClipboardPage source_5 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_5 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "5", "Set .pyCompact", source_5, target_5);
            pega.setViaPropRef(".pyCompact", pRef_5, myStepPage, "true", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "5", "Set .pyCompact", source_5, target_5);
            ClipboardPage source_6 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_6 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "6", "Set .pyTempNewVersion", source_6, target_6);
            // pyTempNewVersion is set to "false" before the layout type and the branch, so it is
            // in place whichever branch later runs.
            pega.setViaPropRef(".pyTempNewVersion", pRef_6, myStepPage, "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "6", "Set .pyTempNewVersion", source_6, target_6);
            ClipboardPage source_7 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_7 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "7", "Set .pyLayoutType", source_7, target_7);
            // pyLayoutType gets "portal" before the choice at step 8, so it is already set
            // whichever branch runs, and neither branch changes it.
            pega.setViaPropRef(".pyLayoutType", pRef_7, myStepPage, "portal", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "7", "Set .pyLayoutType", source_7, target_7);
            // Steps 8 and 9 form one choice. whenCondition_1 is tested first,
            // otherwiseWhenCondition_1 only when it is false, and at most one nested block runs.
            // Example: with the action parameter "createnewwork", step 8 runs and the template
            // test is never made. With any other action, the empty-template test decides whether
            // step 9 runs.
            if (whenCondition_1(pz_CurrentTraceInfo)) {
                // The branch steps use getScopedStepContext rather than the IfPresent form used by
                // the Set steps, and they trace with a null source context.
                ClipboardPage target_8 = pega.getScopedStepContext("TARGET");
                actionProlog(pz_CurrentTraceInfo, "8", "When", null, target_8);
                // A nested step returning CODE_EXIT_MODEL ends the whole data transform
                if (when_1(pz_CurrentTraceInfo) == 2) {
                    // The early return skips this step's epilog and all later steps. The finally
                    // block still calls modelEpilog, so the model trace is closed on this path
                    // too.
                    traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                    return;
                }
                actionEpilog(pz_CurrentTraceInfo, "8", "When", null, target_8);
            } else if (otherwiseWhenCondition_1(pz_CurrentTraceInfo)) {
                ClipboardPage target_9 = pega.getScopedStepContext("TARGET");
                actionProlog(pz_CurrentTraceInfo, "9", "Otherwise When", null, target_9);
                // Uses the same exit test as step 8, comparing the nested result with 2, the value
                // held by CODE_EXIT_MODEL.
                if (otherwiseWhen_1(pz_CurrentTraceInfo) == 2) {
                    traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                    return;
                }
                // Reached when otherwiseWhen_1 returns anything but 2. The epilog closes step 9
                // before step 10 starts.
                actionEpilog(pz_CurrentTraceInfo, "9", "Otherwise When", null, target_9);
            }
            // Step 10 resumes the flat sequence after the branch. From here the local variable
            // suffixes no longer match the trace labels (source_8 pairs with target_10 for step
            // "10"), so the label string is the reliable step number when reading traces.
            ClipboardPage source_8 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_10 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "10", "Set .pyPortalWidth", source_8, target_10);
            // pyPortalWidth gets the text "100", and step 14 later puts "%" into pyPortalUnit.
            // They are written as two separate properties, and nothing here checks that they
            // agree.
            pega.setViaPropRef(".pyPortalWidth", pRef_8, myStepPage, "100", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "10", "Set .pyPortalWidth", source_8, target_10);
            ClipboardPage source_9 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_11 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "11", "Set .pyPortalInlineStyle", source_9, target_11);
            // Steps with an empty value still go through the full prolog, set and epilog sequence,
            // so they show up in traces like any other step.
            pega.setViaPropRef(".pyPortalInlineStyle", pRef_9, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "11", "Set .pyPortalInlineStyle", source_9, target_11);
            ClipboardPage source_10 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_12 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "12", "Set .pyPortalInlineClass", source_10, target_12);
            pega.setViaPropRef(".pyPortalInlineClass", pRef_10, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "12", "Set .pyPortalInlineClass", source_10, target_12);
            ClipboardPage source_11 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_13 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "13", "Set .pyPortalAlign", source_11, target_13);
            // pyPortalAlign gets "left" under the same type code that pyLayoutType and
            // pyPortalUnit use, not the code used by the empty style and class steps around it.
            pega.setViaPropRef(".pyPortalAlign", pRef_11, myStepPage, "left", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "13", "Set .pyPortalAlign", source_11, target_13);
            ClipboardPage source_12 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_14 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "14", "Set .pyPortalUnit", source_12, target_14);
            pega.setViaPropRef(".pyPortalUnit", pRef_12, myStepPage, "%", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "14", "Set .pyPortalUnit", source_12, target_14);
            ClipboardPage source_13 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_15 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "15", "Set .pySections(1).pyWidth", source_13, target_15);
            // From here the paths index into pySections with subscript 1. The pRef array spells
            // each path as name and subscript pairs, for example pySections with "1" followed by
            // pyWidth with "".
            pega.setViaPropRef(".pySections(1).pyWidth", pRef_13, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "15", "Set .pySections(1).pyWidth", source_13, target_15);
            ClipboardPage source_14 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_16 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "16", "Set .pySections(1).pyHeight", source_14, target_16);
            pega.setViaPropRef(".pySections(1).pyHeight", pRef_14, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "16", "Set .pySections(1).pyHeight", source_14, target_16);
            ClipboardPage source_15 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_17 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "17", "Set .pySections(1).pyScroll", source_15, target_17);
            // pyScroll gets "true", while the width and height written just before it stay empty.
            pega.setViaPropRef(".pySections(1).pyScroll", pRef_15, myStepPage, "true", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "17", "Set .pySections(1).pyScroll", source_15, target_17);
            ClipboardPage source_16 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_18 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "18", "Set .pySections(1).pyResize", source_16, target_18);
            // pyResize gets an empty string under the same type code that nearby steps use for
            // "true" and "false" values.
            pega.setViaPropRef(".pySections(1).pyResize", pRef_16, myStepPage, "", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "18", "Set .pySections(1).pyResize", source_16, target_18);
            ClipboardPage source_17 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_19 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "19", "Set .pySections(1).pyContainerStyle", source_17, target_19);
            pega.setViaPropRef(".pySections(1).pyContainerStyle", pRef_17, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "19", "Set .pySections(1).pyContainerStyle", source_17, target_19);
            ClipboardPage source_18 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_20 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "20", "Set .pySections(1).pyContainerType", source_18, target_20);
            // pyContainerType gets "CENTER" in upper case. The literal is passed through exactly
            // as written, with no case change.
            pega.setViaPropRef(".pySections(1).pyContainerType", pRef_18, myStepPage, "CENTER", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "20", "Set .pySections(1).pyContainerType", source_18, target_20);
            ClipboardPage source_19 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_21 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "21", "Set .pySections(1).pyContainerVisibleWhen", source_19, target_21);
            pega.setViaPropRef(".pySections(1).pyContainerVisibleWhen", pRef_19, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "21", "Set .pySections(1).pyContainerVisibleWhen", source_19, target_21);
            ClipboardPage source_20 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_22 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "22", "Set .pySections(1).pyContainerActiveWhen", source_20, target_22);
            pega.setViaPropRef(".pySections(1).pyContainerActiveWhen", pRef_20, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "22", "Set .pySections(1).pyContainerActiveWhen", source_20, target_22);
            ClipboardPage source_21 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_23 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "23", "Set .pySections(1).pyIsClientWhen", source_21, target_23);
            pega.setViaPropRef(".pySections(1).pyIsClientWhen", pRef_21, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "23", "Set .pySections(1).pyIsClientWhen", source_21, target_23);
            ClipboardPage source_22 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_24 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "24", "Set .pySections(1).pyHeaderType", source_22, target_24);
            pega.setViaPropRef(".pySections(1).pyHeaderType", pRef_22, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "24", "Set .pySections(1).pyHeaderType", source_22, target_24);
            ClipboardPage source_23 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_25 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "25", "Set .pySections(1).pySectionIncludeHeight", source_23, target_25);
            // pySectionIncludeHeight gets "Auto" under one type code, and step 28 gives
            // pyEditOptions "Auto" under another. Each is passed exactly as written.
            pega.setViaPropRef(".pySections(1).pySectionIncludeHeight", pRef_23, myStepPage, "Auto", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "25", "Set .pySections(1).pySectionIncludeHeight", source_23, target_25);
            ClipboardPage source_24 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_26 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "26", "Set .pySections(1).pyTabbedHeader", source_24, target_26);
            pega.setViaPropRef(".pySections(1).pyTabbedHeader", pRef_24, myStepPage, "", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "26", "Set .pySections(1).pyTabbedHeader", source_24, target_26);
            ClipboardPage source_25 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_27 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "27", "Set .pySections(1).pyCustomHeader", source_25, target_27);
            pega.setViaPropRef(".pySections(1).pyCustomHeader", pRef_25, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "27", "Set .pySections(1).pyCustomHeader", source_25, target_27);
            ClipboardPage source_26 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_28 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "28", "Set .pySections(1).pyEditOptions", source_26, target_28);
            pega.setViaPropRef(".pySections(1).pyEditOptions", pRef_26, myStepPage, "Auto", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "28", "Set .pySections(1).pyEditOptions", source_26, target_28);
            ClipboardPage source_27 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_29 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "29", "Set .pySections(1).pyExpandable", source_27, target_29);
            // pyExpandable and pyExpanded (step 30) are both "true", while pyExpandedWhen at step
            // 31 is written empty.
            pega.setViaPropRef(".pySections(1).pyExpandable", pRef_27, myStepPage, "true", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "29", "Set .pySections(1).pyExpandable", source_27, target_29);
            ClipboardPage source_28 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_30 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "30", "Set .pySections(1).pyExpanded", source_28, target_30);
            pega.setViaPropRef(".pySections(1).pyExpanded", pRef_28, myStepPage, "true", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "30", "Set .pySections(1).pyExpanded", source_28, target_30);
            ClipboardPage source_29 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_31 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "31", "Set .pySections(1).pyExpandedWhen", source_29, target_31);
            pega.setViaPropRef(".pySections(1).pyExpandedWhen", pRef_29, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "31", "Set .pySections(1).pyExpandedWhen", source_29, target_31);
            ClipboardPage source_30 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_32 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "32", "Set .pySections(1).pyImage", source_30, target_32);
            pega.setViaPropRef(".pySections(1).pyImage", pRef_30, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "32", "Set .pySections(1).pyImage", source_30, target_32);
            ClipboardPage source_31 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_33 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "33", "Set .pySections(1).pyImageTitle", source_31, target_33);
            pega.setViaPropRef(".pySections(1).pyImageTitle", pRef_31, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "33", "Set .pySections(1).pyImageTitle", source_31, target_33);
            ClipboardPage source_32 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_34 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "34", "Set .pySections(1).pyLoadDeferred", source_32, target_34);
            // pyLoadDeferred is "true", while the deferred-load activity name written at step 41
            // is empty.
            pega.setViaPropRef(".pySections(1).pyLoadDeferred", pRef_32, myStepPage, "true", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "34", "Set .pySections(1).pyLoadDeferred", source_32, target_34);
            ClipboardPage source_33 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_35 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "35", "Set .pySections(1).pyNewTabGroup", source_33, target_35);
            pega.setViaPropRef(".pySections(1).pyNewTabGroup", pRef_33, myStepPage, "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "35", "Set .pySections(1).pyNewTabGroup", source_33, target_35);
            ClipboardPage source_34 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_36 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "36", "Set .pySections(1).pyReadOnly", source_34, target_36);
            // The section's pyReadOnly is written empty, and its condition pyReadOnlyWhen at step
            // 37 is empty as well.
            pega.setViaPropRef(".pySections(1).pyReadOnly", pRef_34, myStepPage, "", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "36", "Set .pySections(1).pyReadOnly", source_34, target_36);
            ClipboardPage source_35 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_37 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "37", "Set .pySections(1).pyReadOnlyWhen", source_35, target_37);
            pega.setViaPropRef(".pySections(1).pyReadOnlyWhen", pRef_35, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "37", "Set .pySections(1).pyReadOnlyWhen", source_35, target_37);
            ClipboardPage source_36 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_38 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "38", "Set .pySections(1).pySectionId", source_36, target_38);
            pega.setViaPropRef(".pySections(1).pySectionId", pRef_36, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "38", "Set .pySections(1).pySectionId", source_36, target_38);
            ClipboardPage source_37 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_39 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "39", "Set .pySections(1).pyTitle", source_37, target_39);
            pega.setViaPropRef(".pySections(1).pyTitle", pRef_37, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "39", "Set .pySections(1).pyTitle", source_37, target_39);
            ClipboardPage source_38 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_40 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "40", "Set .pySections(1).pyUsingPage", source_38, target_40);
            pega.setViaPropRef(".pySections(1).pyUsingPage", pRef_38, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "40", "Set .pySections(1).pyUsingPage", source_38, target_40);
            ClipboardPage source_39 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_41 = pega.getScopedStepContextIfPresent("TARGET");
            // Long descriptions are wrapped over several source lines, but the label and text
            // passed to prolog and epilog stay identical, so both trace events match.
            actionProlog(pz_CurrentTraceInfo, "41", "Set .pySections(1).pyDeferLoadRetrievalActivity", source_39,
                    target_41);
            pega.setViaPropRef(".pySections(1).pyDeferLoadRetrievalActivity", pRef_39, myStepPage, "", "sTN", false,
                    true);
            actionEpilog(pz_CurrentTraceInfo, "41", "Set .pySections(1).pyDeferLoadRetrievalActivity", source_39,
                    target_41);
            ClipboardPage source_40 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_42 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "42",
                    "Set .pySections(1).pyDeferLoadRetrievalActivityParams.pyTempPlaceHolder", source_40, target_42);
            // The parameter page under pyDeferLoadRetrievalActivityParams gets a single entry,
            // pyTempPlaceHolder, with the value "TempPlaceHolder". The same entry is written under
            // pySectionParams, pyHTMLParams, pyPreActivityParams, pyActionParams and
            // pyAuditActivityParams, each time with the type code "s?N".
            pega.setViaPropRef(".pySections(1).pyDeferLoadRetrievalActivityParams.pyTempPlaceHolder", pRef_40,
                    myStepPage, "TempPlaceHolder", "s?N", false, true);
            actionEpilog(pz_CurrentTraceInfo, "42",
                    "Set .pySections(1).pyDeferLoadRetrievalActivityParams.pyTempPlaceHolder", source_40, target_42);
            ClipboardPage source_41 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_43 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "43", "Set .pySections(1).pySectionBody(1).pyInclude", source_41,
                    target_43);
            // Steps 43 to 56 fill the first pySectionBody entry of the first section, so every
            // path from here to step 56 has two subscripts, one for pySections and one for
            // pySectionBody.
            pega.setViaPropRef(".pySections(1).pySectionBody(1).pyInclude", pRef_41, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "43", "Set .pySections(1).pySectionBody(1).pyInclude", source_41,
                    target_43);
            ClipboardPage source_42 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_44 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "44", "Set .pySections(1).pySectionBody(1).pySectionId", source_42,
                    target_44);
            pega.setViaPropRef(".pySections(1).pySectionBody(1).pySectionId", pRef_42, myStepPage, "", "sTN", false,
                    true);
            actionEpilog(pz_CurrentTraceInfo, "44", "Set .pySections(1).pySectionBody(1).pySectionId", source_42,
                    target_44);
            ClipboardPage source_43 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_45 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "45", "Set .pySections(1).pySectionBody(1).pyUsingPage", source_43,
                    target_45);
            pega.setViaPropRef(".pySections(1).pySectionBody(1).pyUsingPage", pRef_43, myStepPage, "", "sTN", false,
                    true);
            actionEpilog(pz_CurrentTraceInfo, "45", "Set .pySections(1).pySectionBody(1).pyUsingPage", source_43,
                    target_45);
            ClipboardPage source_44 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_46 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "46", "Set .pySections(1).pySectionBody(1).pyPrivilegeUpdate", source_44,
                    target_46);
            pega.setViaPropRef(".pySections(1).pySectionBody(1).pyPrivilegeUpdate", pRef_44, myStepPage, "", "sTN",
                    false, true);
            actionEpilog(pz_CurrentTraceInfo, "46", "Set .pySections(1).pySectionBody(1).pyPrivilegeUpdate", source_44,
                    target_46);
            ClipboardPage source_45 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_47 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "47", "Set .pySections(1).pySectionBody(1).pyPrivilegeView", source_45,
                    target_47);
            pega.setViaPropRef(".pySections(1).pySectionBody(1).pyPrivilegeView", pRef_45, myStepPage, "", "sTN", false,
                    true);
            actionEpilog(pz_CurrentTraceInfo, "47", "Set .pySections(1).pySectionBody(1).pyPrivilegeView", source_45,
                    target_47);
            ClipboardPage source_46 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_48 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "48", "Set .pySections(1).pySectionBody(1).pyDisplayWhen", source_46,
                    target_48);
            pega.setViaPropRef(".pySections(1).pySectionBody(1).pyDisplayWhen", pRef_46, myStepPage, "", "sTN", false,
                    true);
            actionEpilog(pz_CurrentTraceInfo, "48", "Set .pySections(1).pySectionBody(1).pyDisplayWhen", source_46,
                    target_48);
            ClipboardPage source_47 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_49 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "49", "Set .pySections(1).pySectionBody(1).pyIsClientWhen", source_47,
                    target_49);
            // pyIsClientWhen on the section body gets "false", whereas the section-level
            // pyIsClientWhen at step 23 was written empty under a different type code.
            pega.setViaPropRef(".pySections(1).pySectionBody(1).pyIsClientWhen", pRef_47, myStepPage, "false", "sSN",
                    false, true);
            actionEpilog(pz_CurrentTraceInfo, "49", "Set .pySections(1).pySectionBody(1).pyIsClientWhen", source_47,
                    target_49);
            ClipboardPage source_48 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_50 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "50", "Set .pySections(1).pySectionBody(1).pyRefreshWhen", source_48,
                    target_50);
            pega.setViaPropRef(".pySections(1).pySectionBody(1).pyRefreshWhen", pRef_48, myStepPage, "", "sTN", false,
                    true);
            actionEpilog(pz_CurrentTraceInfo, "50", "Set .pySections(1).pySectionBody(1).pyRefreshWhen", source_48,
                    target_50);
            ClipboardPage source_49 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_51 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "51", "Set .pySections(1).pySectionBody(1).pzSectionParamPage", source_49,
                    target_51);
            // This write targets a page property. It passes a type code with a class name appended
            // and gives false as the last flag, where the surrounding scalar steps give true.
            // Steps 56, 111 and 113 use the same form, and step 55 differs only in having no class
            // name after its code.
            pega.setViaPropRef(".pySections(1).pySectionBody(1).pzSectionParamPage", pRef_49, myStepPage, "",
                    "S*NPegaGadget", false, false);
            actionEpilog(pz_CurrentTraceInfo, "51", "Set .pySections(1).pySectionBody(1).pzSectionParamPage", source_49,
                    target_51);
            ClipboardPage source_50 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_52 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "52", "Set .pySections(1).pySectionBody(1).pyPassCurrentParameterPage",
                    source_50, target_52);
            // pyPassCurrentParameterPage on the section body gets the text "false". The default
            // button's property of the same name at step 124 is written empty.
            pega.setViaPropRef(".pySections(1).pySectionBody(1).pyPassCurrentParameterPage", pRef_50, myStepPage,
                    "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "52", "Set .pySections(1).pySectionBody(1).pyPassCurrentParameterPage",
                    source_50, target_52);
            ClipboardPage source_51 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_53 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "53",
                    "Set .pySections(1).pySectionBody(1).pySectionParams.pyTempPlaceHolder", source_51, target_53);
            pega.setViaPropRef(".pySections(1).pySectionBody(1).pySectionParams.pyTempPlaceHolder", pRef_51, myStepPage,
                    "TempPlaceHolder", "s?N", false, true);
            actionEpilog(pz_CurrentTraceInfo, "53",
                    "Set .pySections(1).pySectionBody(1).pySectionParams.pyTempPlaceHolder", source_51, target_53);
            ClipboardPage source_52 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_54 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "54", "Set .pySections(1).pySectionBody(1).pyPreActivity", source_52,
                    target_54);
            pega.setViaPropRef(".pySections(1).pySectionBody(1).pyPreActivity", pRef_52, myStepPage, "", "sTN", false,
                    true);
            actionEpilog(pz_CurrentTraceInfo, "54", "Set .pySections(1).pySectionBody(1).pyPreActivity", source_52,
                    target_54);
            ClipboardPage source_53 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_55 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "55", "Set .pySections(1).pySectionBody(1).pyPreactivityParams",
                    source_53, target_55);
            // pyPreactivityParams is written with an empty value, the code "S!N" and false as the
            // last flag, like the other page-typed writes in this block.
            pega.setViaPropRef(".pySections(1).pySectionBody(1).pyPreactivityParams", pRef_53, myStepPage, "", "S!N",
                    false, false);
            actionEpilog(pz_CurrentTraceInfo, "55", "Set .pySections(1).pySectionBody(1).pyPreactivityParams",
                    source_53, target_55);
            ClipboardPage source_54 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_56 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "56", "Set .pySections(1).pySectionBody(1).pyPreDataTransform", source_54,
                    target_56);
            // pyPreDataTransform takes the page-typed form described at step 51, with its class
            // name carried in the type code string.
            pega.setViaPropRef(".pySections(1).pySectionBody(1).pyPreDataTransform", pRef_54, myStepPage, "",
                    "S*NEmbed-Invoke-DataTransform", false, false);
            actionEpilog(pz_CurrentTraceInfo, "56", "Set .pySections(1).pySectionBody(1).pyPreDataTransform", source_54,
                    target_56);
            ClipboardPage source_55 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_57 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "57", "Set .pySections(1).pyStandardHeaderElements(1).pyCaption",
                    source_55, target_57);
            // The caption is written with the type code "sIN", the same code step 155 uses for
            // pyAuditActivity.
            pega.setViaPropRef(".pySections(1).pyStandardHeaderElements(1).pyCaption", pRef_55, myStepPage, "", "sIN",
                    false, true);
            actionEpilog(pz_CurrentTraceInfo, "57", "Set .pySections(1).pyStandardHeaderElements(1).pyCaption",
                    source_55, target_57);
            ClipboardPage source_56 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_58 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "58", "Set .pySections(1).pyStandardHeaderElements(1).pyCondition",
                    source_56, target_58);
            // Steps 57 to 63 fill the first pyStandardHeaderElements entry of the first section.
            // Only pyVisible ("ALWAYS") and pyReadOnly ("false") get non-empty values.
            pega.setViaPropRef(".pySections(1).pyStandardHeaderElements(1).pyCondition", pRef_56, myStepPage, "", "sTN",
                    false, true);
            actionEpilog(pz_CurrentTraceInfo, "58", "Set .pySections(1).pyStandardHeaderElements(1).pyCondition",
                    source_56, target_58);
            ClipboardPage source_57 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_59 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "59",
                    "Set .pySections(1).pyStandardHeaderElements(1).pyReadOnlyCondition", source_57, target_59);
            pega.setViaPropRef(".pySections(1).pyStandardHeaderElements(1).pyReadOnlyCondition", pRef_57, myStepPage,
                    "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "59",
                    "Set .pySections(1).pyStandardHeaderElements(1).pyReadOnlyCondition", source_57, target_59);
            ClipboardPage source_58 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_60 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "60", "Set .pySections(1).pyStandardHeaderElements(1).pyField", source_58,
                    target_60);
            pega.setViaPropRef(".pySections(1).pyStandardHeaderElements(1).pyField", pRef_58, myStepPage, "", "sTN",
                    false, true);
            actionEpilog(pz_CurrentTraceInfo, "60", "Set .pySections(1).pyStandardHeaderElements(1).pyField", source_58,
                    target_60);
            ClipboardPage source_59 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_61 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "61", "Set .pySections(1).pyStandardHeaderElements(1).pyOverridingStyle",
                    source_59, target_61);
            pega.setViaPropRef(".pySections(1).pyStandardHeaderElements(1).pyOverridingStyle", pRef_59, myStepPage, "",
                    "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "61", "Set .pySections(1).pyStandardHeaderElements(1).pyOverridingStyle",
                    source_59, target_61);
            ClipboardPage source_60 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_62 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "62", "Set .pySections(1).pyStandardHeaderElements(1).pyVisible",
                    source_60, target_62);
            // "ALWAYS" is also used for pyVisible at steps 100 and 147, so all three visibility
            // properties written here share that value.
            pega.setViaPropRef(".pySections(1).pyStandardHeaderElements(1).pyVisible", pRef_60, myStepPage, "ALWAYS",
                    "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "62", "Set .pySections(1).pyStandardHeaderElements(1).pyVisible",
                    source_60, target_62);
            ClipboardPage source_61 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_63 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "63", "Set .pySections(1).pyStandardHeaderElements(1).pyReadOnly",
                    source_61, target_63);
            pega.setViaPropRef(".pySections(1).pyStandardHeaderElements(1).pyReadOnly", pRef_61, myStepPage, "false",
                    "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "63", "Set .pySections(1).pyStandardHeaderElements(1).pyReadOnly",
                    source_61, target_63);
            ClipboardPage source_62 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_64 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "64", "Set .pySections(1).pyHeaderTable.pyRowCount", source_62, target_64);
            // Row and column counts are written as the text "1" under a numeric type code. This
            // matches the single row pyRows(1) and single cell pyCells(1) that steps 74 to 114
            // fill.
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRowCount", pRef_62, myStepPage, "1", "sNN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "64", "Set .pySections(1).pyHeaderTable.pyRowCount", source_62, target_64);
            ClipboardPage source_63 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_65 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "65", "Set .pySections(1).pyHeaderTable.pyColumnCount", source_63,
                    target_65);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyColumnCount", pRef_63, myStepPage, "1", "sNN", false,
                    true);
            actionEpilog(pz_CurrentTraceInfo, "65", "Set .pySections(1).pyHeaderTable.pyColumnCount", source_63,
                    target_65);
            ClipboardPage source_64 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_66 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "66", "Set .pySections(1).pyHeaderTable.pyLayoutFormatType", source_64,
                    target_66);
            // pyLayoutFormatType gets "FREEFORM" and pyLayoutFormat at step 67 gets "CUSTOM".
            // pyLayoutOtherFormat at step 68 stays empty.
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyLayoutFormatType", pRef_64, myStepPage, "FREEFORM",
                    "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "66", "Set .pySections(1).pyHeaderTable.pyLayoutFormatType", source_64,
                    target_66);
            ClipboardPage source_65 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_67 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "67", "Set .pySections(1).pyHeaderTable.pyLayoutFormat", source_65,
                    target_67);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyLayoutFormat", pRef_65, myStepPage, "CUSTOM", "stN",
                    false, true);
            actionEpilog(pz_CurrentTraceInfo, "67", "Set .pySections(1).pyHeaderTable.pyLayoutFormat", source_65,
                    target_67);
            ClipboardPage source_66 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_68 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "68", "Set .pySections(1).pyHeaderTable.pyLayoutOtherFormat", source_66,
                    target_68);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyLayoutOtherFormat", pRef_66, myStepPage, "", "sTN",
                    false, true);
            actionEpilog(pz_CurrentTraceInfo, "68", "Set .pySections(1).pyHeaderTable.pyLayoutOtherFormat", source_66,
                    target_68);
            ClipboardPage source_67 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_69 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "69", "Set .pySections(1).pyHeaderTable.pyHeight", source_67, target_69);
            // Numeric-typed sizes such as this height and the table width at step 73 get an empty
            // string, not "0".
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyHeight", pRef_67, myStepPage, "", "sNN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "69", "Set .pySections(1).pyHeaderTable.pyHeight", source_67, target_69);
            ClipboardPage source_68 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_70 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "70", "Set .pySections(1).pyHeaderTable.pyID", source_68, target_70);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyID", pRef_68, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "70", "Set .pySections(1).pyHeaderTable.pyID", source_68, target_70);
            ClipboardPage source_69 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_71 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "71", "Set .pySections(1).pyHeaderTable.pyUnit", source_69, target_71);
            // The table width unit is "%" and the height unit at step 72 is "px", so the two
            // dimensions are written with different units.
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyUnit", pRef_69, myStepPage, "%", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "71", "Set .pySections(1).pyHeaderTable.pyUnit", source_69, target_71);
            ClipboardPage source_70 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_72 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "72", "Set .pySections(1).pyHeaderTable.pyUnitHeight", source_70,
                    target_72);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyUnitHeight", pRef_70, myStepPage, "px", "stN", false,
                    true);
            actionEpilog(pz_CurrentTraceInfo, "72", "Set .pySections(1).pyHeaderTable.pyUnitHeight", source_70,
                    target_72);
            ClipboardPage source_71 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_73 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "73", "Set .pySections(1).pyHeaderTable.pyWidth", source_71, target_73);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyWidth", pRef_71, myStepPage, "", "sNN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "73", "Set .pySections(1).pyHeaderTable.pyWidth", source_71, target_73);
            ClipboardPage source_72 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_74 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "74", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyCellId",
                    source_72, target_74);
            // Steps 74 to 114 fill pyRows(1).pyCells(1) of the header table. Step 96 is the one
            // step in this range that does not go through setViaPropRef.
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyCellId", pRef_72, myStepPage, "",
                    "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "74", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyCellId",
                    source_72, target_74);
            ClipboardPage source_73 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_75 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "75",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyBeforeMergeHeight", source_73, target_75);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyBeforeMergeHeight", pRef_73,
                    myStepPage, "", "sNN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "75",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyBeforeMergeHeight", source_73, target_75);
            ClipboardPage source_74 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_76 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "76", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyRowSpan",
                    source_74, target_76);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyRowSpan", pRef_74, myStepPage, "",
                    "sNN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "76", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyRowSpan",
                    source_74, target_76);
            ClipboardPage source_75 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_77 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "77",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyBeforeMergeWidth", source_75, target_77);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyBeforeMergeWidth", pRef_75,
                    myStepPage, "", "sNN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "77",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyBeforeMergeWidth", source_75, target_77);
            ClipboardPage source_76 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_78 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "78", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyColSpan",
                    source_76, target_78);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyColSpan", pRef_76, myStepPage, "",
                    "sNN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "78", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyColSpan",
                    source_76, target_78);
            ClipboardPage source_77 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_79 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "79", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyFormat",
                    source_77, target_79);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyFormat", pRef_77, myStepPage, "",
                    "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "79", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyFormat",
                    source_77, target_79);
            ClipboardPage source_78 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_80 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "80",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyLabelFormat", source_78, target_80);
            // pyLabelFormat gets "Standard", and its free-text alternative pyLabelFormatOther at
            // step 81 stays empty.
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyLabelFormat", pRef_78, myStepPage,
                    "Standard", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "80",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyLabelFormat", source_78, target_80);
            ClipboardPage source_79 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_81 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "81",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyLabelFormatOther", source_79, target_81);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyLabelFormatOther", pRef_79,
                    myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "81",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyLabelFormatOther", source_79, target_81);
            ClipboardPage source_80 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_82 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "82", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyType",
                    source_80, target_82);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyType", pRef_80, myStepPage, "",
                    "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "82", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyType",
                    source_80, target_82);
            ClipboardPage source_81 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_83 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "83", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyValue",
                    source_81, target_83);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyValue", pRef_81, myStepPage, "",
                    "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "83", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyValue",
                    source_81, target_83);
            ClipboardPage source_82 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_84 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "84", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyTooltip",
                    source_82, target_84);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyTooltip", pRef_82, myStepPage, "",
                    "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "84", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyTooltip",
                    source_82, target_84);
            ClipboardPage source_83 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_85 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "85", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyWrap",
                    source_83, target_85);
            // pyWrap is passed the Java boolean false rather than the String "false". Steps 86,
            // 90, 91, 95 and 166 also pass boolean literals, and step 153 passes the int 1.
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyWrap", pRef_83, myStepPage, false,
                    "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "85", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyWrap",
                    source_83, target_85);
            ClipboardPage source_84 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_86 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "86",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyCellHeader", source_84, target_86);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyCellHeader", pRef_84, myStepPage,
                    false, "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "86",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyCellHeader", source_84, target_86);
            ClipboardPage source_85 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_87 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "87", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyHeight",
                    source_85, target_87);
            // The cell height is "13" and the cell width at step 88 is "100", both as text.
            // pyHeightUse and pyWidthUse are then set to boolean true at steps 90 and 91.
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyHeight", pRef_85, myStepPage, "13",
                    "sNN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "87", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyHeight",
                    source_85, target_87);
            ClipboardPage source_86 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_88 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "88", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyWidth",
                    source_86, target_88);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyWidth", pRef_86, myStepPage, "100",
                    "sNN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "88", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyWidth",
                    source_86, target_88);
            ClipboardPage source_87 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_89 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "89",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyRestricted", source_87, target_89);
            // pyRestricted gets the String "false" even though the neighbouring cell flags at
            // steps 85 and 86 pass booleans.
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyRestricted", pRef_87, myStepPage,
                    "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "89",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyRestricted", source_87, target_89);
            ClipboardPage source_88 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_90 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "90", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyHeightUse",
                    source_88, target_90);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyHeightUse", pRef_88, myStepPage,
                    true, "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "90", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyHeightUse",
                    source_88, target_90);
            ClipboardPage source_89 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_91 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "91", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyWidthUse",
                    source_89, target_91);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyWidthUse", pRef_89, myStepPage,
                    true, "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "91", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyWidthUse",
                    source_89, target_91);
            ClipboardPage source_90 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_92 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "92",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyReadOnlyStyle", source_90, target_92);
            // The three cell style properties, read-only, read-write and inline, are all written
            // empty.
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyReadOnlyStyle", pRef_90, myStepPage,
                    "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "92",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyReadOnlyStyle", source_90, target_92);
            ClipboardPage source_91 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_93 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "93",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyReadWriteStyle", source_91, target_93);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyReadWriteStyle", pRef_91,
                    myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "93",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyReadWriteStyle", source_91, target_93);
            ClipboardPage source_92 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_94 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "94",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyInlineStyle", source_92, target_94);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyInlineStyle", pRef_92, myStepPage,
                    "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "94",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyInlineStyle", source_92, target_94);
            ClipboardPage source_93 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_95 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "95", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyReadOnly",
                    source_93, target_95);
            // The cell is marked read-only with boolean true, while the user data flags written
            // after step 96 are Strings.
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyReadOnly", pRef_93, myStepPage,
                    true, "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "95", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyReadOnly",
                    source_93, target_95);
            ClipboardPage source_94 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_96 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "96",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pxObjClass", source_94, target_96);
            // Setting pxObjClass fills the user data page from a fresh page of that class
            String pz_97 = "Embed-Harness-HeaderElements";
            // A new page of class Embed-Harness-HeaderElements is created with an empty second
            // argument. Only the putAll call below refers to it, so it serves purely as the source
            // of copied contents.
            ClipboardPage tempPage_1 = tools.createPage(pz_97, "");
            // propertyQuery_94 walks from the step page through pySections(1), pyHeaderTable,
            // pyRows(1), pyCells(1) and pyUserData to pxObjClass. The result is that scalar
            // property, not its page.
            ClipboardProperty pz_96 = propertyQuery_94.resolve(tools, myStepPage);
            // Taking the parent of the resolved pxObjClass property gives the pyUserData page,
            // which is the page that receives the copy.
            ClipboardPage targetPage_1 = pz_96.getParentPage();
            // Copies the fresh page's contents into pyUserData with the byte flag 1. Steps 97 to
            // 104 come after this copy, so their values are written onto the already filled page.
            targetPage_1.putAll(tempPage_1, (byte) 1);
            // The filled page is checked against the dictionary with false as the second argument.
            // A RuntimeException from creating, resolving, copying or validating reaches the outer
            // catch and ends perform.
            tools.getDictionary().validate(targetPage_1, false);
            // Step 96 closes with the same label and description it opened with, although it made
            // no setViaPropRef call.
            actionEpilog(pz_CurrentTraceInfo, "96",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pxObjClass", source_94, target_96);
            ClipboardPage source_95 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_97 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "97",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyCondition", source_95,
                    target_97);
            // The user data fields are written with the type code "s?N", not the codes used on the
            // cell's own properties.
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyCondition", pRef_98,
                    myStepPage, "", "s?N", false, true);
            actionEpilog(pz_CurrentTraceInfo, "97",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyCondition", source_95,
                    target_97);
            ClipboardPage source_96 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_98 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "98",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyReadOnlyCondition", source_96,
                    target_98);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyReadOnlyCondition",
                    pRef_99, myStepPage, "", "s?N", false, true);
            actionEpilog(pz_CurrentTraceInfo, "98",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyReadOnlyCondition", source_96,
                    target_98);
            ClipboardPage source_97 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_99 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "99",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyRefreshWhen", source_97,
                    target_99);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyRefreshWhen", pRef_100,
                    myStepPage, "", "s?N", false, true);
            actionEpilog(pz_CurrentTraceInfo, "99",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyRefreshWhen", source_97,
                    target_99);
            ClipboardPage source_98 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_100 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "100",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyVisible", source_98, target_100);
            // pyVisible gets "ALWAYS", like the header element at step 62 and the default user
            // data at step 147.
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyVisible", pRef_101,
                    myStepPage, "ALWAYS", "s?N", false, true);
            actionEpilog(pz_CurrentTraceInfo, "100",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyVisible", source_98, target_100);
            ClipboardPage source_99 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_101 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "101",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyIsClientWhen", source_99,
                    target_101);
            // pyIsClientWhen and the next two flags, pyIsClientROWhen and pyIsVisibleWhenActive,
            // all get the text "false" rather than a boolean.
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyIsClientWhen", pRef_102,
                    myStepPage, "false", "s?N", false, true);
            actionEpilog(pz_CurrentTraceInfo, "101",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyIsClientWhen", source_99,
                    target_101);
            ClipboardPage source_100 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_102 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "102",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyIsClientROWhen", source_100,
                    target_102);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyIsClientROWhen",
                    pRef_103, myStepPage, "false", "s?N", false, true);
            actionEpilog(pz_CurrentTraceInfo, "102",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyIsClientROWhen", source_100,
                    target_102);
            ClipboardPage source_101 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_103 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "103",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyIsVisibleWhenActive",
                    source_101, target_103);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyIsVisibleWhenActive",
                    pRef_104, myStepPage, "false", "s?N", false, true);
            actionEpilog(pz_CurrentTraceInfo, "103",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyIsVisibleWhenActive",
                    source_101, target_103);
            ClipboardPage source_102 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_104 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "104",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyDefaultValue", source_102,
                    target_104);
            // pyDefaultValue on the cell's user data is empty, like pyDefaultValue on
            // pyDefaultUserData at step 144.
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyDefaultValue", pRef_105,
                    myStepPage, "", "s?N", false, true);
            actionEpilog(pz_CurrentTraceInfo, "104",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyUserData.pyDefaultValue", source_102,
                    target_104);
            ClipboardPage source_103 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_105 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "105",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyHTMLParams.pyTempPlaceHolder", source_103,
                    target_105);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyHTMLParams.pyTempPlaceHolder",
                    pRef_106, myStepPage, "TempPlaceHolder", "s?N", false, true);
            actionEpilog(pz_CurrentTraceInfo, "105",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyHTMLParams.pyTempPlaceHolder", source_103,
                    target_105);
            ClipboardPage source_104 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_106 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "106",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyClientEvent", source_104, target_106);
            // pyClientEvent is empty under one type code, and pyClientAction at step 107 is empty
            // under another.
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyClientEvent", pRef_107, myStepPage,
                    "", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "106",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyClientEvent", source_104, target_106);
            ClipboardPage source_105 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_107 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "107",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyClientAction", source_105, target_107);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyClientAction", pRef_108, myStepPage,
                    "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "107",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyClientAction", source_105, target_107);
            ClipboardPage source_106 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_108 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "108",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyPreActivity", source_106, target_108);
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyPreActivity", pRef_109, myStepPage,
                    "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "108",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyPreActivity", source_106, target_108);
            ClipboardPage source_107 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_109 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "109", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyAutoHTML",
                    source_107, target_109);
            // pyAutoHTML gets an empty string under the same type code that nearby flags use for
            // "false".
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyAutoHTML", pRef_110, myStepPage, "",
                    "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "109", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyAutoHTML",
                    source_107, target_109);
            ClipboardPage source_108 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_110 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "110",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyPreActivityParams.pyTempPlaceHolder",
                    source_108, target_110);
            // The cell's pre-activity parameter page gets the same placeholder entry as the other
            // parameter pages, although pyPreActivity at step 108 names no activity.
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyPreActivityParams.pyTempPlaceHolder",
                    pRef_111, myStepPage, "TempPlaceHolder", "s?N", false, true);
            actionEpilog(pz_CurrentTraceInfo, "110",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyPreActivityParams.pyTempPlaceHolder",
                    source_108, target_110);
            ClipboardPage source_109 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_111 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "111",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyPreDataTransform", source_109, target_111);
            // The cell's pyPreDataTransform repeats the page-typed form of step 56: an empty
            // value, a class-qualified type code and false as the last flag.
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyPreDataTransform", pRef_112,
                    myStepPage, "", "S*NEmbed-Invoke-DataTransform", false, false);
            actionEpilog(pz_CurrentTraceInfo, "111",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyPreDataTransform", source_109, target_111);
            ClipboardPage source_110 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_112 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "112",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyInputFormat", source_110, target_112);
            // pyInputFormat gets the text "false", not a boolean.
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyInputFormat", pRef_113, myStepPage,
                    "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "112",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyInputFormat", source_110, target_112);
            ClipboardPage source_111 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_113 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "113",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pzSectionParamPage", source_111, target_113);
            // Same page-typed form as step 51, this time for the cell's pzSectionParamPage.
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pzSectionParamPage", pRef_114,
                    myStepPage, "", "S*NPegaGadget", false, false);
            actionEpilog(pz_CurrentTraceInfo, "113",
                    "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pzSectionParamPage", source_111, target_113);
            ClipboardPage source_112 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_114 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "114", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyLabelFor",
                    source_112, target_114);
            // pyLabelFor is the last cell property. Steps after it leave pySections and write
            // top-level or pyDefaultButton paths.
            pega.setViaPropRef(".pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyLabelFor", pRef_115, myStepPage, "",
                    "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "114", "Set .pySections(1).pyHeaderTable.pyRows(1).pyCells(1).pyLabelFor",
                    source_112, target_114);
            ClipboardPage source_113 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_115 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "115", "Set .pyStyleSheets(1)", source_113, target_115);
            // pyStyleSheets(1) addresses a list element directly, so its pRef_116 array ends on
            // the subscript "1" instead of a property name paired with an empty subscript.
            pega.setViaPropRef(".pyStyleSheets(1)", pRef_116, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "115", "Set .pyStyleSheets(1)", source_113, target_115);
            ClipboardPage source_114 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_116 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "116", "Set .pyFrameStream", source_114, target_116);
            // pyFrameStream is empty. It is a top-level property of the step page, like
            // pyStyleSheets before it.
            pega.setViaPropRef(".pyFrameStream", pRef_117, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "116", "Set .pyFrameStream", source_114, target_116);
            ClipboardPage source_115 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_117 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "117", "Set .pyDefaultButton.pyAction", source_115, target_117);
            // Steps 117 to 136 fill pyDefaultButton. Most values are empty; the non-empty ones are
            // the placeholder parameter at step 120, the window height and width, and the modal
            // and form-submit flags.
            pega.setViaPropRef(".pyDefaultButton.pyAction", pRef_118, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "117", "Set .pyDefaultButton.pyAction", source_115, target_117);
            ClipboardPage source_116 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_118 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "118", "Set .pyDefaultButton.pyLocalAction", source_116, target_118);
            pega.setViaPropRef(".pyDefaultButton.pyLocalAction", pRef_119, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "118", "Set .pyDefaultButton.pyLocalAction", source_116, target_118);
            ClipboardPage source_117 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_119 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "119", "Set .pyDefaultButton.pyActionComplete", source_117, target_119);
            pega.setViaPropRef(".pyDefaultButton.pyActionComplete", pRef_120, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "119", "Set .pyDefaultButton.pyActionComplete", source_117, target_119);
            ClipboardPage source_118 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_120 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "120", "Set .pyDefaultButton.pyActionParams.pyTempPlaceHolder",
                    source_118, target_120);
            pega.setViaPropRef(".pyDefaultButton.pyActionParams.pyTempPlaceHolder", pRef_121, myStepPage,
                    "TempPlaceHolder", "s?N", false, true);
            actionEpilog(pz_CurrentTraceInfo, "120", "Set .pyDefaultButton.pyActionParams.pyTempPlaceHolder",
                    source_118, target_120);
            ClipboardPage source_119 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_121 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "121", "Set .pyDefaultButton.pyButtonPosition", source_119, target_121);
            pega.setViaPropRef(".pyDefaultButton.pyButtonPosition", pRef_122, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "121", "Set .pyDefaultButton.pyButtonPosition", source_119, target_121);
            ClipboardPage source_120 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_122 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "122", "Set .pyDefaultButton.pyButtonType", source_120, target_122);
            pega.setViaPropRef(".pyDefaultButton.pyButtonType", pRef_123, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "122", "Set .pyDefaultButton.pyButtonType", source_120, target_122);
            ClipboardPage source_121 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_123 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "123", "Set .pyDefaultButton.pyCaption", source_121, target_123);
            pega.setViaPropRef(".pyDefaultButton.pyCaption", pRef_124, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "123", "Set .pyDefaultButton.pyCaption", source_121, target_123);
            ClipboardPage source_122 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_124 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "124", "Set .pyDefaultButton.pyPassCurrentParameterPage", source_122,
                    target_124);
            // pyPassCurrentParameterPage on the button is empty under the type code that step 52
            // used for "false".
            pega.setViaPropRef(".pyDefaultButton.pyPassCurrentParameterPage", pRef_125, myStepPage, "", "sSN", false,
                    true);
            actionEpilog(pz_CurrentTraceInfo, "124", "Set .pyDefaultButton.pyPassCurrentParameterPage", source_122,
                    target_124);
            ClipboardPage source_123 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_125 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "125", "Set .pyDefaultButton.pyPrivilege", source_123, target_125);
            pega.setViaPropRef(".pyDefaultButton.pyPrivilege", pRef_126, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "125", "Set .pyDefaultButton.pyPrivilege", source_123, target_125);
            ClipboardPage source_124 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_126 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "126", "Set .pyDefaultButton.pyStyle", source_124, target_126);
            pega.setViaPropRef(".pyDefaultButton.pyStyle", pRef_127, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "126", "Set .pyDefaultButton.pyStyle", source_124, target_126);
            ClipboardPage source_125 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_127 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "127", "Set .pyDefaultButton.pyTargetName", source_125, target_127);
            pega.setViaPropRef(".pyDefaultButton.pyTargetName", pRef_128, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "127", "Set .pyDefaultButton.pyTargetName", source_125, target_127);
            ClipboardPage source_126 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_128 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "128", "Set .pyDefaultButton.pyTooltip", source_126, target_128);
            pega.setViaPropRef(".pyDefaultButton.pyTooltip", pRef_129, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "128", "Set .pyDefaultButton.pyTooltip", source_126, target_128);
            ClipboardPage source_127 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_129 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "129", "Set .pyDefaultButton.pyUseExistingFrame", source_127, target_129);
            pega.setViaPropRef(".pyDefaultButton.pyUseExistingFrame", pRef_130, myStepPage, "", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "129", "Set .pyDefaultButton.pyUseExistingFrame", source_127, target_129);
            ClipboardPage source_128 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_130 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "130", "Set .pyDefaultButton.pyVisibleWhen", source_128, target_130);
            pega.setViaPropRef(".pyDefaultButton.pyVisibleWhen", pRef_131, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "130", "Set .pyDefaultButton.pyVisibleWhen", source_128, target_130);
            ClipboardPage source_129 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_131 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "131", "Set .pyDefaultButton.pyWhenNotPrivilege", source_129, target_131);
            pega.setViaPropRef(".pyDefaultButton.pyWhenNotPrivilege", pRef_132, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "131", "Set .pyDefaultButton.pyWhenNotPrivilege", source_129, target_131);
            ClipboardPage source_130 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_132 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "132", "Set .pyDefaultButton.pyWindowHeight", source_130, target_132);
            // Window height "82" and width "80" are text values under a text type code. No unit is
            // written for them in this class.
            pega.setViaPropRef(".pyDefaultButton.pyWindowHeight", pRef_133, myStepPage, "82", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "132", "Set .pyDefaultButton.pyWindowHeight", source_130, target_132);
            ClipboardPage source_131 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_133 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "133", "Set .pyDefaultButton.pyWindowWidth", source_131, target_133);
            pega.setViaPropRef(".pyDefaultButton.pyWindowWidth", pRef_134, myStepPage, "80", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "133", "Set .pyDefaultButton.pyWindowWidth", source_131, target_133);
            ClipboardPage source_132 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_134 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "134", "Set .pyDefaultButton.pyButtonId", source_132, target_134);
            pega.setViaPropRef(".pyDefaultButton.pyButtonId", pRef_135, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "134", "Set .pyDefaultButton.pyButtonId", source_132, target_134);
            ClipboardPage source_133 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_135 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "135", "Set .pyDefaultButton.pyIsModalWindow", source_133, target_135);
            // pyIsModalWindow gets "false".
            pega.setViaPropRef(".pyDefaultButton.pyIsModalWindow", pRef_136, myStepPage, "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "135", "Set .pyDefaultButton.pyIsModalWindow", source_133, target_135);
            ClipboardPage source_134 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_136 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "136", "Set .pyDefaultButton.pyNoFormSubmit", source_134, target_136);
            // pyNoFormSubmit also gets the text "false", but under a different type code than
            // pyIsModalWindow just before it.
            pega.setViaPropRef(".pyDefaultButton.pyNoFormSubmit", pRef_137, myStepPage, "false", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "136", "Set .pyDefaultButton.pyNoFormSubmit", source_134, target_136);
            ClipboardPage source_135 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_137 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "137", "Set .pyLocalized", source_135, target_137);
            // pyLocalized gets "true" and pyCheckAccessibility at step 138 gets "false", both as
            // Strings.
            pega.setViaPropRef(".pyLocalized", pRef_138, myStepPage, "true", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "137", "Set .pyLocalized", source_135, target_137);
            ClipboardPage source_136 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_138 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "138", "Set .pyCheckAccessibility", source_136, target_138);
            pega.setViaPropRef(".pyCheckAccessibility", pRef_139, myStepPage, "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "138", "Set .pyCheckAccessibility", source_136, target_138);
            ClipboardPage source_137 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_139 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "139", "Set .pyDefaultUserData.pyIsClientROWhen", source_137, target_139);
            // Steps 139 to 147 fill pyDefaultUserData. Its client flags get "false" and pyVisible
            // gets "ALWAYS", which parallels the cell user data written at steps 97 to 104.
            pega.setViaPropRef(".pyDefaultUserData.pyIsClientROWhen", pRef_140, myStepPage, "false", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "139", "Set .pyDefaultUserData.pyIsClientROWhen", source_137, target_139);
            ClipboardPage source_138 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_140 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "140", "Set .pyDefaultUserData.pyIsVisibleWhenActive", source_138,
                    target_140);
            pega.setViaPropRef(".pyDefaultUserData.pyIsVisibleWhenActive", pRef_141, myStepPage, "false", "sSN", false,
                    true);
            actionEpilog(pz_CurrentTraceInfo, "140", "Set .pyDefaultUserData.pyIsVisibleWhenActive", source_138,
                    target_140);
            ClipboardPage source_139 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_141 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "141", "Set .pyDefaultUserData.pyRequired", source_139, target_141);
            pega.setViaPropRef(".pyDefaultUserData.pyRequired", pRef_142, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "141", "Set .pyDefaultUserData.pyRequired", source_139, target_141);
            ClipboardPage source_140 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_142 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "142", "Set .pyDefaultUserData.pyIsClientWhen", source_140, target_142);
            pega.setViaPropRef(".pyDefaultUserData.pyIsClientWhen", pRef_143, myStepPage, "false", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "142", "Set .pyDefaultUserData.pyIsClientWhen", source_140, target_142);
            ClipboardPage source_141 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_143 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "143", "Set .pyDefaultUserData.pyReadOnly", source_141, target_143);
            // pyReadOnly on the default user data is empty, while the cell's own pyReadOnly at
            // step 95 was boolean true.
            pega.setViaPropRef(".pyDefaultUserData.pyReadOnly", pRef_144, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "143", "Set .pyDefaultUserData.pyReadOnly", source_141, target_143);
            ClipboardPage source_142 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_144 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "144", "Set .pyDefaultUserData.pyDefaultValue", source_142, target_144);
            pega.setViaPropRef(".pyDefaultUserData.pyDefaultValue", pRef_145, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "144", "Set .pyDefaultUserData.pyDefaultValue", source_142, target_144);
            ClipboardPage source_143 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_145 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "145", "Set .pyDefaultUserData.pyCondition", source_143, target_145);
            pega.setViaPropRef(".pyDefaultUserData.pyCondition", pRef_146, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "145", "Set .pyDefaultUserData.pyCondition", source_143, target_145);
            ClipboardPage source_144 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_146 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "146", "Set .pyDefaultUserData.pyReadOnlyCondition", source_144,
                    target_146);
            pega.setViaPropRef(".pyDefaultUserData.pyReadOnlyCondition", pRef_147, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "146", "Set .pyDefaultUserData.pyReadOnlyCondition", source_144,
                    target_146);
            ClipboardPage source_145 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_147 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "147", "Set .pyDefaultUserData.pyVisible", source_145, target_147);
            pega.setViaPropRef(".pyDefaultUserData.pyVisible", pRef_148, myStepPage, "ALWAYS", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "147", "Set .pyDefaultUserData.pyVisible", source_145, target_147);
            ClipboardPage source_146 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_148 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "148", "Set .pyFormError", source_146, target_148);
            // pyFormError and pyFieldError at step 149 are both empty under the same type code.
            pega.setViaPropRef(".pyFormError", pRef_149, myStepPage, "", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "148", "Set .pyFormError", source_146, target_148);
            ClipboardPage source_147 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_149 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "149", "Set .pyFieldError", source_147, target_149);
            pega.setViaPropRef(".pyFieldError", pRef_150, myStepPage, "", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "149", "Set .pyFieldError", source_147, target_149);
            ClipboardPage source_148 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_150 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "150", "Set .pyCustomErrorSection", source_148, target_150);
            // pyCustomErrorSection is empty, so no section name is set alongside the two error
            // settings above.
            pega.setViaPropRef(".pyCustomErrorSection", pRef_151, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "150", "Set .pyCustomErrorSection", source_148, target_150);
            ClipboardPage source_149 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_151 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "151", "Set .pyClientRuntimeVersion", source_149, target_151);
            // "06-02" is stored as text, like step 3's value. Neither value is parsed here.
            pega.setViaPropRef(".pyClientRuntimeVersion", pRef_152, myStepPage, "06-02", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "151", "Set .pyClientRuntimeVersion", source_149, target_151);
            ClipboardPage source_150 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_152 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "152", "Set .pyKeepFixedVisible", source_150, target_152);
            // pyKeepFixedVisible gets "true" as a String.
            pega.setViaPropRef(".pyKeepFixedVisible", pRef_153, myStepPage, "true", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "152", "Set .pyKeepFixedVisible", source_150, target_152);
            ClipboardPage source_151 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_153 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "153", "Set .pyBrowserSupportLevel", source_151, target_153);
            // The int literal 1 is passed here where most steps pass a String.
            pega.setViaPropRef(".pyBrowserSupportLevel", pRef_154, myStepPage, 1, "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "153", "Set .pyBrowserSupportLevel", source_151, target_153);
            ClipboardPage source_152 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_154 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "154", "Set .pyAuditUse", source_152, target_154);
            // pyAuditUse is "false", yet the audit activity name "Audit", its placeholder
            // parameter and an empty when-name are still written at steps 155 to 157.
            pega.setViaPropRef(".pyAuditUse", pRef_155, myStepPage, "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "154", "Set .pyAuditUse", source_152, target_154);
            ClipboardPage source_153 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_155 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "155", "Set .pyAuditActivity", source_153, target_155);
            // The activity name uses the type code "sIN", the same code as the header caption at
            // step 57.
            pega.setViaPropRef(".pyAuditActivity", pRef_156, myStepPage, "Audit", "sIN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "155", "Set .pyAuditActivity", source_153, target_155);
            ClipboardPage source_154 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_156 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "156", "Set .pyAuditActivityParams.pyTempPlaceHolder", source_154,
                    target_156);
            pega.setViaPropRef(".pyAuditActivityParams.pyTempPlaceHolder", pRef_157, myStepPage, "TempPlaceHolder",
                    "s?N", false, true);
            actionEpilog(pz_CurrentTraceInfo, "156", "Set .pyAuditActivityParams.pyTempPlaceHolder", source_154,
                    target_156);
            ClipboardPage source_155 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_157 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "157", "Set .pyAuditWhenName", source_155, target_157);
            pega.setViaPropRef(".pyAuditWhenName", pRef_158, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "157", "Set .pyAuditWhenName", source_155, target_157);
            ClipboardPage source_156 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_158 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "158", "Set .pyHarnessId", source_156, target_158);
            // pyHarnessId is empty, and steps 159 to 161 write "false" to three display flags.
            pega.setViaPropRef(".pyHarnessId", pRef_159, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "158", "Set .pyHarnessId", source_156, target_158);
            ClipboardPage source_157 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_159 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "159", "Set .pyAlwaysShowPageLevelErrors", source_157, target_159);
            pega.setViaPropRef(".pyAlwaysShowPageLevelErrors", pRef_160, myStepPage, "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "159", "Set .pyAlwaysShowPageLevelErrors", source_157, target_159);
            ClipboardPage source_158 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_160 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "160", "Set .pyShowContainerIcons", source_158, target_160);
            pega.setViaPropRef(".pyShowContainerIcons", pRef_161, myStepPage, "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "160", "Set .pyShowContainerIcons", source_158, target_160);
            ClipboardPage source_159 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_161 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "161", "Set .pyGenerateUsedCSS", source_159, target_161);
            pega.setViaPropRef(".pyGenerateUsedCSS", pRef_162, myStepPage, "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "161", "Set .pyGenerateUsedCSS", source_159, target_161);
            ClipboardPage source_160 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_162 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "162", "Set .pyMobileNavName", source_160, target_162);
            // pyMobileNavName is empty.
            pega.setViaPropRef(".pyMobileNavName", pRef_163, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "162", "Set .pyMobileNavName", source_160, target_162);
            ClipboardPage source_161 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_163 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "163", "Set .pyScriptsAndBundles(1).pyFileName", source_161, target_163);
            pega.setViaPropRef(".pyScriptsAndBundles(1).pyFileName", pRef_164, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "163", "Set .pyScriptsAndBundles(1).pyFileName", source_161, target_163);
            ClipboardPage source_162 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_164 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "164", "Set .pyScriptsAndBundles(1).pyFileType", source_162, target_164);
            // The first pyScriptsAndBundles entry gets an empty file name together with the file
            // type "js".
            pega.setViaPropRef(".pyScriptsAndBundles(1).pyFileType", pRef_165, myStepPage, "js", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "164", "Set .pyScriptsAndBundles(1).pyFileType", source_162, target_164);
            ClipboardPage source_163 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_165 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "165", "Set .pyStyleSheetName(1).pyFileName", source_163, target_165);
            // The first pyStyleSheetName entry gets only an empty file name; no file type is
            // written for it.
            pega.setViaPropRef(".pyStyleSheetName(1).pyFileName", pRef_166, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "165", "Set .pyStyleSheetName(1).pyFileName", source_163, target_165);
            ClipboardPage source_164 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_166 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "166", "Set .pyUsedocType", source_164, target_166);
            // pyUsedocType is the last step passing a boolean literal.
            pega.setViaPropRef(".pyUsedocType", pRef_167, myStepPage, true, "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "166", "Set .pyUsedocType", source_164, target_166);
            ClipboardPage source_165 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_167 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "167", "Set .pyDocMode", source_165, target_167);
            // pyDocMode gets "auto", pyMeta gets "default" and pyMetaOther gets an empty string.
            pega.setViaPropRef(".pyDocMode", pRef_168, myStepPage, "auto", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "167", "Set .pyDocMode", source_165, target_167);
            ClipboardPage source_166 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_168 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "168", "Set .pyMeta", source_166, target_168);
            pega.setViaPropRef(".pyMeta", pRef_169, myStepPage, "default", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "168", "Set .pyMeta", source_166, target_168);
            ClipboardPage source_167 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_169 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "169", "Set .pyMetaOther", source_167, target_169);
            pega.setViaPropRef(".pyMetaOther", pRef_170, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "169", "Set .pyMetaOther", source_167, target_169);
            // Step 170 has no otherwise branch. When pyEnableTemplate resolves to an empty string,
            // when_2 fills it; otherwise nothing happens and step 171 follows. Example: an empty
            // value becomes "default", and an existing "default" is left as it is.
            if (whenCondition_2(pz_CurrentTraceInfo)) {
                ClipboardPage target_170 = pega.getScopedStepContext("TARGET");
                actionProlog(pz_CurrentTraceInfo, "170", "When", null, target_170);
                // Same exit check as steps 8 and 9. A result of 2 ends perform before step 171.
                if (when_2(pz_CurrentTraceInfo) == 2) {
                    traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                    return;
                }
                // The epilog for step 170 runs only when the condition held. When it is false, no
                // prolog or epilog is traced for step 170.
                actionEpilog(pz_CurrentTraceInfo, "170", "When", null, target_170);
            }
            ClipboardPage source_168 = pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target_171 = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "171", "Set .pyPortalLayoutMode", source_168, target_171);
            // Step 171 runs last and unconditionally after step 170, setting pyPortalLayoutMode to
            // "Flexbox". It is skipped only if a nested step exits early or an exception escapes.
            pega.setViaPropRef(".pyPortalLayoutMode", pRef_171, myStepPage, "Flexbox", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "171", "Set .pyPortalLayoutMode", source_168, target_171);
        } catch (RuntimeException e) {
            // Traces the failing action with the exception and no end reason, then rethrows the
            // same exception object. Callers see the original exception, and modelEpilog still
            // runs.
            traceActionEnd(pz_CurrentTraceInfo, null, e);
            throw e;
        } finally {
            // Runs after every return and every thrown exception, so each modelProlog is paired
            // with exactly one modelEpilog.
            modelEpilog(pz_CurrentTraceInfo);
        }
    }

    /**
     * Tests whether the action parameter equals "createnewwork", inside its own stack frame and
     * with trace events around the expression. A RuntimeException during the test is logged and
     * rethrown as IndeterminateConditionalException whose message starts with the expression text,
     * so a failed test never turns into a silent false.
     */
    private boolean whenCondition_1(RuleTraceInfo pz_CurrentTraceInfo) {
        // The flag passed to the check in the finally block is fixed at true for this condition.
        boolean pz_CheckMessage_1 = true;
        // The "When" frame is pushed before the try block, so the finally check always receives
        // it, even when the expression throws.
        PRStackFrame pz_modelTargetConditionFrame_1 = pega.pushStackFrame("When", null, false, true);
        boolean result;
        try {
            // The prolog receives the expression as text, and that text matches the parameter test
            // computed below.
            pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "param.action==\"createnewwork\"");
            try {
                // String.equals is exact and case-sensitive: "createnewwork" matches, but
                // "CreateNewWork" and "createnewwork " do not. equals is called on the looked-up
                // value, so any RuntimeException there goes to the catch below.
                boolean pz_172 = tools.getParamValue("action").equals("createnewwork");
                // The epilog is reached only when the test succeeded, and it records the boolean
                // result before it is stored.
                pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "param.action==\"createnewwork\"", pz_172);
                result = pz_172;
            } catch (RuntimeException anyException) {
                // Logs the original exception, then wraps it with the expression text prepended to
                // its message. Example: a message "x" becomes "param.action==\"createnewwork\" x".
                oLog.error("Exception caught while evaluating when", anyException);
                throw new IndeterminateConditionalException(new StringBuilder("param.action==\"createnewwork\" ")
                        .append(anyException.getMessage()).toString(), anyException);
            }
        } finally {
            // Runs whether the test succeeded or threw, using the flag and frame set up above. If
            // the test threw, the wrapped exception continues after this call unless the call
            // itself throws.
            FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_1,
                    pz_modelTargetConditionFrame_1);
        }
        // result is assigned on the only path that reaches this return, because the catch block
        // always throws.
        return result;
    }

    /**
     * Writes two screen-layout properties for a new-work request and returns 0, the value of
     * CODE_CONTINUE, so perform goes on to step 8's epilog and then step 10.
     */
    private int when_1(RuleTraceInfo pz_CurrentTraceInfo) {
        ClipboardPage source_169 = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage target_172 = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "8.1", "Set .pyScreenLayoutType", source_169, target_172);
        // pyScreenLayoutType gets "content_only" before the template is written, so both
        // properties are set when step 8 ends.
        pega.setViaPropRef(".pyScreenLayoutType", pRef_173, myStepPage, "content_only", "sTN", false, true);
        actionEpilog(pz_CurrentTraceInfo, "8.1", "Set .pyScreenLayoutType", source_169, target_172);
        ClipboardPage source_170 = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage target_173 = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "8.2", "Set .pyScreenLayoutTemplate", source_170, target_173);
        // The template string is stored verbatim, including the ampersand and the repeated layout
        // type. Nothing in this class splits it.
        pega.setViaPropRef(".pyScreenLayoutTemplate", pRef_174, myStepPage,
                "center=true&pyScreenLayoutType=content_only", "sTN", false, true);
        actionEpilog(pz_CurrentTraceInfo, "8.2", "Set .pyScreenLayoutTemplate", source_170, target_173);
        // Any value other than 2 lets perform continue, and this method returns 0 on its only
        // path.
        return 0;
    }

    /**
     * Tests whether pyScreenLayoutTemplate on the step page resolves to the empty string, with the
     * same frame, tracing and error wrapping as whenCondition_1. perform calls it only after
     * whenCondition_1 returned false.
     */
    private boolean otherwiseWhenCondition_1(RuleTraceInfo pz_CurrentTraceInfo) {
        boolean pz_CheckMessage_2 = true;
        PRStackFrame pz_modelTargetConditionFrame_2 = pega.pushStackFrame("When", null, false, true);
        boolean result;
        try {
            pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pyScreenLayoutTemplate==\"\"");
            try {
                // resolveToString with 'T' turns the scalar into text before comparing it with "".
                // Example: a template "center=true" gives false, and an empty value gives true.
                boolean pz_176 = scalarValueQuery_175.resolveToString(tools, myStepPage, 'T').equals("");
                pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pyScreenLayoutTemplate==\"\"", pz_176);
                result = pz_176;
            } catch (RuntimeException anyException) {
                oLog.error("Exception caught while evaluating when", anyException);
                throw new IndeterminateConditionalException(new StringBuilder(".pyScreenLayoutTemplate==\"\" ")
                        .append(anyException.getMessage()).toString(), anyException);
            }
        } finally {
            FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_2,
                    pz_modelTargetConditionFrame_2);
        }
        return result;
    }

    /**
     * Writes an empty string to pyScreenLayoutTemplate through the same pRef_174 array that step
     * 8.2 uses, then returns 0 so perform continues.
     */
    private int otherwiseWhen_1(RuleTraceInfo pz_CurrentTraceInfo) {
        ClipboardPage source_171 = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage target_174 = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "9.1", "Set .pyScreenLayoutTemplate", source_171, target_174);
        pega.setViaPropRef(".pyScreenLayoutTemplate", pRef_174, myStepPage, "", "sTN", false, true);
        actionEpilog(pz_CurrentTraceInfo, "9.1", "Set .pyScreenLayoutTemplate", source_171, target_174);
        return 0;
    }

    /**
     * Tests pyEnableTemplate for the empty string through scalarValueQuery_177, with the same
     * frame, trace and error handling as the other two conditions. perform calls it once, after
     * step 169.
     */
    private boolean whenCondition_2(RuleTraceInfo pz_CurrentTraceInfo) {
        boolean pz_CheckMessage_3 = true;
        PRStackFrame pz_modelTargetConditionFrame_3 = pega.pushStackFrame("When", null, false, true);
        boolean result;
        try {
            pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pyEnableTemplate==\"\"");
            try {
                // The comparison reads the value as text in the same way as the test in
                // otherwiseWhenCondition_1.
                boolean pz_178 = scalarValueQuery_177.resolveToString(tools, myStepPage, 'T').equals("");
                pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pyEnableTemplate==\"\"", pz_178);
                result = pz_178;
            } catch (RuntimeException anyException) {
                oLog.error("Exception caught while evaluating when", anyException);
                throw new IndeterminateConditionalException(new StringBuilder(".pyEnableTemplate==\"\" ")
                        .append(anyException.getMessage()).toString(), anyException);
            }
        } finally {
            FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_3,
                    pz_modelTargetConditionFrame_3);
        }
        return result;
    }

    /**
     * Sets pyEnableTemplate to "default" and returns 0, so perform goes on to step 170's epilog
     * and then step 171.
     */
    private int when_2(RuleTraceInfo pz_CurrentTraceInfo) {
        ClipboardPage source_172 = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage target_175 = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "170.1", "Set .pyEnableTemplate", source_172, target_175);
        pega.setViaPropRef(".pyEnableTemplate", pRef_179, myStepPage, "default", "stN", false, true);
        actionEpilog(pz_CurrentTraceInfo, "170.1", "Set .pyEnableTemplate", source_172, target_175);
        return 0;
    }

    /**
     * Holds one entry, which the static block puts in. Static initializers run in textual order,
     * and this one comes before the static block, so the map already exists when the block writes
     * to it.
     */
    private static final Map oMetaData = new HashMap<>(1);
    /**
     * Both arrays are built in the static block and returned as they are by getUsedRules and
     * getDependentRuleInfos. Each holds one entry for the same model rule.
     */
    private static final String[] oDependencies;
    private static final DependentRuleInfo[] oDependentRuleInfos;
    /**
     * Result codes for nested steps. perform compares nested results with the literal 2, the value
     * of CODE_EXIT_MODEL, and every nested step method here returns 0, the value of CODE_CONTINUE.
     */
    private static final int CODE_CONTINUE = 0;
    private static final int CODE_EXIT_ITERATION = 1;
    private static final int CODE_EXIT_MODEL = 2;
    /**
     * Set at the start of perform and cleared by cleanForReuse. All step and condition methods
     * read it, so they work only while perform is running on a context with a step page.
     */
    private ClipboardPage myStepPage;

    /**
     * Returns the shared static map itself, not a copy, so a change made by any caller is seen by
     * every instance.
     */
    @Override
    public Map getMetadata() {
        return oMetaData;
    }

    /**
     * Does nothing. The instance holds no state beyond what the constructor and cleanForReuse
     * assign.
     */
    @Override
    public void fuaInit() {}

    @Override
    public void fuaDestroy() {}

    /**
     * Returns the static array itself. Its single entry names the same model rule that
     * getDependentRuleInfos describes.
     */
    @Override
    public String[] getUsedRules() {
        return oDependencies;
    }

    /**
     * Returns the static array itself, holding the one DependentRuleInfo built in the static
     * block.
     */
    @Override
    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    /**
     * Returns a fixed string constant. It depends on no instance or page state and, being static,
     * can be called without an instance.
     */
    public static String getFUAContentHash() {
        return "4a9b52b055e4015a9356cb94822c1b30";
    }

    /**
     * Fixed class name this model applies to. It matches the harness class named in the trace
     * record and dependency entry.
     */
    @Override
    public String getDefinitionAppliesToClass() {
        return "Rule-HTML-Harness";
    }

    @Override
    public String getAspect() {
        return "Model";
    }

    /**
     * Returns the same static trace record that perform passes to every prolog and epilog.
     */
    @Override
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return oTraceInfo_0;
    }

    /**
     * Builds a fresh two-element array on each call, rule-set name first and version second, both
     * read from oTraceInfo_0.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[]{oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
    }

    /**
     * Points the instance at a new context and drops per-run state. pega and tools become the same
     * object, so a call through either reaches aContext. myStepPage is only cleared here, because
     * perform fetches it at its own start.
     */
    @Override
    public void cleanForReuse(PegaAPI aContext) {
        tools = aContext;
        pega = aContext;
        myStepPage = null;
        pz_CurrentRuleKey = "";
    }

    /**
     * Reset to the empty string by cleanForReuse, together with myStepPage.
     */
    String pz_CurrentRuleKey = "";
    /**
     * Each pRef array gives one property path split into name and subscript pairs, starting with
     * an empty pair. Declaration order does not follow step order; the textual reference passed
     * beside each array in perform names the same path.
     */
    public static final String[] pRef_1;
    public static final String[] pRef_122;
    public static final String[] pRef_73;
    public static final String[] pRef_147;
    public static final String[] pRef_74;
    public static final String[] pRef_136;
    public static final String[] pRef_113;
    public static final String[] pRef_18;
    public static final String[] pRef_99;
    public static final String[] pRef_16;
    public static final String[] pRef_88;
    public static final String[] pRef_6;
    public static final String[] pRef_79;
    public static final String[] pRef_120;
    public static final String[] pRef_26;
    public static final String[] pRef_53;
    public static final String[] pRef_150;
    public static final String[] pRef_83;
    public static final String[] pRef_153;
    public static final String[] pRef_142;
    public static final String[] pRef_11;
    public static final String[] pRef_3;
    public static final String[] pRef_138;
    public static final String[] pRef_168;
    public static final String[] pRef_87;
    public static final String[] pRef_98;
    public static final String[] pRef_50;
    public static final String[] pRef_137;
    public static final String[] pRef_56;
    public static final String[] pRef_34;
    public static final String[] pRef_58;
    public static final String[] pRef_165;
    public static final String[] pRef_152;
    public static final String[] pRef_89;
    public static final String[] pRef_41;
    public static final String[] pRef_164;
    public static final String[] pRef_131;
    public static final String[] pRef_45;
    public static final String[] pRef_55;
    public static final String[] pRef_33;
    public static final String[] pRef_92;
    public static final String[] pRef_40;
    public static final String[] pRef_110;
    public static final String[] pRef_111;
    public static final String[] pRef_68;
    public static final String[] pRef_42;
    public static final String[] pRef_163;
    public static final String[] pRef_173;
    public static final String[] pRef_105;
    public static final String[] pRef_71;
    public static final String[] pRef_75;
    public static final String[] pRef_149;
    public static final String[] pRef_17;
    public static final String[] pRef_44;
    public static final String[] pRef_144;
    public static final String[] pRef_24;
    public static final String[] pRef_8;
    public static final String[] pRef_21;
    public static final String[] pRef_119;
    public static final String[] pRef_67;
    public static final String[] pRef_82;
    public static final String[] pRef_134;
    public static final String[] pRef_91;
    public static final String[] pRef_155;
    public static final String[] pRef_160;
    public static final String[] pRef_38;
    public static final String[] pRef_127;
    public static final String[] pRef_85;
    public static final String[] pRef_76;
    public static final String[] pRef_20;
    public static final String[] pRef_84;
    public static final String[] pRef_156;
    public static final String[] pRef_57;
    public static final String[] pRef_154;
    public static final String[] pRef_37;
    public static final String[] pRef_29;
    public static final String[] pRef_32;
    public static final String[] pRef_46;
    public static final String[] pRef_4;
    public static final String[] pRef_31;
    public static final String[] pRef_158;
    public static final String[] pRef_7;
    public static final String[] pRef_13;
    public static final String[] pRef_5;
    public static final String[] pRef_66;
    public static final String[] pRef_126;
    public static final String[] pRef_143;
    public static final String[] pRef_27;
    public static final String[] pRef_148;
    public static final String[] pRef_86;
    public static final String[] pRef_169;
    public static final String[] pRef_61;
    public static final String[] pRef_70;
    public static final String[] pRef_69;
    public static final String[] pRef_108;
    public static final String[] pRef_59;
    public static final String[] pRef_100;
    public static final String[] pRef_141;
    public static final String[] pRef_80;
    public static final String[] pRef_140;
    public static final String[] pRef_77;
    public static final String[] pRef_174;
    public static final String[] pRef_15;
    public static final String[] pRef_48;
    public static final String[] pRef_133;
    public static final String[] pRef_23;
    public static final String[] pRef_124;
    public static final String[] pRef_179;
    public static final String[] pRef_90;
    public static final String[] pRef_115;
    public static final String[] pRef_9;
    public static final String[] pRef_151;
    public static final String[] pRef_22;
    public static final String[] pRef_10;
    public static final String[] pRef_102;
    public static final String[] pRef_117;
    public static final String[] pRef_135;
    public static final String[] pRef_81;
    public static final String[] pRef_145;
    public static final String[] pRef_63;
    public static final String[] pRef_78;
    public static final String[] pRef_60;
    public static final String[] pRef_107;
    public static final String[] pRef_30;
    public static final String[] pRef_128;
    public static final String[] pRef_54;
    public static final String[] pRef_129;
    public static final String[] pRef_159;
    public static final String[] pRef_146;
    public static final String[] pRef_64;
    public static final String[] pRef_170;
    public static final String[] pRef_12;
    public static final String[] pRef_166;
    public static final String[] pRef_93;
    public static final String[] pRef_116;
    public static final String[] pRef_104;
    public static final String[] pRef_43;
    public static final String[] pRef_123;
    public static final String[] pRef_28;
    public static final String[] pRef_25;
    public static final String[] pRef_95;
    public static final String[] pRef_39;
    public static final String[] pRef_65;
    public static final String[] pRef_72;
    public static final String[] pRef_167;
    public static final String[] pRef_103;
    public static final String[] pRef_19;
    public static final String[] pRef_106;
    public static final String[] pRef_36;
    public static final String[] pRef_51;
    public static final String[] pRef_62;
    public static final String[] pRef_139;
    public static final String[] pRef_171;
    public static final String[] pRef_118;
    public static final String[] pRef_114;
    public static final String[] pRef_112;
    public static final String[] pRef_35;
    public static final String[] pRef_101;
    public static final String[] pRef_162;
    public static final String[] pRef_49;
    public static final String[] pRef_52;
    public static final String[] pRef_125;
    public static final String[] pRef_47;
    public static final String[] pRef_161;
    public static final String[] pRef_130;
    public static final String[] pRef_157;
    public static final String[] pRef_2;
    public static final String[] pRef_121;
    public static final String[] pRef_132;
    public static final String[] pRef_14;
    public static final String[] pRef_109;
    /**
     * Built once in the static block and shared by all instances. Step 96 resolves it against the
     * current step page on each run.
     */
    private static final PropertyQuery propertyQuery_94;
    /**
     * Read by otherwiseWhenCondition_1 for pyScreenLayoutTemplate. The next query is read by
     * whenCondition_2 for pyEnableTemplate.
     */
    private static final ScalarValueQuery scalarValueQuery_175;
    private static final ScalarValueQuery scalarValueQuery_177;
    /**
     * Assigned last in the static block. Class initialization finishes before any method here
     * runs, so every accessor sees it set.
     */
    private static final RuleTraceInfo oTraceInfo_0;

    static {
        // The only metadata entry: the String "true" stored under ".pyCallSuperClassModel".
        // getMetadata returns this map to callers.
        oMetaData.put(".pyCallSuperClassModel", "true");
        // A single entry naming the model rule. getUsedRules returns this array.
        oDependencies = new String[]{"Rule-Obj-Model:PYDEFAULT"};
        // Records the single dependency with its names, rule-set fields, rule key and flags. The
        // numeric last argument is passed as written.
        oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("PYDEFAULT", "Rule-Obj-Model",
                "RULE-HTML-HARNESS", false, "", "Pega-UIDesign", "08-03-01",
                "RULE-OBJ-MODEL RULE-HTML-HARNESS PYDEFAULT #20190415T192822.648 GMT", "!PYDEFAULT", true, false,
                "ABSOLUTE_ULTIMATE_STEP_PAGE", -186972945)};
        // The simplest form: an empty leading pair, then the property name with an empty
        // subscript, four strings in all. Deeper paths add one pair per level.
        pRef_1 = new String[]{"", "", "pyExpressionCalculation", ""};
        pRef_122 = new String[]{"", "", "pyDefaultButton", "", "pyButtonPosition", ""};
        // Twelve strings, six pairs: the empty leading pair, pySections with 1, pyHeaderTable with
        // none, pyRows with 1, pyCells with 1 and then pyBeforeMergeHeight. The text reference
        // passed at step 75 spells the same path.
        pRef_73 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyBeforeMergeHeight", ""};
        pRef_147 = new String[]{"", "", "pyDefaultUserData", "", "pyReadOnlyCondition", ""};
        pRef_74 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyRowSpan", ""};
        pRef_136 = new String[]{"", "", "pyDefaultButton", "", "pyIsModalWindow", ""};
        pRef_113 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyInputFormat", ""};
        pRef_18 = new String[]{"", "", "pySections", "1", "pyContainerType", ""};
        pRef_99 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyUserData", "", "pyReadOnlyCondition", ""};
        pRef_16 = new String[]{"", "", "pySections", "1", "pyResize", ""};
        pRef_88 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyHeightUse", ""};
        pRef_6 = new String[]{"", "", "pyTempNewVersion", ""};
        pRef_79 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyLabelFormatOther", ""};
        pRef_120 = new String[]{"", "", "pyDefaultButton", "", "pyActionComplete", ""};
        pRef_26 = new String[]{"", "", "pySections", "1", "pyEditOptions", ""};
        // pyPreactivityParams is the leaf name here, spelled as in the textual reference used at
        // step 55.
        pRef_53 = new String[]{"", "", "pySections", "1", "pySectionBody", "1", "pyPreactivityParams", ""};
        pRef_150 = new String[]{"", "", "pyFieldError", ""};
        pRef_83 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1", "pyWrap",
                ""};
        pRef_153 = new String[]{"", "", "pyKeepFixedVisible", ""};
        pRef_142 = new String[]{"", "", "pyDefaultUserData", "", "pyRequired", ""};
        pRef_11 = new String[]{"", "", "pyPortalAlign", ""};
        pRef_3 = new String[]{"", "", "pyJavaGenerateAPIVersion", ""};
        pRef_138 = new String[]{"", "", "pyLocalized", ""};
        pRef_168 = new String[]{"", "", "pyDocMode", ""};
        pRef_87 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyRestricted", ""};
        pRef_98 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyUserData", "", "pyCondition", ""};
        pRef_50 = new String[]{"", "", "pySections", "1", "pySectionBody", "1", "pyPassCurrentParameterPage", ""};
        pRef_137 = new String[]{"", "", "pyDefaultButton", "", "pyNoFormSubmit", ""};
        pRef_56 = new String[]{"", "", "pySections", "1", "pyStandardHeaderElements", "1", "pyCondition", ""};
        pRef_34 = new String[]{"", "", "pySections", "1", "pyReadOnly", ""};
        pRef_58 = new String[]{"", "", "pySections", "1", "pyStandardHeaderElements", "1", "pyField", ""};
        pRef_165 = new String[]{"", "", "pyScriptsAndBundles", "1", "pyFileType", ""};
        pRef_152 = new String[]{"", "", "pyClientRuntimeVersion", ""};
        pRef_89 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyWidthUse", ""};
        pRef_41 = new String[]{"", "", "pySections", "1", "pySectionBody", "1", "pyInclude", ""};
        pRef_164 = new String[]{"", "", "pyScriptsAndBundles", "1", "pyFileName", ""};
        pRef_131 = new String[]{"", "", "pyDefaultButton", "", "pyVisibleWhen", ""};
        pRef_45 = new String[]{"", "", "pySections", "1", "pySectionBody", "1", "pyPrivilegeView", ""};
        pRef_55 = new String[]{"", "", "pySections", "1", "pyStandardHeaderElements", "1", "pyCaption", ""};
        pRef_33 = new String[]{"", "", "pySections", "1", "pyNewTabGroup", ""};
        pRef_92 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyInlineStyle", ""};
        pRef_40 = new String[]{"", "", "pySections", "1", "pyDeferLoadRetrievalActivityParams", "", "pyTempPlaceHolder",
                ""};
        pRef_110 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyAutoHTML", ""};
        pRef_111 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyPreActivityParams", "", "pyTempPlaceHolder", ""};
        pRef_68 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyID", ""};
        pRef_42 = new String[]{"", "", "pySections", "1", "pySectionBody", "1", "pySectionId", ""};
        pRef_163 = new String[]{"", "", "pyMobileNavName", ""};
        pRef_173 = new String[]{"", "", "pyScreenLayoutType", ""};
        pRef_105 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyUserData", "", "pyDefaultValue", ""};
        pRef_71 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyWidth", ""};
        pRef_75 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyBeforeMergeWidth", ""};
        pRef_149 = new String[]{"", "", "pyFormError", ""};
        pRef_17 = new String[]{"", "", "pySections", "1", "pyContainerStyle", ""};
        pRef_44 = new String[]{"", "", "pySections", "1", "pySectionBody", "1", "pyPrivilegeUpdate", ""};
        pRef_144 = new String[]{"", "", "pyDefaultUserData", "", "pyReadOnly", ""};
        pRef_24 = new String[]{"", "", "pySections", "1", "pyTabbedHeader", ""};
        pRef_8 = new String[]{"", "", "pyPortalWidth", ""};
        pRef_21 = new String[]{"", "", "pySections", "1", "pyIsClientWhen", ""};
        pRef_119 = new String[]{"", "", "pyDefaultButton", "", "pyLocalAction", ""};
        pRef_67 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyHeight", ""};
        pRef_82 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyTooltip", ""};
        pRef_134 = new String[]{"", "", "pyDefaultButton", "", "pyWindowWidth", ""};
        pRef_91 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyReadWriteStyle", ""};
        pRef_155 = new String[]{"", "", "pyAuditUse", ""};
        pRef_160 = new String[]{"", "", "pyAlwaysShowPageLevelErrors", ""};
        pRef_38 = new String[]{"", "", "pySections", "1", "pyUsingPage", ""};
        pRef_127 = new String[]{"", "", "pyDefaultButton", "", "pyStyle", ""};
        pRef_85 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyHeight", ""};
        pRef_76 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyColSpan", ""};
        pRef_20 = new String[]{"", "", "pySections", "1", "pyContainerActiveWhen", ""};
        pRef_84 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyCellHeader", ""};
        pRef_156 = new String[]{"", "", "pyAuditActivity", ""};
        pRef_57 = new String[]{"", "", "pySections", "1", "pyStandardHeaderElements", "1", "pyReadOnlyCondition", ""};
        pRef_154 = new String[]{"", "", "pyBrowserSupportLevel", ""};
        pRef_37 = new String[]{"", "", "pySections", "1", "pyTitle", ""};
        pRef_29 = new String[]{"", "", "pySections", "1", "pyExpandedWhen", ""};
        pRef_32 = new String[]{"", "", "pySections", "1", "pyLoadDeferred", ""};
        pRef_46 = new String[]{"", "", "pySections", "1", "pySectionBody", "1", "pyDisplayWhen", ""};
        pRef_4 = new String[]{"", "", "pyJSRCompliant", ""};
        pRef_31 = new String[]{"", "", "pySections", "1", "pyImageTitle", ""};
        pRef_158 = new String[]{"", "", "pyAuditWhenName", ""};
        pRef_7 = new String[]{"", "", "pyLayoutType", ""};
        pRef_13 = new String[]{"", "", "pySections", "1", "pyWidth", ""};
        pRef_5 = new String[]{"", "", "pyCompact", ""};
        pRef_66 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyLayoutOtherFormat", ""};
        pRef_126 = new String[]{"", "", "pyDefaultButton", "", "pyPrivilege", ""};
        pRef_143 = new String[]{"", "", "pyDefaultUserData", "", "pyIsClientWhen", ""};
        pRef_27 = new String[]{"", "", "pySections", "1", "pyExpandable", ""};
        pRef_148 = new String[]{"", "", "pyDefaultUserData", "", "pyVisible", ""};
        pRef_86 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1", "pyWidth",
                ""};
        pRef_169 = new String[]{"", "", "pyMeta", ""};
        pRef_61 = new String[]{"", "", "pySections", "1", "pyStandardHeaderElements", "1", "pyReadOnly", ""};
        pRef_70 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyUnitHeight", ""};
        pRef_69 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyUnit", ""};
        pRef_108 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyClientAction", ""};
        pRef_59 = new String[]{"", "", "pySections", "1", "pyStandardHeaderElements", "1", "pyOverridingStyle", ""};
        pRef_100 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyUserData", "", "pyRefreshWhen", ""};
        pRef_141 = new String[]{"", "", "pyDefaultUserData", "", "pyIsVisibleWhenActive", ""};
        pRef_80 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1", "pyType",
                ""};
        pRef_140 = new String[]{"", "", "pyDefaultUserData", "", "pyIsClientROWhen", ""};
        pRef_77 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyFormat", ""};
        pRef_174 = new String[]{"", "", "pyScreenLayoutTemplate", ""};
        pRef_15 = new String[]{"", "", "pySections", "1", "pyScroll", ""};
        pRef_48 = new String[]{"", "", "pySections", "1", "pySectionBody", "1", "pyRefreshWhen", ""};
        pRef_133 = new String[]{"", "", "pyDefaultButton", "", "pyWindowHeight", ""};
        pRef_23 = new String[]{"", "", "pySections", "1", "pySectionIncludeHeight", ""};
        pRef_124 = new String[]{"", "", "pyDefaultButton", "", "pyCaption", ""};
        pRef_179 = new String[]{"", "", "pyEnableTemplate", ""};
        pRef_90 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyReadOnlyStyle", ""};
        pRef_115 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyLabelFor", ""};
        pRef_9 = new String[]{"", "", "pyPortalInlineStyle", ""};
        pRef_151 = new String[]{"", "", "pyCustomErrorSection", ""};
        pRef_22 = new String[]{"", "", "pySections", "1", "pyHeaderType", ""};
        pRef_10 = new String[]{"", "", "pyPortalInlineClass", ""};
        pRef_102 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyUserData", "", "pyIsClientWhen", ""};
        pRef_117 = new String[]{"", "", "pyFrameStream", ""};
        pRef_135 = new String[]{"", "", "pyDefaultButton", "", "pyButtonId", ""};
        pRef_81 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1", "pyValue",
                ""};
        pRef_145 = new String[]{"", "", "pyDefaultUserData", "", "pyDefaultValue", ""};
        pRef_63 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyColumnCount", ""};
        pRef_78 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyLabelFormat", ""};
        pRef_60 = new String[]{"", "", "pySections", "1", "pyStandardHeaderElements", "1", "pyVisible", ""};
        pRef_107 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyClientEvent", ""};
        pRef_30 = new String[]{"", "", "pySections", "1", "pyImage", ""};
        pRef_128 = new String[]{"", "", "pyDefaultButton", "", "pyTargetName", ""};
        pRef_54 = new String[]{"", "", "pySections", "1", "pySectionBody", "1", "pyPreDataTransform", ""};
        pRef_129 = new String[]{"", "", "pyDefaultButton", "", "pyTooltip", ""};
        pRef_159 = new String[]{"", "", "pyHarnessId", ""};
        pRef_146 = new String[]{"", "", "pyDefaultUserData", "", "pyCondition", ""};
        pRef_64 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyLayoutFormatType", ""};
        pRef_170 = new String[]{"", "", "pyMetaOther", ""};
        pRef_12 = new String[]{"", "", "pyPortalUnit", ""};
        pRef_166 = new String[]{"", "", "pyStyleSheetName", "1", "pyFileName", ""};
        pRef_93 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyReadOnly", ""};
        // The only array whose last pair carries a subscript, because step 115 writes the list
        // element pyStyleSheets(1) itself.
        pRef_116 = new String[]{"", "", "pyStyleSheets", "1"};
        pRef_104 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyUserData", "", "pyIsVisibleWhenActive", ""};
        pRef_43 = new String[]{"", "", "pySections", "1", "pySectionBody", "1", "pyUsingPage", ""};
        pRef_123 = new String[]{"", "", "pyDefaultButton", "", "pyButtonType", ""};
        pRef_28 = new String[]{"", "", "pySections", "1", "pyExpanded", ""};
        pRef_25 = new String[]{"", "", "pySections", "1", "pyCustomHeader", ""};
        // Spells the path of step 96, but step 96 reaches pxObjClass through propertyQuery_94
        // rather than through setViaPropRef.
        pRef_95 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyUserData", "", "pxObjClass", ""};
        pRef_39 = new String[]{"", "", "pySections", "1", "pyDeferLoadRetrievalActivity", ""};
        pRef_65 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyLayoutFormat", ""};
        pRef_72 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyCellId", ""};
        pRef_167 = new String[]{"", "", "pyUsedocType", ""};
        pRef_103 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyUserData", "", "pyIsClientROWhen", ""};
        pRef_19 = new String[]{"", "", "pySections", "1", "pyContainerVisibleWhen", ""};
        pRef_106 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyHTMLParams", "", "pyTempPlaceHolder", ""};
        pRef_36 = new String[]{"", "", "pySections", "1", "pySectionId", ""};
        pRef_51 = new String[]{"", "", "pySections", "1", "pySectionBody", "1", "pySectionParams", "",
                "pyTempPlaceHolder", ""};
        pRef_62 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRowCount", ""};
        pRef_139 = new String[]{"", "", "pyCheckAccessibility", ""};
        pRef_171 = new String[]{"", "", "pyPortalLayoutMode", ""};
        pRef_118 = new String[]{"", "", "pyDefaultButton", "", "pyAction", ""};
        pRef_114 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pzSectionParamPage", ""};
        pRef_112 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyPreDataTransform", ""};
        pRef_35 = new String[]{"", "", "pySections", "1", "pyReadOnlyWhen", ""};
        pRef_101 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyUserData", "", "pyVisible", ""};
        pRef_162 = new String[]{"", "", "pyGenerateUsedCSS", ""};
        pRef_49 = new String[]{"", "", "pySections", "1", "pySectionBody", "1", "pzSectionParamPage", ""};
        pRef_52 = new String[]{"", "", "pySections", "1", "pySectionBody", "1", "pyPreActivity", ""};
        pRef_125 = new String[]{"", "", "pyDefaultButton", "", "pyPassCurrentParameterPage", ""};
        pRef_47 = new String[]{"", "", "pySections", "1", "pySectionBody", "1", "pyIsClientWhen", ""};
        pRef_161 = new String[]{"", "", "pyShowContainerIcons", ""};
        pRef_130 = new String[]{"", "", "pyDefaultButton", "", "pyUseExistingFrame", ""};
        pRef_157 = new String[]{"", "", "pyAuditActivityParams", "", "pyTempPlaceHolder", ""};
        pRef_2 = new String[]{"", "", "pyClientValidation", ""};
        pRef_121 = new String[]{"", "", "pyDefaultButton", "", "pyActionParams", "", "pyTempPlaceHolder", ""};
        pRef_132 = new String[]{"", "", "pyDefaultButton", "", "pyWhenNotPrivilege", ""};
        pRef_14 = new String[]{"", "", "pySections", "1", "pyHeight", ""};
        pRef_109 = new String[]{"", "", "pySections", "1", "pyHeaderTable", "", "pyRows", "1", "pyCells", "1",
                "pyPreActivity", ""};
        // The builder chain follows the same path as the pair form of the pRef arrays: pageList
        // calls carry the subscript 1, page calls have none, and scalarProperty names the leaf.
        propertyQuery_94 = FUAUtil.createQueryBuilder().pageList("pySections", 1).page("pyHeaderTable")
                .pageList("pyRows", 1).pageList("pyCells", 1).page("pyUserData").scalarProperty("pxObjClass")
                .buildPropertyQuery();
        // A scalar query built straight from the step page, with no page steps, so it reads the
        // top-level pyScreenLayoutTemplate.
        scalarValueQuery_175 = FUAUtil.createQueryBuilder().scalarProperty("pyScreenLayoutTemplate")
                .buildScalarValueQuery();
        // Reads the top-level pyEnableTemplate, the same property that when_2 writes through
        // pRef_179.
        scalarValueQuery_177 = FUAUtil.createQueryBuilder().scalarProperty("pyEnableTemplate").buildScalarValueQuery();
        // Built from the rule key, display name, rule-set name and version, and a time string.
        // perform, getTraceInfoForUnqualifiedVersion and getRuleSetForUnqualifiedVersion all use
        // this one object.
        oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-MODEL RULE-HTML-HARNESS PYDEFAULT #20190415T192822.648 GMT",
                "Rule-HTML-Harness pyDefault", "Pega-UIDesign", "08-03-01", "20190415T192822.648 GMT");
    }
}
