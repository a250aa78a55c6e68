/*
 * Tests whether the step page's Class property differs, ignoring case, from a single space, by
 * calling the notEqualsIgnoreCase function through the PegaAPI's resolveMethodCall.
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

public class ra_when_pegaaes_work_action_pageloadtime_hasclass_1345205164
        extends AbstractWhen {

    private final ScalarValueQuery classQuery;

    private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-WORK-ACTION-PAGELOADTIME HASCLASS #20210617T025337.376 GMT", "PegaAES-Work-Action-PageLoadTime HasClass", "ActionItems_20180413T134857116", "03-01-01", "20210617T025337.376 GMT");

    public ra_when_pegaaes_work_action_pageloadtime_hasclass_1345205164(Loadtime loadtime) {
        super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        // Built once per instance; each evaluate call resolves it against the step page passed in.
        classQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("Class").buildScalarValueQuery();
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
                               ParameterPage params) {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // The comparison value is a single space, not the empty string, so a Class of exactly one
        // space is the value this test is written to reject. The result comes back as Object and
        // is cast and unboxed, so the call must return a non-null Boolean.
        return (Boolean) pega.resolveMethodCall("notEqualsIgnoreCase--(String,String)", "notEqualsIgnoreCase", "Pega-RULES", "String", new Object[]{classQuery.resolveToString(tools, myStepPage, 'T'), " "});
    }
}
