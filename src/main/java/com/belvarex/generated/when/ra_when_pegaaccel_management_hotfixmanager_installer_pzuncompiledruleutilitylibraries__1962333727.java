/*
 * Holds when the pzRuleLibrariesToCompile property of the primary page is a list with entries. No
 * state is prepared at construction. evaluate fetches the property directly from
 * tools.getPrimaryPage(). It passes that property, with ">" and 0, to the library function
 * pxPageListLengthCompare, which it calls by name.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

//
// Declaration of Java class ra_when_"PegaAccel-Management-HotfixManager-Installer"_pzUncompiledRuleUtilityLibraries_1962333727
//
public class ra_when_pegaaccel_management_hotfixmanager_installer_pzuncompiledruleutilitylibraries__1962333727
        extends AbstractWhen
{
        private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
                        "RULE-OBJ-WHEN "
                                        + "PEGAACCEL-MANAGEMENT-HOTFIXMANAGER-INSTALLER"
                                        + " "
                                        + "PZUNCOMPILEDRULEUTILITYLIBRARIES"
                                        + " #"
                                        + "20180713T142352.475 GMT",
                        "PegaAccel-Management-HotfixManager-Installer"
                                        + " "
                                        + "pzUncompiledRuleUtilityLibraries",
                        "Pega-UpdateManager",
                        "08-01-01",
                        "20180713T142352.475 GMT");


        public ra_when_pegaaccel_management_hotfixmanager_installer_pzuncompiledruleutilitylibraries__1962333727( Loadtime loadtime )
        {
                super( ruleTracer );

    }

        @Override
        protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime,
                                    ClipboardPage myStepPage,
                                    ParameterPage params )
        {


                final PegaAPI   pega  = runtime.getPega();
                final PublicAPI   tools = runtime.getTools();


                // Unlike the pxSchema check, this reads a top-level property with getProperty
                // rather than a dotted reference; myStepPage is not consulted. Example: 2
                // libraries listed gives 2 > 0 and true. Unboxing the cast result means a null
                // from resolveMethodCall would throw NullPointerException.
                return (Boolean) pega.resolveMethodCall( "pxPageListLengthCompare--(ClipboardProperty,String,int)", "pxPageListLengthCompare", "Pega-RULES", "Page", new Object[] { tools.getPrimaryPage().getProperty(pega, "pzRuleLibrariesToCompile"), ">", 0 } ) ;
    }
}
