/*
 * A data transform that sets the parameter Test from one resolved method call and returns null. It
 * calls ObtainValue through resolveMethodCall, labelled DecisionTable, with the tools object, the
 * primary page, the name CDHMetricsConfiguration and true as arguments. The prolog and epilog
 * trace calls bracket this single step 1. Any exception is recorded on the trace context, the
 * action trace is closed and the exception is rethrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.Runtime;

public class ra_model_code_pega_list_fetchcdhmetricsconfiguration_1856670460 extends AbstractDataTransform
{
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL CODE-PEGA-LIST FETCHCDHMETRICSCONFIGURATION #20200821T051403.146 GMT", "Code-Pega-List FetchCDHMetricsConfiguration", "CDHMetrics_20200814T132934378", "01-01-01", "20200821T051947.880 GMT");
    public ra_model_code_pega_list_fetchcdhmetricsconfiguration_1856670460(Loadtime loadtime)
      {
        super(ruleTracer, true);
      }

    protected Object evaluate(Runtime runtime,ClipboardPage myStepPage,ParameterPage params)
    {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
        try
        {
            actionProlog(runtime,"1","Set Param.Test",null,null,runtimeTraceContext);  // Set Param.Test
            // The resolved result is cast to String, so a non-String return raises
            // ClassCastException, which the catch below records before rethrowing; a null result
            // passes the cast.
            tools.putParamValue("Test", 'T', (String)pega.resolveMethodCall("ObtainValue--(PublicAPI,ClipboardPage,String,boolean)", "ObtainValue", null, "DecisionTable", new Object[]{tools, tools.getPrimaryPage(), "CDHMetricsConfiguration", true}));
            actionEpilog(runtime,"1","Set Param.Test",null,null,runtimeTraceContext);  // Set Param.Test

        }
        catch (Exception e)
        {
          runtimeTraceContext.setError(e);
          traceActionEnd(runtime, runtimeTraceContext);
          throw e;
        }
        return null;
    }

}
