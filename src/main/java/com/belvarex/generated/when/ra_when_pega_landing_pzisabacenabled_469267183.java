/*
 * Returns the Boolean answer of the no-argument function pxIsABACEnabled, which it finds through
 * pega.resolveMethodCall in the Utilities library with a null third qualifier. The constructor
 * only passes the static trace info to AbstractWhen and does not use its Loadtime argument.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pega_landing_pzisabacenabled_469267183 extends AbstractWhen {
    /* RULE-OBJ-WHEN PEGA-LANDING PZISABACENABLED #20181115T091147.624 GMT */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGA-LANDING PZISABACENABLED #20181115T091147.624 GMT", "Pega-Landing pzIsABACEnabled", "Pega-Desktop", "08-02-01", "20181115T091147.624 GMT");
    
    public ra_when_pega_landing_pzisabacenabled_469267183(Loadtime loadtime) {
        super(ruleTracer);
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        PegaAPI pega = runtime.getPega();
        // The tools object is fetched but not kept, since the call below takes no arguments.
        runtime.getTools();
        // The cast result is unboxed to boolean, so a null return throws NullPointerException and
        // a non-Boolean return throws ClassCastException.
        return (Boolean)pega.resolveMethodCall("pxIsABACEnabled--()", "pxIsABACEnabled", null, "Utilities", new Object[0]);
    }
}
