/*
 * Returns the Boolean from pxUserHasUnlockedRuleSets, which it resolves with null for both
 * qualifier arguments and calls with the runtime's PublicAPI and two false flags. It reads nothing
 * from the step page or parameters. The constructor keeps no state beyond the static trace info.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pega_preference_recordmanagement_pzuserhasunlockedrulesets__977557631 extends AbstractWhen {
    /* RULE-OBJ-WHEN PEGA-PREFERENCE-RECORDMANAGEMENT PZUSERHASUNLOCKEDRULESETS #20190530T200440.601 GMT */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGA-PREFERENCE-RECORDMANAGEMENT PZUSERHASUNLOCKEDRULESETS #20190530T200440.601 GMT", "Pega-Preference-RecordManagement pzUserHasUnlockedRuleSets", "Pega-ProcessArchitect", "08-03-01", "20190530T200440.601 GMT");
    
    public ra_when_pega_preference_recordmanagement_pzuserhasunlockedrulesets__977557631(Loadtime loadtime) {
        super(ruleTracer);
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // The arguments match the signature PublicAPI, boolean, boolean, and the two false
        // literals are autoboxed into the Object array. A null result would throw
        // NullPointerException when it is unboxed.
        return (Boolean)pega.resolveMethodCall("pxUserHasUnlockedRuleSets--(PublicAPI,boolean,boolean)", "pxUserHasUnlockedRuleSets", null, null, new Object[]{tools, false, false});
    }
}
