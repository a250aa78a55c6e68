/*
 * Fills three summary metrics on the primary page from two report result lists, then labels a
 * timeline on the step page. The first loop copies values from the first page of
 * CDHAggregateReportPg.pxResults into AggregateValue, RecordsTotal and ProcessingTime. The second
 * loop adds the first page of CDHAggregateSnapshotReportPg.pxResults onto those same three
 * properties, so it has to run after the first. Both loops read through scalar queries built once
 * in the constructor. Finally, TimeLineHeader and TimeLineYaxisLabel are both set to the literal
 * Events.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executionengine.runtime.PageIterator;

public class ra_model_pegaaes_data_cdhsnapshot_aggregate_mapstreameventaggregates__366006639 extends com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform {

	//
	// Primitive Property References. 
	//

	private final static String[] timeLineYaxisLabelRef = { "", "", "TimeLineYaxisLabel", "" };
	/**
	 * Each ref array is passed to setViaPropRef together with its dotted property name; the five
	 * arrays cover every property this transform writes.
	 */
	private final static String[] timeLineHeaderRef = { "", "", "TimeLineHeader", "" };
	private final static String[] processingTimeRef = { "", "", "ProcessingTime", "" };
	private final static String[] recordsTotalRef = { "", "", "RecordsTotal", "" };
	private final static String[] aggregateValueRef = { "", "", "AggregateValue", "" };

	//
	// Query declarations
	//
	private final com.lanritec.platform.clipboard.query.ScalarValueQuery summaryValueFirstQuery;
	private final com.lanritec.platform.clipboard.query.ScalarValueQuery processingTimeQuery;
	private final com.lanritec.platform.clipboard.query.ScalarValueQuery recordsTotalQuery;
	private final com.lanritec.platform.clipboard.query.ScalarValueQuery aggregateValueQuery;
	private final com.lanritec.platform.clipboard.query.ScalarValueQuery summaryValueSecondQuery;

	/**
	 * Passed to the superclass constructor and to every evaluateExpression call, so all trace
	 * output of this transform shares this one descriptor.
	 */
	private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo(
			"RULE-OBJ-MODEL PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE MAPSTREAMEVENTAGGREGATES #20210624T083816.189 GMT", //$NON-NLS-1$
			"PegaAES-Data-CDHSnapshot-Aggregate MapStreamEventAggregates", "CDHMetrics_20200814T132934378",
			"01-01-15", "20210701T092528.928 GMT");

	public ra_model_pegaaes_data_cdhsnapshot_aggregate_mapstreameventaggregates__366006639(
			final com.lanritec.platform.executionengine.runtime.Loadtime runtimeLoadtime) {
		super(ruleTracer, true);

		//
		// Constructs query objects.
		//
		final com.lanritec.platform.clipboard.query.QueryBuilderFactory queryBuilderFactory = runtimeLoadtime
				.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
		// Each query is built once per instance and reused on every evaluate call. The two
		// pySummaryValue queries read entries 1 and 2 of that list on whatever page they are
		// resolved against, and the other three read single properties.
		summaryValueFirstQuery = queryBuilderFactory.create().scalarList("pySummaryValue", 1).buildScalarValueQuery(); //$NON-NLS-1$
		summaryValueSecondQuery = queryBuilderFactory.create().scalarList("pySummaryValue", 2).buildScalarValueQuery(); //$NON-NLS-1$
		// These three queries are resolved against the primary page in the second loop, which is
		// how the snapshot values are added to what the first loop stored.
		aggregateValueQuery = queryBuilderFactory.create().scalarProperty("AggregateValue").buildScalarValueQuery(); //$NON-NLS-1$
		recordsTotalQuery = queryBuilderFactory.create().scalarProperty("RecordsTotal").buildScalarValueQuery(); //$NON-NLS-1$
		processingTimeQuery = queryBuilderFactory.create().scalarProperty("ProcessingTime").buildScalarValueQuery(); //$NON-NLS-1$
	}

	protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime,
			com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage, final com.lanritec.belvarex.pub.runtime.ParameterPage params) {

		com.lanritec.belvarex.priv.PegaAPI pega = runtime.getPega();
		final com.lanritec.belvarex.pub.runtime.PublicAPI tools = runtime.getTools();

		// One trace context covers the whole run; every prolog/epilog pair and every catch below
		// reports into it.
		RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
		try {
			/*******************************************************************
			* For Each Page In CDHAggregateReportPg.pxResults
			*******************************************************************/

			com.lanritec.belvarex.pub.clipboard.ClipboardPage sourcePage1;
			{
				// Iterates the pxResults list of the named page. The incoming step page is saved
				// in sourcePage0 so that the finally block can put it back after the loop, however
				// the loop ends.
				final PageIterator iter2 = runtime
						.createIterator(pega.findPageWithException("CDHAggregateReportPg", null).getProperty("pxResults"));//$NON-NLS-1$ //$NON-NLS-2$

				final ClipboardPage sourcePage0 = myStepPage;

				try {
					// c2 counts pages from 1 and is published as the pyForEachCount parameter
					// before each page is handled; the When test below reads it back.
					int c2 = 0;
					actionProlog(runtime, "1", "For Each Page In CDHAggregateReportPg.pxResults", null, iter2.getSource(),
							runtimeTraceContext);
					while (iter2.hasNext()) {
						c2++;
						pega.putParamValue("pyForEachCount", java.lang.Integer.toString(c2));

						sourcePage1 = iter2.next();

						// For the body, the step page is switched to the current result page and a
						// stack frame is pushed on it. The finally block pops the frame and then
						// restores the saved page, discarding what the pop returns.
						final com.lanritec.belvarex.pub.clipboard.ClipboardPage __prevStep0 = myStepPage;
						myStepPage = sourcePage1;
						com.lanritec.belvarex.pub.context.PRStackFrame __fr1 = null;
						try {
							__fr1 = pega.pushStackFrame("@baseclass", null, myStepPage, false, false); //$NON-NLS-1$
							// Only the first page passes this test, so later pages are visited but
							// change nothing. With an empty list, this loop sets no values at all.
							// The expression text is passed along for tracing only.
							if (super.evaluateExpression(runtime, ruleTracer, myStepPage,
									new EvaluateFunction<Boolean>() {

										public Boolean apply(final com.lanritec.belvarex.pub.clipboard.ClipboardPage thisPage) {

											if (tools.getParamAsInteger('T', "pyForEachCount") == 1) {
												return true;
											}

											return false;
										}
									}, "Param.pyForEachCount==1")) { //$NON-NLS-1$

								/*******************************************************************
								* When Param.pyForEachCount==1
								*******************************************************************/
								try {
									// Each step is bracketed by actionProlog and actionEpilog with
									// its trace id. The When block's epilog sits in a finally, so
									// that trace step closes even when a Set throws.
									actionProlog(runtime, "1.1", "When Param.pyForEachCount==1", sourcePage1, myStepPage,
											runtimeTraceContext);

									{
										/*******************************************************************
										* Set Primary.AggregateValue
										*******************************************************************/
										{
											actionProlog(runtime, "1.1.1", "Set Primary.AggregateValue", sourcePage1,
													myStepPage, runtimeTraceContext);

											// Writes to the primary page, not the step page. The
											// lambda's own myStepPage parameter shadows the outer
											// one and is the result page handed to
											// evaluateWithPage, so entry 1 of pySummaryValue is
											// read from that result page and passed through the
											// round method.
											pega.setViaPropRef(".AggregateValue", aggregateValueRef, tools.getPrimaryPage(), //$NON-NLS-1$
													pega.evaluateWithPage(sourcePage1,
															new EvaluateFunction<BigDecimal>() {
														@Override
														public BigDecimal apply(final ClipboardPage myStepPage) {
															return (BigDecimal) pega.resolveMethodCall(
																	"round--(BigDecimal)", "round", null, null, //$NON-NLS-1$
																	new Object[] { summaryValueFirstQuery
																			.resolveToBigDecimal(tools, myStepPage, 'R') });
														}
													}),
													"sRN", false, true);

											actionEpilog(runtime, "1.1.1", "Set Primary.AggregateValue", sourcePage1,
													myStepPage, runtimeTraceContext);
										}
									}
									{
										/*******************************************************************
										* Set Primary.RecordsTotal
										*******************************************************************/
										{
											actionProlog(runtime, "1.1.2", "Set Primary.RecordsTotal", sourcePage1,
													myStepPage, runtimeTraceContext);

											// Reads the same pySummaryValue entry 1 as
											// AggregateValue, so after this loop both properties
											// hold the same rounded value.
											pega.setViaPropRef(".RecordsTotal", recordsTotalRef, tools.getPrimaryPage(), //$NON-NLS-1$
													pega.evaluateWithPage(sourcePage1,
															new EvaluateFunction<BigDecimal>() {
														@Override
														public BigDecimal apply(final ClipboardPage myStepPage) {
															return (BigDecimal) pega.resolveMethodCall(
																	"round--(BigDecimal)", "round", null, null, //$NON-NLS-1$
																	new Object[] { summaryValueFirstQuery
																			.resolveToBigDecimal(tools, myStepPage, 'R') });
														}
													}),
													"sRN", false, true);

											actionEpilog(runtime, "1.1.2", "Set Primary.RecordsTotal", sourcePage1,
													myStepPage, runtimeTraceContext);
										}
									}
									{
										/*******************************************************************
										* Set Primary.ProcessingTime
										*******************************************************************/
										{
											actionProlog(runtime, "1.1.3", "Set Primary.ProcessingTime", sourcePage1,
													myStepPage, runtimeTraceContext);

											// Entry 2 of pySummaryValue is stored without going
											// through round, so any fractional part is kept.
											pega.setViaPropRef(".ProcessingTime", processingTimeRef, tools.getPrimaryPage(), //$NON-NLS-1$
													pega.evaluateWithPage(sourcePage1,
															new EvaluateFunction<BigDecimal>() {
														@Override
														public BigDecimal apply(final ClipboardPage myStepPage) {
															return summaryValueSecondQuery.resolveToBigDecimal(tools,
																	myStepPage, 'R');
														}
													}),
													"sRN", false, true);

											actionEpilog(runtime, "1.1.3", "Set Primary.ProcessingTime", sourcePage1,
													myStepPage, runtimeTraceContext);
										}
									}
								} catch (Exception __e) {
									// At each nesting level, the error is recorded on the trace
									// context and the exception is rethrown unchanged.
									runtimeTraceContext.setError(__e);
									throw __e;
								} finally {
									actionEpilog(runtime, "1.1", "When Param.pyForEachCount==1", sourcePage1, myStepPage,
											runtimeTraceContext);
								}
							}
						} catch (Exception __e) {
							runtimeTraceContext.setError(__e);
							throw __e;
						} finally {
							myStepPage = pega.popStackFrameAndReturnStepPage(__fr1);
							myStepPage = __prevStep0;
						}
					}
				} catch (Exception __e) {
					runtimeTraceContext.setError(__e);
					throw __e;
				} finally {
					myStepPage = sourcePage0;
					actionEpilog(runtime, "1", "For Each Page In CDHAggregateReportPg.pxResults", null, iter2.getSource(),
							runtimeTraceContext);
				}
			}

			/*******************************************************************
			* For Each Page In CDHAggregateSnapshotReportPg.pxResults
			*******************************************************************/

			com.lanritec.belvarex.pub.clipboard.ClipboardPage sourcePage2;
			{
				// Same structure as the first loop, now over the snapshot results; this lookup
				// passes Code-Pega-List where the first passed null. The counter c7 starts again
				// from 0, so the first snapshot page also sees pyForEachCount equal to 1.
				final PageIterator iter7 = runtime.createIterator(
						pega.findPageWithException("CDHAggregateSnapshotReportPg", "Code-Pega-List").getProperty("pxResults"));//$NON-NLS-1$ //$NON-NLS-2$

				final ClipboardPage sourcePage0 = myStepPage;

				try {
					int c7 = 0;
					actionProlog(runtime, "2", "For Each Page In CDHAggregateSnapshotReportPg.pxResults", null,
							iter7.getSource(), runtimeTraceContext);
					while (iter7.hasNext()) {
						c7++;
						pega.putParamValue("pyForEachCount", java.lang.Integer.toString(c7));

						sourcePage2 = iter7.next();

						final com.lanritec.belvarex.pub.clipboard.ClipboardPage __prevStep0 = myStepPage;
						myStepPage = sourcePage2;
						com.lanritec.belvarex.pub.context.PRStackFrame __fr1 = null;
						try {
							__fr1 = pega.pushStackFrame("@baseclass", null, myStepPage, false, false); //$NON-NLS-1$
							if (super.evaluateExpression(runtime, ruleTracer, myStepPage,
									new EvaluateFunction<Boolean>() {

										public Boolean apply(final com.lanritec.belvarex.pub.clipboard.ClipboardPage thisPage) {

											if (tools.getParamAsInteger('T', "pyForEachCount") == 1) {
												return true;
											}

											return false;
										}
									}, "Param.pyForEachCount==1")) { //$NON-NLS-1$

								/*******************************************************************
								* When Param.pyForEachCount==1
								*******************************************************************/
								try {
									actionProlog(runtime, "2.1", "When Param.pyForEachCount==1", sourcePage2, myStepPage,
											runtimeTraceContext);

									{
										/*******************************************************************
										* Set Primary.AggregateValue
										*******************************************************************/
										{
											actionProlog(runtime, "2.1.1", "Set Primary.AggregateValue", sourcePage2,
													myStepPage, runtimeTraceContext);

											// Accumulates: the AggregateValue already on the
											// primary page (set by the first loop) plus
											// pySummaryValue entry 1 of the first snapshot page,
											// then rounded. For example, a stored 10 plus a page
											// value of 5 goes to round as 15. If the first loop
											// found no pages, the sum starts from whatever the
											// primary page already held.
											pega.setViaPropRef(".AggregateValue", aggregateValueRef, tools.getPrimaryPage(), //$NON-NLS-1$
													pega.evaluateWithPage(sourcePage2,
															new EvaluateFunction<BigDecimal>() {
														@Override
														public BigDecimal apply(final ClipboardPage myStepPage) {
															return (BigDecimal) pega.resolveMethodCall(
																	"round--(BigDecimal)", "round", null, null, //$NON-NLS-1$
																	new Object[] {
																			aggregateValueQuery.resolveToBigDecimal(tools,
																					tools.getPrimaryPage(), 'R').add(
																							summaryValueFirstQuery
																									.resolveToBigDecimal(
																											tools,
																											myStepPage,
																											'R')) });
														}
													}),
													"sRN", false, true);

											actionEpilog(runtime, "2.1.1", "Set Primary.AggregateValue", sourcePage2,
													myStepPage, runtimeTraceContext);
										}
									}
									{
										/*******************************************************************
										* Set Primary.RecordsTotal
										*******************************************************************/
										{
											actionProlog(runtime, "2.1.2", "Set Primary.RecordsTotal", sourcePage2,
													myStepPage, runtimeTraceContext);

											// Same accumulation for RecordsTotal, again adding
											// entry 1 of pySummaryValue from the snapshot page
											// before rounding.
											pega.setViaPropRef(".RecordsTotal", recordsTotalRef, tools.getPrimaryPage(), //$NON-NLS-1$
													pega.evaluateWithPage(sourcePage2,
															new EvaluateFunction<BigDecimal>() {
														@Override
														public BigDecimal apply(final ClipboardPage myStepPage) {
															return (BigDecimal) pega.resolveMethodCall(
																	"round--(BigDecimal)", "round", null, null, //$NON-NLS-1$
																	new Object[] {
																			recordsTotalQuery.resolveToBigDecimal(tools,
																					tools.getPrimaryPage(), 'R').add(
																							summaryValueFirstQuery
																									.resolveToBigDecimal(
																											tools,
																											myStepPage,
																											'R')) });
														}
													}),
													"sRN", false, true);

											actionEpilog(runtime, "2.1.2", "Set Primary.RecordsTotal", sourcePage2,
													myStepPage, runtimeTraceContext);
										}
									}
									{
										/*******************************************************************
										* Set Primary.ProcessingTime
										*******************************************************************/
										{
											actionProlog(runtime, "2.1.3", "Set Primary.ProcessingTime", sourcePage2,
													myStepPage, runtimeTraceContext);

											// ProcessingTime adds entry 2 with no rounding: a
											// stored 3.5 plus a page value of 1.25 becomes 4.75.
											pega.setViaPropRef(".ProcessingTime", processingTimeRef, tools.getPrimaryPage(), //$NON-NLS-1$
													pega.evaluateWithPage(sourcePage2,
															new EvaluateFunction<BigDecimal>() {
														@Override
														public BigDecimal apply(final ClipboardPage myStepPage) {
															return processingTimeQuery
																	.resolveToBigDecimal(tools, tools.getPrimaryPage(),
																			'R')
																	.add(summaryValueSecondQuery.resolveToBigDecimal(
																			tools, myStepPage, 'R'));
														}
													}),
													"sRN", false, true);

											actionEpilog(runtime, "2.1.3", "Set Primary.ProcessingTime", sourcePage2,
													myStepPage, runtimeTraceContext);
										}
									}
								} catch (Exception __e) {
									runtimeTraceContext.setError(__e);
									throw __e;
								} finally {
									actionEpilog(runtime, "2.1", "When Param.pyForEachCount==1", sourcePage2, myStepPage,
											runtimeTraceContext);
								}
							}
						} catch (Exception __e) {
							runtimeTraceContext.setError(__e);
							throw __e;
						} finally {
							myStepPage = pega.popStackFrameAndReturnStepPage(__fr1);
							myStepPage = __prevStep0;
						}
					}
				} catch (Exception __e) {
					runtimeTraceContext.setError(__e);
					throw __e;
				} finally {
					myStepPage = sourcePage0;
					actionEpilog(runtime, "2", "For Each Page In CDHAggregateSnapshotReportPg.pxResults", null,
							iter7.getSource(), runtimeTraceContext);
				}
			}

			/*******************************************************************
			* Set .TimeLineHeader
			*******************************************************************/
			{
				// Runs after both loops have restored myStepPage, so these two labels go to the
				// page the transform was invoked on. The code addresses that page separately from
				// the primary page written above.
				actionProlog(runtime, "4", "Set .TimeLineHeader", null, null, runtimeTraceContext);

				pega.setViaPropRef(".TimeLineHeader", timeLineHeaderRef, myStepPage, "Events", "sTN", false, true);//$NON-NLS-1$ //$NON-NLS-2$

				actionEpilog(runtime, "4", "Set .TimeLineHeader", null, null, runtimeTraceContext);
			}

			/*******************************************************************
			* Set .TimeLineYaxisLabel
			*******************************************************************/
			{
				actionProlog(runtime, "5", "Set .TimeLineYaxisLabel", null, null, runtimeTraceContext);

				// Receives the same literal Events as TimeLineHeader.
				pega.setViaPropRef(".TimeLineYaxisLabel", timeLineYaxisLabelRef, myStepPage, "Events", "sTN", false, true);//$NON-NLS-1$ //$NON-NLS-2$

				actionEpilog(runtime, "5", "Set .TimeLineYaxisLabel", null, null, runtimeTraceContext);
			}

			// Results leave only through the page writes above; evaluate itself returns null.
			return null;

		} catch (Exception __exception) {
			// On any failure, the error is recorded, the trace action is ended here, and the
			// exception is rethrown to the caller.
			runtimeTraceContext.setError(__exception);
			traceActionEnd(runtime, runtimeTraceContext);
			throw __exception;
		}
	}
}
