/*
 * Returns the result of comparing the step page's name value EQ to jvm.gc.pause; the name query is
 * built once from the Loadtime factory and reused on every call.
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
// Generated for rule whenPegaAESRemote-M3Metric IsGCPauseMetric.
//

public class ra_when_pegaaesremote_m3metric_isgcpausemetric__1994560213 extends AbstractWhen
{
    private final ScalarValueQuery nameQuery;

    /**
     * Static trace record given to AbstractWhen; all instances share it.
     */
    private final static RuleTraceInfo ruleTracer =
        new RuleTraceInfo("RULE-OBJ-WHEN PEGAAESREMOTE-M3METRIC ISGCPAUSEMETRIC #20200829T194726.279 GMT",
                          "PegaAESRemote-M3Metric IsGCPauseMetric",
                          "PegaAESRemote",
                          "08-05-02",
                          "20200829T194726.279 GMT");
    public ra_when_pegaaesremote_m3metric_isgcpausemetric__1994560213(Loadtime loadtime)
    {
        super(ruleTracer);

        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

        // The query reads name from whichever page evaluate receives.
        nameQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("name").buildScalarValueQuery();
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        runtime.getPega();
        PublicAPI tools = runtime.getTools();
         // Only the one literal is tested, so other GC metric names such as
         // jvm.gc.memory.allocated or jvm.gc.throughput give false here.
         return FUAUtil.compareTwoValues(nameQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "jvm.gc.pause");
    }
}
