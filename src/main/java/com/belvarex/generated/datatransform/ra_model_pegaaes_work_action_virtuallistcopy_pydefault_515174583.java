/*
 * Sets the step page's .pyWorkIDPrefix to the constant "VirtualListCopy-" in one traced step,
 * using no inputs from the page or the params.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

@SuppressWarnings("unused")
public class ra_model_pegaaes_work_action_virtuallistcopy_pydefault_515174583 extends AbstractDataTransform
{


    /**
     * This is the property reference passed with the ".pyWorkIDPrefix" path, so the two must name
     * the same property.
     */
    private static final String[] pyWorkIDPrefixRef = {"", "", "pyWorkIDPrefix", ""};

    // For tracing
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-VIRTUALLISTCOPY PYDEFAULT #20210617T025333.735 GMT", "PegaAES-Work-Action-VirtualListCopy pyDefault", "ActionItems_20180413T134857116", "03-01-01", "20210617T025333.735 GMT");

    public ra_model_pegaaes_work_action_virtuallistcopy_pydefault_515174583(Loadtime loadtime)
    {
        super(ruleTracer, true);
    }

    @Override
    protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, final ClipboardPage myStepPage, final ParameterPage params)
    {
        // Get Handles
        PegaAPI pega = runtime.getPega();
        runtime.getTools();

        // Start the implementation
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
        try
        {
            // The prolog and epilog share label "1" so the trace records this as one complete
            // step.
            actionProlog(runtime, "1", "Set .pyWorkIDPrefix", null, null, runtimeTraceContext);
            pega.setViaPropRef(".pyWorkIDPrefix", pyWorkIDPrefixRef, myStepPage, "VirtualListCopy-", "sTN", false, true);
            actionEpilog(runtime, "1", "Set .pyWorkIDPrefix", null, null, runtimeTraceContext);
        }
        catch (Exception e)
        {
            // The error is recorded and the trace is ended before rethrowing, so a failed set
            // still leaves a finished trace entry.
            runtimeTraceContext.setError(e);
            traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
        return null;
    }
}
