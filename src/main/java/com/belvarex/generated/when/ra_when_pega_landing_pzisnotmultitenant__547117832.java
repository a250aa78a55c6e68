/*
 * Returns whatever the pzevaluateWhenfalse function gives for the single string argument
 * "pyIsMultiTenant". It finds that function through pega.resolveMethodCall with the qualifiers
 * "Pega-RULES" and "ExpressionEvaluators". The step page and parameters are not read.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pega_landing_pzisnotmultitenant__547117832 extends AbstractWhen {
    /* RULE-OBJ-WHEN PEGA-LANDING PZISNOTMULTITENANT #20190606T120225.213 GMT */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGA-LANDING PZISNOTMULTITENANT #20190606T120225.213 GMT", "Pega-Landing pzIsNotMultiTenant", "Pega-LP-SystemSettings", "08-04-01", "20190606T120225.213 GMT");
    
    public ra_when_pega_landing_pzisnotmultitenant__547117832(Loadtime loadtime) {
        super(ruleTracer);
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        PegaAPI pega = runtime.getPega();
        runtime.getTools();
        // A new one-element argument array is built on each call, and the Boolean result is
        // unboxed, so a null return would throw NullPointerException here.
        return (Boolean)pega.resolveMethodCall("pzevaluateWhenfalse--(String)", "pzevaluateWhenfalse", "Pega-RULES", "ExpressionEvaluators", new Object[]{"pyIsMultiTenant"});
    }
}
