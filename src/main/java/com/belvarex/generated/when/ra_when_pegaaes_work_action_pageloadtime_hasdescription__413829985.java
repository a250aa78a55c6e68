/*
 * Tests the Line property on the step page's FirstAlertDetails page. It returns true when the
 * lowercased text contains "load description" and contains neither "no recognised operations on
 * action" nor "pyactivitypzzzz". Lowercasing and the substring tests are string functions invoked
 * through the PegaAPI's resolveMethodCall.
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

public class ra_when_pegaaes_work_action_pageloadtime_hasdescription__413829985
        extends AbstractWhen {

    private final ScalarValueQuery lineQuery;

    private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-WORK-ACTION-PAGELOADTIME HASDESCRIPTION #20210617T025337.405 GMT", "PegaAES-Work-Action-PageLoadTime HasDescription", "ActionItems_20180413T134857116", "03-01-01", "20210617T025337.405 GMT");

    public ra_when_pegaaes_work_action_pageloadtime_hasdescription__413829985(Loadtime loadtime) {
        super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        // Reads Line from the FirstAlertDetails page nested under the page being evaluated, not
        // from that page itself.
        lineQuery = queryBuilderFactory.create().allowMissingPropertyException().page("FirstAlertDetails").scalarProperty("Line").buildScalarValueQuery();
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
                               ParameterPage params) {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // Each contains result is unboxed, turned into "true" or "false" with String.valueOf, and
        // compared as text with the expected flag. The three tests are joined with AND and
        // short-circuit, and Line is re-read and re-lowercased for each one. The search phrases
        // are all lowercase, so lowercasing makes the match case-insensitive: a Line of "Load
        // Description took 3s" passes, while "Load description: no recognised operations on
        // action" fails the second test.
        if (FUAUtil.compareTwoValues(String.valueOf(((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{pega.resolveMethodCall("toLowerCase--(String)", "toLowerCase", null, null, new Object[]{lineQuery.resolveToString(tools, myStepPage, 'T')}), "load description"})).booleanValue()), FUAUtil.C2VOp.EQ, String.valueOf(true)) && FUAUtil.compareTwoValues(String.valueOf(((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{pega.resolveMethodCall("toLowerCase--(String)", "toLowerCase", null, null, new Object[]{lineQuery.resolveToString(tools, myStepPage, 'T')}), "no recognised operations on action"})).booleanValue()), FUAUtil.C2VOp.EQ, String.valueOf(false)) && FUAUtil.compareTwoValues(String.valueOf(((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{pega.resolveMethodCall("toLowerCase--(String)", "toLowerCase", null, null, new Object[]{lineQuery.resolveToString(tools, myStepPage, 'T')}), "pyactivitypzzzz"})).booleanValue()), FUAUtil.C2VOp.EQ, String.valueOf(false))
        ) {
            return true;
        } else {
            return false;
        }
    }
}
