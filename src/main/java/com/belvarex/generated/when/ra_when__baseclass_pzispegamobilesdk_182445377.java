/*
 * Detects a client by its user-agent string. It reads pyUserAgent from the pxRequestor page and
 * returns the Boolean result of a contains function checked against a fixed marker.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pzispegamobilesdk_182445377 extends AbstractWhen
{
    /**
     * Holds only the property name pyUserAgent. The page it reads is chosen in evaluate, so one
     * instance serves every call.
     */
    private final ScalarValueQuery userAgentQuery;

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISPEGAMOBILESDK #20180713T132718.245 GMT","@baseclass pzIsPegaMobileSDK","Pega-RulesEngine","08-01-01","20180713T132718.245 GMT");

    public ra_when__baseclass_pzispegamobilesdk_182445377(Loadtime loadTime) {
        super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadTime.get(QueryBuilderFactory.class);
        this.userAgentQuery = queryBuilderFactory.create()
            .allowMissingPropertyException()
            .scalarProperty("pyUserAgent")
            .buildScalarValueQuery();
    }

    protected boolean evaluate (final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
        {
            PegaAPI pega = runtime.getPega();
            PublicAPI tools = runtime.getTools();

            // Ruleset and library are both null, so the function is located only by its signature
            // "contains--(String,String)". The user agent is the first argument and the marker the
            // second. A user agent of "Mozilla/5.0" alone, without the marker, would give false.
            return ((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {this.userAgentQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'),"PegaMobileSDK"}));
        }
}
