/*
 * Labels a node "urgent" when the step page's criticalEventsCount is above zero and "normal"
 * otherwise. The count query is built once in the constructor and resolved as an int on every
 * evaluate call.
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

public class ra_decision_pegaaes_data_nodehealth_criticaleventsnode_177353071 extends AbstractDecisionTable
{

    /**
     * Final and set only in the constructor, so concurrent evaluate calls share one read-only
     * query.
     */
    private final ScalarValueQuery criticalEventsCountQuery;

    public ra_decision_pegaaes_data_nodehealth_criticaleventsnode_177353071(Loadtime loadtime)
    {
    	  super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
          criticalEventsCountQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("criticalEventsCount").buildScalarValueQuery();
    }

    protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        runtime.getPega();
        PublicAPI tools = runtime.getTools();
        int criticalEventsCount = criticalEventsCountQuery.resolveToInt(tools, myStepPage, 'N');
        // The threshold is parsed from the literal "0" on each call, and the test is strict. A
        // count of 1 gives "urgent", while 0 or any negative count gives "normal".
        if(criticalEventsCount > FUAUtil.parseInt("0"))
        {
            return "urgent";
        } else
        {
            return "normal";
        }
    }

    /**
     * Static, so it is ready when the constructor passes it to the superclass.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-NODEHEALTH CRITICALEVENTSNODE #20210617T022254.813 GMT", "PegaAES-Data-NodeHealth criticalEventsNode", "PegaAES", "09-01-01", "20210617T022254.813 GMT");

}
