/*
 * Returns the negation of a HavePrivilege check for privilege pxUpdateRecents on class
 * System-User-Recents, so it is true exactly when that call yields false. The class keeps no
 * queries or instance state, and the constructor only hands the trace info to the superclass.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class ra_when_data_portal_pydoesnothaverecentsgadgetprivilege__721086100  extends com.lanritec.platform.coreassemblers.when.AbstractWhen{
    private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer =
        new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL PYDOESNOTHAVERECENTSGADGETPRIVILEGE #20180713T134946.278 GMT","Data-Portal pyDoesNotHaveRecentsGadgetPrivilege","Pega-EndUserUI","08-01-01","20180713T134946.278 GMT");
    public ra_when_data_portal_pydoesnothaverecentsgadgetprivilege__721086100(com.lanritec.platform.executionengine.runtime.Loadtime in_loadtime) 
    {
        super(ruleTracer);
    }
    @Override
    protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime in_runtime, final ClipboardPage in_myStepPage, final ParameterPage in_parameterPage) {
        com.lanritec.belvarex.priv.PegaAPI pega = in_runtime.getPega();
        com.lanritec.belvarex.pub.runtime.PublicAPI tools = in_runtime.getTools();
        // The call is dispatched by its signature string, with the ruleset and library names
        // given. tools fills the Activity slot and null fills the Page slot. The result is cast to
        // Boolean and unboxed before ! applies, so a null return would throw NullPointerException
        // rather than produce a value.
        final Object returnValue =       
        !
        ((Boolean)pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)","HavePrivilege","Pega-RULES","Default",new Object[]{tools,(java.lang.String)"pxUpdateRecents",(java.lang.String)"System-User-Recents",null})).booleanValue();
        
        return (boolean) returnValue;
    }
}
