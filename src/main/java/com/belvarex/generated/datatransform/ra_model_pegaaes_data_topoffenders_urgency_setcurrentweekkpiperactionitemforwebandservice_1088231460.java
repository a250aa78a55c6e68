/*
 * Has no transform steps. Evaluate fetches the runtime's API handles, creates a trace context and
 * returns null, without reading or changing the step page or the parameters.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_data_topoffenders_urgency_setcurrentweekkpiperactionitemforwebandservice_1088231460
		extends AbstractDataTransform {

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-MODEL PEGAAES-DATA-TOPOFFENDERS-URGENCY SETCURRENTWEEKKPIPERACTIONITEMFORWEBANDSERVICE #20210617T022649.119 GMT",
			"PegaAES-Data-TopOffenders-Urgency SetCurrentWeekKPIPerActionItemForWebAndService",
			"PegaAES", "09-01-01", "20210617T022649.119 GMT");

	/**
	 * The constructor only registers the trace identity with the base class; the Loadtime argument
	 * is not consulted.
	 */
	public ra_model_pegaaes_data_topoffenders_urgency_setcurrentweekkpiperactionitemforwebandservice_1088231460(
			Loadtime loadtime) {
		super(ruleTracer, true);
	}

	protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
			ParameterPage params) {
		runtime.getPega();
		runtime.getTools();
		new RuntimeTraceContext(runtime, tracerInfo);

		return null;
	}
}
