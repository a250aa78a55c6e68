package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.intrinsic.PageUtility;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * 20180713T135510.556 GMT<br>
 * RULE-OBJ-MODEL DATA-PORTAL PZCLEANUPPORTALSLISTPAGE #20180713T135510.556 GMT<br>
 * Rule-DataTransform: Data-Portal pzCleanUpPortalsListPage<br>
 */
public class ra_model_data_portal_pzcleanupportalslistpage__780718926 extends AbstractDataTransform {
    /**
     * Rule trace information for this rule.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL DATA-PORTAL PZCLEANUPPORTALSLISTPAGE #20180713T135510.556 GMT", "Data-Portal pzCleanUpPortalsListPage", "Pega-Desktop", "08-01-01", "20180713T135510.556 GMT");

    /**
     * Constructor called to construct the step instances. Perform any preparation.
     */
    public ra_model_data_portal_pzcleanupportalslistpage__780718926(Loadtime loadtime) {
        // No constructor state is needed because the only step looks the page up by name at run
        // time.
        super(ruleTracer, true);

        // Nothing to do.
    }

    /**
     * Method called to run the data transform rule logic.
     */
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

        // Get the tools libraries
        PageUtility pageUtility = runtime.get(PageUtility.class);
        // The PegaAPI result is discarded; removal goes through PageUtility and the lookup through
        // PublicAPI.
        runtime.getPega();
        PublicAPI tools = runtime.getTools();

        // Tracing information
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
        // Errors are traced and the trace closed before the exception is rethrown.
        try { // RULE-DATATRANSFORM DATA-PORTAL PZCLEANUPPORTALSLISTPAGE
            // Step 1: Remove pyPortalsList
            actionProlog(runtime, "1", "Remove pyPortalsList", null, null, runtimeTraceContext);
            // findPage is used rather than findPageWithException, so a missing pyPortalsList is
            // not reported here; what happens then depends on removePageFromClipboard.
            ClipboardPage pyPortalsList1 = tools.findPage("pyPortalsList");
            // After removal the page is gone from the clipboard until something recreates it.
            pageUtility.removePageFromClipboard(pyPortalsList1);
            actionEpilog(runtime, "1", "Remove pyPortalsList", null, null, runtimeTraceContext);
            return null;
        } catch (Exception ex) {
            runtimeTraceContext.setError(ex);
            traceActionEnd(runtime, runtimeTraceContext);
            throw ex;
        }
    }
}
