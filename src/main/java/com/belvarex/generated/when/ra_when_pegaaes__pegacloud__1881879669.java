/*
 * Reports whether the PegaAES service runs outside the cloud environment by reading the
 * NotPegaCloud system setting owned by PegaAESService. The value is turned into a boolean, and
 * that boolean is the When result. No clipboard queries are involved, so construction only
 * registers the tracer.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * Unlike the query-based When rules, this one keeps no per-instance state and reads its answer
 * from a system setting on every evaluate call.
 */
public class ra_when_pegaaes__pegacloud__1881879669 extends AbstractWhen {

    // The rule tracer.
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES- PEGACLOUD #20210617T022737.527 GMT",
            "PegaAES- PegaCloud", "PegaAES", "09-01-01", "20210617T022737.527 GMT");

    /**
     * The Loadtime argument is accepted to match the constructor shape of the other When rules but
     * is not read, because no queries are built.
     */
    public ra_when_pegaaes__pegacloud__1881879669(Loadtime loadtime) {
        super(ruleTracer);
    }

    /**
     * Logic method for the <b>When</b> rule instance.
     */
    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
            ParameterPage params) {
        // Declare the Java utility object references.
        PegaAPI pega = runtime.getPega();
        // getDataSystemSetting is called by name through resolveMethodCall, with the owner,
        // setting name and default passed as an Object array. The returned Object is cast to
        // String, so a non-String result would raise ClassCastException before interpretBoolean
        // runs.
        PublicAPI tools = runtime.getTools();

        // Reads the NotPegaCloud system setting, defaulting to true.
        return tools.interpretBoolean((String) pega.resolveMethodCall("getDataSystemSetting--(String,String,String)", "getDataSystemSetting", "Pega-RULES", "Utilities", new Object[] {"PegaAESService", "NotPegaCloud", "true"}));
    }
}
