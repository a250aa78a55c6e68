/*
 * Returns the outcome of FUAUtil.compareTwoValues under EQ applied to two fixed strings. No
 * clipboard page, parameter, query or runtime value feeds the comparison, and the class holds
 * nothing beyond the trace info passed to its superclass.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class ra_when_data_portal_pygeolocationtrackingisenabled__1643685160  extends com.lanritec.platform.coreassemblers.when.AbstractWhen{
    private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer =
        new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL PYGEOLOCATIONTRACKINGISENABLED #20180713T132718.435 GMT","Data-Portal pyGeolocationTrackingIsEnabled","Pega-RulesEngine","08-01-01","20180713T132718.435 GMT");
    public ra_when_data_portal_pygeolocationtrackingisenabled__1643685160(com.lanritec.platform.executionengine.runtime.Loadtime in_loadtime) 
    {
        super(ruleTracer);
    }
    @Override
    protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime in_runtime, final ClipboardPage in_myStepPage, final ParameterPage in_parameterPage) {
        in_runtime.getPega();
        in_runtime.getTools();
        // String.valueOf(true) yields "true" and String.valueOf(false) yields "false", so the
        // operands are those two texts. To make the result depend on the application, these
        // operands are what must change.
        final Object returnValue = 
        com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(String.valueOf(true),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,String.valueOf(false))
        ;
        return (boolean) returnValue;
    }
}
