/*
 * Yields the GC count string for a node. evaluate resolves memoryUsedPercent as an int from the
 * step page and compares it with a threshold parsed from "0". Both branches return the same
 * string, so the result is "0" whatever the property holds.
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

public class ra_decision_pegaaes_data_nodehealth_gccountnode_1011246922 extends AbstractDecisionTable
{

    /**
     * Built once in the constructor from the load-time QueryBuilderFactory and reused on every
     * call.
     */
    private final ScalarValueQuery memoryUsedPercentQuery;

    public ra_decision_pegaaes_data_nodehealth_gccountnode_1011246922(Loadtime loadtime)
    {
    	 super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
          memoryUsedPercentQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("memoryUsedPercent").buildScalarValueQuery();
    }

    protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        runtime.getPega();
        PublicAPI tools = runtime.getTools();
        int memoryUsedPercent = memoryUsedPercentQuery.resolveToInt(tools, myStepPage, 'N');
        // A value of 0 or more takes this branch and a negative value takes the other. For
        // example, 75 and -1 both give "0".
        if(memoryUsedPercent >= FUAUtil.parseInt("0"))
        {
            return Integer.toString(0);
        } else
        {
            return Integer.toString(0);
        }
    }

    /**
     * Static, so it is initialized before the constructor hands it to the superclass.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-NODEHEALTH GCCOUNTNODE #20210617T022254.947 GMT", "PegaAES-Data-NodeHealth GCCountNode", "PegaAES", "09-01-01", "20210617T022254.947 GMT");

}
