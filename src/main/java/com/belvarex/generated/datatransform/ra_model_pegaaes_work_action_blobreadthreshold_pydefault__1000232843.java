/*
 * Sets the step page's pyWorkIDPrefix to "BLOBRead-" as one traced step and returns null. The
 * prolog, the write and the epilog run in that order. If the write throws, the catch records the
 * error, ends the trace and rethrows.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_work_action_blobreadthreshold_pydefault__1000232843 extends AbstractDataTransform {
    /**
     * Static property reference for pyWorkIDPrefix, passed alongside the dotted path to
     * setViaPropRef and shared across all instances.
     */
    private static final String[] pRefWorkIdPrefix = new String[] {"", "", "pyWorkIDPrefix", ""};
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-BLOBREADTHRESHOLD PYDEFAULT #20210617T025325.145 GMT", "PegaAES-Work-Action-BLOBReadThreshold pyDefault", "ActionItems_20180413T134857116", "03-01-01", "20210617T025325.145 GMT");

    public ra_model_pegaaes_work_action_blobreadthreshold_pydefault__1000232843(Loadtime loadtime) {
        super(ruleTracer, true);
    }

    @Override
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        PegaAPI pega = runtime.getPega();
        runtime.getTools();
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);

        try {
            String step = "1";
            String description = "Set .pyWorkIDPrefix";
            this.actionProlog(runtime, step, description, null, null, runtimeTraceContext);
            // The value is a fixed literal; nothing is read from params or from the page's
            // existing values.
            pega.setViaPropRef(".pyWorkIDPrefix", pRefWorkIdPrefix, myStepPage, "BLOBRead-", "sTN", false, true);
            this.actionEpilog(runtime, step, description, null, null, runtimeTraceContext);
            return null;
        } catch (Exception e) {
            runtimeTraceContext.setError(e);
            this.traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
    }
}
