/*
 * Returns true when the step page's name value compares EQ to any of jvm.memory.max,
 * jvm.memory.used or jvm.memory.committed, and false otherwise. The name query is built once in
 * the constructor and reused for each comparison.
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
// Generated for rule whenPegaAESRemote-M3Metric MemoryMetric.
//

public class ra_when_pegaaesremote_m3metric_memorymetric_1449621140 extends AbstractWhen
{
    private final ScalarValueQuery nameQuery;

    private final static RuleTraceInfo ruleTracer =
        new RuleTraceInfo("RULE-OBJ-WHEN PEGAAESREMOTE-M3METRIC MEMORYMETRIC #20200829T194726.293 GMT",
                          "PegaAESRemote-M3Metric MemoryMetric",
                          "PegaAESRemote",
                          "08-05-02",
                          "20200829T194726.293 GMT");
    public ra_when_pegaaesremote_m3metric_memorymetric_1449621140(Loadtime loadtime)
    {
        super(ruleTracer);

        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

        nameQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("name").buildScalarValueQuery();
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        runtime.getPega();
        PublicAPI tools = runtime.getTools();
         // The negated OR inverts the branches: the OR turns true at the first matching name and
         // the code then returns true, and it returns false only when all three comparisons fail.
         // The name is resolved again for each comparison reached, so a call makes up to three
         // reads. For example, jvm.memory.used stops after the second read, while jvm.memory.pool
         // goes through all three and yields false.
         if( !(FUAUtil.compareTwoValues(nameQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "jvm.memory.max")  ||
           FUAUtil.compareTwoValues(nameQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "jvm.memory.used")  ||
           FUAUtil.compareTwoValues(nameQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "jvm.memory.committed") ) ) return false;
        else return true;
   }
}
