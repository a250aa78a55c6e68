/*
 * Holds only when a batch counts as completed successfully and the step page shows no partially
 * installed hotfixes. The constructor resolves a rule handle to the when rule
 * pzBatchCompletedSuccessfully and builds a scalar query for pzHasPartiallyInstalledHotfixes,
 * keeping both in final fields for reuse. evaluate first dispatches the named rule through the
 * runtime's RuleDispatcher with the same step page and parameters. Only when that rule returns
 * true does evaluate read the property and compare its text with "false".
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
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

//
// Declaration of Java class ra_when_"PegaAccel-Management-HotfixManager-Installer"_pzBatchCompletedSuccessfullyNoPartials_1503553818
//
public class ra_when_pegaaccel_management_hotfixmanager_installer_pzbatchcompletedsuccessfullynopartials__1503553818
        extends AbstractWhen
{
        private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
                        "RULE-OBJ-WHEN "
                                        + "PEGAACCEL-MANAGEMENT-HOTFIXMANAGER-INSTALLER"
                                        + " "
                                        + "PZBATCHCOMPLETEDSUCCESSFULLYNOPARTIALS"
                                        + " #"
                                        + "20180713T142352.222 GMT",
                        "PegaAccel-Management-HotfixManager-Installer"
                                        + " "
                                        + "pzBatchCompletedSuccessfullyNoPartials",
                        "Pega-UpdateManager",
                        "08-01-01",
                        "20180713T142352.222 GMT");

        /**
         * Reads the same property as the sibling rule pzBatchCompletedSuccessfullyWPartials; the
         * two rules differ only in the literal they compare it against.
         */
        private final  ScalarValueQuery                 hasPartiallyInstalledQuery;

        /**
         * Names the when rule pzBatchCompletedSuccessfully. The class of that name in this
         * document requires pzIsProgressComplete to read "true" and pzBatchResultStatus to read
         * "Completed".
         */
        private final  RuleHandle                       batchCompletedSuccessfullyRule;


        public ra_when_pegaaccel_management_hotfixmanager_installer_pzbatchcompletedsuccessfullynopartials__1503553818( Loadtime loadtime )
        {
                super( ruleTracer );

                RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);

                // Built once per instance from the load-time RuleHandleFactory, so evaluate never
                // looks the rule up by name itself.
                batchCompletedSuccessfullyRule = ruleHandleFactory.create("Rule-Obj-When", "!PZBATCHCOMPLETEDSUCCESSFULLY", "pzBatchCompletedSuccessfully");

                QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
                hasPartiallyInstalledQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pzHasPartiallyInstalledHotfixes").buildScalarValueQuery();
    }

        @Override
        protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime,
                                    ClipboardPage myStepPage,
                                    ParameterPage params )
        {


                // The dispatcher comes from the runtime on each call rather than being stored, so
                // it matches the runtime passed to this evaluation.
                final RuleDispatcher   ruleDispatcher = runtime.get(RuleDispatcher.class);
                runtime.getPega();
                final PublicAPI   tools = runtime.getTools();


                // Because && short-circuits, the property query runs only after the dispatched
                // rule returns true. Trace: rule true and property "false" gives true; rule true
                // and property "true" gives false; rule false gives false without reading the
                // property.
                if( ruleDispatcher.invokeBoolean( runtime, batchCompletedSuccessfullyRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL ) && FUAUtil.compareTwoValues ( hasPartiallyInstalledQuery.resolveToString(tools, myStepPage, 'S'), FUAUtil.C2VOp.EQ, String.valueOf( false ) ) )
                {
            return true;
        }

        // Reached whenever either condition fails. For property text of "true" or "false" exactly
        // one of this rule and its WPartials sibling can hold, given the same batch result.
        return false;
    }
}
