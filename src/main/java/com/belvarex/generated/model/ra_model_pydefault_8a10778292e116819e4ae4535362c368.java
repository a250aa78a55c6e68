/*
 * Fills in default values on a section rule's page by running a fixed, numbered sequence of steps.
 * `perform` first sets sixteen scalar properties on the current step page. It then visits five
 * embedded properties. For each one it pushes that page as the scoped TARGET context, calls a
 * private helper, and pops the context afterwards. The helpers either set nested properties or
 * apply another model through `tools.applyModel`. Every helper shares the `myStepPage` field: each
 * one swaps in a stack frame's step page and restores the previous page in a finally block. Each
 * step is bracketed by `actionProlog`/`actionEpilog` calls that carry the step number and label
 * used for tracing.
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
 * Runnable model implementation that is also reusable and exposes metadata and dependencies. The
 * static tables at the end of the class (property references, queries, trace info) are shared by
 * all instances. Per-call state lives only in `pega`, `tools` and `myStepPage`.
 */
public class ra_model_pydefault_8a10778292e116819e4ae4535362c368 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {
    private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pyDefault.Rule_HTML_Section.Model");

    /**
     * Construction and reuse share one reset path, so a freshly built instance starts in the same
     * state as one reset through `cleanForReuse`.
     */
    public ra_model_pydefault_8a10778292e116819e4ae4535362c368(PegaAPI aContext) {
        this.cleanForReuse(aContext);
    }

    /**
     * Runs the model steps in the order 1 to 21 against the step page taken from `tools`. If any
     * helper returns 2, the method traces an exit and returns early. Because of the outer finally,
     * `modelEpilog` runs on every path, including early returns and exceptions.
     */
    public void perform() {
        HashStringMap modelKeys = new HashStringMap();
        modelKeys.putString("pxObjClass", "Rule-Obj-Model");
        // The static trace info is read once into a local, and that local is handed to every
        // prolog, epilog and helper, so all steps report under the same rule identity.
        RuleTraceInfo pz_CurrentTraceInfo = this.oTraceInfo;
        // `modelProlog` must come before any step's `actionProlog`; the outer finally pairs it
        // with `modelEpilog`.
        this.pega.modelProlog(pz_CurrentTraceInfo);
        // Transform tracing counts as enabled when any one of the four begin/end event kinds is
        // enabled. For example, enabling only "Action End" still turns it on.
        this.setDataTransformBeingTraced(this.pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo) || this.pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo) || this.pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo) || this.pega.isTraceEnabled("Action End", pz_CurrentTraceInfo));
        // This sets the page that steps 1 through 16 write to. The helpers later replace this
        // field temporarily and restore it, so its value here is what the later top-level
        // `getProperty` calls read.
        this.myStepPage = this.tools.getStepPage();
        try {
            // SOURCE and TARGET are looked up again for every step and may be null. They are
            // passed only to the prolog/epilog pair, so they affect what is traced, not what is
            // written.
            ClipboardPage sourceJavaAPI = this.pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage targetJavaAPI = this.pega.getScopedStepContextIfPresent("TARGET");
            this.actionProlog(pz_CurrentTraceInfo, "1", "Set .pyJavaGenerateAPIVersion", sourceJavaAPI, targetJavaAPI);
            // Each scalar step writes through `setViaPropRef`: the property name, its matching
            // `pRef_N` array, the page, the literal value, a mode string and two flags. Steps 1
            // and 14 use the same mode string as each other.
            this.pega.setViaPropRef(".pyJavaGenerateAPIVersion", pRef_1, this.myStepPage, "04-02", "stN", false, true);
            this.actionEpilog(pz_CurrentTraceInfo, "1", "Set .pyJavaGenerateAPIVersion", sourceJavaAPI, targetJavaAPI);
            ClipboardPage sourceJSR = this.pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage targetJSR = this.pega.getScopedStepContextIfPresent("TARGET");
            this.actionProlog(pz_CurrentTraceInfo, "2", "Set .pyJSRCompliant", sourceJSR, targetJSR);
            // Flag-like properties such as this one are written as the strings "true" or "false",
            // not as Java booleans, and they share the same mode string.
            this.pega.setViaPropRef(".pyJSRCompliant", pRef_2, this.myStepPage, "false", "sSN", false, true);
            this.actionEpilog(pz_CurrentTraceInfo, "2", "Set .pyJSRCompliant", sourceJSR, targetJSR);
            ClipboardPage sourceContainer = this.pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage targetContainer = this.pega.getScopedStepContextIfPresent("TARGET");
            this.actionProlog(pz_CurrentTraceInfo, "3", "Set .pyContainerType", sourceContainer, targetContainer);
            this.pega.setViaPropRef(".pyContainerType", pRef_3, this.myStepPage, "NOHEADER", "sTN", false, true);
            this.actionEpilog(pz_CurrentTraceInfo, "3", "Set .pyContainerType", sourceContainer, targetContainer);
            ClipboardPage sourceAutoHTML = this.pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage targetAutoHTML = this.pega.getScopedStepContextIfPresent("TARGET");
            this.actionProlog(pz_CurrentTraceInfo, "4", "Set .pyAutoHTML", sourceAutoHTML, targetAutoHTML);
            this.pega.setViaPropRef(".pyAutoHTML", pRef_4, this.myStepPage, "true", "sSN", false, true);
            this.actionEpilog(pz_CurrentTraceInfo, "4", "Set .pyAutoHTML", sourceAutoHTML, targetAutoHTML);
            ClipboardPage sourceCompact = this.pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage targetCompact = this.pega.getScopedStepContextIfPresent("TARGET");
            this.actionProlog(pz_CurrentTraceInfo, "5", "Set .pyCompact", sourceCompact, targetCompact);
            this.pega.setViaPropRef(".pyCompact", pRef_5, this.myStepPage, "true", "sSN", false, true);
            this.actionEpilog(pz_CurrentTraceInfo, "5", "Set .pyCompact", sourceCompact, targetCompact);
            ClipboardPage sourceSpeciality = this.pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage targetSpeciality = this.pega.getScopedStepContextIfPresent("TARGET");
            this.actionProlog(pz_CurrentTraceInfo, "6", "Set .pySpecialityControl", sourceSpeciality, targetSpeciality);
            this.pega.setViaPropRef(".pySpecialityControl", pRef_6, this.myStepPage, "false", "sSN", false, true);
            this.actionEpilog(pz_CurrentTraceInfo, "6", "Set .pySpecialityControl", sourceSpeciality, targetSpeciality);
            ClipboardPage sourceTempVersion = this.pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage targetTempVersion = this.pega.getScopedStepContextIfPresent("TARGET");
            this.actionProlog(pz_CurrentTraceInfo, "7", "Set .pyTempNewVersion", sourceTempVersion, targetTempVersion);
            this.pega.setViaPropRef(".pyTempNewVersion", pRef_7, this.myStepPage, "false", "sSN", false, true);
            this.actionEpilog(pz_CurrentTraceInfo, "7", "Set .pyTempNewVersion", sourceTempVersion, targetTempVersion);
            ClipboardPage sourceParamPageClass = this.pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage targetParamPageClass = this.pega.getScopedStepContextIfPresent("TARGET");
            this.actionProlog(pz_CurrentTraceInfo, "8", "Set .pzSectionParamPageClass", sourceParamPageClass, targetParamPageClass);
            // Steps 8, 9, 11, 15 and 16 write the empty string, so existing values of those
            // properties are overwritten with empty text rather than left alone.
            this.pega.setViaPropRef(".pzSectionParamPageClass", pRef_8, this.myStepPage, "", "sTN", false, true);
            this.actionEpilog(pz_CurrentTraceInfo, "8", "Set .pzSectionParamPageClass", sourceParamPageClass, targetParamPageClass);
            ClipboardPage sourceParamPageSection = this.pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage targetParamPageSection = this.pega.getScopedStepContextIfPresent("TARGET");
            this.actionProlog(pz_CurrentTraceInfo, "9", "Set .pzSectionParamPageSection", sourceParamPageSection, targetParamPageSection);
            this.pega.setViaPropRef(".pzSectionParamPageSection", pRef_9, this.myStepPage, "", "sTN", false, true);
            this.actionEpilog(pz_CurrentTraceInfo, "9", "Set .pzSectionParamPageSection", sourceParamPageSection, targetParamPageSection);
            ClipboardPage sourceParamPageDefaults = this.pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage targetParamPageDefaults = this.pega.getScopedStepContextIfPresent("TARGET");
            this.actionProlog(pz_CurrentTraceInfo, "10", "Set .pzSectionParamPageDefaults", sourceParamPageDefaults, targetParamPageDefaults);
            // Step 10 differs from every other scalar step: it uses its own mode string and passes
            // false as the last flag, where the other steps pass true.
            this.pega.setViaPropRef(".pzSectionParamPageDefaults", pRef_10, this.myStepPage, "", "S*NPegaGadget", false, false);
            this.actionEpilog(pz_CurrentTraceInfo, "10", "Set .pzSectionParamPageDefaults", sourceParamPageDefaults, targetParamPageDefaults);
            ClipboardPage sourceCategory = this.pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage targetCategory = this.pega.getScopedStepContextIfPresent("TARGET");
            this.actionProlog(pz_CurrentTraceInfo, "11", "Set .pyCategory", sourceCategory, targetCategory);
            this.pega.setViaPropRef(".pyCategory", pRef_11, this.myStepPage, "", "sTN", false, true);
            this.actionEpilog(pz_CurrentTraceInfo, "11", "Set .pyCategory", sourceCategory, targetCategory);
            ClipboardPage sourceCategoryDisplayName = this.pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage targetCategoryDisplayName = this.pega.getScopedStepContextIfPresent("TARGET");
            this.actionProlog(pz_CurrentTraceInfo, "12", "Set .pyCategoryDisplayName", sourceCategoryDisplayName, targetCategoryDisplayName);
            // Step 12 stores the literal text "None", not an empty value.
            this.pega.setViaPropRef(".pyCategoryDisplayName", pRef_12, this.myStepPage, "None", "sTN", false, true);
            this.actionEpilog(pz_CurrentTraceInfo, "12", "Set .pyCategoryDisplayName", sourceCategoryDisplayName, targetCategoryDisplayName);
            ClipboardPage sourceLocalized = this.pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage targetLocalized = this.pega.getScopedStepContextIfPresent("TARGET");
            this.actionProlog(pz_CurrentTraceInfo, "13", "Set .pyLocalized", sourceLocalized, targetLocalized);
            this.pega.setViaPropRef(".pyLocalized", pRef_13, this.myStepPage, "true", "sSN", false, true);
            this.actionEpilog(pz_CurrentTraceInfo, "13", "Set .pyLocalized", sourceLocalized, targetLocalized);
            ClipboardPage sourceBrowserSupport = this.pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage targetBrowserSupport = this.pega.getScopedStepContextIfPresent("TARGET");
            this.actionProlog(pz_CurrentTraceInfo, "14", "Set .pyBrowserSupportLevel", sourceBrowserSupport, targetBrowserSupport);
            this.pega.setViaPropRef(".pyBrowserSupportLevel", pRef_14, this.myStepPage, "1", "stN", false, true);
            this.actionEpilog(pz_CurrentTraceInfo, "14", "Set .pyBrowserSupportLevel", sourceBrowserSupport, targetBrowserSupport);
            ClipboardPage sourceSectionXML = this.pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage targetSectionXML = this.pega.getScopedStepContextIfPresent("TARGET");
            this.actionProlog(pz_CurrentTraceInfo, "15", "Set .pySectionXML", sourceSectionXML, targetSectionXML);
            this.pega.setViaPropRef(".pySectionXML", pRef_15, this.myStepPage, "", "sTN", false, true);
            this.actionEpilog(pz_CurrentTraceInfo, "15", "Set .pySectionXML", sourceSectionXML, targetSectionXML);
            ClipboardPage sourceStreamBackUp = this.pega.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage targetStreamBackUp = this.pega.getScopedStepContextIfPresent("TARGET");
            this.actionProlog(pz_CurrentTraceInfo, "16", "Set .pySourceStreamDispBackUp", sourceStreamBackUp, targetStreamBackUp);
            this.pega.setViaPropRef(".pySourceStreamDispBackUp", pRef_16, this.myStepPage, "", "sTN", false, true);
            this.actionEpilog(pz_CurrentTraceInfo, "16", "Set .pySourceStreamDispBackUp", sourceStreamBackUp, targetStreamBackUp);

            ClipboardProperty targetPropertyThirdParams = null;
            // Reads the `pyThirdPartyParams` property from the current step page. The code
            // dereferences the result without a null check, so this property must exist on the
            // page.
            ClipboardProperty thirdPartyParams = this.myStepPage.getProperty("pyThirdPartyParams");
            targetPropertyThirdParams = thirdPartyParams;
        // The pop flag starts false so the finally block pops TARGET only when the push actually
        // reported success.
        boolean popThirdPartyParams = false;
            try {
                ClipboardPage thirdPartyParamsPage = null;
                // The page is taken with index -1. Step 17 is traced as "Append and Map to", and
                // this page becomes the target of the mapping that follows.
                thirdPartyParamsPage = targetPropertyThirdParams.getPageValue(-1);
                // The helper reads TARGET through `getScopedStepContext`, so this push has to
                // happen before the helper call.
                popThirdPartyParams = this.pega.pushScopedStepContext("TARGET", ".pyThirdPartyParams", thirdPartyParamsPage);
                this.actionProlog(pz_CurrentTraceInfo, "17", "Append and Map to", null, targetPropertyThirdParams);
                // A result of 2 (`CODE_EXIT_MODEL`) stops the whole transform. The finally block
                // still pops TARGET, and the outer finally still runs `modelEpilog`.
                if (this.appendThirdPartyParams(pz_CurrentTraceInfo) == 2) {
                    this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                    return;
                }

                this.actionEpilog(pz_CurrentTraceInfo, "17", "Append and Map to", null, targetPropertyThirdParams);
            } finally {
                // The pop happens inside finally, so the scoped TARGET stack stays balanced even
                // when the helper throws.
                if (popThirdPartyParams) {
                    this.pega.popScopedStepContext("TARGET");
                }

            }

            ClipboardProperty targetPropertySections = null;
            // Step 18 repeats the pattern of step 17 for `pySections`, but its helper applies
            // another model instead of setting properties.
            ClipboardProperty sections = this.myStepPage.getProperty("pySections");
            targetPropertySections = sections;
        boolean popSections = false;
            try {
                ClipboardPage sectionsPage = null;
                sectionsPage = targetPropertySections.getPageValue(-1);
                popSections = this.pega.pushScopedStepContext("TARGET", ".pySections", sectionsPage);
                this.actionProlog(pz_CurrentTraceInfo, "18", "Append and Map to", null, targetPropertySections);
                if (this.applySectionModel(pz_CurrentTraceInfo) == 2) {
                    this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                    return;
                }

                this.actionEpilog(pz_CurrentTraceInfo, "18", "Append and Map to", null, targetPropertySections);
            } finally {
                if (popSections) {
                    this.pega.popScopedStepContext("TARGET");
                }

            }

            // Steps 19 and 20 locate their page through a prebuilt query, not a direct property
            // read, and trace it as "Update Page" instead of "Append and Map to".
            boolean popDefaultButton = false;

            try {
                ClipboardPage defaultButtonPage = null;
                ClipboardProperty defaultButtonProperty = defaultButtonQuery.resolve(this.tools, this.myStepPage);
                // If the query resolves to no property, a null page is passed to
                // `pushScopedStepContext`. The pop flag then depends entirely on that call's
                // return value.
                defaultButtonPage = defaultButtonProperty == null ? null : defaultButtonProperty.getPageValue();
                popDefaultButton = this.pega.pushScopedStepContext("TARGET", ".pyDefaultButton", defaultButtonPage);
                // TARGET is read back after the push, so the trace records whatever context is
                // actually in effect, not simply the resolved page.
                ClipboardPage defaultButtonContext = this.pega.getScopedStepContext("TARGET");
                this.actionProlog(pz_CurrentTraceInfo, "19", "Update Page", null, defaultButtonContext);
                if (this.applyDefaultButtonModel(pz_CurrentTraceInfo) == 2) {
                    this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                    return;
                }

                this.actionEpilog(pz_CurrentTraceInfo, "19", "Update Page", null, defaultButtonContext);
            } finally {
                if (popDefaultButton) {
                    this.pega.popScopedStepContext("TARGET");
                }

            }

            // Step 20 follows the same resolve, push, apply and pop sequence as step 19, using the
            // `pyDefaultUserData` query.
            boolean popDefaultUserData = false;

            try {
                ClipboardPage defaultUserDataPage = null;
                ClipboardProperty defaultUserDataProperty = defaultUserDataQuery.resolve(this.tools, this.myStepPage);
                defaultUserDataPage = defaultUserDataProperty == null ? null : defaultUserDataProperty.getPageValue();
                popDefaultUserData = this.pega.pushScopedStepContext("TARGET", ".pyDefaultUserData", defaultUserDataPage);
                ClipboardPage defaultUserDataContext = this.pega.getScopedStepContext("TARGET");
                this.actionProlog(pz_CurrentTraceInfo, "20", "Update Page", null, defaultUserDataContext);
                if (this.applyDefaultUserDataModel(pz_CurrentTraceInfo) == 2) {
                    this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                    return;
                }

                this.actionEpilog(pz_CurrentTraceInfo, "20", "Update Page", null, defaultUserDataContext);
            } finally {
                if (popDefaultUserData) {
                    this.pega.popScopedStepContext("TARGET");
                }

            }

            ClipboardProperty targetPropertyParameters = null;
            // Step 21 repeats the index -1 append pattern for `pyParameters` and then applies the
            // parameters model to that page.
            ClipboardProperty parameters = this.myStepPage.getProperty("pyParameters");
            targetPropertyParameters = parameters;
        boolean popParameters = false;
            try {
                ClipboardPage parametersPage = null;
                parametersPage = targetPropertyParameters.getPageValue(-1);
                popParameters = this.pega.pushScopedStepContext("TARGET", ".pyParameters", parametersPage);
                this.actionProlog(pz_CurrentTraceInfo, "21", "Append and Map to", null, targetPropertyParameters);
                if (this.applyParametersModel(pz_CurrentTraceInfo) == 2) {
                    this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                    return;
                }

                this.actionEpilog(pz_CurrentTraceInfo, "21", "Append and Map to", null, targetPropertyParameters);
            } finally {
                if (popParameters) {
                    this.pega.popScopedStepContext("TARGET");
                }

            }
        } catch (RuntimeException e) {
            this.traceActionEnd(pz_CurrentTraceInfo, (String)null, e);
            throw e;
        } finally {
            this.modelEpilog(pz_CurrentTraceInfo);
        }

    }

    /**
     * Step 17's body, run while TARGET is the appended `pyThirdPartyParams` page. Steps 17.1 to
     * 17.3 set three properties to empty strings. Step 17.4 then appends a page under a nested
     * `pyThirdPartyParams` and fills it through `appendNestedThirdPartyParams`. The method returns
     * 2 only when that nested helper does.
     */
    private int appendThirdPartyParams(RuleTraceInfo pz_CurrentTraceInfo) {
        ClipboardPage sourceParamName = null;
        // SOURCE is fixed to null for these sub-steps. TARGET may be null here, but only for
        // tracing; the frame push below uses the strict lookup.
        ClipboardPage targetParamName = this.pega.getScopedStepContextIfPresent("TARGET");
        this.actionProlog(pz_CurrentTraceInfo, "17.1", "Set .pyParametersParamName", sourceParamName, targetParamName);
        // Every value in this helper is the empty string, kept in a local before the write.
        String paramNameValue = "";
        PRStackFrame stackFrameParamName = null;

        try {
            // Each write runs inside its own stack frame built on TARGET, and `myStepPage` is
            // pointed at that frame's step page for the duration of the write.
            stackFrameParamName = this.pega.pushStackFrame("Embed-MethodParams", (String)null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = stackFrameParamName.getStepPage();
            this.pega.setViaPropRef(".pyParametersParamName", pRef_27, this.myStepPage, paramNameValue, "sTN", false, true);
        } finally {
            // Popping the frame in finally returns the previous step page and restores
            // `myStepPage`. Without this, later steps would write to the frame's page.
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(stackFrameParamName);
        }

        this.actionEpilog(pz_CurrentTraceInfo, "17.1", "Set .pyParametersParamName", sourceParamName, targetParamName);
        ClipboardPage sourceParamDesc = null;
        ClipboardPage targetParamDesc = this.pega.getScopedStepContextIfPresent("TARGET");
        this.actionProlog(pz_CurrentTraceInfo, "17.2", "Set .pyParametersParamDesc", sourceParamDesc, targetParamDesc);
        String paramDescValue = "";
        PRStackFrame stackFrameParamDesc = null;

        try {
            stackFrameParamDesc = this.pega.pushStackFrame("Embed-MethodParams", (String)null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = stackFrameParamDesc.getStepPage();
            this.pega.setViaPropRef(".pyParametersParamDesc", pRef_29, this.myStepPage, paramDescValue, "sTN", false, true);
        } finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(stackFrameParamDesc);
        }

        this.actionEpilog(pz_CurrentTraceInfo, "17.2", "Set .pyParametersParamDesc", sourceParamDesc, targetParamDesc);
        ClipboardPage sourceParamType = null;
        ClipboardPage targetParamType = this.pega.getScopedStepContextIfPresent("TARGET");
        this.actionProlog(pz_CurrentTraceInfo, "17.3", "Set .pyParametersParamType", sourceParamType, targetParamType);
        String paramTypeValue = "";
        PRStackFrame stackFrameParamType = null;

        try {
            stackFrameParamType = this.pega.pushStackFrame("Embed-MethodParams", (String)null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = stackFrameParamType.getStepPage();
            // Step 17.3 sets the parameter type. The nested helper sets only name and description,
            // so nested pages get no type value from this model.
            this.pega.setViaPropRef(".pyParametersParamType", pRef_31, this.myStepPage, paramTypeValue, "sTN", false, true);
        } finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(stackFrameParamType);
        }

        this.actionEpilog(pz_CurrentTraceInfo, "17.3", "Set .pyParametersParamType", sourceParamType, targetParamType);

        ClipboardProperty targetPropertyNested = null;
        ClipboardProperty thirdPartyParams = null;
        PRStackFrame stackFrameThirdParams = null;

        try {
            // The nested `pyThirdPartyParams` property is read from the step page of a frame built
            // on TARGET. That makes it the property of the page appended in step 17, not of the
            // top-level page.
            stackFrameThirdParams = this.pega.pushStackFrame(".pyThirdPartyParams", (String)null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = stackFrameThirdParams.getStepPage();
            thirdPartyParams = this.myStepPage.getProperty("pyThirdPartyParams");
        } finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(stackFrameThirdParams);
        }
        // The property is held outside the frame so it can be used after the frame has been
        // popped.
        targetPropertyNested = thirdPartyParams;
        boolean popSwitchedThirdParams = false;
        try {
            // Append a new nested .pyThirdPartyParams page and make it the TARGET context
            PRStackFrame stackFrameSwitch = null;
            try {
                // This frame exists only while the nested page is taken and pushed. The frame is
                // popped at once, but the scoped TARGET push stays in effect until the outer
                // finally, after step 17.4 has run.
                stackFrameSwitch = this.pega.pushStackFrame("\"switching to update TARGET\""
		       , (String)null
			   , this.pega.getScopedStepContext("TARGET")
			   , false
			   , false);
                this.myStepPage = stackFrameSwitch.getStepPage();
                ClipboardPage switchedPage = null;
                // Index -1 again yields the page that step 17.4 maps into; it becomes the new
                // TARGET.
                switchedPage = targetPropertyNested.getPageValue(-1);
                popSwitchedThirdParams = this.pega.pushScopedStepContext("TARGET", ".pyThirdPartyParams", switchedPage);
            } finally {
                this.myStepPage = this.pega.popStackFrameAndReturnStepPage(stackFrameSwitch);
            }
            this.actionProlog(pz_CurrentTraceInfo, "17.4", "Append and Map to", null, targetPropertyNested);
            // Passes the nested helper's exit code straight up to `perform` as 2, after tracing
            // the exit at this level.
            if (this.appendNestedThirdPartyParams(pz_CurrentTraceInfo) == 2) {
                this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                return 2;
            }

            this.actionEpilog(pz_CurrentTraceInfo, "17.4", "Append and Map to", null, targetPropertyNested);
        } finally {
            if (popSwitchedThirdParams) {
                this.pega.popScopedStepContext("TARGET");
            }
        }
        // `CODE_CONTINUE` (0) tells `perform` to go on with step 18.
        return CODE_CONTINUE;
    }

    /**
     * Step 17.4's body. It sets name and description to empty strings on the nested TARGET page,
     * using the same frame push and restore pattern as steps 17.1 and 17.2, then returns
     * `CODE_CONTINUE`.
     */
    private int appendNestedThirdPartyParams(RuleTraceInfo pz_CurrentTraceInfo) {
        ClipboardPage sourceNestedName = null;
        ClipboardPage targetNestedName = this.pega.getScopedStepContextIfPresent("TARGET");
        this.actionProlog(pz_CurrentTraceInfo, "17.4.1", "Set .pyParametersParamName", sourceNestedName, targetNestedName);
        String nestedNameValue = "";
        PRStackFrame stackFrameNestedName = null;

        try {
            stackFrameNestedName = this.pega.pushStackFrame("Embed-MethodParams", (String)null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = stackFrameNestedName.getStepPage();
            this.pega.setViaPropRef(".pyParametersParamName", pRef_27, this.myStepPage, nestedNameValue, "sTN", false, true);
        } finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(stackFrameNestedName);
        }

        this.actionEpilog(pz_CurrentTraceInfo, "17.4.1", "Set .pyParametersParamName", sourceNestedName, targetNestedName);
        ClipboardPage sourceNestedDesc = null;
        ClipboardPage targetNestedDesc = this.pega.getScopedStepContextIfPresent("TARGET");
        this.actionProlog(pz_CurrentTraceInfo, "17.4.2", "Set .pyParametersParamDesc", sourceNestedDesc, targetNestedDesc);
        String nestedDescValue = "";
        PRStackFrame stackFrameNestedDesc = null;

        try {
            stackFrameNestedDesc = this.pega.pushStackFrame("Embed-MethodParams", (String)null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = stackFrameNestedDesc.getStepPage();
            this.pega.setViaPropRef(".pyParametersParamDesc", pRef_29, this.myStepPage, nestedDescValue, "sTN", false, true);
        } finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(stackFrameNestedDesc);
        }

        this.actionEpilog(pz_CurrentTraceInfo, "17.4.2", "Set .pyParametersParamDesc", sourceNestedDesc, targetNestedDesc);

        return CODE_CONTINUE;
    }

    /**
     * Step 18.1 applies the model `pzSectionModel` to the current TARGET page. It runs inside a
     * stack frame so the applied model sees that page as its step page, and it passes a new, empty
     * parameter page.
     */
    private int applySectionModel(RuleTraceInfo pz_CurrentTraceInfo) {
        PRStackFrame stackFrameSection = null;

        try {
            stackFrameSection = this.pega.pushStackFrame("apply Data Transform", (String)null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = stackFrameSection.getStepPage();
            ParameterPage sectionParameters = new ParameterPage();
            this.actionProlog(pz_CurrentTraceInfo, "18.1", "Apply Data Transform pzSectionModel", (ClipboardPage)null, (ClipboardPage)null);
            String modelClass = null;
            // The class of the step page selects which class's model is applied, so different
            // embedded page classes can pick up different model rules.
            if (this.myStepPage != null) {
                modelClass = this.myStepPage.getClassName();
            }

            // A missing page or empty class name falls back to "Rule-HTML-Section". For example, a
            // page of class X produces the key {Rule-Obj-Model, pzSectionModel, X}, while a null
            // page produces {Rule-Obj-Model, pzSectionModel, Rule-HTML-Section}.
            if (modelClass == null || modelClass.length() == 0) {
                modelClass = "Rule-HTML-Section";
            }

            // The key has three entries: object class, model name and applies-to class. It is
            // built fresh on each call.
            StringMap modelKey = new HashStringMap(3);
            modelKey.putString("pxObjClass", "Rule-Obj-Model");
            modelKey.putString("pyModelName", "pzSectionModel");
            modelKey.putString("pyClassName", modelClass);
            // The applied model writes into the current step page, which is the TARGET page pushed
            // by `perform`.
            this.tools.applyModel(this.myStepPage, modelKey, sectionParameters);
            this.actionEpilog(pz_CurrentTraceInfo, "18.1", "Apply Data Transform pzSectionModel", (ClipboardPage)null, (ClipboardPage)null);
        } finally {
            // `myStepPage` is restored even when `applyModel` throws, so `perform` continues on
            // the page it had before.
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(stackFrameSection);
        }

        // This method has no exit path of its own; only an exception ends it early.
        return 0;
    }

    /**
     * Step 19.1 follows the same pattern as `applySectionModel`, but applies
     * `pzDefaultButtonModel` to the page found by the `pyDefaultButton` query.
     */
    private int applyDefaultButtonModel(RuleTraceInfo pz_CurrentTraceInfo) {
        PRStackFrame stackFrameDefaultButton = null;

        try {
            stackFrameDefaultButton = this.pega.pushStackFrame("apply Data Transform", (String)null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = stackFrameDefaultButton.getStepPage();
            ParameterPage defaultButtonParameters = new ParameterPage();
            this.actionProlog(pz_CurrentTraceInfo, "19.1", "Apply Data Transform pzDefaultButtonModel", (ClipboardPage)null, (ClipboardPage)null);
            String modelClass = null;
            // If the query found nothing and the frame's step page is null, the class falls back
            // to "Rule-HTML-Section", as in step 18.1.
            if (this.myStepPage != null) {
                modelClass = this.myStepPage.getClassName();
            }

            if (modelClass == null || modelClass.length() == 0) {
                modelClass = "Rule-HTML-Section";
            }

            StringMap modelKey = new HashStringMap(3);
            modelKey.putString("pxObjClass", "Rule-Obj-Model");
            modelKey.putString("pyModelName", "pzDefaultButtonModel");
            modelKey.putString("pyClassName", modelClass);
            this.tools.applyModel(this.myStepPage, modelKey, defaultButtonParameters);
            this.actionEpilog(pz_CurrentTraceInfo, "19.1", "Apply Data Transform pzDefaultButtonModel", (ClipboardPage)null, (ClipboardPage)null);
        } finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(stackFrameDefaultButton);
        }

        return 0;
    }

    /**
     * Step 20.1 follows the same pattern and applies `pzDefaultUserDataModel` to the
     * `pyDefaultUserData` page.
     */
    private int applyDefaultUserDataModel(RuleTraceInfo pz_CurrentTraceInfo) {
        PRStackFrame stackFrameDefaultUserData = null;

        try {
            stackFrameDefaultUserData = this.pega.pushStackFrame("apply Data Transform", (String)null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = stackFrameDefaultUserData.getStepPage();
            ParameterPage defaultUserDataParameters = new ParameterPage();
            this.actionProlog(pz_CurrentTraceInfo, "20.1", "Apply Data Transform pzDefaultUserDataModel", (ClipboardPage)null, (ClipboardPage)null);
            String modelClass = null;
            if (this.myStepPage != null) {
                modelClass = this.myStepPage.getClassName();
            }

            if (modelClass == null || modelClass.length() == 0) {
                modelClass = "Rule-HTML-Section";
            }

            StringMap modelKey = new HashStringMap(3);
            modelKey.putString("pxObjClass", "Rule-Obj-Model");
            modelKey.putString("pyModelName", "pzDefaultUserDataModel");
            modelKey.putString("pyClassName", modelClass);
            this.tools.applyModel(this.myStepPage, modelKey, defaultUserDataParameters);
            this.actionEpilog(pz_CurrentTraceInfo, "20.1", "Apply Data Transform pzDefaultUserDataModel", (ClipboardPage)null, (ClipboardPage)null);
        } finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(stackFrameDefaultUserData);
        }

        return 0;
    }

    /**
     * Step 21.1 follows the same pattern and applies `pzParametersModel` to the page appended
     * under `pyParameters`.
     */
    private int applyParametersModel(RuleTraceInfo pz_CurrentTraceInfo) {
        PRStackFrame stackFrameParameters = null;

        try {
            stackFrameParameters = this.pega.pushStackFrame("apply Data Transform", (String)null, this.pega.getScopedStepContext("TARGET"), false, false);
            this.myStepPage = stackFrameParameters.getStepPage();
            ParameterPage parametersParameters = new ParameterPage();
            this.actionProlog(pz_CurrentTraceInfo, "21.1", "Apply Data Transform pzParametersModel", (ClipboardPage)null, (ClipboardPage)null);
            String modelClass = null;
            if (this.myStepPage != null) {
                modelClass = this.myStepPage.getClassName();
            }

            if (modelClass == null || modelClass.length() == 0) {
                modelClass = "Rule-HTML-Section";
            }

            StringMap modelKey = new HashStringMap(3);
            modelKey.putString("pxObjClass", "Rule-Obj-Model");
            modelKey.putString("pyModelName", "pzParametersModel");
            modelKey.putString("pyClassName", modelClass);
            this.tools.applyModel(this.myStepPage, modelKey, parametersParameters);
            this.actionEpilog(pz_CurrentTraceInfo, "21.1", "Apply Data Transform pzParametersModel", (ClipboardPage)null, (ClipboardPage)null);
        } finally {
            this.myStepPage = this.pega.popStackFrameAndReturnStepPage(stackFrameParameters);
        }

        return 0;
    }

    /**
     * Returns the shared static map directly, so every instance exposes the same single entry set
     * in the static block.
     */
    public Map getMetadata() {
        return oMetaData;
    }

    /**
     * Reuse needs no setup beyond `cleanForReuse`, so this does nothing.
     */
    public void fuaInit() {
    }

    public void fuaDestroy() {
    }

    /**
     * Lists this class's dependencies as "class:name" strings. There is one entry, and it agrees
     * with the single `DependentRuleInfo` below.
     */
    public String[] getUsedRules() {
        return oDependencies;
    }

    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    /**
     * A fixed string is returned from a static method, so it can be read without an instance.
     */
    public static String getFUAContentHash() {
        return "55f73207502dc36de58de46f1408f047";
    }

    /**
     * This value must match the applies-to class in `oTraceInfo` and the fallback class used by
     * the apply helpers.
     */
    public String getDefinitionAppliesToClass() {
        return "Rule-HTML-Section";
    }

    public String getAspect() {
        return "Model";
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return oTraceInfo;
    }

    /**
     * Returns a new two-element array each call: the rule set name first, then its version, both
     * read from `oTraceInfo`.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[]{oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()};
    }

    /**
     * Resets every per-call field so a pooled instance carries nothing from its last run. `pega`
     * and `tools` get the same context, and `myStepPage` stays null until `perform` sets it.
     */
    public void cleanForReuse(PegaAPI aContext) {
        this.tools = aContext;
        this.pega = aContext;
        this.myStepPage = null;
        this.pz_CurrentRuleKey = "";
    }

    /**
     * Created with room for one entry, which the static block below fills.
     */
    private static final Map oMetaData = new HashMap(1);

    static {
        oMetaData.put(".pyCallSuperClassModel", "true");
    }

    /**
     * Listed before use, but static initializers run in textual order, so these tables are ready
     * before any instance method can read them.
     */
    private static final String[] oDependencies = new String[]{"Rule-Obj-Model:PYDEFAULT"};
    /**
     * One entry. Its arguments carry the name, class, applies-to class and rule set details that
     * `oTraceInfo` also holds.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("PYDEFAULT", "Rule-Obj-Model", "RULE-HTML-SECTION", false, "", "Pega-UIDesign", "08-01-01", "RULE-OBJ-MODEL RULE-HTML-SECTION PYDEFAULT #20180713T133941.133 GMT", "!PYDEFAULT", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -167599574)};
    /**
     * Return codes for the helpers. `perform` compares results with the literal 2, which is the
     * value of `CODE_EXIT_MODEL`.
     */
    private static final int CODE_CONTINUE = 0;
    private static final int CODE_EXIT_ITERATION = 1;
    private static final int CODE_EXIT_MODEL = 2;
    /**
     * The page that `setViaPropRef` writes to. Helpers swap it for a stack frame's page and must
     * restore it in finally.
     */
    private ClipboardPage myStepPage;
    String pz_CurrentRuleKey = "";
    /**
     * Each reference is a four-slot array with the property name in the third slot. A reference
     * may be shared by several steps: this one serves both 17.1 and 17.4.1.
     */
    public static final String[] pRef_27 = new String[]{"", "", "pyParametersParamName", ""};
    public static final String[] pRef_4 = new String[]{"", "", "pyAutoHTML", ""};
    public static final String[] pRef_11 = new String[]{"", "", "pyCategory", ""};
    public static final String[] pRef_5 = new String[]{"", "", "pyCompact", ""};
    public static final String[] pRef_31 = new String[]{"", "", "pyParametersParamType", ""};
    public static final String[] pRef_1 = new String[]{"", "", "pyJavaGenerateAPIVersion", ""};
    public static final String[] pRef_8 = new String[]{"", "", "pzSectionParamPageClass", ""};
    public static final String[] pRef_13 = new String[]{"", "", "pyLocalized", ""};
    public static final String[] pRef_9 = new String[]{"", "", "pzSectionParamPageSection", ""};
    public static final String[] pRef_14 = new String[]{"", "", "pyBrowserSupportLevel", ""};
    public static final String[] pRef_7 = new String[]{"", "", "pyTempNewVersion", ""};
    public static final String[] pRef_29 = new String[]{"", "", "pyParametersParamDesc", ""};
    public static final String[] pRef_3 = new String[]{"", "", "pyContainerType", ""};
    public static final String[] pRef_10 = new String[]{"", "", "pzSectionParamPageDefaults", ""};
    public static final String[] pRef_2 = new String[]{"", "", "pyJSRCompliant", ""};
    public static final String[] pRef_16 = new String[]{"", "", "pySourceStreamDispBackUp", ""};
    public static final String[] pRef_6 = new String[]{"", "", "pySpecialityControl", ""};
    public static final String[] pRef_12 = new String[]{"", "", "pyCategoryDisplayName", ""};
    public static final String[] pRef_15 = new String[]{"", "", "pySectionXML", ""};
    /**
     * Built once per class. `resolve` returns null when the page is absent, and `perform` checks
     * for that null.
     */
    private static final PropertyQuery defaultButtonQuery = FUAUtil.createQueryBuilder().page("pyDefaultButton").buildPropertyQuery();
    private static final PropertyQuery defaultUserDataQuery = FUAUtil.createQueryBuilder().page("pyDefaultUserData").buildPropertyQuery();
    /**
     * Shared trace identity used by every step, by `getTraceInfoForUnqualifiedVersion`, and by the
     * rule set lookup.
     */
    private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-OBJ-MODEL RULE-HTML-SECTION PYDEFAULT #20180713T133941.133 GMT", "Rule-HTML-Section pyDefault", "Pega-UIDesign", "08-01-01", "20180713T133941.133 GMT");
}
