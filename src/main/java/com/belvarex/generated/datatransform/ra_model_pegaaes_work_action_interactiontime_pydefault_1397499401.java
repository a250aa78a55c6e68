/*
 * Fills a fixed set of defaults on the step page: a text work ID prefix and six numeric entries of
 * the PalStatThresholds group, written in a fixed order. Each step is bracketed by actionProlog
 * and actionEpilog calls that carry its step number and label, so the trace shows one entry per
 * assignment. Every value is a literal and nothing is read from the page or the parameters, so
 * each run overwrites the same entries with the same values. Any failure is recorded on the trace
 * context, the trace is closed and the exception is rethrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_work_action_interactiontime_pydefault_1397499401 extends AbstractDataTransform {
    /**
     * Property reference for the ALERTCOUNT subscript of PalStatThresholds. Each such array is
     * passed to setViaPropRef beside the matching dotted reference string, so the two must name
     * the same property and subscript.
     */
    private static final String[] alertCountRef = {"", "", "PalStatThresholds", "ALERTCOUNT"};

    private static final String[] traceListIndexRef = {"", "", "PalStatThresholds", "TRACELISTINDEX"};

    private static final String[] connectCountRef = {"", "", "PalStatThresholds", "CONNECTCOUNT"};

    private static final String[] indexCountRef = {"", "", "PalStatThresholds", "INDEXCOUNT"};

    private static final String[] otherIoCountRef = {"", "", "PalStatThresholds", "OTHERIOCOUNT"};

    private static final String[] commitCountRef = {"", "", "PalStatThresholds", "COMMITCOUNT"};

    /**
     * The last slot is empty here because .pyWorkIDPrefix is written with no subscript, unlike the
     * group entries above.
     */
    private static final String[] pyWorkIdPrefixRef = {"", "", "pyWorkIDPrefix", ""};

    /**
     * Identity strings for this rule, handed to the base class so trace output can name the rule
     * being run.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-INTERACTIONTIME PYDEFAULT #20210617T022650.163 GMT", "PegaAES-Work-Action-InteractionTime pyDefault", "PegaAES", "09-01-01", "20210617T022650.163 GMT");

    public ra_model_pegaaes_work_action_interactiontime_pydefault_1397499401(Loadtime loadtime) {
        super(ruleTracer, true);
    }

    @Override
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        PegaAPI pega = runtime.getPega();
        runtime.getTools();
        // One trace context is used per call. Every prolog/epilog pair below shares it, and so
        // does the catch block, which stores the error on it.
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);

        try {
            this.actionProlog(runtime, "1", "Set .pyWorkIDPrefix", (Integer)null, (Object)null, runtimeTraceContext);
            pega.setViaPropRef(".pyWorkIDPrefix", pyWorkIdPrefixRef, myStepPage, "BrowsInt-", "sTN", false, true);
            this.actionEpilog(runtime, "1", "Set .pyWorkIDPrefix", (Integer)null, (Object)null, runtimeTraceContext);
            this.actionProlog(runtime, "2", "Set .PalStatThresholds(OTHERIOCOUNT)", (Integer)null, (Object)null, runtimeTraceContext);
            pega.setViaPropRef(".PalStatThresholds(OTHERIOCOUNT)", otherIoCountRef, myStepPage, Integer.valueOf(400), "sRN", false, true);
            this.actionEpilog(runtime, "2", "Set .PalStatThresholds(OTHERIOCOUNT)", (Integer)null, (Object)null, runtimeTraceContext);
            this.actionProlog(runtime, "3", "Set .PalStatThresholds(COMMITCOUNT)", (Integer)null, (Object)null, runtimeTraceContext);
            pega.setViaPropRef(".PalStatThresholds(COMMITCOUNT)", commitCountRef, myStepPage, Integer.valueOf(5), "sRN", false, true);
            this.actionEpilog(runtime, "3", "Set .PalStatThresholds(COMMITCOUNT)", (Integer)null, (Object)null, runtimeTraceContext);
            this.actionProlog(runtime, "4", "Set .PalStatThresholds(CONNECTCOUNT)", (Integer)null, (Object)null, runtimeTraceContext);
            pega.setViaPropRef(".PalStatThresholds(CONNECTCOUNT)", connectCountRef, myStepPage, Integer.valueOf(5), "sRN", false, true);
            this.actionEpilog(runtime, "4", "Set .PalStatThresholds(CONNECTCOUNT)", (Integer)null, (Object)null, runtimeTraceContext);
            this.actionProlog(runtime, "5", "Set .PalStatThresholds(INDEXCOUNT)", (Integer)null, (Object)null, runtimeTraceContext);
            pega.setViaPropRef(".PalStatThresholds(INDEXCOUNT)", indexCountRef, myStepPage, Integer.valueOf(20), "sRN", false, true);
            this.actionEpilog(runtime, "5", "Set .PalStatThresholds(INDEXCOUNT)", (Integer)null, (Object)null, runtimeTraceContext);
            this.actionProlog(runtime, "6", "Set .PalStatThresholds(ALERTCOUNT)", (Integer)null, (Object)null, runtimeTraceContext);
            // ALERTCOUNT is the only entry in this group given a fractional value (1.5), so it is
            // boxed as a Double while the other five are Integers.
            pega.setViaPropRef(".PalStatThresholds(ALERTCOUNT)", alertCountRef, myStepPage, Double.valueOf(1.5D), "sRN", false, true);
            this.actionEpilog(runtime, "6", "Set .PalStatThresholds(ALERTCOUNT)", (Integer)null, (Object)null, runtimeTraceContext);
            this.actionProlog(runtime, "7", "Set .PalStatThresholds(TRACELISTINDEX)", (Integer)null, (Object)null, runtimeTraceContext);
            pega.setViaPropRef(".PalStatThresholds(TRACELISTINDEX)", traceListIndexRef, myStepPage, Integer.valueOf(800), "sRN", false, true);
            this.actionEpilog(runtime, "7", "Set .PalStatThresholds(TRACELISTINDEX)", (Integer)null, (Object)null, runtimeTraceContext);
            // Every successful run returns null; the transform's effect lies only in the page
            // values set above.
            return null;
        } catch (Exception e) {
            // A failure in any step skips the steps after it. Values already set stay on the page,
            // since nothing here reverts them. The error is stored on the trace context before the
            // trace is closed and the exception rethrown.
            runtimeTraceContext.setError(e);
            this.traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
    }
}
