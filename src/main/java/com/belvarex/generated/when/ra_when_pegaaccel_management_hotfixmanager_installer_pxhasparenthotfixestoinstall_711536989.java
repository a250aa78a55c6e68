/*
 * Decides whether the step page's pxHasParentHotfixesToInstall property reads as true. The
 * constructor builds one scalar query for that property from the load-time QueryBuilderFactory and
 * keeps it in a final field. The AbstractWhen base calls evaluate with the runtime, step page and
 * parameters. On each call evaluate resolves that query to text against the step page and compares
 * the text with the literal "true".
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
// Declaration of Java class ra_when_"PegaAccel-Management-HotfixManager-Installer"_pxHasParentHotfixesToInstall_711536989
//
public class ra_when_pegaaccel_management_hotfixmanager_installer_pxhasparenthotfixestoinstall_711536989
        extends AbstractWhen
{
        /**
         * Static, so every instance shares one trace record, and it is handed to the AbstractWhen
         * constructor; its strings identify this when rule for tracing.
         */
        private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
                        "RULE-OBJ-WHEN "
                                        + "PEGAACCEL-MANAGEMENT-HOTFIXMANAGER-INSTALLER"
                                        + " "
                                        + "PXHASPARENTHOTFIXESTOINSTALL"
                                        + " #"
                                        + "20180713T142352.207 GMT",
                        "PegaAccel-Management-HotfixManager-Installer"
                                        + " "
                                        + "pxHasParentHotfixesToInstall",
                        "Pega-UpdateManager",
                        "08-01-01",
                        "20180713T142352.207 GMT");

        /**
         * Final and set only in the constructor, so each evaluation reuses the same query object
         * instead of building one per call.
         */
        private final  ScalarValueQuery                 hasParentHotfixesQuery;


        public ra_when_pegaaccel_management_hotfixmanager_installer_pxhasparenthotfixestoinstall_711536989( Loadtime loadtime )
        {
                super( ruleTracer );

                QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
                // The builder chain sets allowMissingPropertyException() before naming the
                // property, and then builds a query that yields a single value.
                hasParentHotfixesQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxHasParentHotfixesToInstall").buildScalarValueQuery();
    }

        @Override
        protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime,
                                    ClipboardPage myStepPage,
                                    ParameterPage params )
        {


                runtime.getPega();
                final PublicAPI   tools = runtime.getTools();


                // String.valueOf(true) yields "true", so the rule holds only when compareTwoValues
                // finds the resolved text equal to it. For example, a page value of "true" returns
                // true and "false" returns false.
                return FUAUtil.compareTwoValues ( hasParentHotfixesQuery.resolveToString(tools, myStepPage, 'S'), FUAUtil.C2VOp.EQ, String.valueOf( true ) );
    }
}
