/*
 * A data transform that removes the data page named Declare_pyDisplay. The removal is wrapped in
 * prolog and epilog trace calls labelled as step 1. If anything throws, the error is recorded on
 * the trace context, the action trace is closed and the exception is rethrown, so the caller still
 * sees the failure. On success it returns null.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.Runtime;

public class ra_model__baseclass_resetdisplaydata__1254216111 extends AbstractDataTransform
{
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL @BASECLASS RESETDISPLAYDATA #20210617T023604.164 GMT", "@baseclass ResetDisplayData", "PegaAESService", "09-01-01", "20210617T023604.164 GMT");
    public ra_model__baseclass_resetdisplaydata__1254216111(Loadtime loadtime)
      {
        super(ruleTracer, true);
      }

    protected Object evaluate(Runtime runtime,ClipboardPage myStepPage,ParameterPage params)
    {
        PegaAPI pega = runtime.getPega();
        runtime.getTools();
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
        try
        {
            // The epilog below runs only when removeDataPage returns normally; on failure the
            // catch block closes the trace with traceActionEnd instead.
            actionProlog(runtime,"1","Remove Declare_pyDisplay",null,null,runtimeTraceContext);  // Remove Declare_pyDisplay
              pega.removeDataPage("Declare_pyDisplay");
            actionEpilog(runtime,"1","Remove Declare_pyDisplay",null,null,runtimeTraceContext);  // Remove Declare_pyDisplay

        }
        catch (Exception e)
        {
          // The error is recorded before the trace is closed, so the closed trace carries the
          // failure, and the same exception then reaches the caller.
          runtimeTraceContext.setError(e);
          traceActionEnd(runtime, runtimeTraceContext);
          throw e;
        }
        return null;
    }

}
