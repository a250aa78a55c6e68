/*
 * Holds when the pxChanges page list under the pxSchema page of the primary page has entries.
 * Construction prepares nothing per instance. evaluate resolves the property through getViaPropRef
 * with a dotted reference and a static array of its segment names. It then passes the property to
 * the library function pxPageListLengthCompare, called by name with ">" and 0.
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
// Declaration of Java class ra_when_"PegaAccel-Management-HotfixManager-Installer"_pzHasSchemaChanges_885760153
//
public class ra_when_pegaaccel_management_hotfixmanager_installer_pzhasschemachanges__885760153
        extends AbstractWhen
{
        private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
                        "RULE-OBJ-WHEN "
                                        + "PEGAACCEL-MANAGEMENT-HOTFIXMANAGER-INSTALLER"
                                        + " "
                                        + "PZHASSCHEMACHANGES"
                                        + " #"
                                        + "20180713T142352.446 GMT",
                        "PegaAccel-Management-HotfixManager-Installer"
                                        + " "
                                        + "pzHasSchemaChanges",
                        "Pega-UpdateManager",
                        "08-01-01",
                        "20180713T142352.446 GMT");

        /**
         * Static and shared by all instances; it carries the segment names pxSchema and pxChanges
         * of the reference string passed beside it, so the two must be changed together.
         */
        private static final String[] schemaChangesPropRef = { "", "", "pxSchema", "", "pxChanges", "" };


        public ra_when_pegaaccel_management_hotfixmanager_installer_pzhasschemachanges__885760153( Loadtime loadtime )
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


                // Reads from tools.getPrimaryPage(), not from myStepPage, so the step page does
                // not steer this check. With ">" and 0 the comparison asks for a length above
                // zero, so a list of 3 changes passes. The cast Boolean is unboxed for the boolean
                // return, so a null from resolveMethodCall would throw NullPointerException.
                return (Boolean) pega.resolveMethodCall( "pxPageListLengthCompare--(ClipboardProperty,String,int)", "pxPageListLengthCompare", "Pega-RULES", "Page", new Object[] { pega.getViaPropRef( ".pxSchema.pxChanges", schemaChangesPropRef, tools.getPrimaryPage(), false, false ), ">", 0 } ) ;
    }
}
