/*
 * Holds when the HavePrivilege function, asked about "SchemaImport" on "@baseclass", reports the
 * privilege as not held. Construction prepares no query or handle. evaluate calls HavePrivilege by
 * name through resolveMethodCall on each call, turns the Boolean result into text and compares
 * that text with "false".
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

//
// Declaration of Java class ra_when_"PegaAccel-Management-HotfixManager-Installer"_pzCannotApplySchema_301093668
//
public class ra_when_pegaaccel_management_hotfixmanager_installer_pzcannotapplyschema_301093668
        extends AbstractWhen
{
        private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
                        "RULE-OBJ-WHEN "
                                        + "PEGAACCEL-MANAGEMENT-HOTFIXMANAGER-INSTALLER"
                                        + " "
                                        + "PZCANNOTAPPLYSCHEMA"
                                        + " #"
                                        + "20201028T104306.527 GMT",
                        "PegaAccel-Management-HotfixManager-Installer"
                                        + " "
                                        + "pzCannotApplySchema",
                        "Pega-UpdateManager",
                        "08-05-03",
                        "20201028T104306.527 GMT");


        /**
         * Only registers the tracer; the privilege check builds its arguments afresh on each call.
         */
        public ra_when_pegaaccel_management_hotfixmanager_installer_pzcannotapplyschema_301093668( Loadtime loadtime )
        {
                super( ruleTracer );

    }

        @Override
        protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime,
                                    ClipboardPage myStepPage,
                                    ParameterPage params )
        {


                // The PegaAPI object is needed here, unlike in the query-based siblings, because
                // the function call goes through its resolveMethodCall.
                final PegaAPI   pega  = runtime.getPega();
                final PublicAPI   tools = runtime.getTools();


                // The signature string's four parameter types match the four arguments: the tools
                // object, the privilege name, the class name and a null page. The Boolean is
                // unboxed via booleanValue(), so a null result would throw NullPointerException.
                // Example: HavePrivilege returns Boolean.FALSE, String.valueOf gives "false", the
                // comparison matches and the rule holds.
                return FUAUtil.compareTwoValues ( String.valueOf( ( (Boolean) pega.resolveMethodCall( "HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", "Pega-RULES", "Default", new Object[] { tools, "SchemaImport", "@baseclass", null } ) ).booleanValue() ), FUAUtil.C2VOp.EQ, String.valueOf( false ) );
    }
}
