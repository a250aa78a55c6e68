/*
 * Resets two filter fields on the OperatorID page (class Data-Admin-Operator-ID) to fixed values,
 * then applies the PopulateScorecard data transform to the step page. The three steps run in order
 * inside one try block. Each step is bracketed by actionProlog and actionEpilog calls that share a
 * single RuntimeTraceContext. PopulateScorecard runs only after both the CurrentApplication and
 * Duration values have been written.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_ui_dashboard_refreshimprovementplan__1364532729 extends AbstractDataTransform {
    /**
     * Property references for the two OperatorID fields; they are static and shared by every call,
     * so the arrays must not be modified.
     */
    private static final String[] pRefCurrentApplication = new String[] {"", "", "CurrentApplication", ""};
    private static final String[] pRefDuration = new String[] {"", "", "Duration", ""};
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-UI-DASHBOARD REFRESHIMPROVEMENTPLAN #20210617T022649.482 GMT", "PegaAES-UI-Dashboard RefreshImprovementPlan", "PegaAES", "09-01-01", "20210617T022649.482 GMT");

    public ra_model_pegaaes_ui_dashboard_refreshimprovementplan__1364532729(Loadtime loadtime) {
        super(ruleTracer, true);
    }

    @Override
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        PegaAPI pega = runtime.getPega();
        runtime.getTools();
        // One trace context per evaluation, used by every prolog, every epilog and the error path
        // below.
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);

        try {
            String step = "1";
            String description = "Set OperatorID.CurrentApplication";
            this.actionProlog(runtime, step, description, null, null, runtimeTraceContext);
            ClipboardPage operatorPage = pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID");
            pega.setViaPropRef(".CurrentApplication", pRefCurrentApplication, operatorPage, "All applications", "sTN", false, true);
            this.actionEpilog(runtime, step, description, null, null, runtimeTraceContext);
            step = "2";
            description = "Set OperatorID.Duration";
            this.actionProlog(runtime, step, description, null, null, runtimeTraceContext);
            // The OperatorID page is looked up again rather than reusing the reference from step
            // 1; as in step 1, a failed lookup here goes to the catch block.
            operatorPage = pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID");
            pega.setViaPropRef(".Duration", pRefDuration, operatorPage, "Last 24 hours", "sTN", false, true);
            this.actionEpilog(runtime, step, description, null, null, runtimeTraceContext);
            // A fresh parameter page is built for PopulateScorecard, so the caller's params are
            // not handed on to it.
            ParameterPage newParams = runtime.parameterPageConstructor(null, null);
            this.actionProlog(runtime, "3", "Apply Data Transform PopulateScorecard", null, null, runtimeTraceContext);
            pega.applyModel(myStepPage, "PegaAES-UI-Dashboard", newParams, "PopulateScorecard");
            this.actionEpilog(runtime, "3", "Apply Data Transform PopulateScorecard", null, null, runtimeTraceContext);
            return null;
        } catch (Exception e) {
            runtimeTraceContext.setError(e);
            this.traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
    }
}
