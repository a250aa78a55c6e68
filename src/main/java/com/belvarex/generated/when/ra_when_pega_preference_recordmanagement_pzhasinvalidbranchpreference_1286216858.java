/*
 * True only when the step page's pyHasBranchPreference reads as the string "true" and IsInPageList
 * returns true. IsInPageList is given "pyBranch", the path ".pxRecordAPIStatus.pxRecordAPIMethod",
 * and the step page's pxResults property. The string query is built once at load time. The list
 * check runs only after the first test passes.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pega_preference_recordmanagement_pzhasinvalidbranchpreference_1286216858 extends AbstractWhen {
    /* RULE-OBJ-WHEN PEGA-PREFERENCE-RECORDMANAGEMENT PZHASINVALIDBRANCHPREFERENCE #20190131T162428.325 GMT */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGA-PREFERENCE-RECORDMANAGEMENT PZHASINVALIDBRANCHPREFERENCE #20190131T162428.325 GMT", "Pega-Preference-RecordManagement pzHasInvalidBranchPreference", "Pega-ProcessArchitect", "08-03-01", "20190131T184237.856 GMT");
    
    /**
     * Reads pyHasBranchPreference from the step page as a string. It is built once and shared by
     * every call to evaluate.
     */
    private final ScalarValueQuery scalarValueQuery;

    public ra_when_pega_preference_recordmanagement_pzhasinvalidbranchpreference_1286216858(Loadtime loadtime) {
        super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        this.scalarValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyHasBranchPreference").buildScalarValueQuery();
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // String.valueOf(true) yields "true", so the property text is compared with that literal
        // using FUAUtil's EQ operator. A value of "false" skips the list check and returns false.
        if (FUAUtil.compareTwoValues(this.scalarValueQuery.resolveToString(tools, myStepPage, 'S'), FUAUtil.C2VOp.EQ, String.valueOf(true))) {
            // pxResults is read directly from the step page through getProperty and passed as the
            // ClipboardProperty argument of IsInPageList.
            if ((Boolean)pega.resolveMethodCall("IsInPageList--(String,String,ClipboardProperty)", "IsInPageList", "Pega-RULES", "Utilities", new Object[]{"pyBranch", ".pxRecordAPIStatus.pxRecordAPIMethod", myStepPage.getProperty(pega, "pxResults")})) {
                return true;
            }
        }

        return false;
    }
}
