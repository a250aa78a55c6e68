/*
 * Resets three recipient parameters to empty strings, then walks the result pages of a data page
 * looked up by the ClusterName parameter, and on each page runs three conditions whose trace
 * labels name SubscriptionName comparisons. When a condition holds, a nested condition on the
 * matching parameter picks one of two closures, and the string that closure computes against the
 * page becomes the new parameter value. The two scalar queries are built once in the constructor
 * and reach the closure classes through the static accessors. Every numbered step is wrapped in
 * actionProlog/actionEpilog calls that share one trace context, and each page is evaluated inside
 * its own pushed stack frame.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.PageIterator;

/**
 * The transform produces its output only as side effects on the parameter page, since evaluate
 * returns null.
 */
public class ra_model_pegaaes_data_alblogstats_getslarecipientsnew__1898898393 extends
		AbstractDataTransform {

	/**
	 * This query reads NotifyTo. It is final and built once per instance, so closures can reuse it
	 * for every page instead of rebuilding it.
	 */
	private final ScalarValueQuery scalarValueQuery_2;
	/**
	 * This query reads SubscriptionName. The closure classes reach it through access$0 rather than
	 * directly.
	 */
	private final ScalarValueQuery scalarValueQuery_1;

	/**
	 * One static tracer is shared by all instances. It is passed to super and to every
	 * evaluateExpression call, so the conditions trace under the same rule identity.
	 */
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-MODEL PEGAAES-DATA-ALBLOGSTATS GETSLARECIPIENTSNEW #20210617T022643.486 GMT",
			"PegaAES-Data-ALBLogStats GetSLARecipientsNew", "PegaAES",
			"09-01-01", "20210617T022643.486 GMT");

	/**
	 * The Loadtime is used only to obtain the QueryBuilderFactory. Both queries must be assigned
	 * here because the fields are final.
	 */
	public ra_model_pegaaes_data_alblogstats_getslarecipientsnew__1898898393(
			Loadtime loadtime) {
		super(ruleTracer, true);

		QueryBuilderFactory queryBuilderFactory = loadtime
				.get(QueryBuilderFactory.class);

		// Each create() call starts a separate builder, so the two queries do not share property
		// selections.
		scalarValueQuery_1 = queryBuilderFactory.create()
				.scalarProperty("SubscriptionName").buildScalarValueQuery();
		this.scalarValueQuery_2 = queryBuilderFactory.create()
				.scalarProperty("NotifyTo").buildScalarValueQuery();
	}

	/**
	 * Steps run in order 2, 3, 4, 5 and then 6. The loop in step 6 depends on the empty values set
	 * by steps 2 to 5, because its nested conditions read the same parameters.
	 */
	@Override
	protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
			ParameterPage params) {
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();
		// Nothing reassigns this variable, so every normal completion returns null.
		Object retVal = null;

		// One trace context records every prolog, epilog and error in this call, so nested steps
		// appear under their numbered parents.
		RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(
				runtime, tracerInfo);

		try {

				// SendEmailOfType is set to an empty string here and is not read again in this
				// method.
				actionProlog(runtime, "2", "Set param.SendEmailOfType", null,
						null, runtimeTraceContext);
				tools.putParamValue("SendEmailOfType", 'T', "");
				actionEpilog(runtime, "2", "Set param.SendEmailOfType", null,
						null, runtimeTraceContext);

				actionProlog(runtime, "3", "Set Param.FAILEDSLA_EmailRecipients",
						null, null, runtimeTraceContext);
				// The three recipient parameters are cleared before the loop, so a value left from
				// an earlier use of the parameter page cannot reach the per-page conditions.
				tools.putParamValue("FAILEDSLA_EmailRecipients", 'T', "");
				actionEpilog(runtime, "3", "Set Param.FAILEDSLA_EmailRecipients",
						null, null, runtimeTraceContext);

				actionProlog(runtime, "4", "Set Param.PASTSLA_EmailRecipients",
						null, null, runtimeTraceContext);
				tools.putParamValue("PASTSLA_EmailRecipients", 'T', "");
				actionEpilog(runtime, "4", "Set Param.PASTSLA_EmailRecipients",
						null, null, runtimeTraceContext);

				actionProlog(runtime, "5", "Set Param.DPSSLA_EmailRecipients",
						null, null, runtimeTraceContext);
				tools.putParamValue("DPSSLA_EmailRecipients", 'T', "");
				actionEpilog(runtime, "5", "Set Param.DPSSLA_EmailRecipients",
						null, null, runtimeTraceContext);

				// The loop below reassigns myStepPage, so the caller's step page is saved and
				// restored in the outer finally.
				ClipboardPage savedStepPage = myStepPage;

				// The data page is chosen by name plus the ClusterName parameter, and iteration
				// runs over its pxResults list. The lookup and getProperty run before the try, so
				// a failure here skips the step 6 prolog and epilog and goes straight to the outer
				// catch.
				PageIterator iterator = runtime.createIterator(pega
						.findDataPage("D_SLAReceipients", false, "ClusterName",
								tools.getParamValue("ClusterName")).getProperty(
						"pxResults"));
				try {
					// The counter is 1-based. On the third page, for example, loopOffset is 3 and
					// pyForEachCount becomes "3".
					int loopOffset = 0;
					actionProlog(runtime, "6",
							"For Each Page In D_SLAReceipients[ClusterName:param.ClusterName].pxResults",
							null, iterator.getSource(), runtimeTraceContext);
					while (iterator.hasNext()) {
						// indicate a new loop iteration, make pyForEachCount
						// available
						loopOffset++;
						// pyForEachCount is published before any condition runs, so closures
						// evaluated for this page can read the current position.
						pega.putParamValue("pyForEachCount", Integer
								.toString(loopOffset));
						// iterate, starting from the container page
						ClipboardPage currentPage = iterator.next();
						// sourcePage keeps the current result page for the nested value closures
						// and trace calls, while myStepPage is swapped and later restored.
						ClipboardPage sourcePage = currentPage;
						ClipboardPage prevPage = myStepPage;
						myStepPage = currentPage;
						PRStackFrame stackFrame = null;
						try {
							// A frame is pushed with the current result page as step page, so the
							// condition closures resolve relative properties against that page.
							stackFrame = pega.pushStackFrame("PegaAES-Data-Subscriptions", null,
									myStepPage, false, false);
							// The three subscription checks are separate if statements, not
							// else-if. All three are evaluated on every page, and more than one
							// branch may run if more than one is true.
							if (evaluateExpression(
									runtime,
									ruleTracer,
									myStepPage,
									new RaModelPegaaesDataAlblogstatsGetslarecipientsnew_1898898393Closure(this,tools),
									".SubscriptionName==PASTSLARequest")) {
								try {
									actionProlog(
											runtime,
											"6.1",
											"When .SubscriptionName==PASTSLARequest",
											sourcePage, myStepPage,
											runtimeTraceContext);

									// The nested condition picks which closure supplies the new
									// value. Step 6.1.3 runs when it is true, and the Otherwise
									// step 6.1.4 runs when it is false.
									if (evaluateExpression(
											runtime,
											ruleTracer,
											myStepPage,
											new RaModelPegaaesDataAlblogstatsGetslarecipientsnew_1898898393Closure2(this,tools),
											"Param.PASTSLA_EmailRecipients==")) {
										try {
											actionProlog(
													runtime,
													"6.1.3",
													"When Param.PASTSLA_EmailRecipients==",
													sourcePage, myStepPage,
													runtimeTraceContext);

											actionProlog(
													runtime,
													"6.1.3.1",
													"Set Param.PASTSLA_EmailRecipients",
													sourcePage, myStepPage,
													runtimeTraceContext);
											// evaluateWithPage runs the closure against
											// sourcePage, and the result is cast to String. A
											// non-String result would throw ClassCastException,
											// which the catch blocks record and rethrow.
											tools
													.putParamValue(
															"PASTSLA_EmailRecipients",
															'T',
															(String) pega
																	.evaluateWithPage(
																			sourcePage,
																			new RaModelPegaaesDataAlblogstatsGetslarecipientsnew_1898898393Closure3(this,tools)));
											actionEpilog(
													runtime,
													"6.1.3.1",
													"Set Param.PASTSLA_EmailRecipients",
													sourcePage, myStepPage,
													runtimeTraceContext);
										} catch (Exception e) {
											// The error is recorded on the trace context before
											// rethrowing, so the failing step is marked. The
											// finally block still emits the matching epilog.
											runtimeTraceContext.setError(e);
											throw e;
										} finally {
											// This epilog is in finally, so the 6.1.3 prolog is
											// always closed, even when the inner set step fails
											// before its own epilog.
											actionEpilog(
													runtime,
													"6.1.3",
													"When Param.PASTSLA_EmailRecipients==",
													sourcePage, myStepPage,
													runtimeTraceContext);
										}
									} else {
										try {
											actionProlog(
													runtime,
													"6.1.4",
													"Otherwise ",
													sourcePage, myStepPage,
													runtimeTraceContext);

											actionProlog(
													runtime,
													"6.1.4.1",
													"Set Param.PASTSLA_EmailRecipients",
													sourcePage, myStepPage,
													runtimeTraceContext);
											tools
													.putParamValue(
															"PASTSLA_EmailRecipients",
															'T',
															(String) pega
																	.evaluateWithPage(
																			sourcePage,
																			new RaModelPegaaesDataAlblogstatsGetslarecipientsnew_1898898393Closure4(this,tools)));
											actionEpilog(
													runtime,
													"6.1.4.1",
													"Set Param.PASTSLA_EmailRecipients",
													sourcePage, myStepPage,
													runtimeTraceContext);
										} catch (Exception e) {
											runtimeTraceContext.setError(e);
											throw e;
										} finally {
											actionEpilog(runtime, "6.1.4",
													"Otherwise ", sourcePage,
													myStepPage,
													runtimeTraceContext);
										}
									}
								} catch (Exception e) {
									runtimeTraceContext.setError(e);
									throw e;
								} finally {
									actionEpilog(runtime, "6.1",
											"When .SubscriptionName==PASTSLARequest",
											sourcePage, myStepPage,
											runtimeTraceContext);
								}
							}

							// The FAILEDSLA check repeats the PASTSLA pattern with its own step
							// numbers (6.2 and below) and its own closures.
							if (evaluateExpression(
									runtime,
									ruleTracer,
									myStepPage,
									new RaModelPegaaesDataAlblogstatsGetslarecipientsnew_1898898393Closure5(this,tools),
									".SubscriptionName==FAILEDSLARequest")) {
								try {
									actionProlog(
											runtime,
											"6.2",
											"When .SubscriptionName==FAILEDSLARequest",
											sourcePage, myStepPage,
											runtimeTraceContext);

									// This nested condition reads FAILEDSLA_EmailRecipients, which
									// step 3 cleared and earlier matching pages may have set.
									if (evaluateExpression(
											runtime,
											ruleTracer,
											myStepPage,
											new RaModelPegaaesDataAlblogstatsGetslarecipientsnew_1898898393Closure6(this,tools),
											"Param.FAILEDSLA_EmailRecipients==")) {
										try {
											actionProlog(
													runtime,
													"6.2.3",
													"When Param.FAILEDSLA_EmailRecipients==",
													sourcePage, myStepPage,
													runtimeTraceContext);

											actionProlog(
													runtime,
													"6.2.3.1",
													"Set Param.FAILEDSLA_EmailRecipients",
													sourcePage, myStepPage,
													runtimeTraceContext);
											tools
													.putParamValue(
															"FAILEDSLA_EmailRecipients",
															'T',
															(String) pega
																	.evaluateWithPage(
																			sourcePage,
																			new RaModelPegaaesDataAlblogstatsGetslarecipientsnew_1898898393Closure7(this,tools)));
											actionEpilog(
													runtime,
													"6.2.3.1",
													"Set Param.FAILEDSLA_EmailRecipients",
													sourcePage, myStepPage,
													runtimeTraceContext);
										} catch (Exception e) {
											runtimeTraceContext.setError(e);
											throw e;
										} finally {
											actionEpilog(
													runtime,
													"6.2.3",
													"When Param.FAILEDSLA_EmailRecipients==",
													sourcePage, myStepPage,
													runtimeTraceContext);
										}
									} else {
										try {
											actionProlog(
													runtime,
													"6.2.4",
													"Otherwise ",
													sourcePage, myStepPage,
													runtimeTraceContext);

											actionProlog(
													runtime,
													"6.2.4.1",
													"Set Param.FAILEDSLA_EmailRecipients",
													sourcePage, myStepPage,
													runtimeTraceContext);
											// This write replaces the parameter with the closure's
											// result; the method does not append to it here.
											tools
													.putParamValue(
															"FAILEDSLA_EmailRecipients",
															'T',
															(String) pega
																	.evaluateWithPage(
																			sourcePage,
																			new RaModelPegaaesDataAlblogstatsGetslarecipientsnew_1898898393Closure8(this,tools)));
											actionEpilog(
													runtime,
													"6.2.4.1",
													"Set Param.FAILEDSLA_EmailRecipients",
													sourcePage, myStepPage,
													runtimeTraceContext);
										} catch (Exception e) {
											runtimeTraceContext.setError(e);
											throw e;
										} finally {
											actionEpilog(runtime, "6.2.4",
													"Otherwise ", sourcePage,
													myStepPage,
													runtimeTraceContext);
										}
									}
								} catch (Exception e) {
									runtimeTraceContext.setError(e);
									throw e;
								} finally {
									actionEpilog(runtime, "6.2",
											"When .SubscriptionName==FAILEDSLARequest",
											sourcePage, myStepPage,
											runtimeTraceContext);
								}
							}

							// The DPSSLA check numbers its nested steps 6.3.2 and 6.3.3, unlike
							// the .3 and .4 used by the two blocks above.
							if (evaluateExpression(
									runtime,
									ruleTracer,
									myStepPage,
									new RaModelPegaaesDataAlblogstatsGetslarecipientsnew_1898898393Closure9(this,tools),
									".SubscriptionName==DPSSLARequest")) {
								try {
									actionProlog(runtime, "6.3",
											"When .SubscriptionName==DPSSLARequest",
											sourcePage, myStepPage,
											runtimeTraceContext);

									if (evaluateExpression(
											runtime,
											ruleTracer,
											myStepPage,
											new RaModelPegaaesDataAlblogstatsGetslarecipientsnew_1898898393Closure10(this,tools),
											"Param.DPSSLA_EmailRecipients==")) {
										try {
											actionProlog(
													runtime,
													"6.3.2",
													"When Param.DPSSLA_EmailRecipients==",
													sourcePage, myStepPage,
													runtimeTraceContext);

											actionProlog(
													runtime,
													"6.3.2.1",
													"Set Param.DPSSLA_EmailRecipients",
													sourcePage, myStepPage,
													runtimeTraceContext);
											// Each value closure receives this instance and tools,
											// so it can reach the scalar queries through the
											// static accessors.
											tools
													.putParamValue(
															"DPSSLA_EmailRecipients",
															'T',
															(String) pega
																	.evaluateWithPage(
																			sourcePage,
																			new RaModelPegaaesDataAlblogstatsGetslarecipientsnew_1898898393Closure11(this,tools)));
											actionEpilog(
													runtime,
													"6.3.2.1",
													"Set Param.DPSSLA_EmailRecipients",
													sourcePage, myStepPage,
													runtimeTraceContext);
										} catch (Exception e) {
											runtimeTraceContext.setError(e);
											throw e;
										} finally {
											actionEpilog(
													runtime,
													"6.3.2",
													"When Param.DPSSLA_EmailRecipients==",
													sourcePage, myStepPage,
													runtimeTraceContext);
										}
									} else {
										try {
											actionProlog(
													runtime,
													"6.3.3",
													"Otherwise ",
													sourcePage, myStepPage,
													runtimeTraceContext);

											actionProlog(
													runtime,
													"6.3.3.1",
													"Set Param.DPSSLA_EmailRecipients",
													sourcePage, myStepPage,
													runtimeTraceContext);
											tools
													.putParamValue(
															"DPSSLA_EmailRecipients",
															'T',
															(String) pega
																	.evaluateWithPage(
																			sourcePage,
																			new RaModelPegaaesDataAlblogstatsGetslarecipientsnew_1898898393Closure12(this,tools)));
											actionEpilog(
													runtime,
													"6.3.3.1",
													"Set Param.DPSSLA_EmailRecipients",
													sourcePage, myStepPage,
													runtimeTraceContext);
										} catch (Exception e) {
											runtimeTraceContext.setError(e);
											throw e;
										} finally {
											actionEpilog(runtime, "6.3.3",
													"Otherwise ", sourcePage,
													myStepPage,
													runtimeTraceContext);
										}
									}
								} catch (Exception e) {
									runtimeTraceContext.setError(e);
									throw e;
								} finally {
									actionEpilog(runtime, "6.3",
											"When .SubscriptionName==DPSSLARequest",
											sourcePage, myStepPage,
											runtimeTraceContext);
								}
							}
						} catch (Exception e) {
							// Errors from any of the three blocks pass through here to the
							// loop-level catch, which records the error and rethrows it again.
							runtimeTraceContext.setError(e);
							throw e;
						} finally {
							// The frame is popped in finally, so a failure on one page still
							// unwinds the stack before the exception leaves the loop.
							pega.popStackFrameAndReturnStepPage(stackFrame);
							// The step page is restored to the value it held before this
							// iteration, so the next page starts from the same container page.
							myStepPage = prevPage;

						}
					}
				} catch (Exception e) {
					runtimeTraceContext.setError(e);
					throw e;
				} finally {
					// The step 6 epilog runs even when the loop fails, which pairs it with the
					// prolog emitted before the first page.
					actionEpilog(
							runtime,
							"6",
							"For Each Page In D_SLAReceipients[ClusterName:param.ClusterName].pxResults",
							null, iterator.getSource(), runtimeTraceContext);
					// The caller's step page is restored after the loop, whether it ended normally
					// or by exception.
					myStepPage = savedStepPage;
				}
		} catch (Exception e) {
			// Only the failure path calls traceActionEnd here, before the exception propagates to
			// the caller.
			runtimeTraceContext.setError(e);
			traceActionEnd(runtime, runtimeTraceContext);
			throw e;
		}

		return retVal;
	}

	// accessors for the SubscriptionName / NotifyTo queries used by the closure classes
	static ScalarValueQuery access$0(ra_model_pegaaes_data_alblogstats_getslarecipientsnew__1898898393 transform) {
		// Static accessors let separate closure classes read the private final query fields, given
		// the transform instance they were constructed with.
		return transform.scalarValueQuery_1;
	}

	static ScalarValueQuery access$1(ra_model_pegaaes_data_alblogstats_getslarecipientsnew__1898898393 transform) {
		// This accessor returns the NotifyTo query.
		return transform.scalarValueQuery_2;
	}
}
