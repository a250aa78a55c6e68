package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * 20180713T132818.523 GMT<br>
 * RULE-OBJ-MODEL DATA-ADMIN- PYDEFAULT #20180713T132818.523 GMT<br>
 * Rule-DataTransform: Data-Admin- pyDefault<br>
 */
public class ra_model_data_admin__pydefault_1958334879 extends AbstractDataTransform {
    /**
     * Page reference used in step 1.
     */
    private static final String[] sslProtocolPropRef = {"", "", "pySSLProtocolVersion", ""};

    /**
     * Rule trace information for this rule.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL DATA-ADMIN- PYDEFAULT #20180713T132818.523 GMT", "Data-Admin- pyDefault", "Pega-IntegrationEngine", "08-01-01", "20180713T132818.523 GMT");

    /**
     * Constructor called to construct the step instances. Perform any preparation.
     */
    public ra_model_data_admin__pydefault_1958334879(Loadtime loadtime) {
        // The second argument to the base constructor is true here but false for the
        // CurrentOperator transform; the base class decides what it means, so keep it as
        // generated.
        super(ruleTracer, true);

        // Nothing to do.
    }

    /**
     * Method called to run the data transform rule logic.
     */
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

        // Get the tools libraries
        PegaAPI pega = runtime.getPega();
        // The tools result is discarded because no step reads parameters; only the PegaAPI handle
        // is used below.
        runtime.getTools();

        // Tracing information
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
        // Any step failure is recorded on the trace context and the action trace is closed before
        // rethrowing, so the tracer never shows an open step.
        try {
            // RULE-DATATRANSFORM DATA-ADMIN- PYDEFAULT
            // Step 1: Set .pySSLProtocolVersion
            actionProlog(runtime, "1", "Set .pySSLProtocolVersion", null, null, runtimeTraceContext);
            // Accumulate all of the input for the method call, and then put into an array
            pega.setViaPropRef(".pySSLProtocolVersion", sslProtocolPropRef, myStepPage, pega.<Object>resolveMethodCall("getRuleSystemSetting--(String,String)", "getRuleSystemSetting", null, null, new Object[]{"Pega-IntegrationArchitect", "pyLowestAllowableTLSVersion"}), "sTN", false, true);
            // On success only the step epilog runs; traceActionEnd is called on the error path
            // alone.
            actionEpilog(runtime, "1", "Set .pySSLProtocolVersion", null, null, runtimeTraceContext);
            return null;
        } catch (Exception ex) {
            runtimeTraceContext.setError(ex);
            traceActionEnd(runtime, runtimeTraceContext);
            throw ex;
        }
    }
}
