/*
 * Combines a mobile check with an express-mode and portal check, reading values from the
 * Declare_pyDisplay and pxThread pages. The result is true only when the pzevaluateWhenfalse
 * evaluator returns true for "pyIsMobile" and one more condition holds. That condition is either
 * that express mode is not "true", or that pyLiveComposerEmbeddedPortal differs from the thread's
 * pxPortal.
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

public class ra_when__baseclass_pzisnotmobileorexpressmode_1102096838 extends AbstractWhen
{

    /**
     * Despite its name, this query reads pxPortal, and evaluate resolves it against the pxThread
     * page.
     */
    private final ScalarValueQuery threadQuery;
    /**
     * Resolved against the Declare_pyDisplay page and compared with the thread's portal value.
     */
    private final ScalarValueQuery liveComposerEmbeddedPortalQuery;
    private final ScalarValueQuery expressModeEnabledQuery;

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISNOTMOBILEOREXPRESSMODE #20180713T142106.666 GMT","@baseclass pzIsNotMobileOrExpressMode","Pega-AppDefinition","08-01-01","20180713T142106.666 GMT");

    public ra_when__baseclass_pzisnotmobileorexpressmode_1102096838(Loadtime loadTime) {
        super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadTime.get(QueryBuilderFactory.class);

        this.expressModeEnabledQuery = queryBuilderFactory.create()
            .allowMissingPropertyException()
            .scalarProperty("pyIsExpressModeEnabled")
            .buildScalarValueQuery();

        this.liveComposerEmbeddedPortalQuery = queryBuilderFactory.create()
            .allowMissingPropertyException()
            .scalarProperty("pyLiveComposerEmbeddedPortal")
            .buildScalarValueQuery();

        this.threadQuery = queryBuilderFactory.create()
            .allowMissingPropertyException()
            .scalarProperty("pxPortal")
            .buildScalarValueQuery();
    }

    protected boolean evaluate (final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
        {
            PegaAPI pega = runtime.getPega();
            PublicAPI tools = runtime.getTools();

            // Reads as A && (!B || C), with A evaluated first, so when A is false no page is
            // looked up. B compares the express-mode value with String.valueOf(true), the string
            // "true". Example: express mode "true", embedded portal "P1" and thread portal "P1"
            // give !B false and C false, so the result is false. With thread portal "P2", C is
            // true and the result is true.
            if (((Boolean) pega.resolveMethodCall("pzevaluateWhenfalse--(String)", "pzevaluateWhenfalse", "Pega-RULES", "ExpressionEvaluators", new Object[] {"pyIsMobile"})) && (!FUAUtil.compareTwoValues(this.expressModeEnabledQuery.resolveToString(tools, pega.findPageWithException("Declare_pyDisplay", "Embed-UI-RunTime-Display"), 'S'), FUAUtil.C2VOp.EQ, String.valueOf(true)) || FUAUtil.compareTwoValues(this.liveComposerEmbeddedPortalQuery.resolveToString(tools, pega.findPageWithException("Declare_pyDisplay", "Embed-UI-RunTime-Display"), 'T'), FUAUtil.C2VOp.NE, this.threadQuery.resolveToString(tools, pega.findPageWithException("pxThread", "Code-Pega-Thread"), 'T'))))
            {
                return true;
            }

            return  false;
        }
}
