/*
 * Returns true when the step page's pxObjClass is not the LongRunningRequestor work-action class
 * and its KPIType compares EQ to Time. Both queries are built once in the constructor and read
 * from the page passed to evaluate, class first.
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
// Generated for rule whenPegaAES-Work-Action UsesAverageWeeklyKPI.
//

public class ra_when_pegaaes_work_action_usesaverageweeklykpi__758660406 extends AbstractWhen
{
    private final ScalarValueQuery kpiTypeQuery;

    private final ScalarValueQuery classQuery;

    private final static RuleTraceInfo ruleTracer =
        new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-WORK-ACTION USESAVERAGEWEEKLYKPI #20210617T022741.556 GMT",
                          "PegaAES-Work-Action UsesAverageWeeklyKPI",
                          "PegaAES",
                          "09-01-01",
                          "20210617T022741.556 GMT");
    public ra_when_pegaaes_work_action_usesaverageweeklykpi__758660406(Loadtime loadtime)
    {
        super(ruleTracer);

        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

        classQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxObjClass").buildScalarValueQuery();
        // The two queries are independent; evaluate decides which one runs first, not this
        // construction order.
        kpiTypeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("KPIType").buildScalarValueQuery();
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        runtime.getPega();
        PublicAPI tools = runtime.getTools();
       // The && short-circuits, so KPIType is read only after the class test passes. For example,
       // a LongRunningRequestor page with KPIType Time returns false without KPIType ever being
       // resolved. A page of another class with KPIType Time returns true, and one with any other
       // KPIType returns false.
       if( FUAUtil.compareTwoValues(classQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.NE, "PegaAES-Work-Action-LongRunningRequestor") &&
                  FUAUtil.compareTwoValues(kpiTypeQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "Time")     )
            return true;
        else return false;
   }
}
