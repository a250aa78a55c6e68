/*
 * Runs a model whose perform method opens model tracing, records the step page, and traces one
 * step labelled "Set " with no property write between its prolog and epilog. Static metadata, the
 * dependency arrays and oTraceInfo_0 describe the rule to the runtime through the getter methods.
 * The constructor calls cleanForReuse, and later calls to it reset the per-run fields so the
 * instance can be run again. fuaInit and fuaDestroy have empty bodies.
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

public class ra_model_pydefault_4055c5be906bf42b675cc3b616308505 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {
    private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pyDefault.Embed_Control_Mode.Model");
    /**
     * Shared by every instance; getMetadata hands out this same map, which holds the one entry set
     * in the static block.
     */
    private static final Map oMetaData = new HashMap(1);
    private static final String[] oDependencies;
    private static final DependentRuleInfo[] oDependentRuleInfos;
    private static final int CODE_CONTINUE = 0;
    private static final int CODE_EXIT_ITERATION = 1;
    private static final int CODE_EXIT_MODEL = 2;
    /**
     * Set at the start of perform and cleared by cleanForReuse, so it only holds a page during or
     * after a run.
     */
    private ClipboardPage myStepPage;

    public Map getMetadata() {
        return oMetaData;
    }

    static {
        // The flag is stored as the string "false", not as a Boolean.
        oMetaData.put(".pyCallSuperClassModel", "false");
        oDependencies = new String[]{"Rule-Obj-Model:PYDEFAULT"};
        // Each array holds one entry for this rule, and its rule key string matches the one in
        // oTraceInfo_0, so both describe the same rule.
        oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("PYDEFAULT", "Rule-Obj-Model", "EMBED-CONTROL-MODE", false, "", "Pega-UIDesign", "08-01-01", "RULE-OBJ-MODEL EMBED-CONTROL-MODE PYDEFAULT #20180713T133927.063 GMT", "!PYDEFAULT", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1594934672)};
    }

    public ra_model_pydefault_4055c5be906bf42b675cc3b616308505(PegaAPI pega) {
        // Delegating to cleanForReuse gives a new instance the same field state as a reused one.
        cleanForReuse(pega);
    }

    public void perform() {
        ClipboardPage target;
        ClipboardPage source;
        HashStringMap initParams = new HashStringMap();
        initParams.putString("pxObjClass", "Rule-Obj-Model");
        // Every trace call in this run uses this one trace record.
        RuleTraceInfo oCurrentTraceInfo = oTraceInfo_0;
        pega.modelProlog(oCurrentTraceInfo);
        // Data-transform tracing is on if any one of the four tracer events is enabled; since all
        // four tests are joined by OR, the inner parentheses do not change the result.
        setDataTransformBeingTraced((pega.isTraceEnabled("Data Transform Begin", oCurrentTraceInfo) || pega.isTraceEnabled("Data Transform End", oCurrentTraceInfo) || pega.isTraceEnabled("Action Begin", oCurrentTraceInfo)) || pega.isTraceEnabled("Action End", oCurrentTraceInfo));
        // Read once before the try, after modelProlog, so it reflects the page current when the
        // model starts.
        this.myStepPage = tools.getStepPage();
        try {
            source = pega.getScopedStepContextIfPresent("SOURCE");
            target = pega.getScopedStepContextIfPresent("TARGET");
            // Step 1 is a bare prolog/epilog pair, so the tracer records a step that writes
            // nothing.
            actionProlog(oCurrentTraceInfo, "1", "Set ", source, target);
            actionEpilog(oCurrentTraceInfo, "1", "Set ", source, target);
        } catch (RuntimeException re) {
            // The failure is closed in the trace as the current action's end with no page, then
            // rethrown unchanged so callers still see it.
            traceActionEnd(oCurrentTraceInfo, null, re);
            throw re;
        } finally {
            // In finally, this closes the model trace on both normal and failing exits once the
            // try has begun; a throw from modelProlog or the trace checks skips it.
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
        return "8c4bbd6a1257acd4f122d29abe8d2d94";
    }

    public String getDefinitionAppliesToClass() {
        return "Embed-Control-Mode";
    }

    public String getAspect() {
        return "Model";
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return oTraceInfo_0;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
        // Builds a new two-element array on each call: rule set name first, then version.
        return new String[]{oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
    }

    /**
     * tools and pega both point to the given object, and the step page and rule key are cleared
     * before the next perform.
     */
    public void cleanForReuse(PegaAPI pega) {
        this.tools = pega;
        this.pega = pega;
        this.myStepPage = null;
        this.pz_CurrentRuleKey = "";
    }

    String pz_CurrentRuleKey = "";
    private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-MODEL EMBED-CONTROL-MODE PYDEFAULT #20180713T133927.063 GMT", "Embed-Control-Mode pyDefault", "Pega-UIDesign", "08-01-01", "20180713T133927.063 GMT");
}
