/*
 * Fills .pyWorkListText1 on the step page from that page's ProblemCorrelationLabel in one traced
 * step. The label is read through a ScalarValueQuery built once in the constructor. It is then
 * passed, together with a space character, to the function resolved by name as whatComesAfterLast.
 * The returned value is written back to the same page, and errors are recorded on the trace
 * context and rethrown.
 */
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

public class ra_model_pegaaes_work_action_assemblytime_actionspecificsetup_1640475630 extends AbstractDataTransform {
    /**
     * Query for ProblemCorrelationLabel, shared by all calls on this instance and resolved against
     * whichever page evaluate receives.
     */
    private final ScalarValueQuery scalarValueQuery;
    private static final String[] pRefWorkListText1 = new String[] {"", "", "pyWorkListText1", ""};
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-ASSEMBLYTIME ACTIONSPECIFICSETUP #20210617T025325.090 GMT", "PegaAES-Work-Action-AssemblyTime ActionSpecificSetup", "ActionItems_20180413T134857116", "03-01-01", "20210617T025325.090 GMT");

    public ra_model_pegaaes_work_action_assemblytime_actionspecificsetup_1640475630(Loadtime loadtime) {
        super(ruleTracer, true);
        QueryBuilderFactory qbf = loadtime.get(QueryBuilderFactory.class);
        this.scalarValueQuery = qbf.create().scalarProperty("ProblemCorrelationLabel").buildScalarValueQuery();
    }

    @Override
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);

        try {
            String step = "1";
            String description = "Set .pyWorkListText1";
            this.actionProlog(runtime, step, description, null, null, runtimeTraceContext);
            // Reads ProblemCorrelationLabel from the same page that this step later writes
            // pyWorkListText1 to.
            String correlationLabel = this.scalarValueQuery.resolveToString(tools, myStepPage, 'T');
            // The separator here is a space; the ByteThreshold setup transform calls the same
            // function on the same label with a colon instead.
            Object[] callArgs = new Object[] {correlationLabel, ' '};
            // Dispatch is by the signature string, so the arguments must match (String, char),
            // with a char literal, not a String, as the second element.
            Object workListText = pega.resolveMethodCall("whatComesAfterLast--(String,char)", "whatComesAfterLast", null, null, callArgs);
            pega.setViaPropRef(".pyWorkListText1", pRefWorkListText1, myStepPage, workListText, "sTN", false, true);
            this.actionEpilog(runtime, step, description, null, null, runtimeTraceContext);
            return null;
        } catch (Exception e) {
            runtimeTraceContext.setError(e);
            this.traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
    }
}
