/*
 * A data transform whose evaluate runs no steps: it fetches the context objects and creates a
 * trace context, discards them and returns null. The step page and parameters are left unchanged.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.Runtime;

public class ra_model_code_pega_list_pzpopulateskinlist__1877873461 extends AbstractDataTransform
{
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL CODE-PEGA-LIST PZPOPULATESKINLIST #20180713T133324.723 GMT", "Code-Pega-List pzPopulateSkinList", "Pega-UIEngine", "08-01-01", "20180713T133324.723 GMT");
    public ra_model_code_pega_list_pzpopulateskinlist__1877873461(Loadtime loadtime)
      {
        // Passes true to the base class together with the tracer; what the flag controls is
        // decided there.
        super(ruleTracer, true);
      }

    /**
     * Always returns null, and none of the arguments is read or changed.
     */
    protected Object evaluate(Runtime runtime,ClipboardPage myStepPage,ParameterPage params)
    {
        runtime.getPega();
        runtime.getTools();
        new RuntimeTraceContext(runtime, tracerInfo);
        return null;
    }

}
