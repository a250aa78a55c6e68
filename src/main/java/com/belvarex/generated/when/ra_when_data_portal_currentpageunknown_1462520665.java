/*
 * Answers true when the step page's pyCurrentPage resolves to empty text, using a scalar query
 * built once in the constructor and reused on every evaluation.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_data_portal_currentpageunknown_1462520665 extends AbstractWhen {

    private final ScalarValueQuery currentPageQuery;

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
        "RULE-OBJ-WHEN DATA-PORTAL CURRENTPAGEUNKNOWN #20180713T131426.831 GMT",
        "Data-Portal CurrentPageUnknown",
        "Pega-RULES",
        "08-01-01",
        "20180713T131426.831 GMT");


    public ra_when_data_portal_currentpageunknown_1462520665(
            Loadtime loadtime) {
        super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        // The query names pyCurrentPage once, and each evaluate call resolves it against whatever
        // step page is passed in.
        this.currentPageQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyCurrentPage").buildScalarValueQuery();
    }


    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        // The result is discarded; only tools is needed here.
        runtime.getPega();
        final PublicAPI tools = runtime.getTools();

        boolean result = false;
        
        // Only the empty text sets result true. Example: a resolved value of "Home" is not equal
        // to "" and leaves result false.
        if (this.currentPageQuery.resolveToString(tools, myStepPage, 'T').equals("")) {
            
            result = true;
        }

        return result;
    }

}
