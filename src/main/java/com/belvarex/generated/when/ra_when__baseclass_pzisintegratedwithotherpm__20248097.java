/*
 * Evaluates a when condition from the current application page and one other when rule. It is true
 * only when the application's pyProjectManagementSystem value is non-empty, the
 * pzevaluateWhenfalse evaluator returns true for "PMEnabled", that value differs from a fixed
 * system name, and the pyAllowIntegrationWithOtherPM rule also returns true. The constructor
 * builds the property query and the rule handle once from the Loadtime services, and evaluate
 * reuses them on every call.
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

public class ra_when__baseclass_pzisintegratedwithotherpm__20248097 extends AbstractWhen
{

    /** When rule that decides whether integration with another project management system is allowed */
    private final RuleHandle allowIntegrationRule;
    /**
     * Reads the scalar pyProjectManagementSystem from whatever page it is resolved against.
     * Evaluate always resolves it against the Application page, never the step page.
     */
    private final ScalarValueQuery projectManagementSystemQuery;

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISINTEGRATEDWITHOTHERPM #20180713T142106.594 GMT","@baseclass pzIsIntegratedWithOtherPM","Pega-AppDefinition","08-01-01","20180713T142106.594 GMT");

    public ra_when__baseclass_pzisintegratedwithotherpm__20248097(Loadtime loadTime) {
        super(ruleTracer);

        QueryBuilderFactory queryBuilderFactory = loadTime.get(QueryBuilderFactory.class);
        this.projectManagementSystemQuery = queryBuilderFactory.create()
            .allowMissingPropertyException()
            .scalarProperty("pyProjectManagementSystem")
            .buildScalarValueQuery();

        RuleHandleFactory ruleHandleFactory = loadTime.get(RuleHandleFactory.class);
        // The handle is created once here. Evaluate passes it to the dispatcher together with this
        // rule's own step page and parameters, so the called rule runs in the same context.
        this.allowIntegrationRule = ruleHandleFactory.create("Rule-Obj-When", "!PYALLOWINTEGRATIONWITHOTHERPM", "pyAllowIntegrationWithOtherPM");
    }

    protected boolean evaluate (final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
        {
            RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class);
            PegaAPI pega = runtime.getPega();
            PublicAPI tools = runtime.getTools();

            // The four tests are joined by &&, so Java stops at the first false one. An empty
            // system value returns false without calling the evaluator, and the dispatcher runs
            // last, only after the other three tests pass. For example, a value of "OtherTool"
            // with the evaluator returning true passes the first three tests, so the result is
            // whatever the called rule returns. The Application page is looked up separately for
            // each of the two value reads.
            if (FUAUtil.compareTwoValues(this.projectManagementSystemQuery.resolveToString(tools, pega.findPageWithException("Application", "Rule-Application"), 'T'), FUAUtil.C2VOp.NE, "") && ((Boolean) pega.resolveMethodCall("pzevaluateWhenfalse--(String)", "pzevaluateWhenfalse", "Pega-RULES", "ExpressionEvaluators", new Object[] {"PMEnabled"}))  && FUAUtil.compareTwoValues(this.projectManagementSystemQuery.resolveToString(tools, pega.findPageWithException("Application", "Rule-Application"), 'T'), FUAUtil.C2VOp.NE, "AgileStudio") && ruleDispatcher.invokeBoolean(runtime, this.allowIntegrationRule , myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL))
            {
                return true;
            }

            return  false;
        }
}
