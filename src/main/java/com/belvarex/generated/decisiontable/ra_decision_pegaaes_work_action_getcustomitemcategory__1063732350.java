/*
 * Sorts an action item into "Custom Cases" or "Other" by whether the MsgID on the step page's
 * FirstAlertDetails page starts with "CA-". The constructor builds a query that steps into that
 * embedded page before reading MsgID. evaluate resolves it, calls startsWith by name through the
 * PegaAPI object, and compares the boolean result with tools.interpretBoolean("true").
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_decision_pegaaes_work_action_getcustomitemcategory__1063732350 extends AbstractDecisionTable
{

    private final ScalarValueQuery msgIdQuery;

    public ra_decision_pegaaes_work_action_getcustomitemcategory__1063732350(Loadtime loadtime)
    {
    	 super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
          // page("FirstAlertDetails") comes before scalarProperty, so MsgID is read from that
          // embedded page rather than from the step page itself.
          msgIdQuery = queryBuilderFactory.create().allowMissingPropertyException().page("FirstAlertDetails").scalarProperty("MsgID").buildScalarValueQuery();
    }

    protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // The call's result is cast to Boolean and unboxed, so a null result throws
        // NullPointerException and a non-Boolean result throws ClassCastException.
        boolean result1 = ((Boolean)pega.resolveMethodCall("startsWith--(String,String)", "startsWith", null, null, new Object[] {
            msgIdQuery.resolveToString(tools, myStepPage, 'T'), "CA-"
        })).booleanValue();
        // Both sides are primitive booleans, so this holds exactly when startsWith returned the
        // value interpretBoolean gives for "true". For example, a MsgID of "CA-17" gives "Custom
        // Cases" when startsWith reports true.
        if(result1 == tools.interpretBoolean("true"))
        {
            return "Custom Cases";
        } else
        {
            return "Other";
        }
    }

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-WORK-ACTION GETCUSTOMITEMCATEGORY #20210617T025248.594 GMT", "PegaAES-Work-Action GetCustomItemCategory", "ActionItems_20180413T134857116", "03-01-01", "20210617T025248.594 GMT");

}
