/*
 * Reports a garbage-collection count only when memory use is high. evaluate reads
 * memoryUsedPercent as an int; at 90 or more it returns the page's garbageCollectionCount as text,
 * and below that it returns "0". Both property queries are built once in the constructor and
 * reused on every call.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_decision_pegaaes_data_nodehealth_gccountcluster__1561746867 extends AbstractDecisionTable
{

    /**
     * Resolved only on the high-memory branch, so this property is not read when memory use is
     * under 90.
     */
    private final ScalarValueQuery garbageCollectionCountQuery;
    private final ScalarValueQuery memoryUsedPercentQuery;

    public ra_decision_pegaaes_data_nodehealth_gccountcluster__1561746867(Loadtime loadtime)
    {
       super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
          memoryUsedPercentQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("memoryUsedPercent").buildScalarValueQuery();
          garbageCollectionCountQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("garbageCollectionCount").buildScalarValueQuery();
    }

    protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        runtime.getPega();
        PublicAPI tools = runtime.getTools();
        int memoryUsedPercent1 = memoryUsedPercentQuery.resolveToInt(tools, myStepPage, 'N');
        // The test is inclusive: 90 returns the stored count (say "42"), while 89 returns "0".
        if(memoryUsedPercent1 >= FUAUtil.parseInt("90"))
        {
            // Returned in the property's text form, without being checked or converted to a
            // number.
            return garbageCollectionCountQuery.resolveToString(tools, myStepPage, 'N');
        } else
        {
            // Integer.toString(0) yields the string "0", the same kind of text value the other
            // branch returns.
            return Integer.toString(0);
        }
    }

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-NODEHEALTH GCCOUNTCLUSTER #20210617T022254.931 GMT", "PegaAES-Data-NodeHealth GCCountCluster", "PegaAES", "09-01-01", "20210617T022254.931 GMT");

}
