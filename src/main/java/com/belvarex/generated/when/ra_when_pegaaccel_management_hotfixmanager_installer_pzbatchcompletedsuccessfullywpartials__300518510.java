/*
 * Holds only when a batch counts as completed successfully and the step page reports partially
 * installed hotfixes. The constructor resolves a handle to the when rule
 * pzBatchCompletedSuccessfully and builds a scalar query for pzHasPartiallyInstalledHotfixes, and
 * keeps both in final fields. evaluate dispatches the named rule through the runtime's
 * RuleDispatcher with the same step page and parameters. Only if that rule returns true does
 * evaluate read the property and compare its text with "true".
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
// Declaration of Java class ra_when_"PegaAccel-Management-HotfixManager-Installer"_pzBatchCompletedSuccessfullyWPartials_300518510
//
public class ra_when_pegaaccel_management_hotfixmanager_installer_pzbatchcompletedsuccessfullywpartials__300518510
        extends AbstractWhen
{
        private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
                        "RULE-OBJ-WHEN "
                                        + "PEGAACCEL-MANAGEMENT-HOTFIXMANAGER-INSTALLER"
                                        + " "
                                        + "PZBATCHCOMPLETEDSUCCESSFULLYWPARTIALS"
                                        + " #"
                                        + "20180713T142352.229 GMT",
                        "PegaAccel-Management-HotfixManager-Installer"
                                        + " "
                                        + "pzBatchCompletedSuccessfullyWPartials",
                        "Pega-UpdateManager",
                        "08-01-01",
                        "20180713T142352.229 GMT");

        /**
         * Same property the NoPartials sibling reads; there it must match "false", here "true".
         */
        private final  ScalarValueQuery                 hasPartiallyInstalledQuery;

        /**
         * Names the when rule pzBatchCompletedSuccessfully, whose class in this document checks
         * pzIsProgressComplete and pzBatchResultStatus on the page it is given.
         */
        private final  RuleHandle                       batchCompletedSuccessfullyRule;


        public ra_when_pegaaccel_management_hotfixmanager_installer_pzbatchcompletedsuccessfullywpartials__300518510( Loadtime loadtime )
        {
                super( ruleTracer );

                RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);

                // Resolved once at construction; the handle is reused by every evaluation of this
                // instance.
                batchCompletedSuccessfullyRule = ruleHandleFactory.create("Rule-Obj-When", "!PZBATCHCOMPLETEDSUCCESSFULLY", "pzBatchCompletedSuccessfully");

                QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
                hasPartiallyInstalledQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pzHasPartiallyInstalledHotfixes").buildScalarValueQuery();
    }

        @Override
        protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime,
                                    ClipboardPage myStepPage,
                                    ParameterPage params )
        {


                // Fetched from the runtime on each call, so the dispatch runs in the runtime of
                // the current evaluation.
                final RuleDispatcher   ruleDispatcher = runtime.get(RuleDispatcher.class);
                runtime.getPega();
                final PublicAPI   tools = runtime.getTools();


                // && skips the property query whenever the dispatched rule returns false. Trace:
                // rule true and property "true" gives true; rule true and property "false" gives
                // false; rule false gives false without reading the property.
                if( ruleDispatcher.invokeBoolean( runtime, batchCompletedSuccessfullyRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL ) && FUAUtil.compareTwoValues ( hasPartiallyInstalledQuery.resolveToString(tools, myStepPage, 'S'), FUAUtil.C2VOp.EQ, String.valueOf( true ) ) )
                {
            return true;
        }

        // Reached when the batch did not pass pzBatchCompletedSuccessfully or the page reports no
        // partial installs.
        return false;
    }
}
