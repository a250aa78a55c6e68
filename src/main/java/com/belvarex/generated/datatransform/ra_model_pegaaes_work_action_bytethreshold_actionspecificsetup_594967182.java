/*
 * Derives .RuleName on the step page from that page's ProblemCorrelationLabel. The label is read
 * with a ScalarValueQuery built in the constructor. It is then passed, together with ':', to the
 * function resolved as whatComesAfterLast, and the result is stored unchanged as RuleName. It is a
 * single traced step; failures are recorded and rethrown.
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

public class ra_model_pegaaes_work_action_bytethreshold_actionspecificsetup_594967182 extends AbstractDataTransform {
    private static final String[] pRefRuleName = new String[] {"", "", "RuleName", ""};
    /**
     * Created once from the Loadtime's QueryBuilderFactory; only the property name is fixed, and
     * the page comes from each evaluate call.
     */
    private final ScalarValueQuery scalarValueQuery;
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-BYTETHRESHOLD ACTIONSPECIFICSETUP #20210617T025325.172 GMT", "PegaAES-Work-Action-ByteThreshold ActionSpecificSetup", "ActionItems_20180413T134857116", "03-01-01", "20210617T025325.172 GMT");

    public ra_model_pegaaes_work_action_bytethreshold_actionspecificsetup_594967182(Loadtime loadtime) {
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
            String description = "Set .RuleName";
            this.actionProlog(runtime, step, description, null, null, runtimeTraceContext);
            String correlationLabel = this.scalarValueQuery.resolveToString(tools, myStepPage, 'T');
            // The colon is passed as a char so that the arguments match the (String,char)
            // signature named in the call below.
            Object[] callArgs = new Object[] {correlationLabel, ':'};
            Object ruleName = pega.resolveMethodCall("whatComesAfterLast--(String,char)", "whatComesAfterLast", null, null, callArgs);
            // The returned Object is written without conversion, using the same type code as the
            // text values set by the other transforms here.
            pega.setViaPropRef(".RuleName", pRefRuleName, myStepPage, ruleName, "sTN", false, true);
            this.actionEpilog(runtime, step, description, null, null, runtimeTraceContext);
            return null;
        } catch (Exception e) {
            runtimeTraceContext.setError(e);
            this.traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
    }
}
