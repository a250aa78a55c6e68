/*
 * Sets the pyEditConfigurations property on the current step page to the string "false", as one
 * traced step inside a model prolog/epilog pair. The constructor and cleanForReuse point both the
 * tools and pega fields at the same API context, and perform takes its step page from that
 * context, so a reused instance must go through cleanForReuse before it performs again. Metadata,
 * the dependency list, dependent-rule info and trace info are static: each is built once per class
 * and shared by every instance through the getters.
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

public class ra_model_pzseteditconfigurations_faedabf9fc3b7160576ba18daa1cde01 extends AbstractModel implements Activity,
        FUASupport, FUAReusable, MetadataAvail {
    private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pzSetEditConfigurations.Data_Portal.Model");

    public ra_model_pzseteditconfigurations_faedabf9fc3b7160576ba18daa1cde01(PegaAPI aContext) {
        // The constructor delegates to cleanForReuse, so a new instance and a reused one start
        // perform from the same field state.
        cleanForReuse(aContext);
    }

    public void perform() {
        HashStringMap modelKeys = new HashStringMap();
        modelKeys.putString("pxObjClass", "Rule-Obj-Model");
        RuleTraceInfo ti = traceInfo;
        PegaAPI api = pega;
        pega.modelProlog(ti);
        // Short-circuit OR: tracing of the data transform is switched on as soon as one of the
        // four trace events is enabled for this rule, and later checks are skipped.
        setDataTransformBeingTraced(api.isTraceEnabled("Data Transform Begin", ti) ||
                api.isTraceEnabled("Data Transform End", ti) ||
                api.isTraceEnabled("Action Begin", ti) ||
                api.isTraceEnabled("Action End", ti));
        // The step page is read after modelProlog and is the page the Set step writes to; this
        // happens before the try, so a failure here skips modelEpilog.
        this.myStepPage = this.tools.getStepPage();
        try {
            // Source and target contexts are handed only to the action trace calls around the
            // step, not to the Set itself.
            ClipboardPage source = api.getScopedStepContextIfPresent("SOURCE");
            ClipboardPage target = api.getScopedStepContextIfPresent("TARGET");
            actionProlog(ti, "1", "Set .pyEditConfigurations", source, target);
            // The value is passed as the text "false", and pRef_1 names the target property.
            pega.setViaPropRef(".pyEditConfigurations", pRef_1,
                    this.myStepPage, "false", "sSN", false, true);
            actionEpilog(ti, "1", "Set .pyEditConfigurations", source, target);
        } catch (RuntimeException oException1) {
            // A runtime failure closes the action trace with the exception and is then rethrown
            // unchanged, so callers see the original error.
            traceActionEnd(ti, null, oException1);
            throw oException1;
        } finally {
            // In finally, so modelEpilog pairs with modelProlog whether the step succeeds or
            // throws.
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

    /**
     * Returns the static map itself, so all instances and callers share one map.
     */
    public Map getMetadata() {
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
        return "079f2fdaa56378b372f865633057faa8";
    }

    public String getDefinitionAppliesToClass() {
        return "Data-Portal";
    }

    public String getAspect() {
        return "Model";
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return traceInfo;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
        // Builds a new two-element array on each call: rule set name first, then version, both
        // read from the static trace info.
        return new String[]{traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
    }

    /**
     * Resets per-run state: myStepPage is cleared so only perform sets it, from the context bound
     * here.
     */
    public void cleanForReuse(PegaAPI aContext) {
        this.tools = aContext;
        this.pega = aContext;
        this.myStepPage = null;
        this.pz_CurrentRuleKey = "";
    }

    String pz_CurrentRuleKey = "";
    /**
     * Four-entry property reference: only the third entry, the property name, is filled in.
     */
    public static final String[] pRef_1 = new String[]{"", "", "pyEditConfigurations", ""};
    private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-OBJ-MODEL DATA-PORTAL PZSETEDITCONFIGURATIONS #20180713T133119.795 GMT", "Data-Portal pzSetEditConfigurations", "Pega-ProcessEngine", "08-01-01", "20180713T133119.795 GMT");

    static {
        // Runs once at class load, filling the one metadata entry and the single-entry dependency
        // arrays that the getters return.
        oMetaData.put(".pyCallSuperClassModel", "true");
        oDependencies = new String[]{"Rule-Obj-Model:PZSETEDITCONFIGURATIONS"};
        oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("PZSETEDITCONFIGURATIONS",
                "Rule-Obj-Model", "DATA-PORTAL", false, "", "Pega-ProcessEngine", "08-01-01",
                "RULE-OBJ-MODEL DATA-PORTAL PZSETEDITCONFIGURATIONS #20180713T133119.795 GMT",
                "!PZSETEDITCONFIGURATIONS", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -129601422)};
    }
}
