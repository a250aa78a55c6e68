/*
 * Decides whether the value of pxReqServletNameReal on the pxRequestor page starts with the prefix
 * sso. The constructor builds one scalar query for that property from the load-time
 * QueryBuilderFactory. Each evaluate call resolves the query against the page found under the name
 * pxRequestor with class Code-Pega-Requestor. It passes the string to a startsWith function
 * dispatched by name and returns that function's result.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class ra_when_data_portal_isssouser__2028689781  extends com.lanritec.platform.coreassemblers.when.AbstractWhen{
    /**
     * Final and assigned only in the constructor, so every evaluate call on this instance shares
     * it. It holds no page of its own and reads the property from whichever page it is given.
     */
    private final com.lanritec.platform.clipboard.query.ScalarValueQuery requestServletNameQuery;
    
    private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer =
        new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL ISSSOUSER #20210617T023610.353 GMT","Data-Portal IsSSOUser","PegaAESService","09-01-01","20210617T023610.353 GMT");
    
    public ra_when_data_portal_isssouser__2028689781(com.lanritec.platform.executionengine.runtime.Loadtime in_loadtime) 
    {
        super(ruleTracer);
            com.lanritec.platform.clipboard.query.QueryBuilderFactory queryBuilderFactory = in_loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
            this.requestServletNameQuery = queryBuilderFactory.create()
                    .allowMissingPropertyException()
                    .scalarProperty("pxReqServletNameReal")
                    .buildScalarValueQuery();
    }
    
    @Override
    protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime in_runtime, final ClipboardPage in_myStepPage, final ParameterPage in_parameterPage) {
        com.lanritec.belvarex.priv.PegaAPI pega = in_runtime.getPega();
        com.lanritec.belvarex.pub.runtime.PublicAPI tools = in_runtime.getTools();
        // The servlet name is the first argument and "sso" the second, in the order the signature
        // string lists them. If the dispatched call returned null, the cast would keep it null and
        // the unboxing below would throw NullPointerException.
        final Object returnValue = 
        (Boolean)pega.resolveMethodCall("startsWith--(String,String)","startsWith",null,null,new Object[]{requestServletNameQuery.resolveToString(tools,pega.findPageWithException("pxRequestor","Code-Pega-Requestor"),'T'), "sso"});
        
        
        return (boolean) returnValue;
    }
    
    
}
