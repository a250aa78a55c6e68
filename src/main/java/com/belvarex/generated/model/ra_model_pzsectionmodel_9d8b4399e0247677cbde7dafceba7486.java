/*
 * Runs a fixed sequence of model steps labelled 1 to 101 against the current step page. Most steps
 * write one literal value to one property through setViaPropRef, wrapped in actionProlog and
 * actionEpilog so each step shows up in tracing. Steps 38 to 40 instead push a TARGET context onto
 * a child page and call a private helper. Each helper opens a stack frame on that page and applies
 * another model, looked up by name and by the page's class, falling back to Embed-Harness-Section.
 * The helpers share the myStepPage field with perform, replacing it inside their frame and
 * reassigning it from what the frame pop returns. Static blocks build the property-reference
 * arrays, the pyHeaderTable query and the trace descriptor before any instance runs, and
 * cleanForReuse resets the per-run state so an instance can be used again.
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
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.PropertyQuery;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances are driven through the Activity contract. Construction or cleanForReuse binds a
 * context, then perform runs the steps against whatever step page that context reports. The
 * metadata, dependency and trace getters all return static values shared by every instance, so
 * they give the same answers before and after perform runs and do not depend on which context is
 * bound.
 */
public class ra_model_pzsectionmodel_9d8b4399e0247677cbde7dafceba7486 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {
    private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pzSectionModel.Embed_Harness_Section.Model");

    /**
     * Delegates to cleanForReuse so a new instance and a reused one start from the same state:
     * both context fields set to aContext, no step page and an empty rule key.
     */
    public ra_model_pzsectionmodel_9d8b4399e0247677cbde7dafceba7486(PegaAPI aContext) {
        cleanForReuse(aContext);
    }

    /**
     * Runs every step in label order on one step page. A RuntimeException from any step ends the
     * run: it is reported through traceActionEnd and rethrown, and modelEpilog still runs. The
     * three nested steps can also end the run early when their helper returns CODE_EXIT_MODEL,
     * which skips every later step but still pops TARGET and runs modelEpilog.
     */
    @Override
    public void perform() {
        HashStringMap props;
        props = new HashStringMap();
        props.putString("pxObjClass", "Rule-Obj-Model");
        RuleTraceInfo pz_CurrentTraceInfo;
        // Every trace call in this run uses this same static descriptor, including the calls made
        // inside the three helpers, which receive it as their argument.
        pz_CurrentTraceInfo = oTraceInfo_0;
        int actionResult;
        // Opens the model's trace scope. The matching modelEpilog is in the finally below, which
        // covers only what happens inside the try, so a failure here or in the two statements
        // after it does not reach modelEpilog.
        pega.modelProlog(pz_CurrentTraceInfo);
        // Evaluated once per run: the flag is true when any one of the four begin and end event
        // kinds is enabled for this descriptor. A change to trace settings partway through the run
        // does not update it.
        setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action End", pz_CurrentTraceInfo));
        // Every Set step writes to the page held in myStepPage. The field is shared with the
        // helpers, which replace it inside their own stack frame and reassign it on the way out,
        // so from step 39 onward its value is whatever the previous helper's frame pop returned.
        myStepPage = tools.getStepPage();
        try {
            ClipboardPage source$;
            ClipboardPage target$;
            // SOURCE and TARGET are looked up again before every step rather than once at the
            // start, so each trace call reports whichever contexts are current at that point.
            // Outside the nested steps either may be absent, which is why the IfPresent form is
            // used.
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            // Prolog and epilog bracket each step with the same label, description and contexts.
            // The label is a plain string passed only to tracing; nothing in this class derives it
            // from the step's position, so moving a step leaves its label exactly as written.
            actionProlog(pz_CurrentTraceInfo, "1", "Set .pyContainerStyle", source$, target$);
            // Each Set passes the property path, its prebuilt reference array, the target page,
            // the literal value, a mode string and two flags. The pRef array must describe the
            // same path as the first argument, for example pRef_1 holds pyContainerStyle for
            // .pyContainerStyle; a mismatch would not be caught here.
            pega.setViaPropRef(".pyContainerStyle", pRef_1, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "1", "Set .pyContainerStyle", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "2", "Set .pyContainerType", source$, target$);
            // Passes the literal NOHEADER where the neighbouring container steps pass empty text;
            // the string is handed to setViaPropRef unchanged.
            pega.setViaPropRef(".pyContainerType", pRef_2, myStepPage, "NOHEADER", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "2", "Set .pyContainerType", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "3", "Set .pyContainerOtherFormat", source$, target$);
            pega.setViaPropRef(".pyContainerOtherFormat", pRef_3, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "3", "Set .pyContainerOtherFormat", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "4", "Set .pyContainerVisibleWhen", source$, target$);
            pega.setViaPropRef(".pyContainerVisibleWhen", pRef_4, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "4", "Set .pyContainerVisibleWhen", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "5", "Set .pyIsClientActiveWhen", source$, target$);
            // A flag-like value is passed here as the string "false". Steps 55 to 58, 75 and 76
            // pass Java boolean literals instead, which selects whichever setViaPropRef signature
            // accepts a boolean or boxes it to an object, depending on the overloads available.
            pega.setViaPropRef(".pyIsClientActiveWhen", pRef_5, myStepPage, "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "5", "Set .pyIsClientActiveWhen", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "6", "Set .pyContainerActiveWhen", source$, target$);
            pega.setViaPropRef(".pyContainerActiveWhen", pRef_6, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "6", "Set .pyContainerActiveWhen", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "7", "Set .pyIsClientDisableWhen", source$, target$);
            pega.setViaPropRef(".pyIsClientDisableWhen", pRef_7, myStepPage, "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "7", "Set .pyIsClientDisableWhen", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "8", "Set .pyContainerDisableWhen", source$, target$);
            pega.setViaPropRef(".pyContainerDisableWhen", pRef_8, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "8", "Set .pyContainerDisableWhen", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "9", "Set .pyIsClientWhen", source$, target$);
            // The value is the string "false" with the sTN mode, as on steps 26 and 28, whereas
            // steps 5, 7 and 11 pair "false" with sSN. Value and mode are separate arguments, so
            // each pair is kept as written when a step is copied or edited.
            pega.setViaPropRef(".pyIsClientWhen", pRef_9, myStepPage, "false", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "9", "Set .pyIsClientWhen", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "10", "Set .pyCustomHeader", source$, target$);
            pega.setViaPropRef(".pyCustomHeader", pRef_10, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "10", "Set .pyCustomHeader", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "11", "Set .pyExpandable", source$, target$);
            pega.setViaPropRef(".pyExpandable", pRef_11, myStepPage, "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "11", "Set .pyExpandable", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "12", "Set .pyExpanded", source$, target$);
            // Step 12 is the only Set whose value is the string "true"; the Java boolean true
            // appears only once, at step 56.
            pega.setViaPropRef(".pyExpanded", pRef_12, myStepPage, "true", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "12", "Set .pyExpanded", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "13", "Set .pyExpandedWhen", source$, target$);
            pega.setViaPropRef(".pyExpandedWhen", pRef_13, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "13", "Set .pyExpandedWhen", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "14", "Set .pySectionId", source$, target$);
            pega.setViaPropRef(".pySectionId", pRef_14, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "14", "Set .pySectionId", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "15", "Set .pyImage", source$, target$);
            pega.setViaPropRef(".pyImage", pRef_15, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "15", "Set .pyImage", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "16", "Set .pyImageTitle", source$, target$);
            pega.setViaPropRef(".pyImageTitle", pRef_16, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "16", "Set .pyImageTitle", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "17", "Set .pyUsingPage", source$, target$);
            pega.setViaPropRef(".pyUsingPage", pRef_17, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "17", "Set .pyUsingPage", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "18", "Set .pyDeferLoadRetrievalActivity", source$, target$);
            pega.setViaPropRef(".pyDeferLoadRetrievalActivity", pRef_18, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "18", "Set .pyDeferLoadRetrievalActivity", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "19", "Set .pyDeferLoadRetrievalActivityParams.pyTempPlaceHolder", source$, target$);
            // The path has two segments, so pRef_19 carries six entries instead of four, and this
            // is the only step with the s?N mode string. The placeholder literal lands below
            // .pyDeferLoadRetrievalActivityParams rather than on the step page itself.
            pega.setViaPropRef(".pyDeferLoadRetrievalActivityParams.pyTempPlaceHolder", pRef_19, myStepPage, "TempPlaceHolder", "s?N", false, true);
            actionEpilog(pz_CurrentTraceInfo, "19", "Set .pyDeferLoadRetrievalActivityParams.pyTempPlaceHolder", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "20", "Set .pyLoadDeferred", source$, target$);
            pega.setViaPropRef(".pyLoadDeferred", pRef_20, myStepPage, "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "20", "Set .pyLoadDeferred", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "21", "Set .pyHeaderType", source$, target$);
            pega.setViaPropRef(".pyHeaderType", pRef_21, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "21", "Set .pyHeaderType", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "22", "Set .pyTabbedHeader", source$, target$);
            pega.setViaPropRef(".pyTabbedHeader", pRef_22, myStepPage, "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "22", "Set .pyTabbedHeader", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "23", "Set .pyTabAlignment", source$, target$);
            // Top here and Menu at step 25 are the only non-empty text values among the tab
            // settings; the tab position step passes empty text and the stretch and new-group
            // steps pass "false".
            pega.setViaPropRef(".pyTabAlignment", pRef_23, myStepPage, "Top", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "23", "Set .pyTabAlignment", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "24", "Set .pyTabPosition", source$, target$);
            // Mode strings mostly come in three spellings, sTN, sSN and stN, which differ only in
            // letter case, plus a few one-off forms elsewhere. They are passed through untouched,
            // so a step's mode must be copied with its exact case when the step is duplicated.
            pega.setViaPropRef(".pyTabPosition", pRef_24, myStepPage, "", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "24", "Set .pyTabPosition", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "25", "Set .pyTabNavigationType", source$, target$);
            pega.setViaPropRef(".pyTabNavigationType", pRef_25, myStepPage, "Menu", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "25", "Set .pyTabNavigationType", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "26", "Set .pyStretchTab", source$, target$);
            pega.setViaPropRef(".pyStretchTab", pRef_26, myStepPage, "false", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "26", "Set .pyStretchTab", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "27", "Set .pyNewTabGroup", source$, target$);
            pega.setViaPropRef(".pyNewTabGroup", pRef_27, myStepPage, "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "27", "Set .pyNewTabGroup", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "28", "Set .pyRefreshWhenActive", source$, target$);
            pega.setViaPropRef(".pyRefreshWhenActive", pRef_28, myStepPage, "false", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "28", "Set .pyRefreshWhenActive", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "29", "Set .pyPrefix", source$, target$);
            pega.setViaPropRef(".pyPrefix", pRef_29, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "29", "Set .pyPrefix", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "30", "Set .pyPrefixRowColRepeat", source$, target$);
            pega.setViaPropRef(".pyPrefixRowColRepeat", pRef_30, myStepPage, "", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "30", "Set .pyPrefixRowColRepeat", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "31", "Set .pyPrefixOther", source$, target$);
            pega.setViaPropRef(".pyPrefixOther", pRef_31, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "31", "Set .pyPrefixOther", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "32", "Set .pyTitle", source$, target$);
            // The only Set with a multi-word literal; the string is passed as is, with no lookup
            // or formatting in this class.
            pega.setViaPropRef(".pyTitle", pRef_32, myStepPage, "New item", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "32", "Set .pyTitle", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "33", "Set .pyTitleType", source$, target$);
            pega.setViaPropRef(".pyTitleType", pRef_33, myStepPage, "", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "33", "Set .pyTitleType", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "34", "Set .pyCustomTabStyle", source$, target$);
            pega.setViaPropRef(".pyCustomTabStyle", pRef_34, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "34", "Set .pyCustomTabStyle", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "35", "Set .pyAriaRoleType", source$, target$);
            pega.setViaPropRef(".pyAriaRoleType", pRef_35, myStepPage, "", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "35", "Set .pyAriaRoleType", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "36", "Set .pyAriaRole", source$, target$);
            pega.setViaPropRef(".pyAriaRole", pRef_36, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "36", "Set .pyAriaRole", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "37", "Set .pyAriaLabel", source$, target$);
            // sTN120 appears only on this step; the suffix is part of the mode string and is
            // passed to setViaPropRef unchanged like every other mode.
            pega.setViaPropRef(".pyAriaLabel", pRef_37, myStepPage, "", "sTN120", false, true);
            actionEpilog(pz_CurrentTraceInfo, "37", "Set .pyAriaLabel", source$, target$);
            // Step 38 starts the nested steps. The property is taken from myStepPage as set from
            // tools.getStepPage, since no helper has run yet. If getProperty returned null, the
            // getPageValue call below would throw inside the try, and the outer catch would trace
            // and rethrow it.
            ClipboardProperty targetProperty_1 = null;
            targetProperty_1 = myStepPage.getProperty("pySectionBody");
            {
                // The braces give each nested step its own scope, so pop_ctxt_page and ctxt_page
                // can reuse the same names in all three blocks. The flag is set only when the push
                // reports that it added a context, so the finally pops TARGET once for each
                // successful push.
                boolean pop_ctxt_page = false;
                try {
                    ClipboardPage ctxt_page = null;
                    // Index -1 is passed to getPageValue for this Append and Map to step; the
                    // returned page becomes the TARGET context the helper works on.
                    ctxt_page = targetProperty_1.getPageValue(-1);
                    pop_ctxt_page = pega.pushScopedStepContext("TARGET", ".pySectionBody", ctxt_page);
                    // Source is passed as null and the target as the property itself rather than a
                    // page, so the trace for this step shows the list property instead of the page
                    // pushed as TARGET.
                    actionProlog(pz_CurrentTraceInfo, "38", "Append and Map to", null, targetProperty_1);
                    // The helper opens its own stack frame on TARGET, applies pzSectionBodyModel
                    // and returns a result code. It must run while the TARGET push above is still
                    // in effect, which the enclosing try and finally guarantee.
                    actionResult = appendAndMapTo_1(pz_CurrentTraceInfo);
                    // CODE_EXIT_MODEL ends the whole run: the trace records an Exit Data Transform
                    // action end, the inner finally pops TARGET, and then the outer finally runs
                    // modelEpilog. With actionResult equal to 2, for instance, steps 39 to 101
                    // never run; any other code falls through to the epilog below.
                    if (actionResult == CODE_EXIT_MODEL) {
                        {
                            traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                            return;
                        }
                    }
                    // Reached only when the helper returns normally with a code other than
                    // CODE_EXIT_MODEL, so a trace with a prolog for step 38 and no matching epilog
                    // points to an early exit or an exception.
                    actionEpilog(pz_CurrentTraceInfo, "38", "Append and Map to", null, targetProperty_1);
                } finally {
                    // Also runs on the early return and on exceptions, so TARGET is popped before
                    // the outer finally calls modelEpilog.
                    if (pop_ctxt_page) {
                        pega.popScopedStepContext("TARGET");
                    }
                }
            }
            {
                // Step 39 picks its page by resolving the pyHeaderTable query against myStepPage,
                // which at this point is whatever step 38's helper left after popping its frame,
                // not necessarily the page read from tools.getStepPage.
                boolean pop_ctxt_page = false;
                try {
                    ClipboardPage ctxt_page = null;
                    ClipboardProperty cpTarget = propertyQuery_39.resolve(tools,myStepPage);
                    // A property the query cannot resolve yields a null page, and that null is
                    // still handed to pushScopedStepContext. Whether anything is pushed then
                    // depends on that call's result, which pop_ctxt_page records for the finally.
                    ctxt_page = (cpTarget == null ? null : cpTarget.getPageValue());
                    pop_ctxt_page = pega.pushScopedStepContext("TARGET", ".pyHeaderTable", ctxt_page);
                    // Read with getScopedStepContext rather than the IfPresent form, right after
                    // the push, so the trace gets the page now current as TARGET instead of the
                    // property object that steps 38 and 40 pass.
                    target$ = pega.getScopedStepContext("TARGET");
                    actionProlog(pz_CurrentTraceInfo, "39", "Update Page", null, target$);
                    // Same contract as step 38's helper, applying pzHeaderTableModel instead; its
                    // return code goes through the same early-exit check.
                    actionResult = updatePage_1(pz_CurrentTraceInfo);
                    if (actionResult == CODE_EXIT_MODEL) {
                        {
                            traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                            return;
                        }
                    }
                    actionEpilog(pz_CurrentTraceInfo, "39", "Update Page", null, target$);
                } finally {
                    if (pop_ctxt_page) {
                        pega.popScopedStepContext("TARGET");
                    }
                }
            }
            // Step 40 repeats the step 38 pattern on pyStandardHeaderElements, again with index -1
            // and a property-valued trace target. The property is read from myStepPage as
            // reassigned by the two earlier helpers' frame pops.
            ClipboardProperty targetProperty_2 = null;
            targetProperty_2 = myStepPage.getProperty("pyStandardHeaderElements");
            {
                boolean pop_ctxt_page = false;
                try {
                    ClipboardPage ctxt_page = null;
                    ctxt_page = targetProperty_2.getPageValue(-1);
                    pop_ctxt_page = pega.pushScopedStepContext("TARGET", ".pyStandardHeaderElements", ctxt_page);
                    actionProlog(pz_CurrentTraceInfo, "40", "Append and Map to", null, targetProperty_2);
                    actionResult = appendAndMapTo_2(pz_CurrentTraceInfo);
                    if (actionResult == CODE_EXIT_MODEL) {
                        {
                            traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                            return;
                        }
                    }
                    actionEpilog(pz_CurrentTraceInfo, "40", "Append and Map to", null, targetProperty_2);
                } finally {
                    if (pop_ctxt_page) {
                        pega.popScopedStepContext("TARGET");
                    }
                }
            }
            // The flat Set steps resume here. The nested blocks have popped whatever TARGET they
            // pushed, so these lookups return the contexts left after those pops.
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "41", "Set .pySpecifyPreLoadActivity", source$, target$);
            // Step labels and pRef numbers part from here: step 41 uses pRef_43, and each later
            // step uses the number two above its label, up to step 101 with pRef_103. No pRef
            // arrays are numbered 38 to 42, so match a step to its array by the property name
            // inside it, not by number.
            pega.setViaPropRef(".pySpecifyPreLoadActivity", pRef_43, myStepPage, "", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "41", "Set .pySpecifyPreLoadActivity", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "42", "Set .pyIsBodyVisibilityOption", source$, target$);
            pega.setViaPropRef(".pyIsBodyVisibilityOption", pRef_44, myStepPage, "", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "42", "Set .pyIsBodyVisibilityOption", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "43", "Set .pyIsVisibilityOption", source$, target$);
            pega.setViaPropRef(".pyIsVisibilityOption", pRef_45, myStepPage, "", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "43", "Set .pyIsVisibilityOption", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "44", "Set .pyAllowChangesToColumns", source$, target$);
            pega.setViaPropRef(".pyAllowChangesToColumns", pRef_46, myStepPage, "", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "44", "Set .pyAllowChangesToColumns", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "45", "Set .pyIncludeTitleIcon", source$, target$);
            pega.setViaPropRef(".pyIncludeTitleIcon", pRef_47, myStepPage, "", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "45", "Set .pyIncludeTitleIcon", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "46", "Set .pyIncludeHeader", source$, target$);
            pega.setViaPropRef(".pyIncludeHeader", pRef_48, myStepPage, "", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "46", "Set .pyIncludeHeader", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "47", "Set .pyAssociatedPrivileges", source$, target$);
            pega.setViaPropRef(".pyAssociatedPrivileges", pRef_49, myStepPage, "", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "47", "Set .pyAssociatedPrivileges", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "48", "Set .pyPageContext", source$, target$);
            pega.setViaPropRef(".pyPageContext", pRef_50, myStepPage, "", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "48", "Set .pyPageContext", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "49", "Set .pyPromptClass", source$, target$);
            pega.setViaPropRef(".pyPromptClass", pRef_51, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "49", "Set .pyPromptClass", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "50", "Set .pyPreProcRunDataTrans", source$, target$);
            pega.setViaPropRef(".pyPreProcRunDataTrans", pRef_52, myStepPage, "", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "50", "Set .pyPreProcRunDataTrans", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "51", "Set .pyPreProcRunActivity", source$, target$);
            pega.setViaPropRef(".pyPreProcRunActivity", pRef_53, myStepPage, "", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "51", "Set .pyPreProcRunActivity", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "52", "Set .pyTemplateType", source$, target$);
            pega.setViaPropRef(".pyTemplateType", pRef_54, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "52", "Set .pyTemplateType", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "53", "Set .pyTemplateFormat", source$, target$);
            pega.setViaPropRef(".pyTemplateFormat", pRef_55, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "53", "Set .pyTemplateFormat", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "54", "Set .pyFloatLayout", source$, target$);
            // None is passed as text here and on the four spacing steps 63 to 66, all with the stN
            // mode; it is a string literal, not a Java null.
            pega.setViaPropRef(".pyFloatLayout", pRef_56, myStepPage, "None", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "54", "Set .pyFloatLayout", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "55", "Set .pyLayoutAutoWidth", source$, target$);
            // First of the steps that pass a Java boolean literal rather than text; steps 56 to
            // 58, 75 and 76 do the same, while the earlier flag steps pass "false" or "true" as
            // strings.
            pega.setViaPropRef(".pyLayoutAutoWidth", pRef_57, myStepPage, false, "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "55", "Set .pyLayoutAutoWidth", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "56", "Set .pySelfClear", source$, target$);
            // The only step that passes the boolean true; the other boolean-valued steps all pass
            // false.
            pega.setViaPropRef(".pySelfClear", pRef_58, myStepPage, true, "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "56", "Set .pySelfClear", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "57", "Set .pyClearFloatedLayouts", source$, target$);
            pega.setViaPropRef(".pyClearFloatedLayouts", pRef_59, myStepPage, false, "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "57", "Set .pyClearFloatedLayouts", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "58", "Set .pyDisplayAdvancedOptions", source$, target$);
            pega.setViaPropRef(".pyDisplayAdvancedOptions", pRef_60, myStepPage, false, "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "58", "Set .pyDisplayAdvancedOptions", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "59", "Set .pyInlineStyle", source$, target$);
            pega.setViaPropRef(".pyInlineStyle", pRef_61, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "59", "Set .pyInlineStyle", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "60", "Set .pyCustomClass", source$, target$);
            pega.setViaPropRef(".pyCustomClass", pRef_62, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "60", "Set .pyCustomClass", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "61", "Set .pyContainerCustomClass", source$, target$);
            pega.setViaPropRef(".pyContainerCustomClass", pRef_63, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "61", "Set .pyContainerCustomClass", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "62", "Set .pyHeaderCustomClass", source$, target$);
            pega.setViaPropRef(".pyHeaderCustomClass", pRef_64, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "62", "Set .pyHeaderCustomClass", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "63", "Set .pyRemoveSpacingTop", source$, target$);
            pega.setViaPropRef(".pyRemoveSpacingTop", pRef_65, myStepPage, "None", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "63", "Set .pyRemoveSpacingTop", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "64", "Set .pyRemoveSpacingBottom", source$, target$);
            pega.setViaPropRef(".pyRemoveSpacingBottom", pRef_66, myStepPage, "None", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "64", "Set .pyRemoveSpacingBottom", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "65", "Set .pyRemoveSpacingLeft", source$, target$);
            pega.setViaPropRef(".pyRemoveSpacingLeft", pRef_67, myStepPage, "None", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "65", "Set .pyRemoveSpacingLeft", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "66", "Set .pyRemoveSpacingRight", source$, target$);
            pega.setViaPropRef(".pyRemoveSpacingRight", pRef_68, myStepPage, "None", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "66", "Set .pyRemoveSpacingRight", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "67", "Set .pyHideLeftColumn", source$, target$);
            pega.setViaPropRef(".pyHideLeftColumn", pRef_69, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "67", "Set .pyHideLeftColumn", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "68", "Set .pyHideRightColumn", source$, target$);
            pega.setViaPropRef(".pyHideRightColumn", pRef_70, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "68", "Set .pyHideRightColumn", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "69", "Set .pyLayoutGroupTemplateType", source$, target$);
            pega.setViaPropRef(".pyLayoutGroupTemplateType", pRef_71, myStepPage, "", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "69", "Set .pyLayoutGroupTemplateType", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "70", "Set .pyLayoutGroupFormatOther", source$, target$);
            pega.setViaPropRef(".pyLayoutGroupFormatOther", pRef_72, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "70", "Set .pyLayoutGroupFormatOther", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "71", "Set .pyIncludeLabel", source$, target$);
            pega.setViaPropRef(".pyIncludeLabel", pRef_73, myStepPage, "", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "71", "Set .pyIncludeLabel", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "72", "Set .pyLabelFieldValue", source$, target$);
            pega.setViaPropRef(".pyLabelFieldValue", pRef_74, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "72", "Set .pyLabelFieldValue", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "73", "Set .pyLabelFormat", source$, target$);
            // Standard with a capital S here, while step 98 passes standard in lower case. Nothing
            // in this class compares or normalises these strings; each is passed exactly as
            // written.
            pega.setViaPropRef(".pyLabelFormat", pRef_75, myStepPage, "Standard", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "73", "Set .pyLabelFormat", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "74", "Set .pyContainerRefreshWhen", source$, target$);
            pega.setViaPropRef(".pyContainerRefreshWhen", pRef_76, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "74", "Set .pyContainerRefreshWhen", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "75", "Set .pyRefreshRunActivity", source$, target$);
            // Boolean false with the sTN mode, unlike the boolean steps 55 to 58, which use sSN;
            // the value type and the mode are independent arguments here.
            pega.setViaPropRef(".pyRefreshRunActivity", pRef_77, myStepPage, false, "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "75", "Set .pyRefreshRunActivity", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "76", "Set .pyRefreshRunDataTrans", source$, target$);
            pega.setViaPropRef(".pyRefreshRunDataTrans", pRef_78, myStepPage, false, "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "76", "Set .pyRefreshRunDataTrans", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "77", "Set .pyRefreshPreActivity", source$, target$);
            pega.setViaPropRef(".pyRefreshPreActivity", pRef_79, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "77", "Set .pyRefreshPreActivity", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "78", "Set .pyRefreshPreActivityParams", source$, target$);
            // Steps 78 and 79 are the only ones whose mode string begins with S* and whose last
            // flag is false; every other Set passes false and true for the two flags.
            pega.setViaPropRef(".pyRefreshPreActivityParams", pRef_80, myStepPage, "", "S*N", false, false);
            actionEpilog(pz_CurrentTraceInfo, "78", "Set .pyRefreshPreActivityParams", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "79", "Set .pyRefreshPreDataTransform", source$, target$);
            // The mode argument here carries a class name after S*N. Step 80 then writes .pyName
            // beneath this same property, so reordering the two changes which write reaches that
            // property last.
            pega.setViaPropRef(".pyRefreshPreDataTransform", pRef_81, myStepPage, "", "S*NEmbed-Invoke-DataTransform", false, false);
            actionEpilog(pz_CurrentTraceInfo, "79", "Set .pyRefreshPreDataTransform", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "80", "Set .pyRefreshPreDataTransform.pyName", source$, target$);
            // Two-segment path, so pRef_82 has six entries: pyRefreshPreDataTransform followed by
            // pyName, each with its trailing empty entry.
            pega.setViaPropRef(".pyRefreshPreDataTransform.pyName", pRef_82, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "80", "Set .pyRefreshPreDataTransform.pyName", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "81", "Set .pyTourID", source$, target$);
            pega.setViaPropRef(".pyTourID", pRef_83, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "81", "Set .pyTourID", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "82", "Set .pyAutomationID", source$, target$);
            pega.setViaPropRef(".pyAutomationID", pRef_84, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "82", "Set .pyAutomationID", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "83", "Set .pyHeadingLevel", source$, target$);
            pega.setViaPropRef(".pyHeadingLevel", pRef_85, myStepPage, "", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "83", "Set .pyHeadingLevel", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "84", "Set .pyLayoutGroupItemsHeadingLevel", source$, target$);
            pega.setViaPropRef(".pyLayoutGroupItemsHeadingLevel", pRef_86, myStepPage, "", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "84", "Set .pyLayoutGroupItemsHeadingLevel", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "85", "Set .pyLayoutMode", source$, target$);
            pega.setViaPropRef(".pyLayoutMode", pRef_87, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "85", "Set .pyLayoutMode", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "86", "Set .pyLayoutModeVariants", source$, target$);
            pega.setViaPropRef(".pyLayoutModeVariants", pRef_88, myStepPage, "", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "86", "Set .pyLayoutModeVariants", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "87", "Set .pyLegacyOptions", source$, target$);
            pega.setViaPropRef(".pyLegacyOptions", pRef_89, myStepPage, "", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "87", "Set .pyLegacyOptions", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "88", "Set .pyFlexAlignment", source$, target$);
            pega.setViaPropRef(".pyFlexAlignment", pRef_90, myStepPage, "", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "88", "Set .pyFlexAlignment", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "89", "Set .pyIsRegion", source$, target$);
            pega.setViaPropRef(".pyIsRegion", pRef_91, myStepPage, "", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "89", "Set .pyIsRegion", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "90", "Set .pyRegionName", source$, target$);
            pega.setViaPropRef(".pyRegionName", pRef_92, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "90", "Set .pyRegionName", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "91", "Set .pyUserData.pyReadOnlyCondition", source$, target$);
            // Another two-segment path; pRef_93 lists pyUserData and then pyReadOnlyCondition, and
            // the value lands on the nested property rather than on the step page itself.
            pega.setViaPropRef(".pyUserData.pyReadOnlyCondition", pRef_93, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "91", "Set .pyUserData.pyReadOnlyCondition", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "92", "Set .pyEditOptions", source$, target$);
            pega.setViaPropRef(".pyEditOptions", pRef_94, myStepPage, "", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "92", "Set .pyEditOptions", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "93", "Set .pyReadWriteStyle", source$, target$);
            pega.setViaPropRef(".pyReadWriteStyle", pRef_95, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "93", "Set .pyReadWriteStyle", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "94", "Set .pyReadOnlyStyle", source$, target$);
            pega.setViaPropRef(".pyReadOnlyStyle", pRef_96, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "94", "Set .pyReadOnlyStyle", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "95", "Set .pyReadOnlyWhen", source$, target$);
            pega.setViaPropRef(".pyReadOnlyWhen", pRef_97, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "95", "Set .pyReadOnlyWhen", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "96", "Set .pyReadOnly", source$, target$);
            pega.setViaPropRef(".pyReadOnly", pRef_98, myStepPage, "", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "96", "Set .pyReadOnly", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "97", "Set .pyIsRepeatLayoutGroup", source$, target$);
            pega.setViaPropRef(".pyIsRepeatLayoutGroup", pRef_99, myStepPage, "false", "sSN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "97", "Set .pyIsRepeatLayoutGroup", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "98", "Set .pyHeaderIconSource", source$, target$);
            // Lower-case standard with the stN mode; step 73 passes the capitalised Standard with
            // sTN.
            pega.setViaPropRef(".pyHeaderIconSource", pRef_100, myStepPage, "standard", "stN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "98", "Set .pyHeaderIconSource", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "99", "Set .pyIconProperty", source$, target$);
            pega.setViaPropRef(".pyIconProperty", pRef_101, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "99", "Set .pyIconProperty", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "100", "Set .pyIncludedText", source$, target$);
            pega.setViaPropRef(".pyIncludedText", pRef_102, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "100", "Set .pyIncludedText", source$, target$);
            source$ = pega.getScopedStepContextIfPresent("SOURCE");
            target$ = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(pz_CurrentTraceInfo, "101", "Set .pyIncludedTextProperty", source$, target$);
            // Last Set step; after its epilog the try completes normally and the finally runs
            // modelEpilog.
            pega.setViaPropRef(".pyIncludedTextProperty", pRef_103, myStepPage, "", "sTN", false, true);
            actionEpilog(pz_CurrentTraceInfo, "101", "Set .pyIncludedTextProperty", source$, target$);
        } catch (RuntimeException runtimeException) {
            traceActionEnd(pz_CurrentTraceInfo, null, runtimeException);
            throw runtimeException;
        }
        finally {
            // Runs on normal completion, on the early returns from steps 38 to 40 and on a
            // rethrown exception, always after any inner finally has popped TARGET.
            modelEpilog(pz_CurrentTraceInfo);
        }
    }

    /**
     * Runs inside step 38 while TARGET points at the page from pySectionBody. It opens a stack
     * frame on that page, applies pzSectionBodyModel to the frame's step page with an empty
     * parameter page, and returns CODE_CONTINUE; failures propagate as exceptions after the frame
     * is popped.
     */
    private int appendAndMapTo_1(RuleTraceInfo pz_CurrentTraceInfo) {
        PRStackFrame ctxt_frame = null;
        ParameterPage pz_param;
        try {
            // getScopedStepContext is the non-IfPresent lookup, so this call relies on the caller
            // having pushed TARGET before invoking the helper; the last two arguments are passed
            // as false.
            ctxt_frame = pega.pushStackFrame("apply Data Transform", null, pega.getScopedStepContext("TARGET"), false, false);
            // myStepPage is switched to the frame's step page for the duration, so the class
            // lookup and applyModel below work on that page, not on the outer one.
            myStepPage = ctxt_frame.getStepPage();
            // A new, empty ParameterPage on each call, so no parameters carry over between the
            // three helpers or between runs.
            pz_param = new ParameterPage();
            actionProlog(pz_CurrentTraceInfo, "38.1", "Apply Data Transform pzSectionBodyModel", null, null);
            String pz_modelClass = null;
            // The class used to find the model comes from the step page; a null page, or a null or
            // empty class name, falls back to the literal below.
            if (myStepPage != null) {
                pz_modelClass = myStepPage.getClassName();
            }
            if ((pz_modelClass == null) || (((String)pz_modelClass).length() == 0)) {
                // Example: if myStepPage is null, the key becomes pxObjClass Rule-Obj-Model,
                // pyModelName pzSectionBodyModel and pyClassName Embed-Harness-Section; if the
                // page reports a class X, the key is the same except that pyClassName is X.
                pz_modelClass = "Embed-Harness-Section";
            }
            StringMap pz_modelKey = null;
            // Capacity 3 matches the three keys put below.
            pz_modelKey = new HashStringMap(3);
            pz_modelKey.putString("pxObjClass", "Rule-Obj-Model");
            pz_modelKey.putString("pyModelName", "pzSectionBodyModel");
            pz_modelKey.putString("pyClassName", pz_modelClass);
            // The key map and the parameter page select and drive the nested model, applied to
            // myStepPage; nothing it returns is inspected here.
            tools.applyModel(myStepPage, pz_modelKey, pz_param);
            actionEpilog(pz_CurrentTraceInfo, "38.1", "Apply Data Transform pzSectionBodyModel", null, null);
        } finally {
            // The finally pops the frame even when applyModel throws and reassigns myStepPage from
            // the pop, which is how perform's later steps get a step page back.
            myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame);
        }
        return CODE_CONTINUE;
    }

    /**
     * Same shape as appendAndMapTo_1, run inside step 39 with TARGET on the page resolved from
     * pyHeaderTable. Only the model name and the 39.1 trace label differ.
     */
    private int updatePage_1(RuleTraceInfo pz_CurrentTraceInfo) {
        PRStackFrame ctxt_frame = null;
        ParameterPage pz_param;
        try {
            ctxt_frame = pega.pushStackFrame("apply Data Transform", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = ctxt_frame.getStepPage();
            pz_param = new ParameterPage();
            actionProlog(pz_CurrentTraceInfo, "39.1", "Apply Data Transform pzHeaderTableModel", null, null);
            String pz_modelClass = null;
            // If the frame's step page is null, the class falls back to the literal below, as in
            // the other helpers.
            if (myStepPage != null) {
                pz_modelClass = myStepPage.getClassName();
            }
            if ((pz_modelClass == null) || (((String)pz_modelClass).length() == 0)) {
                pz_modelClass = "Embed-Harness-Section";
            }
            StringMap pz_modelKey = null;
            pz_modelKey = new HashStringMap(3);
            pz_modelKey.putString("pxObjClass", "Rule-Obj-Model");
            // The model name is the only key value that sets this helper's lookup apart from the
            // other two.
            pz_modelKey.putString("pyModelName", "pzHeaderTableModel");
            pz_modelKey.putString("pyClassName", pz_modelClass);
            tools.applyModel(myStepPage, pz_modelKey, pz_param);
            actionEpilog(pz_CurrentTraceInfo, "39.1", "Apply Data Transform pzHeaderTableModel", null, null);
        } finally {
            // Reassigns myStepPage from the pop before step 40 reads pyStandardHeaderElements from
            // it.
            myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame);
        }
        return CODE_CONTINUE;
    }

    /**
     * Third copy of the helper pattern, run inside step 40 on the page from
     * pyStandardHeaderElements, applying pzStandardHeaderElementsModel under trace label 40.1.
     */
    private int appendAndMapTo_2(RuleTraceInfo pz_CurrentTraceInfo) {
        PRStackFrame ctxt_frame = null;
        ParameterPage pz_param;
        try {
            ctxt_frame = pega.pushStackFrame("apply Data Transform", null, pega.getScopedStepContext("TARGET"), false, false);
            myStepPage = ctxt_frame.getStepPage();
            pz_param = new ParameterPage();
            actionProlog(pz_CurrentTraceInfo, "40.1", "Apply Data Transform pzStandardHeaderElementsModel", null, null);
            String pz_modelClass = null;
            if (myStepPage != null) {
                pz_modelClass = myStepPage.getClassName();
            }
            if ((pz_modelClass == null) || (((String)pz_modelClass).length() == 0)) {
                pz_modelClass = "Embed-Harness-Section";
            }
            StringMap pz_modelKey = null;
            pz_modelKey = new HashStringMap(3);
            pz_modelKey.putString("pxObjClass", "Rule-Obj-Model");
            pz_modelKey.putString("pyModelName", "pzStandardHeaderElementsModel");
            pz_modelKey.putString("pyClassName", pz_modelClass);
            tools.applyModel(myStepPage, pz_modelKey, pz_param);
            actionEpilog(pz_CurrentTraceInfo, "40.1", "Apply Data Transform pzStandardHeaderElementsModel", null, null);
        } finally {
            // After this pop, myStepPage is the page that the remaining Set steps, 41 to 101,
            // write to.
            myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame);
        }
        return CODE_CONTINUE;
    }

    /**
     * Returns the static map itself, shared by every instance, so a caller that puts into it
     * changes what all instances report.
     */
    @Override
    public Map getMetadata() {
        return oMetaData;
    }

    /**
     * This hook and fuaDestroy both have empty bodies; the per-instance state is set and cleared
     * by cleanForReuse instead.
     */
    @Override
    public void fuaInit() {
    }

    @Override
    public void fuaDestroy() {
    }

    /**
     * Returns the static array itself, not a copy; its single entry names this same model.
     */
    @Override
    public String[] getUsedRules() {
        return oDependencies;
    }

    /**
     * Also the shared static array, holding the one descriptor built in the static block.
     */
    @Override
    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    /**
     * Static, so it can be read without an instance; the value is a fixed literal and is not
     * computed from the steps.
     */
    public static String getFUAContentHash() {
        return "189b93a0418f5868c3c7c35582aeb244";
    }

    /**
     * The same literal serves as the fallback class in the three helpers, so changing one without
     * the others makes them disagree.
     */
    @Override
    public String getDefinitionAppliesToClass() {
        return "Embed-Harness-Section";
    }

    @Override
    public String getAspect() {
        return "Model";
    }

    /**
     * Returns the descriptor that perform uses for all of its trace calls.
     */
    @Override
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return oTraceInfo_0;
    }

    /**
     * Builds a new two-element array on every call from the static trace descriptor: ruleset name
     * first, then its version.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String [] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
    }

    /**
     * tools and pega are both bound to the same context object; the helpers use pega for stack
     * frames and tools for applyModel, and perform uses both. Clearing myStepPage means a reused
     * instance starts without a page from its previous run, though perform reassigns it from
     * tools.getStepPage anyway.
     */
    @Override
    public void cleanForReuse(PegaAPI aContext) {
        tools = aContext;
        pega = aContext;
        myStepPage = null;
        pz_CurrentRuleKey = "";
    }

    /**
     * Among the members shown, only cleanForReuse and this initialiser write the field, and both
     * set it to empty text.
     */
    String pz_CurrentRuleKey = "";

    /**
     * Sized for the single entry the static block puts in.
     */
    private static final Map oMetaData = new HashMap(1);

    private static final String[] oDependencies;

    private static final DependentRuleInfo[] oDependentRuleInfos;

    /**
     * Result codes checked after each nested step: the helpers return CODE_CONTINUE, and
     * CODE_EXIT_MODEL makes perform return early.
     */
    private static final int CODE_CONTINUE = 0;
    private static final int CODE_EXIT_ITERATION = 1;
    private static final int CODE_EXIT_MODEL = 2;

    /**
     * Property references for the Set steps: 98 arrays, numbered 1 to 37 and 43 to 103. They are
     * declared in no numeric order, but all are assigned in the static block below before any
     * instance exists, so declaration order has no effect.
     */
    public static final String[] pRef_68;
    public static final String[] pRef_51;
    public static final String[] pRef_88;
    public static final String[] pRef_102;
    public static final String[] pRef_16;
    public static final String[] pRef_81;
    public static final String[] pRef_49;
    public static final String[] pRef_66;
    public static final String[] pRef_101;
    public static final String[] pRef_93;
    public static final String[] pRef_62;
    public static final String[] pRef_96;
    public static final String[] pRef_33;
    public static final String[] pRef_60;
    public static final String[] pRef_10;
    public static final String[] pRef_19;
    public static final String[] pRef_103;
    public static final String[] pRef_67;
    public static final String[] pRef_84;
    public static final String[] pRef_70;
    public static final String[] pRef_8;
    public static final String[] pRef_98;
    public static final String[] pRef_25;
    public static final String[] pRef_58;
    public static final String[] pRef_9;
    public static final String[] pRef_59;
    public static final String[] pRef_50;
    public static final String[] pRef_30;
    public static final String[] pRef_77;
    public static final String[] pRef_27;
    public static final String[] pRef_6;
    public static final String[] pRef_43;
    public static final String[] pRef_21;
    public static final String[] pRef_92;
    public static final String[] pRef_76;
    public static final String[] pRef_32;
    public static final String[] pRef_71;
    public static final String[] pRef_82;
    public static final String[] pRef_24;
    public static final String[] pRef_63;
    public static final String[] pRef_26;
    public static final String[] pRef_35;
    public static final String[] pRef_37;
    public static final String[] pRef_91;
    public static final String[] pRef_36;
    public static final String[] pRef_2;
    public static final String[] pRef_61;
    public static final String[] pRef_53;
    public static final String[] pRef_75;
    public static final String[] pRef_46;
    public static final String[] pRef_97;
    public static final String[] pRef_47;
    public static final String[] pRef_73;
    public static final String[] pRef_45;
    public static final String[] pRef_52;
    public static final String[] pRef_55;
    public static final String[] pRef_48;
    public static final String[] pRef_31;
    public static final String[] pRef_34;
    public static final String[] pRef_18;
    public static final String[] pRef_86;
    public static final String[] pRef_79;
    public static final String[] pRef_22;
    public static final String[] pRef_14;
    public static final String[] pRef_56;
    public static final String[] pRef_44;
    public static final String[] pRef_17;
    public static final String[] pRef_78;
    public static final String[] pRef_100;
    public static final String[] pRef_74;
    public static final String[] pRef_72;
    public static final String[] pRef_83;
    public static final String[] pRef_13;
    public static final String[] pRef_20;
    public static final String[] pRef_69;
    public static final String[] pRef_85;
    public static final String[] pRef_95;
    public static final String[] pRef_1;
    public static final String[] pRef_65;
    public static final String[] pRef_99;
    public static final String[] pRef_89;
    public static final String[] pRef_87;
    public static final String[] pRef_12;
    public static final String[] pRef_57;
    public static final String[] pRef_11;
    public static final String[] pRef_15;
    public static final String[] pRef_29;
    public static final String[] pRef_54;
    public static final String[] pRef_64;
    public static final String[] pRef_28;
    public static final String[] pRef_4;
    public static final String[] pRef_5;
    public static final String[] pRef_94;
    public static final String[] pRef_3;
    public static final String[] pRef_23;
    public static final String[] pRef_90;
    public static final String[] pRef_80;
    public static final String[] pRef_7;

    static {
        // The value is the string "false", not a Boolean, and it is the only entry the map ever
        // receives in this class.
        oMetaData.put(".pyCallSuperClassModel","false");
        // A single dependency entry, naming this model's own rule type and name; getUsedRules
        // returns this array directly.
        oDependencies = new String [] {
                "Rule-Obj-Model:PZSECTIONMODEL"
        };
        // A single descriptor for this model. Its constructor arguments are all literals,
        // including a trailing numeric one, and they are passed through as given.
        oDependentRuleInfos = new DependentRuleInfo[] {
                new DependentRuleInfo("PZSECTIONMODEL", "Rule-Obj-Model", "EMBED-HARNESS-SECTION", false, "", "Pega-UIDesign",
                        "08-05-01", "RULE-OBJ-MODEL EMBED-HARNESS-SECTION PZSECTIONMODEL #20200407T102455.938 GMT",
                        "!PZSECTIONMODEL", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -989066399)
        };
        // Each reference array starts with two empty entries and then holds a name and an empty
        // entry per path segment: four entries for .pyRemoveSpacingRight, and six for two-segment
        // paths such as pRef_93 and pRef_19.
        pRef_68 = (new String []{"","","pyRemoveSpacingRight",""});
        pRef_51 = (new String []{"","","pyPromptClass",""});
        pRef_88 = (new String []{"","","pyLayoutModeVariants",""});
        pRef_102 = (new String []{"","","pyIncludedText",""});
        pRef_16 = (new String []{"","","pyImageTitle",""});
        pRef_81 = (new String []{"","","pyRefreshPreDataTransform",""});
        pRef_49 = (new String []{"","","pyAssociatedPrivileges",""});
        pRef_66 = (new String []{"","","pyRemoveSpacingBottom",""});
        pRef_101 = (new String []{"","","pyIconProperty",""});
        pRef_93 = (new String []{"","","pyUserData","","pyReadOnlyCondition",""});
        pRef_62 = (new String []{"","","pyCustomClass",""});
        pRef_96 = (new String []{"","","pyReadOnlyStyle",""});
        pRef_33 = (new String []{"","","pyTitleType",""});
        pRef_60 = (new String []{"","","pyDisplayAdvancedOptions",""});
        pRef_10 = (new String []{"","","pyCustomHeader",""});
        pRef_19 = (new String []{"","","pyDeferLoadRetrievalActivityParams","","pyTempPlaceHolder",""});
        pRef_103 = (new String []{"","","pyIncludedTextProperty",""});
        pRef_67 = (new String []{"","","pyRemoveSpacingLeft",""});
        pRef_84 = (new String []{"","","pyAutomationID",""});
        pRef_70 = (new String []{"","","pyHideRightColumn",""});
        pRef_8 = (new String []{"","","pyContainerDisableWhen",""});
        pRef_98 = (new String []{"","","pyReadOnly",""});
        pRef_25 = (new String []{"","","pyTabNavigationType",""});
        pRef_58 = (new String []{"","","pySelfClear",""});
        pRef_9 = (new String []{"","","pyIsClientWhen",""});
        pRef_59 = (new String []{"","","pyClearFloatedLayouts",""});
        pRef_50 = (new String []{"","","pyPageContext",""});
        pRef_30 = (new String []{"","","pyPrefixRowColRepeat",""});
        pRef_77 = (new String []{"","","pyRefreshRunActivity",""});
        pRef_27 = (new String []{"","","pyNewTabGroup",""});
        pRef_6 = (new String []{"","","pyContainerActiveWhen",""});
        pRef_43 = (new String []{"","","pySpecifyPreLoadActivity",""});
        pRef_21 = (new String []{"","","pyHeaderType",""});
        pRef_92 = (new String []{"","","pyRegionName",""});
        pRef_76 = (new String []{"","","pyContainerRefreshWhen",""});
        pRef_32 = (new String []{"","","pyTitle",""});
        pRef_71 = (new String []{"","","pyLayoutGroupTemplateType",""});
        pRef_82 = (new String []{"","","pyRefreshPreDataTransform","","pyName",""});
        pRef_24 = (new String []{"","","pyTabPosition",""});
        pRef_63 = (new String []{"","","pyContainerCustomClass",""});
        pRef_26 = (new String []{"","","pyStretchTab",""});
        pRef_35 = (new String []{"","","pyAriaRoleType",""});
        pRef_37 = (new String []{"","","pyAriaLabel",""});
        pRef_91 = (new String []{"","","pyIsRegion",""});
        pRef_36 = (new String []{"","","pyAriaRole",""});
        pRef_2 = (new String []{"","","pyContainerType",""});
        pRef_61 = (new String []{"","","pyInlineStyle",""});
        pRef_53 = (new String []{"","","pyPreProcRunActivity",""});
        pRef_75 = (new String []{"","","pyLabelFormat",""});
        pRef_46 = (new String []{"","","pyAllowChangesToColumns",""});
        pRef_97 = (new String []{"","","pyReadOnlyWhen",""});
        pRef_47 = (new String []{"","","pyIncludeTitleIcon",""});
        pRef_73 = (new String []{"","","pyIncludeLabel",""});
        pRef_45 = (new String []{"","","pyIsVisibilityOption",""});
        pRef_52 = (new String []{"","","pyPreProcRunDataTrans",""});
        pRef_55 = (new String []{"","","pyTemplateFormat",""});
        pRef_48 = (new String []{"","","pyIncludeHeader",""});
        pRef_31 = (new String []{"","","pyPrefixOther",""});
        pRef_34 = (new String []{"","","pyCustomTabStyle",""});
        pRef_18 = (new String []{"","","pyDeferLoadRetrievalActivity",""});
        pRef_86 = (new String []{"","","pyLayoutGroupItemsHeadingLevel",""});
        pRef_79 = (new String []{"","","pyRefreshPreActivity",""});
        pRef_22 = (new String []{"","","pyTabbedHeader",""});
        pRef_14 = (new String []{"","","pySectionId",""});
        pRef_56 = (new String []{"","","pyFloatLayout",""});
        pRef_44 = (new String []{"","","pyIsBodyVisibilityOption",""});
        pRef_17 = (new String []{"","","pyUsingPage",""});
        pRef_78 = (new String []{"","","pyRefreshRunDataTrans",""});
        pRef_100 = (new String []{"","","pyHeaderIconSource",""});
        pRef_74 = (new String []{"","","pyLabelFieldValue",""});
        pRef_72 = (new String []{"","","pyLayoutGroupFormatOther",""});
        pRef_83 = (new String []{"","","pyTourID",""});
        pRef_13 = (new String []{"","","pyExpandedWhen",""});
        pRef_20 = (new String []{"","","pyLoadDeferred",""});
        pRef_69 = (new String []{"","","pyHideLeftColumn",""});
        pRef_85 = (new String []{"","","pyHeadingLevel",""});
        pRef_95 = (new String []{"","","pyReadWriteStyle",""});
        pRef_1 = (new String []{"","","pyContainerStyle",""});
        pRef_65 = (new String []{"","","pyRemoveSpacingTop",""});
        pRef_99 = (new String []{"","","pyIsRepeatLayoutGroup",""});
        pRef_89 = (new String []{"","","pyLegacyOptions",""});
        pRef_87 = (new String []{"","","pyLayoutMode",""});
        pRef_12 = (new String []{"","","pyExpanded",""});
        pRef_57 = (new String []{"","","pyLayoutAutoWidth",""});
        pRef_11 = (new String []{"","","pyExpandable",""});
        pRef_15 = (new String []{"","","pyImage",""});
        pRef_29 = (new String []{"","","pyPrefix",""});
        pRef_54 = (new String []{"","","pyTemplateType",""});
        pRef_64 = (new String []{"","","pyHeaderCustomClass",""});
        pRef_28 = (new String []{"","","pyRefreshWhenActive",""});
        pRef_4 = (new String []{"","","pyContainerVisibleWhen",""});
        pRef_5 = (new String []{"","","pyIsClientActiveWhen",""});
        pRef_94 = (new String []{"","","pyEditOptions",""});
        pRef_3 = (new String []{"","","pyContainerOtherFormat",""});
        pRef_23 = (new String []{"","","pyTabAlignment",""});
        pRef_90 = (new String []{"","","pyFlexAlignment",""});
        pRef_80 = (new String []{"","","pyRefreshPreActivityParams",""});
        pRef_7 = (new String []{"","","pyIsClientDisableWhen",""});
    }

    /**
     * Shared step page. perform sets it from tools.getStepPage, the Set and nested steps read it,
     * and each helper replaces it for its frame and then reassigns it from the frame pop. One run
     * must finish before another starts on the same instance, since both would write this field.
     */
    private ClipboardPage myStepPage;

    /**
     * Set by the second static block, which runs after the first, and read only by step 39.
     */
    private static final PropertyQuery propertyQuery_39;
    private static final RuleTraceInfo oTraceInfo_0;

    static {
        // Query for the page property pyHeaderTable, built once and resolved relative to whichever
        // page step 39 passes, here myStepPage.
        propertyQuery_39 = FUAUtil.createQueryBuilder().page("pyHeaderTable").buildPropertyQuery();
        // Built once from literal rule, label and ruleset strings; perform, the helpers and the
        // two trace getters all use this same object.
        oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-MODEL EMBED-HARNESS-SECTION PZSECTIONMODEL #20200407T102455.938 GMT", "Embed-Harness-Section pzSectionModel", "Pega-UIDesign", "08-05-01", "20200407T135923.139 GMT");
    }
}
