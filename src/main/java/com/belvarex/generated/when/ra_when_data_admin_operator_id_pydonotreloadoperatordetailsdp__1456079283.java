/*
 * A when condition whose evaluate always answers false, whatever the runtime, step page or
 * parameters hold.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_data_admin_operator_id_pydonotreloadoperatordetailsdp__1456079283 extends AbstractWhen {
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN DATA-ADMIN-OPERATOR-ID PYDONOTRELOADOPERATORDETAILSDP #20200406T125527.749 GMT", "Data-Admin-Operator-ID pyDoNotReloadOperatorDetailsDP", "Pega-Social", "08-05-01", "20200406T125527.749 GMT");

    /**
     * The Loadtime argument is not used; only the trace info is passed to AbstractWhen.
     */
    public ra_when_data_admin_operator_id_pydonotreloadoperatordetailsdp__1456079283(Loadtime loadtime) {
        super(ruleTracer);
    }

    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        // The results of these two calls are discarded, and nothing from them affects the answer.
        runtime.getPega();
        runtime.getTools();
        // No statement ever changes this value.
        boolean result = false;
        return result;
    }
}
