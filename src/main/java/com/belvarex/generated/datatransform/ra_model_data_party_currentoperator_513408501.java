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
 * 20180713T133119.787 GMT<br>
 * RULE-OBJ-MODEL DATA-PARTY CURRENTOPERATOR #20180713T133119.787 GMT<br>
 * Rule-DataTransform: Data-Party CurrentOperator<br>
 */
public class ra_model_data_party_currentoperator_513408501 extends AbstractDataTransform {
    /**
     * Page reference used in step 2.
     */
    private static final String[] partyNotifiedPropRef = {"", "", "pyPartyNotified", ""};

    /**
     * Page reference used in step 1.
     */
    private static final String[] workPartyUriPropRef = {"", "", "pyWorkPartyUri", ""};

    /**
     * Flattened expression for property pyWorkPartyUri
     */
    private final ScalarValueQuery scalarValueQuery;

    /**
     * Rule trace information for this rule.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL DATA-PARTY CURRENTOPERATOR #20180713T133119.787 GMT", "Data-Party CurrentOperator", "Pega-ProcessEngine", "08-01-01", "20180713T133119.787 GMT");

    /**
     * Constructor called to construct the step instances. Perform any preparation.
     */
    public ra_model_data_party_currentoperator_513408501(Loadtime loadtime) {
        // Unlike the other transforms in this package, the base class is built with false here.
        super(ruleTracer, false);

        // Flattened expression prep for property pyWorkPartyUri
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        // The query is built once per instance and reused on every call; it reads pyUserIdentifier
        // from whatever page it is later given.
        this.scalarValueQuery = queryBuilderFactory.create().scalarProperty("pyUserIdentifier").buildScalarValueQuery();
    }

    /**
     * Method called to run the data transform rule logic.
     */
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

        // Get the tools libraries
        PegaAPI pega = runtime.getPega();
        // Kept as a local because the scalar query needs the tools handle to resolve values.
        PublicAPI tools = runtime.getTools();

        // Tracing information
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
        // Steps run in order, so a failure reading the requestor page in step 1 leaves
        // pyPartyNotified untouched.
        try {
            // RULE-DATATRANSFORM DATA-PARTY CURRENTOPERATOR
            // Step 1: Set .pyWorkPartyUri
            // Result: Set .pyWorkPartyUri: Current operator's identifier
            actionProlog(runtime, "1", "Set .pyWorkPartyUri", null, null, runtimeTraceContext);
            // The identifier comes from the pxRequestor page, not from the step page;
            // findPageWithException throws if that page is absent, which ends the transform before
            // step 2.
            pega.setViaPropRef(".pyWorkPartyUri", workPartyUriPropRef, myStepPage, this.scalarValueQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'), "sTN", false, true);
            actionEpilog(runtime, "1", "Set .pyWorkPartyUri", null, null, runtimeTraceContext);
            // Step 2: Set .pyPartyNotified
            // Result: Set .pyPartyNotified: false
            actionProlog(runtime, "2", "Set .pyPartyNotified", null, null, runtimeTraceContext);
            // A plain boolean false is written with mode "sSN", unlike the "sTN" text writes
            // elsewhere.
            pega.setViaPropRef(".pyPartyNotified", partyNotifiedPropRef, myStepPage, false, "sSN", false, true);
            actionEpilog(runtime, "2", "Set .pyPartyNotified", null, null, runtimeTraceContext);
            return null;
        } catch (Exception ex) {
            runtimeTraceContext.setError(ex);
            traceActionEnd(runtime, runtimeTraceContext);
            // The original exception is rethrown after tracing, so callers see the step failure
            // itself.
            throw ex;
        }
    }
}
