/*
 * Reports whether offline mode is on for the requestor by reading pzIsOfflineEnabled from the
 * pxRequestor page and comparing it with the string "true".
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

public class ra_when__baseclass_pzisofflineenabled_391356943 extends AbstractWhen
{
    /**
     * Created once per instance at load time and shared by all evaluate calls. It carries only the
     * property name.
     */
    private final ScalarValueQuery offlineEnabledQuery;

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISOFFLINEENABLED #20180713T133329.929 GMT","@baseclass pzIsOfflineEnabled","Pega-UIEngine","08-01-01","20180713T133329.929 GMT");

    public ra_when__baseclass_pzisofflineenabled_391356943(Loadtime loadTime) {
        super(ruleTracer);

        QueryBuilderFactory queryBuilderFactory = loadTime.get(QueryBuilderFactory.class);
        this.offlineEnabledQuery = queryBuilderFactory.create()
            .allowMissingPropertyException()
            .scalarProperty("pzIsOfflineEnabled")
            .buildScalarValueQuery();
    }

    protected boolean evaluate (final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
        {
            PegaAPI pega = runtime.getPega();
            PublicAPI tools = runtime.getTools();

            // String.valueOf(true) yields "true", so only a value that compares equal to that
            // string passes. An empty value or "false" gives false.
            return FUAUtil.compareTwoValues(this.offlineEnabledQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'), FUAUtil.C2VOp.EQ,String.valueOf(true));
        }
}
