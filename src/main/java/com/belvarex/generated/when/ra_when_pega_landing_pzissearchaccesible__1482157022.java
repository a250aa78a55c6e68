/*
 * Turns a string answer into a boolean. evaluate calls pzSearchAccessible with the runtime's
 * PublicAPI as its only argument, casts the result to String and passes it to
 * tools.interpretBoolean. The other conditions here cast straight to Boolean instead.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pega_landing_pzissearchaccesible__1482157022 extends AbstractWhen {
    /* RULE-OBJ-WHEN PEGA-LANDING PZISSEARCHACCESIBLE #20180713T142516.756 GMT */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGA-LANDING PZISSEARCHACCESIBLE #20180713T142516.756 GMT", "Pega-Landing pzIsSearchAccesible", "Pega-LP", "08-01-01", "20180713T142516.756 GMT");
    
    public ra_when_pega_landing_pzissearchaccesible__1482157022(Loadtime loadtime) {
        super(ruleTracer);
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // The same tools object is used twice, once as the argument to the resolved function and
        // once to interpret that function's String result. A non-String return fails the cast with
        // ClassCastException.
        return tools.interpretBoolean((String)pega.resolveMethodCall("pzSearchAccessible--(PublicAPI)", "pzSearchAccessible", "Pega-SearchEngine", "pzSearchEngine", new Object[]{tools}));
    }
}
