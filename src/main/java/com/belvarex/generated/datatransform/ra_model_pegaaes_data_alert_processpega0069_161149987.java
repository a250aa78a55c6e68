/*
 * Recomputes the ProblemCorrelation property of the step page. It first sets the property from the
 * ProblemCorrelationPEGA0069 function, applied to the page found as alertPage. When the new value
 * contains both "openAssignment" and "key", it then rebuilds the value from two pieces held in
 * parameters. One scalar query, built in the constructor, does every later read of the property.
 * Each step is bracketed by actionProlog/actionEpilog calls so the tracer records it under its
 * step label.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_data_alert_processpega0069_161149987 extends AbstractDataTransform {
	/**
	 * Property reference handed to setViaPropRef together with the ".ProblemCorrelation" text;
	 * only its third slot holds a name.
	 */
	private static final String problemCorrelationRef[] = { "", "", "ProblemCorrelation", "" };
	/**
	 * Final, so it is set only in the constructor and then reused by every read in evaluate.
	 */
	private final ScalarValueQuery problemCorrelationQuery;

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-MODEL PEGAAES-DATA-ALERT PROCESSPEGA0069 #20210617T022643.739 GMT",
			"PegaAES-Data-Alert ProcessPEGA0069", "PegaAES", "09-01-01", "20210617T022643.739 GMT");

	/**
	 * The query factory comes from the load-time context, so the query is ready before any
	 * evaluate call.
	 */
	public ra_model_pegaaes_data_alert_processpega0069_161149987(Loadtime loadtime) {
		super(ruleTracer, true);

		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		this.problemCorrelationQuery = queryBuilderFactory.create()
				.scalarProperty("ProblemCorrelation")
				.buildScalarValueQuery();
	}

	/**
	 * Always returns null; the work is done through writes to the step page and to the parameter
	 * values.
	 */
	protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
			ParameterPage params) {
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();

		AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = new AbstractDataTransform.RuntimeTraceContext(
				runtime, tracerInfo);
		try {

			// Step 2 always runs. Its epilog is not in a finally block, so if the set throws, only
			// the outer catch records the error.
			actionProlog(runtime, "2", "Set .ProblemCorrelation", null, null, runtimeTraceContext);
			pega.setViaPropRef(".ProblemCorrelation", problemCorrelationRef, myStepPage,
					(Object) pega.resolveMethodCall("ProblemCorrelationPEGA0069--(ClipboardPage)",
							"ProblemCorrelationPEGA0069", null, "PegaAES",
							new Object[] { pega.findPage("alertPage", "PegaAES-Data-Alert") }),
					"sTN", false, true);
			actionEpilog(runtime, "2", "Set .ProblemCorrelation", null, null, runtimeTraceContext);
			// The condition is checked after step 2, so it tests the value just set rather than
			// the one the page held on entry.
			if (super.evaluateExpression(runtime, ruleTracer, myStepPage,
					new EvaluateFunction<Boolean>() {
						public Boolean apply(ClipboardPage myStepPage) {
							// Both checks re-read the property through the query. Because of &&,
							// the "key" check runs only when "openAssignment" is present.
							if ((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null,
									new Object[] {
											ra_model_pegaaes_data_alert_processpega0069_161149987.this.problemCorrelationQuery
													.resolveToString(tools, myStepPage, 'T'),
											"openAssignment" })
									&& (Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null,
											null, new Object[] { ra_model_pegaaes_data_alert_processpega0069_161149987.this.problemCorrelationQuery
													.resolveToString(tools, myStepPage, 'T'),
													"key" })) {
								return true;
							}
							return false;
						}

					},
					"@contains(.ProblemCorrelation,openAssignment)&&@contains(.ProblemCorrelation,key)")) {
				try {
					actionProlog(runtime, "4",
							"When @contains(.ProblemCorrelation,openAssignment)&&@contains(.ProblemCorrelation,key)",
							null, null, runtimeTraceContext);
					actionProlog(runtime, "4.1", "Set param.ProblemCorrPartOne", null, null, runtimeTraceContext);
					// Part one is split at '-' and part two at '!', so the two pieces come from
					// different split points of the same string.
					tools.putParamValue("ProblemCorrPartOne", 'T',(
							String)pega.resolveMethodCall("whatComesBeforeLast--(String,char)",
									"whatComesBeforeLast", null, null,
									new Object[] {
											this.problemCorrelationQuery
													.resolveToString(tools, myStepPage, 'T'),
											Character.valueOf('-') }));
					actionEpilog(runtime, "4.1", "Set param.ProblemCorrPartOne", null, null, runtimeTraceContext);
					actionProlog(runtime, "4.2", "Set param.ProblemCorrPartTwo", null, null, runtimeTraceContext);
					tools.putParamValue("ProblemCorrPartTwo", 'T',(
							String)pega.resolveMethodCall("whatComesAfterLast--(String,char)",
									"whatComesAfterLast", null, null,
									new Object[] {
											this.problemCorrelationQuery
													.resolveToString(tools, myStepPage, 'T'),
											Character.valueOf('!') }));
					actionEpilog(runtime, "4.2", "Set param.ProblemCorrPartTwo", null, null, runtimeTraceContext);
					actionProlog(runtime, "4.3", "Set .ProblemCorrelation", null, null, runtimeTraceContext);
					// Joins the two parameters with +, so parts "A" and "B" give "AB", which
					// overwrites the value from step 2.
					pega.setViaPropRef(".ProblemCorrelation", problemCorrelationRef, myStepPage,
							tools.getParamValue("ProblemCorrPartOne") + tools.getParamValue("ProblemCorrPartTwo"),
							"sTN", false, true);
					actionEpilog(runtime, "4.3", "Set .ProblemCorrelation", null, null, runtimeTraceContext);
				} catch (Exception e) {
					// Marks the trace as failed before rethrowing. The finally block still closes
					// step 4, and the outer catch then sees the same exception.
					runtimeTraceContext.setError(e);
					throw e;
				} finally {
					actionEpilog(runtime, "4",
							"When @contains(.ProblemCorrelation,openAssignment)&&@contains(.ProblemCorrelation,key)",
							null, null, runtimeTraceContext);
				}
			}
		} catch (Exception e) {
			// On this path traceActionEnd runs only after the error is recorded; the exception
			// then goes on to the caller.
			runtimeTraceContext.setError(e);
			traceActionEnd(runtime, runtimeTraceContext);
			throw e;
		}
		return null;
	}

}
