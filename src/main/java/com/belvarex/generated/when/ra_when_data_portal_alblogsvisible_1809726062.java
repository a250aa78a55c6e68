/*
 * Reports whether the ALBLogsVisible system setting reads "true". It calls getDataSystemSetting
 * through resolveMethodCall on each evaluation and does not consult the step page or the
 * parameters.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_data_portal_alblogsvisible_1809726062 extends AbstractWhen {

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
        "RULE-OBJ-WHEN DATA-PORTAL ALBLOGSVISIBLE #20210709T085715.557 GMT",
        "Data-Portal ALBLogsVisible",
        "ALBLogsAnalytics_20210331T114359755",
        "01-01-02",
        "20210709T085715.557 GMT");


    public ra_when_data_portal_alblogsvisible_1809726062(
            Loadtime loadtime) {
        super(ruleTracer);
    }


    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        final PegaAPI pega = runtime.getPega();
        runtime.getTools();

        boolean result = false;
        
        // The lookup passes two names plus the text "false", from String.valueOf(false), as its
        // third argument. Only an EQ match of the returned text with "true" sets the result, so a
        // returned "false" or any other text leaves it false.
        if (FUAUtil.compareTwoValues((String)pega.resolveMethodCall("getDataSystemSetting--(String,String,String)", "getDataSystemSetting", (String)null, (String)null, new Object[]
        {"PegaAES", "ALBLogsVisible", String.valueOf(false)}), FUAUtil.C2VOp.EQ, String.valueOf(true))) {
            
            result = true;
        }

        return result;
    }

}
