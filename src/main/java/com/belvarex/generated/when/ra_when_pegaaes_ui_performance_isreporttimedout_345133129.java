/*
 * Decides whether a report counts as timed out. The result is true only when the step page's
 * RequestorName is WEB or SERVICE and a pxRDBSQLCode equal to the text 57014 is found on one of
 * two lists, with the IsHourly when rule choosing which pair of lists to check. The constructor
 * resolves the rule handle and the two property queries once from the Loadtime. Evaluate then
 * reuses them on every call, reading RequestorName from the step page and pxRDBSQLCode from named
 * Code-Pega-List pages found through the PegaAPI.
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
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

public class ra_when_pegaaes_ui_performance_isreporttimedout_345133129
        extends AbstractWhen {

    private final ScalarValueQuery sqlCodeQuery;
    private final ScalarValueQuery requestorNameQuery;
    /**
     * Handle to the IsHourly when rule; evaluate may dispatch it twice in one call, once for each
     * side of the hourly test.
     */
    private final RuleHandle isHourlyRule;

    private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-UI-PERFORMANCE ISREPORTTIMEDOUT #20190925T154824.129 GMT", "PegaAES-UI-Performance IsReportTimedOut", "UsageViewer_20190214T080944193", "02-01-10", "20190925T154824.129 GMT");

    public ra_when_pegaaes_ui_performance_isreporttimedout_345133129(Loadtime loadtime) {
        super(ruleTracer);
        RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);
        isHourlyRule = ruleHandleFactory.create("Rule-Obj-When", "!ISHOURLY", "IsHourly");
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        // Each query reads one scalar property from whatever page it is resolved against, so
        // sqlCodeQuery serves all eight list pages.
        requestorNameQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("RequestorName").buildScalarValueQuery();
        sqlCodeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxRDBSQLCode").buildScalarValueQuery();
    }

    /**
     * Returns the value of the condition below, so any requestor name other than WEB or SERVICE
     * yields false.
     */
    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
                               ParameterPage params) {
        RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class);
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // Java binds && tighter than ||, so this is four OR-ed clauses: WEB and hourly, WEB and
        // not hourly, SERVICE and hourly, SERVICE and not hourly, each passing if either of its
        // two pages holds 57014. Evaluation short-circuits left to right, so a page is looked up
        // only when its clause gets that far. For example, a WEB request where IsHourly returns
        // false fails the first clause, calls IsHourly again with StackBehavior.NONE in the
        // second, and then checks only BrowserUsage and BrowserTimeDeviation. RequestorName is
        // re-resolved at the start of each clause.
        if (FUAUtil.compareTwoValues(requestorNameQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "WEB") && ruleDispatcher.invokeBoolean(runtime, isHourlyRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL) && (FUAUtil.compareTwoValues(sqlCodeQuery.resolveToString(tools, pega.findPageWithException("BrowserUsageHour", "Code-Pega-List"), 'T'), FUAUtil.C2VOp.EQ, Integer.toString(57014)) || FUAUtil.compareTwoValues(sqlCodeQuery.resolveToString(tools, pega.findPageWithException("BrowserTimeDeviationHour", "Code-Pega-List"), 'T'), FUAUtil.C2VOp.EQ, Integer.toString(57014))) || FUAUtil.compareTwoValues(requestorNameQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "WEB") && !ruleDispatcher.invokeBoolean(runtime, isHourlyRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.NONE) && (FUAUtil.compareTwoValues(sqlCodeQuery.resolveToString(tools, pega.findPageWithException("BrowserUsage", "Code-Pega-List"), 'T'), FUAUtil.C2VOp.EQ, Integer.toString(57014)) || FUAUtil.compareTwoValues(sqlCodeQuery.resolveToString(tools, pega.findPageWithException("BrowserTimeDeviation", "Code-Pega-List"), 'T'), FUAUtil.C2VOp.EQ, Integer.toString(57014))) || FUAUtil.compareTwoValues(requestorNameQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "SERVICE") && ruleDispatcher.invokeBoolean(runtime, isHourlyRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL) && (FUAUtil.compareTwoValues(sqlCodeQuery.resolveToString(tools, pega.findPageWithException("ServiceUsageHour", "Code-Pega-List"), 'T'), FUAUtil.C2VOp.EQ, Integer.toString(57014)) || FUAUtil.compareTwoValues(sqlCodeQuery.resolveToString(tools, pega.findPageWithException("ServiceTimeDeviationHour", "Code-Pega-List"), 'T'), FUAUtil.C2VOp.EQ, Integer.toString(57014))) || FUAUtil.compareTwoValues(requestorNameQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "SERVICE") && !ruleDispatcher.invokeBoolean(runtime, isHourlyRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.NONE) && (FUAUtil.compareTwoValues(sqlCodeQuery.resolveToString(tools, pega.findPageWithException("ServiceUsage", "Code-Pega-List"), 'T'), FUAUtil.C2VOp.EQ, Integer.toString(57014)) || FUAUtil.compareTwoValues(sqlCodeQuery.resolveToString(tools, pega.findPageWithException("ServiceTimeDeviation", "Code-Pega-List"), 'T'), FUAUtil.C2VOp.EQ, Integer.toString(57014)))
        ) {
            return true;
        } else {
            return false;
        }
    }
}
