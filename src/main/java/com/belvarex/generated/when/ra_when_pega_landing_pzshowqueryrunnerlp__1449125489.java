/*
 * Returns the Boolean that pzShowOperation, found in the DBSchemaUtils library with the
 * "Pega-RulesEngine" qualifier, gives for the operation string "SqlRunnerView". The step page and
 * parameters are not read, and the constructor ignores its Loadtime.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pega_landing_pzshowqueryrunnerlp__1449125489 extends AbstractWhen {
    /* RULE-OBJ-WHEN PEGA-LANDING PZSHOWQUERYRUNNERLP #20180713T135558.776 GMT */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGA-LANDING PZSHOWQUERYRUNNERLP #20180713T135558.776 GMT", "Pega-Landing pzShowQueryRunnerLP", "Pega-Desktop", "08-01-01", "20180713T135558.776 GMT");
    
    public ra_when_pega_landing_pzshowqueryrunnerlp__1449125489(Loadtime loadtime) {
        super(ruleTracer);
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // The arguments follow the signature PublicAPI, String, String: the runtime's tools, a
        // null second string, and "SqlRunnerView". A null result would throw NullPointerException
        // when it is unboxed.
        return (Boolean)pega.resolveMethodCall("pzShowOperation--(PublicAPI,String,String)", "pzShowOperation", "Pega-RulesEngine", "DBSchemaUtils", new Object[]{tools, null, "SqlRunnerView"});
    }
}
