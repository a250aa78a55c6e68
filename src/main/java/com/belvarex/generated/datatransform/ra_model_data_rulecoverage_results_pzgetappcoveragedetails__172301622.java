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
 * 20180713T142632.694 GMT<br>
 * RULE-OBJ-MODEL DATA-RULECOVERAGE-RESULTS PZGETAPPCOVERAGEDETAILS #20180713T142632.694 GMT<br>
 * Rule-DataTransform: Data-RuleCoverage-Results pzGetAppCoverageDetails<br>
 */
public class ra_model_data_rulecoverage_results_pzgetappcoveragedetails__172301622 extends AbstractDataTransform {
    /**
     * Flattened expression for property pzInsKey
     */
    private final ScalarValueQuery scalarValueQuery;

    /**
     * Page reference used in step 1.
     */
    private static final String[] insKeyPropRef = {"", "", "pzInsKey", ""};

    /**
     * Rule trace information for this rule.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL DATA-RULECOVERAGE-RESULTS PZGETAPPCOVERAGEDETAILS #20180713T142632.694 GMT", "Data-RuleCoverage-Results pzGetAppCoverageDetails", "Pega-LP-Application", "08-01-01", "20180713T142632.694 GMT");

    /**
     * Constructor called to construct the step instances. Perform any preparation.
     */
    public ra_model_data_rulecoverage_results_pzgetappcoveragedetails__172301622(Loadtime loadtime) {
        // The query is prepared once and reused on every evaluation.
        super(ruleTracer, true);

        // Flattened expression prep for property pzInsKey
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        // Reads pzInsKey from the page given at evaluation, which is the data page below, not the
        // step page.
        this.scalarValueQuery = queryBuilderFactory.create().scalarProperty("pzInsKey").buildScalarValueQuery();
    }

    /**
     * Method called to run the data transform rule logic.
     */
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

        // Get the tools libraries
        PegaAPI pega = runtime.getPega();
        // Required by resolveToString to evaluate the query.
        PublicAPI tools = runtime.getTools();

        // Tracing information
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
        // A failed lookup or write is traced and rethrown with the step left incomplete.
        try {
            // RULE-DATATRANSFORM DATA-RULECOVERAGE-RESULTS PZGETAPPCOVERAGEDETAILS
            // Step 1: Set .pzInsKey
            // Result: Set .pzInsKey: D_pzAppMasterCoverageDetails.pzInsKey
            actionProlog(runtime, "1", "Set .pzInsKey", null, null, runtimeTraceContext);
            // Copies pzInsKey from D_pzAppMasterCoverageDetails onto the step page with mode
            // "sIY", unlike the "sTN" mode in the other transforms; findPageWithException throws
            // if that data page cannot be found.
            pega.setViaPropRef(".pzInsKey", insKeyPropRef, myStepPage, this.scalarValueQuery.resolveToString(tools, pega.findPageWithException("D_pzAppMasterCoverageDetails", "Data-RuleCoverage-Results"), 'T'), "sIY", false, true);
            actionEpilog(runtime, "1", "Set .pzInsKey", null, null, runtimeTraceContext);
            return null;
        } catch (Exception ex) {
            runtimeTraceContext.setError(ex);
            traceActionEnd(runtime, runtimeTraceContext);
            throw ex;
        }
    }
}
