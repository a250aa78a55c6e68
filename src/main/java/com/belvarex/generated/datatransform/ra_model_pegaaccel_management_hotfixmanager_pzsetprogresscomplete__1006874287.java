/*
 * Marks the hotfix manager's progress as complete by writing the constant true to
 * pzIsProgressComplete on the step page, as one traced step. Unlike the other setters shown, it
 * reads no parameters, so every call writes the same value whatever the caller passes.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaccel_management_hotfixmanager_pzsetprogresscomplete__1006874287 extends AbstractDataTransform
{

    private static final String[]   progressCompleteRef     = { "", "", "pzIsProgressComplete", "" };
    private static final RuleTraceInfo ruleTracer              = new RuleTraceInfo( "RULE-OBJ-MODEL PEGAACCEL-MANAGEMENT-HOTFIXMANAGER PZSETPROGRESSCOMPLETE #20180713T142351.617 GMT", "PegaAccel-Management-HotfixManager pzSetProgressComplete", "Pega-UpdateManager", "08-01-01", "20180713T142351.617 GMT" ); // $NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    public ra_model_pegaaccel_management_hotfixmanager_pzsetprogresscomplete__1006874287(Loadtime loadtime)
    {
        super(ruleTracer,true);
    }
     
    protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, final ClipboardPage myStepPage, final ParameterPage parameterPage)
    {
        PegaAPI pega = runtime.getPega();
        runtime.getTools();
        
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);


        try {
            actionProlog(runtime, "1", "Set .pzIsProgressComplete", null, null, runtimeTraceContext);
            // The value is the boolean true, not a string; on failure, the catch records the
            // error, ends the trace and rethrows without running the epilog.
            pega.setViaPropRef(".pzIsProgressComplete", progressCompleteRef, myStepPage, true, "sSN", false, true);
        
            actionEpilog(runtime, "1", "Set .pzIsProgressComplete", null, null, runtimeTraceContext);
        }
        catch (Exception exception)
        {
          runtimeTraceContext.setError(exception);
          traceActionEnd(runtime, runtimeTraceContext);
          throw exception;
        }

        // Null is returned, since the effect of this transform is the flag on myStepPage.
        return null;
    } //evaluate
}
