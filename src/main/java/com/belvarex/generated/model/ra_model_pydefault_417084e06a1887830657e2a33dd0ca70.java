/*
 * Runs a model whose perform method sets five properties on the step page, one per traced step:
 * pyPagesAndClassesMode in the first pyPagesAndClasses entry, pyName, pyValue and pyDescription in
 * the first pyIndirectIncludes entry, and top-level pyJavaGenerateAPIVersion. Each step rereads
 * the source and target contexts and wraps a setViaPropRef call in actionProlog and actionEpilog
 * tagged with its step number. Each call passes a static pRef array holding the same path split
 * into segments. If a step throws, the later steps do not run; the failure is traced and rethrown,
 * and modelEpilog still closes the model trace.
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

public class ra_model_pydefault_417084e06a1887830657e2a33dd0ca70 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {
    private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pyDefault.Rule_Obj_HTML.Model");
    private static final Map oMetaData = new HashMap(1);
    private static final String[] oDependencies;
    private static final DependentRuleInfo[] oDependentRuleInfos;
    private static final int CODE_CONTINUE = 0;
    private static final int CODE_EXIT_ITERATION = 1;
    private static final int CODE_EXIT_MODEL = 2;
    /**
     * Every setViaPropRef in perform writes to this page; it is null between cleanForReuse and the
     * next run.
     */
    private ClipboardPage myStepPage;

    public Map getMetadata() {
        return oMetaData;
    }

    static {
        // The flag is stored as the string "true", not as a Boolean.
        oMetaData.put(".pyCallSuperClassModel", "true");
        oDependencies = new String[]{"Rule-Obj-Model:PYDEFAULT"};
        // This single dependency entry uses the same rule key as oTraceInfo_0.
        oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("PYDEFAULT", "Rule-Obj-Model", "RULE-OBJ-HTML", false, "", "Pega-RULES", "08-01-01", "RULE-OBJ-MODEL RULE-OBJ-HTML PYDEFAULT #20180713T131421.231 GMT", "!PYDEFAULT", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -572257350)};
    }

    public ra_model_pydefault_417084e06a1887830657e2a33dd0ca70(PegaAPI pega) {
        cleanForReuse(pega);
    }

    public void perform() {
        ClipboardPage source;
        ClipboardPage target;
        HashStringMap initParams = new HashStringMap();
        initParams.putString("pxObjClass", "Rule-Obj-Model");
        RuleTraceInfo oCurrentTraceInfo = oTraceInfo_0;
        // modelProlog runs before the try, so if it throws, modelEpilog is not called for this
        // run.
        pega.modelProlog(oCurrentTraceInfo);
        setDataTransformBeingTraced((pega.isTraceEnabled("Data Transform Begin", oCurrentTraceInfo) || pega.isTraceEnabled("Data Transform End", oCurrentTraceInfo) || pega.isTraceEnabled("Action Begin", oCurrentTraceInfo)) || pega.isTraceEnabled("Action End", oCurrentTraceInfo));
        // Read once, so all five steps write to the same page even if the current step page
        // changes during the run.
        this.myStepPage = tools.getStepPage();
        try {
            source = pega.getScopedStepContextIfPresent("SOURCE");
            target = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(oCurrentTraceInfo, "1", "Set .pyPagesAndClasses(1).pyPagesAndClassesMode", source, target);
            // The path string and pRef_1 name the same property; steps 1 to 4 pass "" as the value
            // argument, and every step passes false, true as the final two arguments.
            pega.setViaPropRef(".pyPagesAndClasses(1).pyPagesAndClassesMode", pRef_1, this.myStepPage, "", "siN", false, true);
            actionEpilog(oCurrentTraceInfo, "1", "Set .pyPagesAndClasses(1).pyPagesAndClassesMode", source, target);
            // The contexts are fetched again before each step, so each prolog/epilog pair reports
            // the pages current at that step.
            source = pega.getScopedStepContextIfPresent("SOURCE");
            target = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(oCurrentTraceInfo, "2", "Set .pyIndirectIncludes(1).pyName", source, target);
            // Same call shape as step 1, with pRef_2 for pyName.
            pega.setViaPropRef(".pyIndirectIncludes(1).pyName", pRef_2, this.myStepPage, "", "sIN", false, true);
            actionEpilog(oCurrentTraceInfo, "2", "Set .pyIndirectIncludes(1).pyName", source, target);
            source = pega.getScopedStepContextIfPresent("SOURCE");
            target = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(oCurrentTraceInfo, "3", "Set .pyIndirectIncludes(1).pyValue", source, target);
            // pyValue and pyDescription, the next step, are written to the same first entry of
            // pyIndirectIncludes.
            pega.setViaPropRef(".pyIndirectIncludes(1).pyValue", pRef_3, this.myStepPage, "", "sTN", false, true);
            actionEpilog(oCurrentTraceInfo, "3", "Set .pyIndirectIncludes(1).pyValue", source, target);
            source = pega.getScopedStepContextIfPresent("SOURCE");
            target = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(oCurrentTraceInfo, "4", "Set .pyIndirectIncludes(1).pyDescription", source, target);
            pega.setViaPropRef(".pyIndirectIncludes(1).pyDescription", pRef_4, this.myStepPage, "", "sTN", false, true);
            actionEpilog(oCurrentTraceInfo, "4", "Set .pyIndirectIncludes(1).pyDescription", source, target);
            source = pega.getScopedStepContextIfPresent("SOURCE");
            target = pega.getScopedStepContextIfPresent("TARGET");
            actionProlog(oCurrentTraceInfo, "5", "Set .pyJavaGenerateAPIVersion", source, target);
            // Only this step passes a non-empty value, "04-01", and its pRef_5 has no subscript
            // segment because the property is top level.
            pega.setViaPropRef(".pyJavaGenerateAPIVersion", pRef_5, this.myStepPage, "04-01", "sTN", false, true);
            actionEpilog(oCurrentTraceInfo, "5", "Set .pyJavaGenerateAPIVersion", source, target);
        } catch (RuntimeException re) {
            // Steps after the failing one are skipped; the failure is closed in the trace with no
            // page, then rethrown unchanged.
            traceActionEnd(oCurrentTraceInfo, null, re);
            throw re;
        } finally {
            // Closes the model trace on both normal and failing exits after the try has begun.
            modelEpilog(oCurrentTraceInfo);
        }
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
        return "a54ef9dd9ed8d3e37b276a61ba524f66";
    }

    public String getDefinitionAppliesToClass() {
        return "Rule-Obj-HTML";
    }

    public String getAspect() {
        return "Model";
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return oTraceInfo_0;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
        // Builds a new two-element array on each call: rule set name, then version.
        return new String[]{oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
    }

    /**
     * Clears the step page and rule key and points tools and pega at the given object before the
     * next perform.
     */
    public void cleanForReuse(PegaAPI pega) {
        this.tools = pega;
        this.pega = pega;
        this.myStepPage = null;
        this.pz_CurrentRuleKey = "";
    }

    String pz_CurrentRuleKey = "";
    /**
     * Each pRef splits its setViaPropRef path into segments, with empty strings first and last;
     * for example, ".pyPagesAndClasses(1).pyPagesAndClassesMode" becomes list name, subscript "1",
     * then property.
     */
    public static final String[] pRef_1 = new String[]{"", "", "pyPagesAndClasses", "1", "pyPagesAndClassesMode", ""};
    public static final String[] pRef_2 = new String[]{"", "", "pyIndirectIncludes", "1", "pyName", ""};
    public static final String[] pRef_3 = new String[]{"", "", "pyIndirectIncludes", "1", "pyValue", ""};
    public static final String[] pRef_4 = new String[]{"", "", "pyIndirectIncludes", "1", "pyDescription", ""};
    public static final String[] pRef_5 = new String[]{"", "", "pyJavaGenerateAPIVersion", ""};
    /**
     * Declared after the static block, which does not read it, so the textual initialization order
     * causes no problem.
     */
    private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-MODEL RULE-OBJ-HTML PYDEFAULT #20180713T131421.231 GMT", "Rule-Obj-HTML pyDefault", "Pega-RULES", "08-01-01", "20180713T131421.231 GMT");
}
