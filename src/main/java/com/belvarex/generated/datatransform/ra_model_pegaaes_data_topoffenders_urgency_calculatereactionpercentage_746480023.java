/*
 * Computes the week-over-week change of a KPI as a signed whole-number percentage string and
 * stores it in .ReactionPercentage. Two scalar queries, built once in the constructor, read
 * .LastWeekKPIPerActionItem and .CurrentWeekKPIPerActionItem from the step page as BigDecimals.
 * When last week's value is positive, the rounded percentage is first put in the
 * ReactionPercentage parameter. It is then parsed back as an integer to pick one of three formats
 * for the property. Otherwise the property is set to empty text. Each step is wrapped in tracer
 * prolog/epilog calls, and errors are recorded on the trace context and rethrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.ibm.icu.math.BigDecimal;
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

public class ra_model_pegaaes_data_topoffenders_urgency_calculatereactionpercentage_746480023
		extends AbstractDataTransform {

	/**
	 * Path segments matching the textual reference .ReactionPercentage passed to setViaPropRef.
	 */
	private static final String[] reactionPercentageRef = { "", "",
			"ReactionPercentage", "" };

	/**
	 * The query fields are final and built once per instance, then reused by every evaluate call
	 * against whatever page is passed in.
	 */
	private final ScalarValueQuery currentWeekKpiQuery;

	private final ScalarValueQuery lastWeekKpiQuery;

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-MODEL PEGAAES-DATA-TOPOFFENDERS-URGENCY CALCULATEREACTIONPERCENTAGE #20210617T022649.083 GMT",
			"PegaAES-Data-TopOffenders-Urgency CalculateReactionPercentage",
			"PegaAES", "09-01-01", "20210617T022649.083 GMT");

	public ra_model_pegaaes_data_topoffenders_urgency_calculatereactionpercentage_746480023(
			Loadtime loadtime) {
		super(ruleTracer, true);
		QueryBuilderFactory queryBuilderFactory = loadtime
				.get(QueryBuilderFactory.class);
		this.lastWeekKpiQuery = queryBuilderFactory.create()
				.scalarProperty("LastWeekKPIPerActionItem")
				.buildScalarValueQuery();
		this.currentWeekKpiQuery = queryBuilderFactory.create()
				.scalarProperty("CurrentWeekKPIPerActionItem")
				.buildScalarValueQuery();
	}

	protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
			ParameterPage params) {
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();
		RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(
				runtime, tracerInfo);
		try {
			// Requiring a positive last-week value keeps the division below from ever getting a
			// zero or negative divisor.
			if (super.evaluateExpression(runtime, ruleTracer, myStepPage,
					new EvaluateFunction<Boolean>() {
						public Boolean apply(ClipboardPage myStepPage) {
							return lastWeekKpiQuery.resolveToBigDecimal(tools,
									myStepPage, 'R').compareTo(BigDecimal.ZERO) > 0 ? true
									: false;
						}
					}, ".LastWeekKPIPerActionItem>0")) {
				try {
					actionProlog(runtime, "1",
							"When .LastWeekKPIPerActionItem>0", null, null,
							runtimeTraceContext);

					actionProlog(runtime, "1.1", "Set param.ReactionPercentage",
							null, null, runtimeTraceContext);

					// Result is 100 × (current − last) / last, rounded and formatted as text.
					// Example: last 40, current 50 gives 10/40 = 0.25, ×100 = 25, stored as "25".
					// The intermediate goes into the parameter so the branches below can read it
					// back.
					tools.putParamValue(
							"ReactionPercentage",
							'T',
							((BigDecimal) pega
									.resolveMethodCall(
											"round--(BigDecimal)",
											"round",
											null,
											null,
											new Object[] { BigDecimal
													.valueOf(100L)
													.multiply(
															(BigDecimal) pega
																	.resolveMethodCall(
																			"divide--(com.lanritec.ibm.icu.math.BigDec6479e0195f6b35f17f2ac30d103972d9",
																			"divide",
																			null,
																			null,
																			new Object[] {
																					this.currentWeekKpiQuery
																							.resolveToBigDecimal(
																									tools,
																									myStepPage,
																									'R')
																							.subtract(
																									this.lastWeekKpiQuery
																											.resolveToBigDecimal(
																													tools,
																													myStepPage,
																													'R')),
																					this.lastWeekKpiQuery
																							.resolveToBigDecimal(
																									tools,
																									myStepPage,
																									'R') })) }))
									.format(-1, -1));

					actionEpilog(runtime, "1.1", "Set param.ReactionPercentage",
							null, null, runtimeTraceContext);

					// The branches are exclusive and tested in order: above 999 first, then below
					// 0, then everything else. Example: last 10, current 200 gives 1900, which
					// takes the first branch.
					if (super
							.evaluateExpression(
									runtime,
									ruleTracer,
									myStepPage,
									new EvaluateFunction<Boolean>() {
										public Boolean apply(
												ClipboardPage myStepPage) {
											return ((Integer) pega
													.resolveMethodCall(
															"toInt--(String)",
															"toInt",
															null,
															null,
															new Object[] { tools
																	.getParamValue("ReactionPercentage") }))
													.intValue() > 999 ? true
													: false;
										}
									},
									"@toInt(param.ReactionPercentage) > 999")) {
						try {
							actionProlog(runtime, "1.2",
									"When @toInt(param.ReactionPercentage) > 999",
									null, null, runtimeTraceContext);

							actionProlog(runtime, "1.2.1",
									"Set .ReactionPercentage", null, null,
									runtimeTraceContext);

							// A value too large to show is replaced by the fixed text >999 instead
							// of the number.
							pega.setViaPropRef(".ReactionPercentage",
									reactionPercentageRef, myStepPage, ">999",
									"sTN", false, true);

							actionEpilog(runtime, "1.2.1",
									"Set .ReactionPercentage", null, null,
									runtimeTraceContext);
						} catch (Exception e) {
							runtimeTraceContext.setError(e);
							throw e;
						} finally {
							actionEpilog(runtime, "1.2",
									"When @toInt(param.ReactionPercentage) > 999",
									null, null, runtimeTraceContext);
						}
					} else if (super
							.evaluateExpression(
									runtime,
									ruleTracer,
									myStepPage,
									new EvaluateFunction<Boolean>() {
										public Boolean apply(
												ClipboardPage myStepPage) {
											return ((Integer) pega
													.resolveMethodCall(
															"toInt--(String)",
															"toInt",
															null,
															null,
															new Object[] { tools
																	.getParamValue("ReactionPercentage") }))
													.intValue() < 0 ? true
													: false;
										}
									},
									"@toInt(param.ReactionPercentage) < 0")) {
						try {
							actionProlog(runtime, "1.3",
									"Otherwise When @toInt(param.ReactionPercentage) < 0",
									null, null, runtimeTraceContext);

							actionProlog(runtime, "1.3.1",
									"Set .ReactionPercentage", null, null,
									runtimeTraceContext);

							// A negative result already carries its minus sign, so the parameter
							// text is copied unchanged, for example -20.
							pega.setViaPropRef(".ReactionPercentage",
									reactionPercentageRef, myStepPage,
									tools.getParamValue("ReactionPercentage"),
									"sTN", false, true);

							actionEpilog(runtime, "1.3.1",
									"Set .ReactionPercentage", null, null,
									runtimeTraceContext);
						} catch (Exception e) {
							runtimeTraceContext.setError(e);
							throw e;
						} finally {
							actionEpilog(runtime, "1.3",
									"Otherwise When @toInt(param.ReactionPercentage) < 0",
									null, null, runtimeTraceContext);
						}
					} else {
						try {
							actionProlog(runtime, "1.4", "Otherwise ", null,
									null, runtimeTraceContext);

							actionProlog(runtime, "1.4.1",
									"Set .ReactionPercentage", null, null,
									runtimeTraceContext);

							// Results from 0 to 999 get an explicit plus sign, so 25 becomes +25
							// and 0 becomes +0.
							pega.setViaPropRef(
									".ReactionPercentage",
									reactionPercentageRef,
									myStepPage,
									new StringBuilder().append("+")
											.append(tools
													.getParamValue("ReactionPercentage"))
											.toString(), "sTN", false, true);

							actionEpilog(runtime, "1.4.1",
									"Set .ReactionPercentage", null, null,
									runtimeTraceContext);
						} catch (Exception e) {
							runtimeTraceContext.setError(e);
							throw e;
						} finally {
							actionEpilog(runtime, "1.4", "Otherwise ", null,
									null, runtimeTraceContext);
						}
					}
				} catch (Exception e) {
					runtimeTraceContext.setError(e);
					throw e;
				} finally {
					// Closes the outer When trace entry in finally, so it is written whichever
					// inner branch ran or failed.
					actionEpilog(runtime, "1",
							"When .LastWeekKPIPerActionItem>0", null, null,
							runtimeTraceContext);
				}
			} else {
				try {
					actionProlog(runtime, "2", "Otherwise ", null, null,
							runtimeTraceContext);

					actionProlog(runtime, "2.1", "Set .ReactionPercentage",
							null, null, runtimeTraceContext);

					// Without a positive baseline there is no percentage, so the property is set
					// to empty text.
					pega.setViaPropRef(".ReactionPercentage",
							reactionPercentageRef, myStepPage, "", "sTN",
							false, true);

					actionEpilog(runtime, "2.1", "Set .ReactionPercentage",
							null, null, runtimeTraceContext);
				} catch (Exception e) {
					runtimeTraceContext.setError(e);
					throw e;
				} finally {
					actionEpilog(runtime, "2", "Otherwise ", null, null,
							runtimeTraceContext);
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
