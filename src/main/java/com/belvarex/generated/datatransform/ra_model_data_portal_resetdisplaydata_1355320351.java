/*
 * Clears and sets display fields on the OperatorID page. Step 1 runs the RefreshMaintenanceModeDP
 * activity against the D_RecentMaintenanceMode page and stores its boolean result as the "bridge"
 * parameter. Steps 2 and 3 blank pyTempText and pyNote, and step 4 writes "Home" into pyNote when
 * the IsHome parameter is "True". Step 3 must run before step 4 so that "Home" overwrites the
 * blank rather than the reverse. Every step is wrapped in actionProlog/actionEpilog trace calls,
 * and any exception is recorded on the shared trace context before being rethrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * 20210617T023604.203 GMT<br>
 * RULE-OBJ-MODEL DATA-PORTAL RESETDISPLAYDATA #20210617T023604.203 GMT<br>
 * Rule-DataTransform: Data-Portal ResetDisplayData<br>
 */
public class ra_model_data_portal_resetdisplaydata_1355320351 extends AbstractDataTransform {
    /**
     * Page reference used in steps 3 and 4.1.
     */
    private static final String[] notePropRef = {"", "", "pyNote", ""};

    /**
     * Page reference used in step 2.
     */
    private static final String[] tempTextPropRef = {"", "", "pyTempText", ""};

    /**
     * Rule trace information for this rule.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL DATA-PORTAL RESETDISPLAYDATA #20210617T023604.203 GMT", "Data-Portal ResetDisplayData", "PegaAESService", "09-01-01", "20210617T023604.203 GMT");

    /**
     * Constructor called to construct the step instances. Perform any preparation.
     */
    public ra_model_data_portal_resetdisplaydata_1355320351(Loadtime loadtime) {
        super(ruleTracer, true);

        // Nothing to do.
    }

    /**
     * Method called to run the data transform rule logic.
     */
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

        // Get the tools libraries
        PegaAPI pega = runtime.getPega();
        // The anonymous condition in step 4 captures tools, so this local must stay effectively
        // final.
        PublicAPI tools = runtime.getTools();

        // Tracing information
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
        try {
            // RULE-DATATRANSFORM DATA-PORTAL RESETDISPLAYDATA
            // Step 1: Set param.bridge
            actionProlog(runtime, "1", "Set param.bridge", null, null, runtimeTraceContext);
            // The activity's result is cast to Boolean and unboxed, so a null result throws here
            // and is handled by the outer catch. String.valueOf turns it into "true" or "false"
            // before it is stored as a text parameter.
            tools.putParamValue("bridge", 'T', String.valueOf(((Boolean) pega.resolveMethodCall("pxExecuteAnActivity--(ClipboardPage,String)", "pxExecuteAnActivity", null, "Utilities", new Object[]{pega.findPage("D_RecentMaintenanceMode", "PegaAES-Data-MaintenanceMode"), "RefreshMaintenanceModeDP"})).booleanValue()));
            actionEpilog(runtime, "1", "Set param.bridge", null, null, runtimeTraceContext);
            // Step 2: Set OperatorID.pyTempText
            // Result: Set OperatorID.pyTempText: ""
            actionProlog(runtime, "2", "Set OperatorID.pyTempText", null, null, runtimeTraceContext);
            // Assigning the empty string clears the property rather than removing it.
            pega.setViaPropRef(".pyTempText", tempTextPropRef, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), "", "sTN", false, true);
            actionEpilog(runtime, "2", "Set OperatorID.pyTempText", null, null, runtimeTraceContext);
            // Step 3: Set OperatorID.pyNote
            // Result: Set OperatorID.pyNote: ""
            actionProlog(runtime, "3", "Set OperatorID.pyNote", null, null, runtimeTraceContext);
            pega.setViaPropRef(".pyNote", notePropRef, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), "", "sTN", false, true);
            actionEpilog(runtime, "3", "Set OperatorID.pyNote", null, null, runtimeTraceContext);
            // Step 4: When Param.IsHome==True
            // Result: When Param.IsHome==True
            if (evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
                public Boolean apply(ClipboardPage myStepPage) {
                    // The comparison is exact and case-sensitive, so a parameter value of "true"
                    // or "TRUE" skips step 4.1.
                    return tools.getParamValue("IsHome").equals("True");
                }
            }, "Param.IsHome==True")) {
                // This inner try makes the finally block close step 4's trace entry even when step
                // 4.1 fails.
                try {
                    // Step 4.1: Set OperatorID.pyNote
                    // Result: Set OperatorID.pyNote: "Home"
                    actionProlog(runtime, "4", "When Param.IsHome==True", null, null, runtimeTraceContext);
                    // Step 4's prolog runs only after the condition has passed, so a false
                    // condition leaves no trace entry for step 4.
                    actionProlog(runtime, "4.1", "Set OperatorID.pyNote", null, null, runtimeTraceContext);
                    pega.setViaPropRef(".pyNote", notePropRef, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), "Home", "sTN", false, true);
                    actionEpilog(runtime, "4.1", "Set OperatorID.pyNote", null, null, runtimeTraceContext);
                } catch (Exception innerEx) {
                    runtimeTraceContext.setError(innerEx);
                    // The rethrow reaches the outer catch, which records the error a second time
                    // and ends the trace action.
                    throw innerEx;
                } finally {
                    actionEpilog(runtime, "4", "When Param.IsHome==True", null, null, runtimeTraceContext);
                }
            }
            // The transform's effect is the set of clipboard and parameter changes made above, so
            // the returned value carries nothing.
            return null;
        } catch (Exception ex) {
            runtimeTraceContext.setError(ex);
            // The trace action is ended before the rethrow so that the failed run still closes its
            // trace.
            traceActionEnd(runtime, runtimeTraceContext);
            throw ex;
        }
    }
}
