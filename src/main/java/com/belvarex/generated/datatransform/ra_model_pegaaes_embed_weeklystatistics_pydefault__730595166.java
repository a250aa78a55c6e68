/*
 * Initializes a weekly statistics page by setting .AverageKPI and then .TotalOccurrences to 0 on
 * the step page, each as its own traced step. Other properties on the page are left as they are.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_embed_weeklystatistics_pydefault__730595166
		extends AbstractDataTransform {

	/**
	 * Path segments paired with the textual references passed to setViaPropRef; the string and the
	 * array must name the same property.
	 */
	private static final String[] totalOccurrencesRef = { "", "",
			"TotalOccurrences", "" };

	private static final String[] averageKpiRef = { "", "", "AverageKPI", "" };

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-MODEL PEGAAES-EMBED-WEEKLYSTATISTICS PYDEFAULT #20210617T022649.201 GMT",
			"PegaAES-Embed-WeeklyStatistics pyDefault", "PegaAES",
			"09-01-01", "20210617T022649.201 GMT");

	public ra_model_pegaaes_embed_weeklystatistics_pydefault__730595166(
			Loadtime loadtime) {
		super(ruleTracer, true);
	}

	protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
			ParameterPage params) {
		PegaAPI pega = runtime.getPega();
		runtime.getTools();
		RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(
				runtime, tracerInfo);
		try {
			actionProlog(runtime, "1", "Set .AverageKPI", null, null,
					runtimeTraceContext);

			// Both values are reset without any condition, so running this on a filled page
			// overwrites the earlier figures.
			pega.setViaPropRef(".AverageKPI", averageKpiRef, myStepPage, 0,
					"sEN", false, true);

			actionEpilog(runtime, "1", "Set .AverageKPI", null, null,
					runtimeTraceContext);

			actionProlog(runtime, "2", "Set .TotalOccurrences", null, null,
					runtimeTraceContext);

			pega.setViaPropRef(".TotalOccurrences", totalOccurrencesRef,
					myStepPage, 0, "sNN", false, true);

			actionEpilog(runtime, "2", "Set .TotalOccurrences", null, null,
					runtimeTraceContext);

			return null;
		} catch (Exception e) {
			runtimeTraceContext.setError(e);
			traceActionEnd(runtime, runtimeTraceContext);
			throw e;
		}
	}
}
