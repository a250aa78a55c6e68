/*
 * Decides whether a metric page qualifies by combining two other when rules with checks on the
 * page's name and period values. The constructor prepares name and period queries and two
 * RuleHandles, for the MemoryMetric and IsGCPauseMetric rules, from the Loadtime's factories.
 * Evaluate fetches the RuleDispatcher from the runtime and runs both rules through it against the
 * same step page and parameters. The memory rule is consulted first, then the name checks, then
 * the GC pause rule, and evaluation stops at the first success.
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
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

//
// Generated for rule whenPegaAESRemote-M3Metric AddMetric.
//

public class ra_when_pegaaesremote_m3metric_addmetric_108195625 extends AbstractWhen
{
    private final RuleHandle isGcPauseMetricRule;

    private final RuleHandle memoryMetricRule;

    private final ScalarValueQuery periodQuery;

    private final ScalarValueQuery nameQuery;

    private final static RuleTraceInfo ruleTracer =
        new RuleTraceInfo("RULE-OBJ-WHEN PEGAAESREMOTE-M3METRIC ADDMETRIC #20200829T194726.263 GMT",
                          "PegaAESRemote-M3Metric AddMetric",
                          "PegaAESRemote",
                          "08-05-02",
                          "20200830T182829.675 GMT");
    public ra_when_pegaaesremote_m3metric_addmetric_108195625(Loadtime loadtime)
    {
        super(ruleTracer);

        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

        nameQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("name").buildScalarValueQuery();
        periodQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("period").buildScalarValueQuery();

        RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);


        // Handles are created once at load and reused on every evaluate call; each pairs the
        // Rule-Obj-When type with a key and the name of the rule to dispatch.
        memoryMetricRule = ruleHandleFactory.create("Rule-Obj-When", "!MEMORYMETRIC", "MemoryMetric");
        isGcPauseMetricRule = ruleHandleFactory.create("Rule-Obj-When", "!ISGCPAUSEMETRIC", "IsGCPauseMetric");
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class);
        runtime.getPega();
        PublicAPI tools = runtime.getTools();
       // Evaluation order: the MemoryMetric rule; then jvm.gc.throughput with a period that
       // compares NE to the empty literal; then the allocated, promoted and reclaimed names; then
       // the IsGCPauseMetric rule. The name query is resolved again for each comparison reached,
       // up to four times. Example: for jvm.gc.throughput with an empty period and a false
       // MemoryMetric result, the first group fails and the three memory-name checks fail. The
       // result is then whatever IsGCPauseMetric returns.
       if( ruleDispatcher.invokeBoolean(runtime, memoryMetricRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL) || (  ((FUAUtil.compareTwoValues(nameQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "jvm.gc.throughput")  &&
                                                                                                                                                                    FUAUtil.compareTwoValues(periodQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.NE, "") ) || FUAUtil.compareTwoValues(nameQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "jvm.gc.memory.allocated")  ||
                                                                                                                                                                     FUAUtil.compareTwoValues(nameQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "jvm.gc.memory.promoted")  ||
                                                                                                                                                                      FUAUtil.compareTwoValues(nameQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "jvm.gc.memory.reclaimed")  )  || ruleDispatcher.invokeBoolean(runtime, isGcPauseMetricRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL) ) )
            return true;
        else return false;
   }
}
