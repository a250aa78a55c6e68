/*
 * Holds when the step page's pyAutoApplySchema property reads as the text "manual". A single
 * scalar query for that property is built in the constructor and kept in a final field. evaluate
 * resolves the query against myStepPage on each call and compares the resulting text with the
 * literal.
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
// Declaration of Java class ra_when_"PegaAccel-Management-HotfixManager-Installer"_pzManualSchemaChanges_609882344
//
public class ra_when_pegaaccel_management_hotfixmanager_installer_pzmanualschemachanges__609882344
        extends AbstractWhen
{
        private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
                        "RULE-OBJ-WHEN "
                                        + "PEGAACCEL-MANAGEMENT-HOTFIXMANAGER-INSTALLER"
                                        + " "
                                        + "PZMANUALSCHEMACHANGES"
                                        + " #"
                                        + "20180713T142352.467 GMT",
                        "PegaAccel-Management-HotfixManager-Installer"
                                        + " "
                                        + "pzManualSchemaChanges",
                        "Pega-UpdateManager",
                        "08-01-01",
                        "20180713T142352.467 GMT");

        /**
         * Built once and shared by all evaluations of this instance.
         */
        private final  ScalarValueQuery                 autoApplySchemaQuery;


        public ra_when_pegaaccel_management_hotfixmanager_installer_pzmanualschemachanges__609882344( Loadtime loadtime )
        {
                super( ruleTracer );

                QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
                // allowMissingPropertyException() is set on the builder before the property is
                // named, as in the sibling rules.
                autoApplySchemaQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyAutoApplySchema").buildScalarValueQuery();
    }

        @Override
        protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime,
                                    ClipboardPage myStepPage,
                                    ParameterPage params )
        {


                runtime.getPega();
                final PublicAPI   tools = runtime.getTools();


                // This query resolves with the 'T' flag, whereas the true/false properties in the
                // sibling rules use 'S'. Any value that compareTwoValues does not match to
                // "manual" returns false.
                return FUAUtil.compareTwoValues ( autoApplySchemaQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "manual" );
    }
}
