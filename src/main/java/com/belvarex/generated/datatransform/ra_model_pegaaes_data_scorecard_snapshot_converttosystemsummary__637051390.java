/*
 * Drops a trailing, day-less entry from each of two metrics lists on the step page. It checks the
 * last element of .ServiceDailyMetricsCurrent.metrics first, then the last element of
 * .DailyMetricsCurrent.metrics. Each list is tested on its own, so one run may remove either
 * entry, both or neither. The test reads the day as a string and compares it to the empty string;
 * the removal fetches the element property and hands it to PropertyUtility. Every action is
 * wrapped in actionProlog/actionEpilog calls so the tracer gets matching begin and end records,
 * and any exception is recorded on the trace context and rethrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.intrinsic.PropertyUtility;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_data_scorecard_snapshot_converttosystemsummary__637051390 extends
		AbstractDataTransform {

	/**
	 * Path segments that go with the textual reference .DailyMetricsCurrent.metrics(<last>) in
	 * getViaPropRef. The array and the string name the same element, so changing one without the
	 * other makes them disagree.
	 */
	private static final String[] dailyMetricsRef = { "", "",
			"DailyMetricsCurrent", "", "metrics", "<last>" };

	private static final String[] serviceDailyMetricsRef = { "", "",
			"ServiceDailyMetricsCurrent", "", "metrics", "<last>" };

	/**
	 * The same path extended by the day segment. It is used only for the empty-day test that comes
	 * before the removal.
	 */
	private static final String[] dailyMetricsDayRef = { "", "",
			"DailyMetricsCurrent", "", "metrics", "<last>", "day", "" };

	private static final String[] serviceDailyMetricsDayRef = { "", "",
			"ServiceDailyMetricsCurrent", "", "metrics", "<last>", "day", "" };

	/**
	 * Trace identity passed to the base class; every action label below is reported under it.
	 */
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-MODEL PEGAAES-DATA-SCORECARD-SNAPSHOT CONVERTTOSYSTEMSUMMARY #20210617T022648.617 GMT",
			"PegaAES-Data-Scorecard-Snapshot ConvertToSystemSummary", "PegaAES",
			"09-01-01", "20210617T022648.617 GMT");

	public ra_model_pegaaes_data_scorecard_snapshot_converttosystemsummary__637051390(
			Loadtime loadtime) {
		super(ruleTracer, true);
	}

	protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
			ParameterPage params) {
		PropertyUtility propertyUtility = runtime.get(PropertyUtility.class);
		PegaAPI pega = runtime.getPega();
		runtime.getTools();
		RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(
				runtime, tracerInfo);
		try {
			// Only the last list element is inspected. An empty day further up the list stays in
			// place, and at most one element per list is removed per call.
			if (super.evaluateExpression(
					runtime,
					ruleTracer,
					myStepPage,
					new EvaluateFunction<Boolean>() {
						public Boolean apply(ClipboardPage myStepPage) {
							return pega
									.getStringValueViaPropRef(
											".ServiceDailyMetricsCurrent.metrics(<last>).day",
											serviceDailyMetricsDayRef, myStepPage,
											false, false, false).equals("");
						}
					}, ".ServiceDailyMetricsCurrent.metrics(<LAST>).day == ")) {
				try {
					actionProlog(runtime, "1",
							"When .ServiceDailyMetricsCurrent.metrics(<LAST>).day == ",
							null, null, runtimeTraceContext);

					actionProlog(runtime, "1.1",
							"Remove .ServiceDailyMetricsCurrent.metrics(<LAST>)",
							null, null, runtimeTraceContext);

					// The element is looked up again rather than reused from the condition,
					// because the condition read only the day's string value.
					ClipboardProperty serviceDailyMetricsProperty = pega
							.getViaPropRef(
									".ServiceDailyMetricsCurrent.metrics(<last>)",
									serviceDailyMetricsRef, myStepPage, false,
									false);

					propertyUtility
							.removePropertyFromClipboard(serviceDailyMetricsProperty);

					actionEpilog(runtime, "1.1",
							"Remove .ServiceDailyMetricsCurrent.metrics(<LAST>)",
							null, null, runtimeTraceContext);
				} catch (Exception e) {
					runtimeTraceContext.setError(e);
					throw e;
				} finally {
					// The When epilog is in finally so the tracer closes step 1 even when the
					// removal throws.
					actionEpilog(runtime, "1",
							"When .ServiceDailyMetricsCurrent.metrics(<LAST>).day == ",
							null, null, runtimeTraceContext);
				}
			}

			// This step runs whatever step 1 decided; the two lists do not depend on each other.
			if (super
					.evaluateExpression(
							runtime,
							ruleTracer,
							myStepPage,
							new EvaluateFunction<Boolean>() {
								public Boolean apply(ClipboardPage myStepPage) {
									return pega
											.getStringValueViaPropRef(
													".DailyMetricsCurrent.metrics(<last>).day",
													dailyMetricsDayRef,
													myStepPage, false, false,
													false).equals("");
								}
							},
							".DailyMetricsCurrent.metrics(<LAST>).day == ")) {
				try {
					actionProlog(runtime, "2",
							"When .DailyMetricsCurrent.metrics(<LAST>).day == ",
							null, null, runtimeTraceContext);

					actionProlog(runtime, "2.1",
							"Remove .DailyMetricsCurrent.metrics(<LAST>)",
							null, null, runtimeTraceContext);

					ClipboardProperty dailyMetricsProperty = pega
							.getViaPropRef(
									".DailyMetricsCurrent.metrics(<last>)",
									dailyMetricsRef, myStepPage, false, false);

					propertyUtility
							.removePropertyFromClipboard(dailyMetricsProperty);

					actionEpilog(runtime, "2.1",
							"Remove .DailyMetricsCurrent.metrics(<LAST>)",
							null, null, runtimeTraceContext);
				} catch (Exception e) {
					runtimeTraceContext.setError(e);
					throw e;
				} finally {
					actionEpilog(runtime, "2",
							"When .DailyMetricsCurrent.metrics(<LAST>).day == ",
							null, null, runtimeTraceContext);
				}
			}

			return null;
		} catch (Exception e) {
			runtimeTraceContext.setError(e);
			traceActionEnd(runtime, runtimeTraceContext);
			throw e;
		}
	}
}
