/*
 * Sets four fractional entries of the PalStatThresholds group on the step page to literal Double
 * values: RDBIO1, RDBIO2, RDBIO3 and DBIO. The steps run in that order, each bracketed by a traced
 * prolog and epilog that carry its number. No input is read, so each run writes the same four
 * values over whatever the group held before.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_work_action_palstatthresholds_1779080635 extends AbstractDataTransform {
    /**
     * Each ref names the group and one subscript. It has to agree with the dotted reference string
     * passed beside it in setViaPropRef.
     */
    private static final String[] dbioRef = {"", "", "PalStatThresholds", "DBIO"};

    private static final String[] rdbio2Ref = {"", "", "PalStatThresholds", "RDBIO2"};

    private static final String[] rdbio3Ref = {"", "", "PalStatThresholds", "RDBIO3"};

    private static final String[] rdbio1Ref = {"", "", "PalStatThresholds", "RDBIO1"};

    /**
     * Rule identity strings handed to the base class for trace output.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION PALSTATTHRESHOLDS #20210617T022650.228 GMT", "PegaAES-Work-Action PALStatThresholds", "PegaAES", "09-01-01", "20210617T022650.228 GMT");

    public ra_model_pegaaes_work_action_palstatthresholds_1779080635(Loadtime loadtime) {
        super(ruleTracer, true);
    }

    @Override
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        PegaAPI pega = runtime.getPega();
        runtime.getTools();
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);

        try {
            this.actionProlog(runtime, "1", "Set .PalStatThresholds(RDBIO1)", (Integer)null, (Object)null, runtimeTraceContext);
            // Three of the four entries get 0.4; only RDBIO2 is set lower, to 0.05.
            pega.setViaPropRef(".PalStatThresholds(RDBIO1)", rdbio1Ref, myStepPage, Double.valueOf(0.4D), "sRN", false, true);
            this.actionEpilog(runtime, "1", "Set .PalStatThresholds(RDBIO1)", (Integer)null, (Object)null, runtimeTraceContext);
            this.actionProlog(runtime, "2", "Set .PalStatThresholds(RDBIO2)", (Integer)null, (Object)null, runtimeTraceContext);
            pega.setViaPropRef(".PalStatThresholds(RDBIO2)", rdbio2Ref, myStepPage, Double.valueOf(0.05D), "sRN", false, true);
            this.actionEpilog(runtime, "2", "Set .PalStatThresholds(RDBIO2)", (Integer)null, (Object)null, runtimeTraceContext);
            this.actionProlog(runtime, "3", "Set .PalStatThresholds(RDBIO3)", (Integer)null, (Object)null, runtimeTraceContext);
            pega.setViaPropRef(".PalStatThresholds(RDBIO3)", rdbio3Ref, myStepPage, Double.valueOf(0.4D), "sRN", false, true);
            this.actionEpilog(runtime, "3", "Set .PalStatThresholds(RDBIO3)", (Integer)null, (Object)null, runtimeTraceContext);
            this.actionProlog(runtime, "4", "Set .PalStatThresholds(DBIO)", (Integer)null, (Object)null, runtimeTraceContext);
            pega.setViaPropRef(".PalStatThresholds(DBIO)", dbioRef, myStepPage, Double.valueOf(0.4D), "sRN", false, true);
            this.actionEpilog(runtime, "4", "Set .PalStatThresholds(DBIO)", (Integer)null, (Object)null, runtimeTraceContext);
            // Returns null on success; the effect lies only in the four values written.
            return null;
        } catch (Exception e) {
            // If a step throws, the entries after it keep their old values. The error is stored on
            // the trace context, the trace is closed and the exception is passed on.
            runtimeTraceContext.setError(e);
            this.traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
    }
}
