/*
 * Tests whether pyIsFirstOpenOfApplication on the Application page, of class Rule-Application,
 * compares equal under EQ to the text "true". The constructor builds the scalar query once from
 * the load-time QueryBuilderFactory. Each evaluate call finds the page, resolves the property to a
 * string and compares it.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class ra_when_data_portal_pzisfirstopenofapplication_1658895464  extends com.lanritec.platform.coreassemblers.when.AbstractWhen{
    /**
     * Final and assigned only in the constructor, so every evaluate call on this instance reuses
     * the same query.
     */
    private final com.lanritec.platform.clipboard.query.ScalarValueQuery firstOpenOfApplicationQuery;
    
    private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer =
        new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL PZISFIRSTOPENOFAPPLICATION #20180713T142110.951 GMT","Data-Portal pzIsFirstOpenOfApplication","Pega-AppDefinition","08-01-01","20180713T142110.951 GMT");
    
    public ra_when_data_portal_pzisfirstopenofapplication_1658895464(com.lanritec.platform.executionengine.runtime.Loadtime in_loadtime) 
    {
        super(ruleTracer);
            com.lanritec.platform.clipboard.query.QueryBuilderFactory queryBuilderFactory = in_loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
            this.firstOpenOfApplicationQuery = queryBuilderFactory.create()
                    .allowMissingPropertyException()
                    .scalarProperty("pyIsFirstOpenOfApplication")
                    .buildScalarValueQuery();
    }
    
    @Override
    protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime in_runtime, final ClipboardPage in_myStepPage, final ParameterPage in_parameterPage) {
        com.lanritec.belvarex.priv.PegaAPI pega = in_runtime.getPega();
        com.lanritec.belvarex.pub.runtime.PublicAPI tools = in_runtime.getTools();
        // The comparison is between strings: String.valueOf(true) is "true", so the property's
        // string form is compared with that text rather than read as a Boolean. The page is looked
        // up by name and class on every call and is not cached in a field.
        final Object returnValue = 
        com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(firstOpenOfApplicationQuery.resolveToString(tools,pega.findPageWithException("Application","Rule-Application"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,String.valueOf(true))
        ;
        return (boolean) returnValue;
    }
    
    
}
