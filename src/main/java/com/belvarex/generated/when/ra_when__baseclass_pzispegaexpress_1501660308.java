/*
 * Returns the Boolean answer of the Portal library function pzIsExpressModeActive from the ruleset
 * named in the call. The rule has no queries or handles, so the constructor only hands the trace
 * info to AbstractWhen.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pzispegaexpress_1501660308 extends AbstractWhen
{

    /**
     * Static, so every instance passes the same trace descriptor to the AbstractWhen constructor.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISPEGAEXPRESS #20180713T141300.783 GMT","@baseclass pzIsPegaExpress","Pega-ProcessArchitect","08-01-01","20180713T141300.783 GMT");

    public ra_when__baseclass_pzispegaexpress_1501660308(Loadtime loadTime) {
        super(ruleTracer);

    }

    protected boolean evaluate (final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
        {
            PegaAPI pega = runtime.getPega();
            runtime.getTools();

            return ((Boolean) pega.resolveMethodCall("pzIsExpressModeActive--()", "pzIsExpressModeActive", "Pega-UIEngine", "Portal", new Object[] {}));
        }
}
