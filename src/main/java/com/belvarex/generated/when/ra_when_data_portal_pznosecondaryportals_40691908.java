/*
 * Delegates to the pzevaluateWhenfalse expression evaluator, passing the name
 * pzHasSecondaryPortals, and returns its Boolean result with no negation or other change. It keeps
 * no state beyond the trace info given to the superclass.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class ra_when_data_portal_pznosecondaryportals_40691908  extends com.lanritec.platform.coreassemblers.when.AbstractWhen{
    private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer =
        new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL PZNOSECONDARYPORTALS #20180713T135550.194 GMT","Data-Portal pzNoSecondaryPortals","Pega-Desktop","08-01-01","20180713T135550.194 GMT");
    public ra_when_data_portal_pznosecondaryportals_40691908(com.lanritec.platform.executionengine.runtime.Loadtime in_loadtime) 
    {
        super(ruleTracer);
    }
    @Override
    protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime in_runtime, final ClipboardPage in_myStepPage, final ParameterPage in_parameterPage) {
        com.lanritec.belvarex.priv.PegaAPI pega = in_runtime.getPega();
        in_runtime.getTools();
        // Only the name is passed, as a single String. The step page and the parameter page given
        // to evaluate are not handed to the call. booleanValue unboxes the result, so a null
        // return throws NullPointerException.
        final Object returnValue = 
        
        ((Boolean)pega.resolveMethodCall("pzevaluateWhenfalse--(String)","pzevaluateWhenfalse","Pega-RULES","ExpressionEvaluators",new Object[]{(java.lang.String)"pzHasSecondaryPortals"})).booleanValue()
        ;
        
        
        
        return (boolean) returnValue;
    }
}
