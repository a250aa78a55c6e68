/*
 * Returns the result of a HavePrivilege check for privilege pxUpdateRecents on class
 * System-User-Recents. The negating class above makes the same call with the same arguments, so
 * for the same call result the two classes return opposite values.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class ra_when_data_portal_pyhasrecentsgadgetprivilege_1884723506  extends com.lanritec.platform.coreassemblers.when.AbstractWhen{
    private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer =
        new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL PYHASRECENTSGADGETPRIVILEGE #20180713T134946.284 GMT","Data-Portal pyHasRecentsGadgetPrivilege","Pega-EndUserUI","08-01-01","20180713T134946.284 GMT");
    public ra_when_data_portal_pyhasrecentsgadgetprivilege_1884723506(com.lanritec.platform.executionengine.runtime.Loadtime in_loadtime) 
    {
        super(ruleTracer);
    }
    @Override
    protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime in_runtime, final ClipboardPage in_myStepPage, final ParameterPage in_parameterPage) {
        com.lanritec.belvarex.priv.PegaAPI pega = in_runtime.getPega();
        com.lanritec.belvarex.pub.runtime.PublicAPI tools = in_runtime.getTools();
        // tools fills the Activity slot and null fills the Page slot of the dispatched signature.
        // booleanValue unboxes the result and throws NullPointerException if the call returns
        // null.
        final Object returnValue = 
        ((Boolean)pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)","HavePrivilege","Pega-RULES","Default",new Object[]{tools,(java.lang.String)"pxUpdateRecents",(java.lang.String)"System-User-Recents",null})).booleanValue();
        
        return (boolean) returnValue;
    }
}
