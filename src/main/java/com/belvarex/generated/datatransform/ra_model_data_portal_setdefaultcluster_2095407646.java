package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * 20210617T023604.219 GMT<br>
 * RULE-OBJ-MODEL DATA-PORTAL SETDEFAULTCLUSTER #20210617T023604.219 GMT<br>
 * Rule-DataTransform: Data-Portal SetDefaultCluster<br>
 */
public class ra_model_data_portal_setdefaultcluster_2095407646 extends AbstractDataTransform {
    /**
     * Page reference used in step 1.
     */
    private static final String[] defaultClusterPropRef = {"", "", "DefaultCluster", ""};

    /**
     * Flattened expression for property DefaultCluster
     */
    private final ScalarValueQuery scalarValueQuery;

    /**
     * Rule trace information for this rule.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL DATA-PORTAL SETDEFAULTCLUSTER #20210617T023604.219 GMT", "Data-Portal SetDefaultCluster", "PegaAESService", "09-01-01", "20210617T023604.219 GMT");

    /**
     * Constructor called to construct the step instances. Perform any preparation.
     */
    public ra_model_data_portal_setdefaultcluster_2095407646(Loadtime loadtime) {
        // Nothing depends on the step page; both the source and target are OperatorID.
        super(ruleTracer, true);

        // Flattened expression prep for property DefaultCluster
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        // The query is built once per instance and reads CurrentCluster from the page supplied at
        // evaluation.
        this.scalarValueQuery = queryBuilderFactory.create().scalarProperty("CurrentCluster").buildScalarValueQuery();
    }

    /**
     * Method called to run the data transform rule logic.
     */
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

        // Get the tools libraries
        PegaAPI pega = runtime.getPega();
        // Needed so the scalar query can resolve CurrentCluster.
        PublicAPI tools = runtime.getTools();

        // Tracing information
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
        // The single step is traced; any failure is recorded and rethrown.
        try {
            // RULE-DATATRANSFORM DATA-PORTAL SETDEFAULTCLUSTER
            // Step 1: Set OperatorID.DefaultCluster
            // Result: Set OperatorID.DefaultCluster: OperatorID.CurrentCluster
            actionProlog(runtime, "1", "Set OperatorID.DefaultCluster", null, null, runtimeTraceContext);
            // Source and target are the same OperatorID page, so DefaultCluster becomes a copy of
            // CurrentCluster as text; a missing OperatorID throws before anything is written.
            pega.setViaPropRef(".DefaultCluster", defaultClusterPropRef, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), this.scalarValueQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), "sTN", false, true);
            actionEpilog(runtime, "1", "Set OperatorID.DefaultCluster", null, null, runtimeTraceContext);
            return null;
        } catch (Exception ex) {
            runtimeTraceContext.setError(ex);
            traceActionEnd(runtime, runtimeTraceContext);
            throw ex;
        }
    }
}
