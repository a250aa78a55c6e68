/*
 * Copies the caller's ValueToSet parameter onto the step page's pyIsExpressModeEnabled property as
 * a single traced step. The value is read through the PublicAPI tools obtained from the runtime
 * rather than through the passed ParameterPage. It is written as given, with no check or default
 * applied in this code.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pega_ui_runtime_display_pzsetisexpressmodeenabled_1477460833 extends AbstractDataTransform
{

    private static final String[]   expressModeEnabledRef = { "", "", "pyIsExpressModeEnabled", "" };

    private static final RuleTraceInfo ruleTracer          = new RuleTraceInfo( "RULE-OBJ-MODEL PEGA-UI-RUNTIME-DISPLAY PZSETISEXPRESSMODEENABLED #20180713T133325.190 GMT", "Pega-UI-RunTime-Display pzSetIsExpressModeEnabled", "Pega-UIEngine", "08-01-01", "20180713T133325.190 GMT" ); // $NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    public ra_model_pega_ui_runtime_display_pzsetisexpressmodeenabled_1477460833(Loadtime loadtime)
    {
        super(ruleTracer,true);
    } //constructor

    protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, final ClipboardPage myStepPage, final ParameterPage parameterPage)
    {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);

        try {
            actionProlog(runtime, "1", "Set .pyIsExpressModeEnabled", null, null, runtimeTraceContext);
            // Step 1 is the only step; if setting the property fails, the catch below records the
            // error on the trace context, ends the trace and rethrows.
            pega.setViaPropRef(".pyIsExpressModeEnabled", expressModeEnabledRef, myStepPage, tools.getParamValue("ValueToSet"), "sTN", false, true);
            actionEpilog(runtime, "1", "Set .pyIsExpressModeEnabled", null, null, runtimeTraceContext);
        }
        catch (Exception exception)
        {
            runtimeTraceContext.setError(exception);
            traceActionEnd(runtime, runtimeTraceContext);
            throw exception;
        }

        // Returns null after the write, since the result of this transform is the change to
        // myStepPage.
        return null;
    } //evaluate
}
