/*
 * Holds when the step page's pzIsProgressComplete reads as "true" and its pzBatchResultStatus
 * reads as "Completed". The constructor builds one scalar query per property and keeps both in
 * final fields; evaluate resolves them to text on each call. The installer rules for successful
 * batches, with and without partials, both name this rule. Each of them adds its own check of
 * pzHasPartiallyInstalledHotfixes on top.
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
import com.lanritec.platform.executionengine.runtime.Loadtime;

//
// Declaration of Java class ra_when_"PegaAccel-Management-HotfixManager"_pzBatchCompletedSuccessfully_975161951
//
public class ra_when_pegaaccel_management_hotfixmanager_pzbatchcompletedsuccessfully_975161951
        extends AbstractWhen
{
        private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
                        "RULE-OBJ-WHEN "
                                        + "PEGAACCEL-MANAGEMENT-HOTFIXMANAGER"
                                        + " "
                                        + "PZBATCHCOMPLETEDSUCCESSFULLY"
                                        + " #"
                                        + "20180713T142352.483 GMT",
                        "PegaAccel-Management-HotfixManager"
                                        + " "
                                        + "pzBatchCompletedSuccessfully",
                        "Pega-UpdateManager",
                        "08-01-01",
                        "20180713T142352.483 GMT");

        /**
         * Resolved with the 'S' flag and compared with String.valueOf(true), that is "true".
         */
        private final  ScalarValueQuery                 isProgressCompleteQuery;

        /**
         * Resolved with the 'T' flag and compared with the literal "Completed".
         */
        private final  ScalarValueQuery                 batchResultStatusQuery;


        public ra_when_pegaaccel_management_hotfixmanager_pzbatchcompletedsuccessfully_975161951( Loadtime loadtime )
        {
                super( ruleTracer );

                QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
                isProgressCompleteQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pzIsProgressComplete").buildScalarValueQuery();
                // Both queries come from the same factory instance but are separate objects, one
                // per property.
                batchResultStatusQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pzBatchResultStatus").buildScalarValueQuery();
    }

        @Override
        protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime,
                                    ClipboardPage myStepPage,
                                    ParameterPage params )
        {


                runtime.getPega();
                final PublicAPI   tools = runtime.getTools();


                // && stops after the first comparison, so the status is read only when progress is
                // complete. Example: progress "true" with status "Completed" returns true;
                // progress "true" with any other status returns false; progress "false" returns
                // false without reading the status.
                if( FUAUtil.compareTwoValues ( isProgressCompleteQuery.resolveToString(tools, myStepPage, 'S'), FUAUtil.C2VOp.EQ, String.valueOf( true ) ) && FUAUtil.compareTwoValues ( batchResultStatusQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "Completed" ) )
                {
            return true;
        }

        // Reached when either property fails its comparison, which also makes both installer batch
        // rules that dispatch this one return false.
        return false;
    }
}
