/*
 * Evaluate performs no steps: it obtains the runtime handles and creates a trace context, then
 * returns null without reading or writing myStepPage or params.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_work_action_actionspecificsetup_115670482 extends AbstractDataTransform {

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION ACTIONSPECIFICSETUP #20210617T022649.849 GMT", "PegaAES-Work-Action ActionSpecificSetup", "PegaAES", "09-01-01", "20210617T022649.849 GMT");

    public ra_model_pegaaes_work_action_actionspecificsetup_115670482(Loadtime loadtime) {
        super(ruleTracer, true);
    }

    @Override
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        runtime.getPega();
        runtime.getTools();
        // The trace context is created but no prolog or epilog is issued, so no step appears in
        // the trace; a step added here should follow the try/catch pattern of the other transforms
        // in this package.
        new RuntimeTraceContext(runtime, tracerInfo);

        return null;
    }

}
