/*
 * Returns true when the Size function, dispatched by its signature, reports a positive count for
 * the path pxRequestor.pyMyRules. The class has no queries or state beyond its trace info.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class ra_when_data_portal_pzshowseparator_2101413412  extends com.lanritec.platform.coreassemblers.when.AbstractWhen{
    private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer =
        new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL PZSHOWSEPARATOR #20190408T134946.885 GMT","Data-Portal pzShowSeparator","Pega-Desktop","08-03-01","20190408T134946.885 GMT");
    public ra_when_data_portal_pzshowseparator_2101413412(com.lanritec.platform.executionengine.runtime.Loadtime in_loadtime) 
    {
        super(ruleTracer);
    }
    @Override
    protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime in_runtime, final ClipboardPage in_myStepPage, final ParameterPage in_parameterPage) {
        com.lanritec.belvarex.priv.PegaAPI pega = in_runtime.getPega();
        com.lanritec.belvarex.pub.runtime.PublicAPI tools = in_runtime.getTools();
        // The path is passed as a string and tools fills the Activity slot. The Integer result is
        // unboxed and compared with > 0, so a size of 0 gives false and 1 or more gives true. A
        // null result would throw NullPointerException at intValue.
        final Object returnValue = 
        (((Integer)pega.resolveMethodCall("Size--(String,Activity)","Size",null,null,new Object[]{(java.lang.String)"pxRequestor.pyMyRules",tools})).intValue() > 0)
        ;
        return (boolean) returnValue;
    }
}
