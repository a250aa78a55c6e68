/*
 * Returns true only when the pyName property on the QueueProcessorRule page embedded in the step
 * page compares EQ to pzStandardProcessor through FUAUtil.compareTwoValues. The single query is
 * prepared in the constructor and read once per evaluate call.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

//
// Generated for rule whenPegaAES-Work-Action-QueueProcessor- IsStandardQueueProcessor.
//

public class ra_when_pegaaes_work_action_queueprocessor__isstandardqueueprocessor__405891223 extends AbstractWhen
{
    private final ScalarValueQuery nameQuery;

    private final static RuleTraceInfo ruleTracer =
        new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-WORK-ACTION-QUEUEPROCESSOR- ISSTANDARDQUEUEPROCESSOR #20210617T025337.573 GMT",
                          "PegaAES-Work-Action-QueueProcessor- IsStandardQueueProcessor",
                          "ActionItems_20180413T134857116",
                          "03-01-01",
                          "20210617T025337.573 GMT");
    public ra_when_pegaaes_work_action_queueprocessor__isstandardqueueprocessor__405891223(Loadtime loadtime)
    {
        super(ruleTracer);

        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

        // The page step makes the query descend from the step page into QueueProcessorRule before
        // reading pyName, so the value comes from that embedded page, not from the step page
        // itself.
        nameQuery = queryBuilderFactory.create().allowMissingPropertyException().page("QueueProcessorRule").scalarProperty("pyName").buildScalarValueQuery();
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        runtime.getPega();
        PublicAPI tools = runtime.getTools();
         // The resolved string is the left operand and the literal the right one; with EQ, a
         // pyName of pzStandardProcessor yields true and any other value yields false.
         return FUAUtil.compareTwoValues(nameQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "pzStandardProcessor");
    }
}
