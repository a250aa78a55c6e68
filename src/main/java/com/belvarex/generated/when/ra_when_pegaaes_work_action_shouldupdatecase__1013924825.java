/*
 * Decides whether a step page qualifies by either of two tests. In the first, its pyStatusWork
 * text passes a contains check for Resolved. In the second, the RealTimeUpdateStats flag on the
 * Declare_AESSettings page is true. Both queries are built in the constructor. The status query
 * runs against the step page, while the flag query runs against a page looked up by name and class
 * at evaluate time.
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

//
// Generated for rule whenPegaAES-Work-Action ShouldUpdateCase.
//

public class ra_when_pegaaes_work_action_shouldupdatecase__1013924825 extends AbstractWhen
{
    private final ScalarValueQuery realTimeUpdateQuery;

    private final ScalarValueQuery statusQuery;

    private final static RuleTraceInfo ruleTracer =
        new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-WORK-ACTION SHOULDUPDATECASE #20210617T022741.482 GMT",
                          "PegaAES-Work-Action ShouldUpdateCase",
                          "PegaAES",
                          "09-01-01",
                          "20210617T022741.482 GMT");
    public ra_when_pegaaes_work_action_shouldupdatecase__1013924825(Loadtime loadtime)
    {
        super(ruleTracer);

        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

        statusQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyStatusWork").buildScalarValueQuery();
        realTimeUpdateQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("RealTimeUpdateStats").buildScalarValueQuery();
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // The || short-circuits: when the status check succeeds, the settings page is never looked
        // up and RealTimeUpdateStats is not read. So findPageWithException is reached only for
        // pages whose status fails the check, and whatever it does for a missing page happens only
        // then.
        if( (boolean)pega.resolveMethodCall("contains--(String,String)", "contains", "Pega-RULES", "String",
          new Object[]{statusQuery.resolveToString(tools, myStepPage, 'T'), "Resolved"}) ||
           (boolean)realTimeUpdateQuery.resolveToBoolean(tools, pega.findPageWithException("Declare_AESSettings", "PegaAES-Data-AESSettings"), 'S') )
           return true;
        else return false;
   }
}
