/*
 * Sets two literal defaults on the step page: the work ID prefix becomes "ClientRender-" and
 * pxUrgencyWorkClass becomes 10. The two steps are independent and each is wrapped in its own
 * traced prolog/epilog pair. A failure in either step is recorded on the trace context and
 * rethrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_work_action_pageloadtime_pydefault__1621407202 extends AbstractDataTransform {
    private static final String[] urgencyWorkClassRef = {"", "", "pxUrgencyWorkClass", ""};

    private static final String[] pyWorkIdPrefixRef = {"", "", "pyWorkIDPrefix", ""};

    /**
     * Rule identity strings passed to the base class so the trace can name this rule.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-PAGELOADTIME PYDEFAULT #20210617T025330.096 GMT", "PegaAES-Work-Action-PageLoadTime pyDefault", "ActionItems_20180413T134857116", "03-01-01", "20210617T025330.096 GMT");

    public ra_model_pegaaes_work_action_pageloadtime_pydefault__1621407202(Loadtime loadtime) {
        super(ruleTracer, true);
    }

    @Override
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        PegaAPI pega = runtime.getPega();
        runtime.getTools();
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);

        try {
            this.actionProlog(runtime, "1", "Set .pyWorkIDPrefix", (Integer)null, (Object)null, runtimeTraceContext);
            // The prefix replaces whatever prefix the page already holds; nothing is read first.
            pega.setViaPropRef(".pyWorkIDPrefix", pyWorkIdPrefixRef, myStepPage, "ClientRender-", "sTN", false, true);
            this.actionEpilog(runtime, "1", "Set .pyWorkIDPrefix", (Integer)null, (Object)null, runtimeTraceContext);
            this.actionProlog(runtime, "2", "Set .pxUrgencyWorkClass", (Integer)null, (Object)null, runtimeTraceContext);
            // The urgency is passed as the Integer 10, not as text.
            pega.setViaPropRef(".pxUrgencyWorkClass", urgencyWorkClassRef, myStepPage, Integer.valueOf(10), "sRY", false, true);
            this.actionEpilog(runtime, "2", "Set .pxUrgencyWorkClass", (Integer)null, (Object)null, runtimeTraceContext);
            return null;
        } catch (Exception e) {
            // A failure in the first step leaves pxUrgencyWorkClass unset, because the exception
            // is rethrown after the trace is closed.
            runtimeTraceContext.setError(e);
            this.traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
    }
}
