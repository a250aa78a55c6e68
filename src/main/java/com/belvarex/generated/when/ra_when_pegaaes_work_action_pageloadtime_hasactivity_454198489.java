/*
 * Tests whether the step page's Activity property holds any text, returning true when its resolved
 * string compares not equal to the empty string.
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

public class ra_when_pegaaes_work_action_pageloadtime_hasactivity_454198489
        extends AbstractWhen {

    private final ScalarValueQuery activityQuery;

    private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-WORK-ACTION-PAGELOADTIME HASACTIVITY #20210617T025337.361 GMT", "PegaAES-Work-Action-PageLoadTime HasActivity", "ActionItems_20180413T134857116", "03-01-01", "20210617T025337.361 GMT");

    public ra_when_pegaaes_work_action_pageloadtime_hasactivity_454198489(Loadtime loadtime) {
        super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        // Built once per instance; each evaluate call resolves it against whichever step page is
        // passed in.
        activityQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("Activity").buildScalarValueQuery();
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
                               ParameterPage params) {
        runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // False results only when compareTwoValues finds the value equal to the empty string; for
        // example, an Activity naming any step gives true. No trimming happens here, so the
        // outcome for blank-looking text rests entirely on compareTwoValues.
        if (FUAUtil.compareTwoValues(activityQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.NE, "")
        ) {
            return true;
        } else {
            return false;
        }
    }
}
