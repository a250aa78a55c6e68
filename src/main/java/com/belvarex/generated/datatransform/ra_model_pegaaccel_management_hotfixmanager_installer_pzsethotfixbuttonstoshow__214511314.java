/*
 * Sets the visibility flags for the hotfix installer's buttons, and its progress-begun flag, on
 * the step page from six caller parameters. Each parameter is copied unchanged to its property in
 * a fixed order: Cancel, Back, Next, Install, Finish and then the progress flag. These writes run
 * as traced steps 1 to 6 between matching actionProlog and actionEpilog calls. A failure in any
 * step stops the remaining ones and leaves earlier writes in place; the error is logged to the
 * trace context and then rethrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaccel_management_hotfixmanager_installer_pzsethotfixbuttonstoshow__214511314 extends AbstractDataTransform
{

    /**
     * The third entry of each array names the property, matching the dotted name used with it in
     * evaluate; the field order here differs from the order of the writes.
     */
    private static final String[]   progressBegunRef    = { "", "", "pzIsProgressBegun", "" };
    private static final String[]   installButtonRef    = { "", "", "pzHotfixInstallButton", "" };
    private static final String[]   finishButtonRef     = { "", "", "pzHotfixFinishButton", "" };
    private static final String[]   backButtonRef       = { "", "", "pzHotfixBackButton", "" };
    private static final String[]   nextButtonRef       = { "", "", "pzHotfixNextButton", "" };
    private static final String[]   cancelButtonRef     = { "", "", "pzHotfixCancelButton", "" };

    /**
     * Trace identity of this rule, handed to the superclass constructor when an instance is built.
     */
    private static final RuleTraceInfo ruleTracer          = new RuleTraceInfo( "RULE-OBJ-MODEL PEGAACCEL-MANAGEMENT-HOTFIXMANAGER-INSTALLER PZSETHOTFIXBUTTONSTOSHOW #20180713T142351.603 GMT", "PegaAccel-Management-HotfixManager-Installer pzSetHotfixButtonsToShow", "Pega-UpdateManager", "08-01-01", "20180713T142351.603 GMT" ); // $NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    public ra_model_pegaaccel_management_hotfixmanager_installer_pzsethotfixbuttonstoshow__214511314(Loadtime loadtime)
    {
        super(ruleTracer,true);
    }
     
    protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, final ClipboardPage myStepPage, final ParameterPage parameterPage)
    {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        
        // tracerInfo comes from the superclass; this context carries step tracing and any error
        // for the current call only.
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);


        try {
            actionProlog(runtime, "1", "Set .pzHotfixCancelButton", null, null, runtimeTraceContext);
            // Each value comes from tools.getParamValue under a parameter name that pairs one to
            // one with a property, for example EnableCancel feeds pzHotfixCancelButton. A
            // parameter name changed here must therefore match whatever the caller supplies.
            pega.setViaPropRef(".pzHotfixCancelButton", cancelButtonRef, myStepPage, tools.getParamValue("EnableCancel"), "sSN", false, true);
            actionEpilog(runtime, "1", "Set .pzHotfixCancelButton", null, null, runtimeTraceContext);

            actionProlog(runtime, "2", "Set .pzHotfixBackButton", null, null, runtimeTraceContext);
            pega.setViaPropRef(".pzHotfixBackButton", backButtonRef, myStepPage, tools.getParamValue("EnableBack"), "sSN", false, true);
            actionEpilog(runtime, "2", "Set .pzHotfixBackButton", null, null, runtimeTraceContext);

            actionProlog(runtime, "3", "Set .pzHotfixNextButton", null, null, runtimeTraceContext);
            pega.setViaPropRef(".pzHotfixNextButton", nextButtonRef, myStepPage, tools.getParamValue("EnableNext"), "sSN", false, true);
            actionEpilog(runtime, "3", "Set .pzHotfixNextButton", null, null, runtimeTraceContext);

            actionProlog(runtime, "4", "Set .pzHotfixInstallButton", null, null, runtimeTraceContext);
            pega.setViaPropRef(".pzHotfixInstallButton", installButtonRef, myStepPage, tools.getParamValue("EnableInstall"), "sSN", false, true);
            actionEpilog(runtime, "4", "Set .pzHotfixInstallButton", null, null, runtimeTraceContext);

            actionProlog(runtime, "5", "Set .pzHotfixFinishButton", null, null, runtimeTraceContext);
            pega.setViaPropRef(".pzHotfixFinishButton", finishButtonRef, myStepPage, tools.getParamValue("EnableFinish"), "sSN", false, true);
            actionEpilog(runtime, "5", "Set .pzHotfixFinishButton", null, null, runtimeTraceContext);

            // The progress flag is written last, so if any button step throws, it keeps its
            // previous value.
            actionProlog(runtime, "6", "Set .pzIsProgressBegun", null, null, runtimeTraceContext);
            pega.setViaPropRef(".pzIsProgressBegun", progressBegunRef, myStepPage, tools.getParamValue("ProgressStart"), "sSN", false, true);
            actionEpilog(runtime, "6", "Set .pzIsProgressBegun", null, null, runtimeTraceContext);
        }
        catch (Exception exception)
        {
            // Reached from any of the six steps; traceActionEnd stands in for the skipped
            // actionEpilog before the exception is rethrown.
            runtimeTraceContext.setError(exception);
            traceActionEnd(runtime, runtimeTraceContext);
            throw exception;
        }

        // Null is returned only after all six properties are set.
        return null;
    } //evaluate
}
