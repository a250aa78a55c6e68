/*
 * Classifies an alert as synthetic when the MsgID on the step page's FirstAlertDetails page equals
 * one of fourteen fixed message IDs. The query is built once in the constructor, and evaluate
 * compares its resolved text against each ID in turn.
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

public class ra_when_pegaaes_work_action_issyntheticalert_718958749
        extends AbstractWhen {

    private final ScalarValueQuery alertMsgIdQuery;

    private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-WORK-ACTION ISSYNTHETICALERT #20210617T022738.328 GMT", "PegaAES-Work-Action IsSyntheticAlert", "PegaAES", "09-01-01", "20210617T022738.328 GMT");

    public ra_when_pegaaes_work_action_issyntheticalert_718958749(Loadtime loadtime) {
        super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        // The path steps into the embedded FirstAlertDetails page before reading MsgID, so the
        // value comes from that nested page, not from the page the query is resolved against.
        alertMsgIdQuery = queryBuilderFactory.create().allowMissingPropertyException().page("FirstAlertDetails").scalarProperty("MsgID").buildScalarValueQuery();
    }

    /**
     * Returns true as soon as one comparison matches, and false when the resolved ID equals none
     * of the listed values.
     */
    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
                               ParameterPage params) {
        runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // The OR chain short-circuits, so the query is resolved again for each ID until one
        // matches. For example, OPS0027 passes on the fifth test and the remaining nine are
        // skipped, while OPS0031 runs all fourteen comparisons and gives false. Adding an ID means
        // adding another comparison to this chain.
        if (FUAUtil.compareTwoValues(alertMsgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0006") || FUAUtil.compareTwoValues(alertMsgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0013") || FUAUtil.compareTwoValues(alertMsgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0014") || FUAUtil.compareTwoValues(alertMsgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0015") || FUAUtil.compareTwoValues(alertMsgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0027") || FUAUtil.compareTwoValues(alertMsgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0028") || FUAUtil.compareTwoValues(alertMsgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0029") || FUAUtil.compareTwoValues(alertMsgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0030") || FUAUtil.compareTwoValues(alertMsgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0034") || FUAUtil.compareTwoValues(alertMsgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0035") || FUAUtil.compareTwoValues(alertMsgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0036") || FUAUtil.compareTwoValues(alertMsgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0037") || FUAUtil.compareTwoValues(alertMsgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0038") || FUAUtil.compareTwoValues(alertMsgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0039")
        ) {
            return true;
        } else {
            return false;
        }
    }
}
