/*
 * Marks a node "unknown" or "normal" by how long ago its pxCreateDateTime was. The constructor
 * builds the property query once. Each evaluate call formats the current clock with
 * PRDateFormat.formatIDT and asks DateTimeDifference, dispatched by name through the PegaAPI
 * object, for the gap between the two in the "m" unit. The node is "unknown" when that gap is 10
 * or more.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_decision_pegaaes_data_nodehealth_serverstatus_600627353 extends AbstractDecisionTable
{

    /**
     * Final and built only in the constructor; evaluate just resolves it against the step page it
     * is given.
     */
    private final ScalarValueQuery pxCreateDateTimeQuery;

    public ra_decision_pegaaes_data_nodehealth_serverstatus_600627353(Loadtime loadtime)
    {
       super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
          pxCreateDateTimeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxCreateDateTime").buildScalarValueQuery();
    }

    protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // The call's result is cast to Double and unboxed. A result of another type throws
        // ClassCastException, and a null result throws NullPointerException.
        double nodeLastCommunicationTimeStamp = ((Double)pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, null, new Object[] {
            pxCreateDateTimeQuery.resolveToString(tools, myStepPage, 'M'), PRDateFormat.formatIDT(System.currentTimeMillis()), "m"
        })).doubleValue();
        // The test is inclusive: a difference of 10.0 gives "unknown" and 9.99 gives "normal". A
        // negative difference also gives "normal".
        if(nodeLastCommunicationTimeStamp >= FUAUtil.parseDouble("10"))
        {
            return "unknown";
        } else
        {
            return "normal";
        }
    }

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-NODEHEALTH SERVERSTATUS #20210617T022255.146 GMT", "PegaAES-Data-NodeHealth serverStatus", "PegaAES", "09-01-01", "20210617T022255.146 GMT");

}
