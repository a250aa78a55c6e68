package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * 20180713T133523.097 GMT<br>
 * RULE-OBJ-MODEL DATA-PREFERENCE- PYDEFAULT #20180713T133523.097 GMT<br>
 * Rule-DataTransform: Data-Preference- pyDefault<br>
 */
public class ra_model_data_preference__pydefault__217731931 extends AbstractDataTransform {
    /**
     * Rule trace information for this rule.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL DATA-PREFERENCE- PYDEFAULT #20180713T133523.097 GMT", "Data-Preference- pyDefault", "Pega-Gadgets", "08-01-01", "20180713T133523.097 GMT");

    /**
     * Constructor called to construct the step instances. Perform any preparation.
     */
    public ra_model_data_preference__pydefault__217731931(Loadtime loadtime) {
        // There are no steps, so no state is prepared.
        super(ruleTracer, true);

        // Nothing to do.
    }

    /**
     * Method called to run the data transform rule logic.
     */
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

        // Get the tools libraries
        runtime.getPega();
        // Both handles are fetched and discarded; evaluation has no steps and always returns null.
        runtime.getTools();

        // Tracing information
        new RuntimeTraceContext(runtime, tracerInfo);
        // RULE-DATATRANSFORM DATA-PREFERENCE- PYDEFAULT has no steps
        return null;
    }
}
