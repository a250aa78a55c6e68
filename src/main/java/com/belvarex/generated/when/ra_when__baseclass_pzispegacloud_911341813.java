/*
 * Delegates entirely to the Utilities library function pzIsPegaCloud, which takes no arguments,
 * and returns its Boolean result. Nothing is read from the step page or the parameters.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pzispegacloud_911341813 extends AbstractWhen
{

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISPEGACLOUD #20180713T132718.239 GMT","@baseclass pzIsPegaCloud","Pega-RulesEngine","08-01-01","20180713T132718.239 GMT");

    public ra_when__baseclass_pzispegacloud_911341813(Loadtime loadTime) {
        super(ruleTracer);

    }

    protected boolean evaluate (final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
        {
            PegaAPI pega = runtime.getPega();
            runtime.getTools();

            // The ruleset argument is null here, while the neighbouring rules name one in their
            // library calls. The result is cast to Boolean and unboxed on return.
            return ((Boolean) pega.resolveMethodCall("pzIsPegaCloud--()", "pzIsPegaCloud", null, "Utilities", new Object[] {}));
        }
}
