/*
 * Returns whatever Boolean the Utilities function pzIsPushServiceEnabled reports, passing it the
 * PublicAPI tools object from the runtime as its only argument. No clipboard values are read here.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pzispushserviceenabled_1961044426 extends AbstractWhen
{

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISPUSHSERVICEENABLED #20180802T182017.285 GMT","@baseclass pzIsPushServiceEnabled","Pega-RulesEngine","08-01-01","20180802T182017.285 GMT");

    public ra_when__baseclass_pzispushserviceenabled_1961044426(Loadtime loadTime) {
        super(ruleTracer);

    }

    protected boolean evaluate (final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
        {
            PegaAPI pega = runtime.getPega();
            PublicAPI tools = runtime.getTools();

            // The signature "pzIsPushServiceEnabled--(PublicAPI)" must match the one-element
            // argument array. That is why tools is fetched from the runtime and passed through.
            return ((Boolean) pega.resolveMethodCall("pzIsPushServiceEnabled--(PublicAPI)", "pzIsPushServiceEnabled", "Pega-RulesEngine", "Utilities", new Object[] {tools}));
        }
}
