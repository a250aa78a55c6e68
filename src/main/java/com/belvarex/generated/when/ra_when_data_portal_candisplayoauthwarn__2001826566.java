/*
 * Answers true when the page named D_GetExistingOAuth, of class Code-Pega-List, reports a
 * pxResultCount above zero. The count query is built once in the constructor and resolved as an
 * integer on each evaluation, and the step page and parameters are not read.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_data_portal_candisplayoauthwarn__2001826566 extends AbstractWhen {

    private final ScalarValueQuery resultCountQuery;

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
        "RULE-OBJ-WHEN DATA-PORTAL CANDISPLAYOAUTHWARN #20210617T022732.310 GMT",
        "Data-Portal CanDisplayOAuthWarn",
        "PegaAES",
        "09-01-01",
        "20210617T022732.310 GMT");


    public ra_when_data_portal_candisplayoauthwarn__2001826566(
            Loadtime loadtime) {
        super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        this.resultCountQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxResultCount").buildScalarValueQuery();
    }


    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        // pega serves only the page lookup, and tools is what the query needs for resolution.
        final PegaAPI pega = runtime.getPega();
        final PublicAPI tools = runtime.getTools();

        boolean result = false;
        
        // The page is looked up by name each time rather than taken from myStepPage. Example: a
        // count of 3 gives 3 > 0 and true, while a count of 0 leaves result false.
        if (this.resultCountQuery.resolveToInt(tools, pega.findPageWithException("D_GetExistingOAuth", "Code-Pega-List"), 'N') > 0) {
            
            result = true;
        }

        return result;
    }

}
