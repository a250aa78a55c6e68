/*
 * Applies seven Set steps in a fixed order to the current step page, giving pyCaption,
 * pyCondition, pyReadOnlyCondition, pyField, pyOverridingStyle and pyReadOnly an empty string and
 * pyVisible the text "ALWAYS". Each step re-reads the SOURCE and TARGET contexts and wraps its Set
 * in actionProlog/actionEpilog under its step number, "1" to "7". The whole sequence runs between
 * modelProlog and modelEpilog; a runtime failure in any step closes the action trace and stops the
 * steps after it. Static metadata, dependencies and trace info are shared by all instances, and
 * cleanForReuse rebinds the context before reuse.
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

public class ra_model_pzstandardheaderelementsmodel_750a33d6ee5562c6314ad4e449b1d346 extends AbstractModel implements Activity,
        FUASupport, FUAReusable, MetadataAvail {
    private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pzStandardHeaderElementsModel.Embed_Harness_HeaderElements.Model");

    public ra_model_pzstandardheaderelementsmodel_750a33d6ee5562c6314ad4e449b1d346(PegaAPI aContext) {
        // Shares its setup with cleanForReuse, so new and reused instances begin perform in the
        // same state.
        cleanForReuse(aContext);
    }

    public void perform() {
        HashStringMap modelKeys = new HashStringMap();
        modelKeys.putString("pxObjClass", "Rule-Obj-Model");
        RuleTraceInfo ti = traceInfo;
        PegaAPI api = pega;
        pega.modelProlog(ti);
        // Data transform tracing is on if any of the four trace events is enabled; evaluation
        // stops at the first true.
        setDataTransformBeingTraced(api.isTraceEnabled("Data Transform Begin", ti) ||
                api.isTraceEnabled("Data Transform End", ti) ||
                api.isTraceEnabled("Action Begin", ti) ||
                api.isTraceEnabled("Action End", ti));
        // All seven Set steps write to this one page, read once after modelProlog and outside the
        // try, so a failure here skips modelEpilog.
        this.myStepPage = this.tools.getStepPage();
        try {
            // Contexts are fetched again before every step and used only by that step's trace
            // calls.
            ClipboardPage source = api.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target = api.getScopedStepContextIfPresent("TARGET");
            actionProlog(ti, "1", "Set .pyCaption", source, target);
            // Empty-string value; unlike the steps that follow, this one passes "sIN" as the fifth
            // argument.
            pega.setViaPropRef(".pyCaption", pRef_1, this.myStepPage, "",
                    "sIN", false, true);
            actionEpilog(ti, "1", "Set .pyCaption", source, target);
            source = api.getScopedStepContextIfPresent("SOURCE");
            target = api.getScopedStepContextIfPresent("TARGET");
            // Step labels in the trace are numbered in order of execution; a new step placed
            // between existing ones shifts the labels after it.
            actionProlog(ti, "2", "Set .pyCondition", source, target);
            pega.setViaPropRef(".pyCondition", pRef_2, this.myStepPage, "",
                    "sTN", false, true);
            actionEpilog(ti, "2", "Set .pyCondition", source, target);
            source = api.getScopedStepContextIfPresent("SOURCE");
            target = api.getScopedStepContextIfPresent("TARGET");
            actionProlog(ti, "3", "Set .pyReadOnlyCondition", source, target);
            pega.setViaPropRef(".pyReadOnlyCondition", pRef_3, this.myStepPage, "",
                    "sTN", false, true);
            actionEpilog(ti, "3", "Set .pyReadOnlyCondition", source, target);
            source = api.getScopedStepContextIfPresent("SOURCE");
            target = api.getScopedStepContextIfPresent("TARGET");
            actionProlog(ti, "4", "Set .pyField", source, target);
            pega.setViaPropRef(".pyField", pRef_4, this.myStepPage, "",
                    "sTN", false, true);
            actionEpilog(ti, "4", "Set .pyField", source, target);
            source = api.getScopedStepContextIfPresent("SOURCE");
            target = api.getScopedStepContextIfPresent("TARGET");
            actionProlog(ti, "5", "Set .pyOverridingStyle", source, target);
            pega.setViaPropRef(".pyOverridingStyle", pRef_5, this.myStepPage, "",
                    "sTN", false, true);
            actionEpilog(ti, "5", "Set .pyOverridingStyle", source, target);
            source = api.getScopedStepContextIfPresent("SOURCE");
            target = api.getScopedStepContextIfPresent("TARGET");
            actionProlog(ti, "6", "Set .pyVisible", source, target);
            // The only step here with a non-empty value: pyVisible receives the text "ALWAYS".
            pega.setViaPropRef(".pyVisible", pRef_6, this.myStepPage, "ALWAYS",
                    "sTN", false, true);
            actionEpilog(ti, "6", "Set .pyVisible", source, target);
            source = api.getScopedStepContextIfPresent("SOURCE");
            target = api.getScopedStepContextIfPresent("TARGET");
            actionProlog(ti, "7", "Set .pyReadOnly", source, target);
            // Last step, passing "sSN" where steps 2 to 6 pass "sTN".
            pega.setViaPropRef(".pyReadOnly", pRef_7, this.myStepPage, "",
                    "sSN", false, true);
            actionEpilog(ti, "7", "Set .pyReadOnly", source, target);
        } catch (RuntimeException oException1) {
            // Records the failing step's trace end with the exception, then rethrows it; steps
            // after the failing one never run.
            traceActionEnd(ti, null, oException1);
            throw oException1;
        } finally {
            // Closes the model trace on both normal completion and rethrown failure.
            modelEpilog(ti);
        }
    }

    private static final Map oMetaData = new HashMap(1);

    private static final String[] oDependencies;
    private static final DependentRuleInfo[] oDependentRuleInfos;
    private static final int CODE_CONTINUE = 0;
    private static final int CODE_EXIT_ITERATION = 1;
    private static final int CODE_EXIT_MODEL = 2;
    private ClipboardPage myStepPage;

    public Map getMetadata() {
        // The returned map is the single static instance filled in the static block.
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
        return "9f74e7ae9ed82752bbf2f399d0fc9929";
    }

    public String getDefinitionAppliesToClass() {
        return "Embed-Harness-HeaderElements";
    }

    public String getAspect() {
        return "Model";
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return traceInfo;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
        // Returns a fresh array each call: rule set name, then rule set version from traceInfo.
        return new String[]{traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
    }

    public void cleanForReuse(PegaAPI aContext) {
        // Both tools and pega receive the same context; perform uses tools for the step page and
        // pega for the Sets.
        this.tools = aContext;
        this.pega = aContext;
        this.myStepPage = null;
        this.pz_CurrentRuleKey = "";
    }

    String pz_CurrentRuleKey = "";
    /**
     * Each pRef array holds four entries with only the third, the property name, set; the number
     * matches the step that uses it, not the order of declaration.
     */
    public static final String[] pRef_2 = new String[]{"", "", "pyCondition", ""};
    public static final String[] pRef_6 = new String[]{"", "", "pyVisible", ""};
    public static final String[] pRef_1 = new String[]{"", "", "pyCaption", ""};
    public static final String[] pRef_4 = new String[]{"", "", "pyField", ""};
    public static final String[] pRef_3 = new String[]{"", "", "pyReadOnlyCondition", ""};
    public static final String[] pRef_7 = new String[]{"", "", "pyReadOnly", ""};
    public static final String[] pRef_5 = new String[]{"", "", "pyOverridingStyle", ""};
    private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-OBJ-MODEL EMBED-HARNESS-HEADERELEMENTS PZSTANDARDHEADERELEMENTSMODEL #20180713T133934.043 GMT", "Embed-Harness-HeaderElements pzStandardHeaderElementsModel", "Pega-UIDesign", "08-01-01", "20180713T133934.043 GMT");

    static {
        // Sets this model's one metadata entry to "false"; the other models shown here set it to
        // "true".
        oMetaData.put(".pyCallSuperClassModel", "false");
        oDependencies = new String[]{"Rule-Obj-Model:PZSTANDARDHEADERELEMENTSMODEL"};
        oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("PZSTANDARDHEADERELEMENTSMODEL",
                "Rule-Obj-Model", "EMBED-HARNESS-HEADERELEMENTS", false, "", "Pega-UIDesign", "08-01-01",
                "RULE-OBJ-MODEL EMBED-HARNESS-HEADERELEMENTS PZSTANDARDHEADERELEMENTSMODEL #20180713T133934.043 GMT",
                "!PZSTANDARDHEADERELEMENTSMODEL", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1948362876)};
    }
}
