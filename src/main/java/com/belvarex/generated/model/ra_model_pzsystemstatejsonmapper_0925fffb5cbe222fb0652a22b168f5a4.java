/*
 * Converts the current step page to or from JSON, chosen by the executionMode parameter. An entity
 * map is built from the pzSystemStateJSONMapper model for the
 * Log-System-State-Configuration-OSInformation class, and the JSON stream mapper from the tools
 * context uses that map in either direction. Serialization writes the result to the jsonData
 * parameter, and deserialization reads jsonData into the step page, so callers exchange data
 * through parameters rather than return values. Any other mode throws, and modelEpilog still runs
 * in finally.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardDataStreamMapper;
import com.lanritec.belvarex.pub.clipboard.mapping.DataFormat;
import com.lanritec.belvarex.pub.clipboard.mapping.EntityMap;
import com.lanritec.belvarex.pub.clipboard.mapping.EntityMapBuilder;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class ra_model_pzsystemstatejsonmapper_0925fffb5cbe222fb0652a22b168f5a4 extends AbstractModel implements Activity,
        FUASupport, FUAReusable, MetadataAvail {
    private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pzSystemStateJSONMapper.Log_System_State_Configuration_OSInformation.Model");

    public ra_model_pzsystemstatejsonmapper_0925fffb5cbe222fb0652a22b168f5a4(PegaAPI aContext) {
        // Delegates to cleanForReuse so construction and reuse share one setup path.
        cleanForReuse(aContext);
    }

    public void perform() {
        HashStringMap modelKeys = new HashStringMap();
        modelKeys.putString("pxObjClass", "Rule-Obj-Model");
        RuleTraceInfo ti = traceInfo;
        PegaAPI api = pega;
        pega.modelProlog(ti);
        // Tracing of the data transform turns on when any of four trace events is enabled; later
        // checks are skipped once one is true.
        setDataTransformBeingTraced(api.isTraceEnabled("Data Transform Begin", ti) ||
                api.isTraceEnabled("Data Transform End", ti) ||
                api.isTraceEnabled("Action Begin", ti) ||
                api.isTraceEnabled("Action End", ti));
        // The step page is both the source for serialize and the target for deserialize.
        this.myStepPage = this.tools.getStepPage();
        try {
            ClipboardDataStreamMapper cdsm = this.tools.getClipboardDataStreamMapper(DataFormat.JSON);
            EntityMapBuilder emb = cdsm.getEntityMapBuilder();
            // The entity map is built before the mode check, so a single map serves both
            // directions and is still built when the mode is invalid.
            EntityMap map = emb.buildEntityMapFromModel("Log-System-State-Configuration-OSInformation",
                    "pzSystemStateJSONMapper", this.tools);
            // Case-insensitive, and an empty mode defaults to serialize: "serialize", "SERIALIZE"
            // or "" all take this branch.
            if (this.tools.getParamValue("executionMode").equalsIgnoreCase("SERIALIZE") ||
                    this.tools.getParamValue("executionMode").isEmpty()) {
                StringWriter writer = new StringWriter();
                cdsm.serialize(this.myStepPage, writer, map);
                // The JSON text is returned to the caller by overwriting the jsonData parameter.
                this.tools.putParamValue("jsonData", writer.toString());
            } else if (this.tools.getParamValue("executionMode").equalsIgnoreCase("DESERIALIZE")) {
                // Deserialization reads its input from the same jsonData parameter that
                // serialization writes.
                StringReader reader = new StringReader(this.tools.getParamValue("jsonData"));
                // Fills the step page from the JSON according to the entity map.
                cdsm.deserialize(this.myStepPage, reader, map);
            } else {
                // Any mode other than SERIALIZE, DESERIALIZE or empty ends the transform with this
                // error.
                throw new PRRuntimeException("In order to apply this data transform you must specify either SERIALIZE or DESERIALIZE in params.executionMode");
            }
        } catch (RuntimeException oException1) {
            // A runtime failure is written to the action trace, then rethrown as-is.
            traceActionEnd(ti, null, oException1);
            throw oException1;
        } finally {
            // modelEpilog runs after either branch and after a rethrown failure; a failure before
            // the try skips it.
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
        // Returns the shared static map filled in the static block.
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
        return "4d4838649bd73f76cab86c5bdc32764f";
    }

    public String getDefinitionAppliesToClass() {
        return "Log-System-State-Configuration-OSInformation";
    }

    public String getAspect() {
        return "Model";
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return traceInfo;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
        // Each call creates a new array holding the rule set name and then its version.
        return new String[]{traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
    }

    public void cleanForReuse(PegaAPI aContext) {
        // Binds both API fields to one context and clears the step page, which only perform sets
        // again.
        this.tools = aContext;
        this.pega = aContext;
        this.myStepPage = null;
        this.pz_CurrentRuleKey = "";
    }

    String pz_CurrentRuleKey = "";
    private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-OBJ-MODEL LOG-SYSTEM-STATE-CONFIGURATION-OSINFORMATION PZSYSTEMSTATEJSONMAPPER #20180713T132711.124 GMT", "Log-System-State-Configuration-OSInformation pzSystemStateJSONMapper", "Pega-RulesEngine", "08-01-01", "20180713T132711.124 GMT");

    static {
        // Runs once at class load: one metadata entry plus single-entry dependency and
        // dependent-rule arrays, shared by every instance through the getters.
        oMetaData.put(".pyCallSuperClassModel", "true");
        oDependencies = new String[]{"Rule-Obj-Model:PZSYSTEMSTATEJSONMAPPER"};
        oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("PZSYSTEMSTATEJSONMAPPER",
                "Rule-Obj-Model", "LOG-SYSTEM-STATE-CONFIGURATION-OSINFORMATION", false, "", "Pega-RulesEngine",
                "08-01-01", "RULE-OBJ-MODEL LOG-SYSTEM-STATE-CONFIGURATION-OSINFORMATION PZSYSTEMSTATEJSONMAPPER #20180713T132711.124 GMT",
                "!PZSYSTEMSTATEJSONMAPPER", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1270902717)};
    }
}
