/*
 * A data transform whose evaluate runs no steps: it fetches the context objects and creates a
 * trace context, discards all of them and returns null. The step page and parameters are left
 * unchanged.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.Runtime;

public class ra_model__baseclass_pyreopenparamsdefault__282096390 extends AbstractDataTransform
{
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL @BASECLASS PYREOPENPARAMSDEFAULT #20180713T133119.248 GMT", "@baseclass pyReopenParamsDefault", "Pega-ProcessEngine", "08-01-01", "20180713T133119.248 GMT");
    public ra_model__baseclass_pyreopenparamsdefault__282096390(Loadtime loadtime)
      {
        // Passes false to the base class, where the other transforms in this package pass true;
        // the base class decides what the flag controls.
        super(ruleTracer, false);
      }

    protected Object evaluate(Runtime runtime,ClipboardPage myStepPage,ParameterPage params)
    {
        runtime.getPega();
        runtime.getTools();
        new RuntimeTraceContext(runtime, tracerInfo);
        return null;
    }

}
