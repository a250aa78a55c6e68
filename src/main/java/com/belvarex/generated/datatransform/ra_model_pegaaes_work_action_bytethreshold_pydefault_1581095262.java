/*
 * Sets pyWorkIDPrefix on the step page to "ByteRead-" in one traced step. It follows the same
 * prolog, write and epilog order, and the same error handling, as the BLOBRead default.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_work_action_bytethreshold_pydefault_1581095262 extends AbstractDataTransform {
    private static final String[] pRefWorkIdPrefix = new String[] {"", "", "pyWorkIDPrefix", ""};
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-BYTETHRESHOLD PYDEFAULT #20210617T025325.186 GMT", "PegaAES-Work-Action-ByteThreshold pyDefault", "ActionItems_20180413T134857116", "03-01-01", "20210617T025325.186 GMT");

    public ra_model_pegaaes_work_action_bytethreshold_pydefault_1581095262(Loadtime loadtime) {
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
            // Only this literal differs from the BLOBReadThreshold default; the property reference
            // and the remaining arguments are the same.
            pega.setViaPropRef(".pyWorkIDPrefix", pRefWorkIdPrefix, myStepPage, "ByteRead-", "sTN", false, true);
            this.actionEpilog(runtime, step, description, null, null, runtimeTraceContext);
            return null;
        } catch (Exception e) {
            runtimeTraceContext.setError(e);
            this.traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
    }
}
