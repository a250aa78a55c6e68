/*
 * Tests whether the step page's pxObjClass compares EQ to the ServiceTime work-action class name
 * and returns that comparison directly. The pxObjClass query is created once from the Loadtime
 * factory and reused on every evaluate call.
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
// Generated for rule whenPegaAES-Work-Action ShouldRegenerateForClass.
//

public class ra_when_pegaaes_work_action_shouldregenerateforclass_1657354742 extends AbstractWhen
{
    private final ScalarValueQuery classQuery;

    /**
     * Static trace record handed to the AbstractWhen constructor; every instance of this rule
     * shares it.
     */
    private final static RuleTraceInfo ruleTracer =
        new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-WORK-ACTION SHOULDREGENERATEFORCLASS #20210714T155512.218 GMT",
                          "PegaAES-Work-Action ShouldRegenerateForClass",
                          "PegaAES",
                          "09-03-01",
                          "20210714T155512.218 GMT");
    public ra_when_pegaaes_work_action_shouldregenerateforclass_1657354742(Loadtime loadtime)
    {
        super(ruleTracer);

        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

        // Reads pxObjClass from whichever page evaluate receives, not from a fixed page.
        classQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxObjClass").buildScalarValueQuery();
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        runtime.getPega();
        PublicAPI tools = runtime.getTools();
         // The class is resolved to a string before the comparison, so the check is made against
         // the class name text given in the literal.
         return FUAUtil.compareTwoValues(classQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PegaAES-Work-Action-ServiceTime");
    }
}
