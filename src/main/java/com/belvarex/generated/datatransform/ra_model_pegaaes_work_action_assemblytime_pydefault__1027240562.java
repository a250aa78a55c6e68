/*
 * Sets two defaults on the step page in order: the work ID prefix "AssemblyTime-" and a
 * pxUrgencyWorkClass value of 25. Each assignment is its own traced step with a prolog and an
 * epilog. A failure in either step is recorded on the shared trace context and rethrown, so step 2
 * never runs if step 1 throws.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_work_action_assemblytime_pydefault__1027240562 extends AbstractDataTransform {
    private static final String[] pRefUrgencyWorkClass = new String[] {"", "", "pxUrgencyWorkClass", ""};
    private static final String[] pRefWorkIdPrefix = new String[] {"", "", "pyWorkIDPrefix", ""};
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-ASSEMBLYTIME PYDEFAULT #20210617T025325.103 GMT", "PegaAES-Work-Action-AssemblyTime pyDefault", "ActionItems_20180413T134857116", "03-01-01", "20210617T025325.103 GMT");

    public ra_model_pegaaes_work_action_assemblytime_pydefault__1027240562(Loadtime loadtime) {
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
            // The prefix is written as text; the BLOBRead and ByteThreshold defaults set the same
            // property to their own prefixes.
            pega.setViaPropRef(".pyWorkIDPrefix", pRefWorkIdPrefix, myStepPage, "AssemblyTime-", "sTN", false, true);
            this.actionEpilog(runtime, step, description, null, null, runtimeTraceContext);
            step = "2";
            description = "Set .pxUrgencyWorkClass";
            this.actionProlog(runtime, step, description, null, null, runtimeTraceContext);
            // Unlike the prefix, this value is passed as an int with a different type code, not as
            // a string.
            pega.setViaPropRef(".pxUrgencyWorkClass", pRefUrgencyWorkClass, myStepPage, 25, "sRY", false, true);
            this.actionEpilog(runtime, step, description, null, null, runtimeTraceContext);
            return null;
        } catch (Exception e) {
            runtimeTraceContext.setError(e);
            this.traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
    }
}
