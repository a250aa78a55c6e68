/*
 * Goes no further than fetching the runtime handles and constructing a trace context; evaluate
 * returns null and leaves the step page and parameters as they were.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_work_action_affectedcomponentsetup__1949762642 extends AbstractDataTransform {

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION AFFECTEDCOMPONENTSETUP #20210617T022649.863 GMT", "PegaAES-Work-Action AffectedComponentSetup", "PegaAES", "09-01-01", "20210617T022649.863 GMT");

    public ra_model_pegaaes_work_action_affectedcomponentsetup__1949762642(Loadtime loadtime) {
        super(ruleTracer, true);
    }

    @Override
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        runtime.getPega();
        runtime.getTools();
        // No action steps follow, so nothing is traced or written; a step added here needs its own
        // actionProlog, actionEpilog and catch block like the others in this package.
        new RuntimeTraceContext(runtime, tracerInfo);

        return null;
    }

}
