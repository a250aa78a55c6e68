/*
 * Flags the top five reliability action items of a categorized scorecard snapshot by building a
 * temporary list, sorting it and marking the leading rows. perform clears the Reliabilities page,
 * then walks CategorizedScorecard.Categories. Through forEach_1, forEach_3, when_1 and when_2 it
 * appends one pxResults row per qualifying action item, holding its CurrentWeekOccurrences and its
 * category and item positions. It then sorts pxResults on CurrentWeekOccurrences and walks the
 * rows through forEach_2 and when_3, which set IsTOP5Reliability on the scorecard entries behind
 * rows 1 to 5; finally it removes Reliabilities again. The steps share state through named
 * parameters (pyForEachCount, pyCategory, pyLabel, categorycount, actioncount), the scoped TARGET
 * and SOURCE contexts, and the myStepPage field.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The constructor and cleanForReuse bind the context, and perform runs the numbered steps. The
 * private step methods return CODE_CONTINUE, CODE_EXIT_ITERATION or CODE_EXIT_MODEL, which tells
 * the loops that call them whether to go on, break or return from perform.
 */
public class ra_model_setreliabilityflag_5cce212c8cd93c28c1dde1dd47261e36
		extends AbstractModel
		implements Activity,
			FUASupport,
			FUAReusable,
			MetadataAvail {
	/**
	 * Logger named after the rule; it records sort failures and errors thrown while evaluating
	 * when expressions.
	 */
	private static final LogHelper oLog = new LogHelper(
			"Rule_Obj_Model.SetReliabilityFlag.PegaAES_Data_Scorecard_Snapshot.Model");

	public ra_model_setreliabilityflag_5cce212c8cd93c28c1dde1dd47261e36(
			PegaAPI aContext) {
		// Uses the same reset as reuse does, so a new instance and a reused one start in the same
		// state.
		cleanForReuse(aContext);
	}

	@Override
	public void perform() {
		HashStringMap modelKeys = new HashStringMap();
		modelKeys.putString("pxObjClass", "Rule-Obj-Model");
		RuleTraceInfo ti = ruleTraceInfo;
		// modelProlog opens tracing for this run; the matching modelEpilog sits in the finally at
		// the end, so it runs even when a step throws.
		pega.modelProlog(ti);
		// Data transform tracing is switched on if any one of the four begin or end events is
		// enabled for this rule.
		setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin",
				ti)
				|| pega.isTraceEnabled("Data Transform End", ti)
				|| pega.isTraceEnabled("Action Begin", ti)
				|| pega.isTraceEnabled("Action End", ti));
		// myStepPage starts as the caller's step page and is set back to it after each step that
		// moves it.
		myStepPage = tools.getStepPage();
		try {
			// actionProlog and actionEpilog bracket each numbered step for tracing; the number and
			// label passed to them identify the step.
			actionProlog(ti, "1", "Remove Reliabilities", null,
					null);
			// Step 1 drops any Reliabilities page that already exists, so that the rows appended
			// later are only this run's. An embedded page is removed by removing its parent
			// property, a top-level page removes itself, and if none is found nothing happens.
			myStepPage = tools.findPage("Reliabilities");

			if (myStepPage != null)
				if (myStepPage.getParentProperty() != null)
					myStepPage.getParentProperty()
							.removeFromClipboard();
				else
					myStepPage.removeFromClipboard();

			myStepPage = tools.getStepPage();

			actionEpilog(ti, "1", "Remove Reliabilities", null,
					null);

			ClipboardProperty py_CategoriesProperty = null;
			// getIfPresent yields null when Categories is absent, which skips the loop below while
			// still tracing the step.
			ClipboardProperty py_Categories = pega
					.findPageWithException(
							"CategorizedScorecard",
							"PegaAES-Data-Scorecard-Snapshot")
					.getIfPresent("Categories");
			py_CategoriesProperty = py_Categories;

			actionProlog(ti, "2", "For Each Page In", null,
					py_Categories);

			if (py_CategoriesProperty != null) {
				Iterator it = py_CategoriesProperty.iterator();
				// 1-based position of the current category; it is written to param.pyForEachCount
				// before each call so that forEach_1 can store it as param.pyCategory.
				int pyForEachCount = 1;

				// --- For Each Page with While Loop
				while (it.hasNext()) {
					tools.putParamValue("pyForEachCount",
							Integer.toString(pyForEachCount));

					// Each element is a property whose page value is the category page used for
					// both scoped contexts.
					ClipboardProperty _cp = (ClipboardProperty) (it
							.next());
					ClipboardPage _cpp = _cp.getPageValue();

					int forEachFlowReturnCode = CODE_CONTINUE;

					// --- create scoped contexts
					boolean pushedTARGETContext = false;
					boolean pushedSOURCEContext = false;
					try {
						ClipboardPage TARGETContext = null;

						TARGETContext = _cpp;
						// TARGET and SOURCE both point at the current category page, so reads and
						// writes inside forEach_1 start from it.
						pushedTARGETContext = pega
								.pushScopedStepContext(
										"TARGET",
										"CategorizedScorecard.Categories(<CURRENT>)",
										TARGETContext);

						ClipboardPage SOURCEContext = null;

						SOURCEContext = _cpp;
						pushedSOURCEContext = pega
								.pushScopedStepContext(
										"SOURCE",
										"CategorizedScorecard.Categories(<CURRENT>)",
										SOURCEContext);

						// CODE_EXIT_ITERATION breaks out of the loop and CODE_EXIT_MODEL ends
						// perform after tracing; any other code moves on to the next category.
						forEachFlowReturnCode = forEach_1(
								pyForEachCount,
								py_CategoriesProperty.getReference(),
								ti);

						if (forEachFlowReturnCode == CODE_EXIT_ITERATION) { // --- Exit Loop
							break;
						}
						if (forEachFlowReturnCode == CODE_EXIT_MODEL) { // --- Return From Data Transform
							traceActionEnd(ti,
									"Exit Data Transform", null);
							return;
						}
					}
					//--- pop scoped contexts
					finally {
						// A context is popped only if its push reported success, so a failed push
						// never pops a context owned by an outer step; this finally also runs on
						// break, return and exceptions.
						if (pushedTARGETContext)
							pega.popScopedStepContext("TARGET");

						if (pushedSOURCEContext)
							pega.popScopedStepContext("SOURCE");

					}

					pyForEachCount++;
				}
			}

			actionEpilog(ti, "2", "For Each Page In", null,
					py_Categories);

			ClipboardProperty py_ReliabilitiesProperty = null;
			// Step 4 orders the rows appended during step 2, so that step 6 meets them in
			// CurrentWeekOccurrences order.
			ClipboardProperty py_Reliabilities = pega
					.findPageWithException("Reliabilities",
							"Code-Pega-List")
					.getProperty("pxResults");

			py_ReliabilitiesProperty = py_Reliabilities;

			// With Action Begin tracing on, the prolog also receives a closure built from this
			// instance; otherwise the plain overload is used.
			if (!pega.isTraceEnabled("Action Begin", ti)) {
				actionProlog(ti, "4", "Sort", null,
						py_ReliabilitiesProperty);
			} else {
				actionProlog(ti, "4", "Sort", null,
						py_ReliabilitiesProperty,
						new RaModelSetreliabilityflag5cce212c8cd93c28c1dde1dd47261e36Closure(
								this));
			}

			// The sort is skipped for a null list or one with fewer than two rows, where there is
			// nothing to order, and getPageValue(1) is only read once a first row exists.
			if (py_ReliabilitiesProperty != null
					&& py_ReliabilitiesProperty.size() > 1) {
				// There is one sort key, .CurrentWeekOccurrences, with its direction flag false;
				// the comparison function comes from the first row's property and is applied to
				// every row.
				String[] sortColumns = {".CurrentWeekOccurrences"};
				boolean[] SortDirection = {false};
				String[] sortMode = {(((PegaAPI) tools))
						.getSortComparisonFunction(py_ReliabilitiesProperty
								.getPageValue(1)
								.getProperty(
										".CurrentWeekOccurrences"))};
				boolean success = pega.sortPageList(
						py_ReliabilitiesProperty, sortColumns, SortDirection,
						sortMode);
				// A failed sort is only logged; the transform goes on, and step 6 then flags rows
				// in whatever order the list has.
				if (!success) {
					oLog.error(
							"An error occured while sorting the PageList 'Reliabilities.pxResults' in the DataTransform 'PegaAES-Data-Scorecard-Snapshot.SetReliabilityFlag'.");
				}
			}

			if (!pega.isTraceEnabled("Action End", ti)) {
				actionEpilog(ti, "4", "Sort", null,
						py_ReliabilitiesProperty);
			} else {
				actionEpilog(ti, "4", "Sort", null,
						py_ReliabilitiesProperty,
						new RaModelSetreliabilityflag5cce212c8cd93c28c1dde1dd47261e36Closure2(
								this));
			}

			ClipboardProperty py_ResultsProperty = null;
			// Step 6 walks the sorted rows and writes each row's position to param.pyForEachCount,
			// which whenCondition_3 compares against 6.
			ClipboardProperty py_Results = pega
					.findPageWithException("Reliabilities",
							"Code-Pega-List")
					.getIfPresent("pxResults");
			py_ResultsProperty = py_Results;

			actionProlog(ti, "6", "For Each Page In", null,
					py_Results);

			if (py_ResultsProperty != null) {
				Iterator it = py_ResultsProperty.iterator();
				int pyForEachCount = 1;

				// --- For Each Page with While Loop
				while (it.hasNext()) {
					tools.putParamValue("pyForEachCount",
							Integer.toString(pyForEachCount));

					ClipboardProperty _cp = (ClipboardProperty) (it
							.next());
					ClipboardPage _cpp = _cp.getPageValue();

					int forEachFlowReturnCode = CODE_CONTINUE;

					// --- create scoped contexts
					boolean pushedTARGETContext = false;
					boolean pushedSOURCEContext = false;
					try {
						ClipboardPage TARGETContext = null;

						TARGETContext = _cpp;
						pushedTARGETContext = pega
								.pushScopedStepContext(
										"TARGET",
										"Reliabilities.pxResults(<CURRENT>)",
										TARGETContext);

						ClipboardPage SOURCEContext = null;

						SOURCEContext = _cpp;
						pushedSOURCEContext = pega
								.pushScopedStepContext(
										"SOURCE",
										"Reliabilities.pxResults(<CURRENT>)",
										SOURCEContext);

						// forEach_2 marks scorecard entries only for positions 1 to 5; later rows
						// return CODE_CONTINUE, and the loop still runs to the end of the list.
						forEachFlowReturnCode = forEach_2(
								pyForEachCount,
								py_ResultsProperty.getReference(),
								ti);

						if (forEachFlowReturnCode == CODE_EXIT_ITERATION) { // --- Exit Loop
							break;
						}
						if (forEachFlowReturnCode == CODE_EXIT_MODEL) { // --- Return From Data Transform
							traceActionEnd(ti,
									"Exit Data Transform", null);
							return;
						}
					}
					//--- pop scoped contexts
					finally {
						if (pushedTARGETContext)
							pega.popScopedStepContext("TARGET");

						if (pushedSOURCEContext)
							pega.popScopedStepContext("SOURCE");

					}

					pyForEachCount++;
				}
			}

			actionEpilog(ti, "6", "For Each Page In", null,
					py_Results);

			// Step 8 removes the Reliabilities list once its rows have been used, so only the
			// flags set on CategorizedScorecard remain.
			actionProlog(ti, "8", "Remove Reliabilities", null,
					null);
			myStepPage = tools.findPage("Reliabilities");

			if (myStepPage != null)
				if (myStepPage.getParentProperty() != null)
					myStepPage.getParentProperty()
							.removeFromClipboard();
				else
					myStepPage.removeFromClipboard();

			myStepPage = tools.getStepPage();

			actionEpilog(ti, "8", "Remove Reliabilities", null,
					null);
		}
		catch (RuntimeException e) {
			// A runtime failure is traced as the end of the current action and rethrown unchanged,
			// and modelEpilog still runs.
			traceActionEnd(ti, null, e);
			throw e;
		}
		finally {
			modelEpilog(ti);
		}
	}

	/**
	 * Handles one category: it copies the category's position and .pyLabel into parameters, then
	 * walks its ActionItemDetails. The position has to be copied to param.pyCategory before the
	 * inner loop, because that loop overwrites param.pyForEachCount with action item positions.
	 */
	private int forEach_1(int pyForEachCount,
			String py_IterationTarget,
			RuleTraceInfo ti) {
		/**
		 * set param.pyCategory
		 */
		ClipboardPage whenSOURCE_1 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage whenTARGET_1 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(ti, "2.1", "Set param.pyCategory", whenSOURCE_1,
				whenTARGET_1);

		// Each set step reads its value inside a frame on the SOURCE page and writes it inside a
		// frame on the TARGET page. The finally pops each frame and restores myStepPage even if
		// the read or the write throws.
		String sourceString = "";

		PRStackFrame frame1 = null;
		try {
			frame1 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null,
					pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = frame1.getStepPage();
			// For the second category this reads "2", which becomes param.pyCategory.
			sourceString = tools.getParamValue("pyForEachCount");
		} finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(frame1);
		}

		PRStackFrame frame2 = null;
		try {
			frame2 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null,
					pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = frame2.getStepPage();
			tools.putParamValue("pyCategory", 'T', sourceString);
		} finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(frame2);
		}

		actionEpilog(ti, "2.1", "Set param.pyCategory", whenSOURCE_1,
				whenTARGET_1);
		/**
		 * set param.pyLabel
		 */
		ClipboardPage whenSOURCE_2 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage whenTARGET_2 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(ti, "2.2", "Set param.pyLabel", whenSOURCE_2, whenTARGET_2);

		String sourceString1 = "";

		PRStackFrame frame3 = null;
		try {
			frame3 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null,
					pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = frame3.getStepPage();
			// Reads .pyLabel from the current category page; whenCondition_1 later tests this
			// value for every action item of the category.
			sourceString1 = pyLabelQuery.resolveToString(tools, myStepPage, 'T');
		} finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(frame3);
		}

		PRStackFrame frame4 = null;
		try {
			frame4 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null,
					pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = frame4.getStepPage();
			tools.putParamValue("pyLabel", 'T', sourceString1);
		} finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(frame4);
		}

		actionEpilog(ti, "2.2", "Set param.pyLabel", whenSOURCE_2, whenTARGET_2);
		/**
		 * For Each Page In
		 */
		ClipboardProperty py_ActionItemDetailsProperty = null;
		ClipboardProperty py_ActionItemDetails = null;

		PRStackFrame frame6 = null;
		try {
			// ActionItemDetails is read from the category page under TARGET; it is null when the
			// property is absent, and the loop is then skipped.
			frame6 = pega.pushStackFrame(".ActionItemDetails", null,
					pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = frame6.getStepPage();
			py_ActionItemDetails = myStepPage.getIfPresent("ActionItemDetails");
		} finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(frame6);
		}

		py_ActionItemDetailsProperty = py_ActionItemDetails;

		actionProlog(ti, "2.4", "For Each Page In", null, py_ActionItemDetails);

		if (py_ActionItemDetailsProperty != null) {
			Iterator it = py_ActionItemDetailsProperty.iterator();
			// 1-based position within the category's action items. It replaces
			// param.pyForEachCount for the inner steps, so when_2 records it as pyActionName.
			int actionItemCount = 1;
			try {
				// --- For Each Page with While Loop
				while (it.hasNext()) {
					tools.putParamValue("pyForEachCount",
							Integer.toString(actionItemCount));

					ClipboardProperty _cp = (ClipboardProperty) (it.next());
					ClipboardPage _cpp = _cp.getPageValue();

					int forEachFlowReturnCode = CODE_CONTINUE;

					// --- create scoped contexts
					boolean pushedTARGETContext = false;
					boolean pushedSOURCEContext = false;
					try {
						ClipboardPage TARGETContext = null;

						PRStackFrame f = null;

						try {
							// Each new scoped context is pushed inside a short frame on the
							// current category page. That frame is popped at once, while the
							// pushed context stays until the outer finally pops it.
							f = pega.pushStackFrame("\"switching to update TARGET\"",
									null, pega.getScopedStepContext("TARGET"), false,
									false);
							myStepPage = f.getStepPage();

							TARGETContext = _cpp;
							pushedTARGETContext = pega.pushScopedStepContext(
									"TARGET", ".ActionItemDetails(<CURRENT>)",
									TARGETContext);

						}
						// --- pop frames
						finally {
							myStepPage = pega.popStackFrameAndReturnStepPage(f);
						}

						ClipboardPage SOURCEContext = null;

						PRStackFrame f1 = null;

						try {
							f1 = pega.pushStackFrame("\"switching to update SOURCE\"",
									null, pega.getScopedStepContext("SOURCE"), false,
									false);
							myStepPage = f1.getStepPage();

							SOURCEContext = _cpp;
							pushedSOURCEContext = pega.pushScopedStepContext(
									"SOURCE", ".ActionItemDetails(<CURRENT>)",
									SOURCEContext);

						}
						// --- pop frames
						finally {
							myStepPage = pega.popStackFrameAndReturnStepPage(f1);
						}

						forEachFlowReturnCode = forEach_3(actionItemCount,
								py_ActionItemDetailsProperty.getReference(),
								ti);

						// Unlike the category loop in perform, breaking here also traces the end
						// of the For Each action.
						if (forEachFlowReturnCode == CODE_EXIT_ITERATION) { // --- Exit Loop
							traceActionEnd(ti, "For Each Page In", null);
							break;
						}
						if (forEachFlowReturnCode == CODE_EXIT_MODEL) { // --- Return From Data Transform
							traceActionEnd(ti, "Exit Data Transform", null);
							// Returns 2, the value of CODE_EXIT_MODEL, so perform's category loop
							// returns as well.
							return 2;
						}
					}
					//--- pop scoped contexts
					finally {
						if (pushedTARGETContext)
							pega.popScopedStepContext("TARGET");

						if (pushedSOURCEContext)
							pega.popScopedStepContext("SOURCE");

					}

					actionItemCount++;
				}
			} finally {
				// Sets param.pyForEachCount back to the category position after the inner loop,
				// also on break, return or exception, so the steps that follow see the category
				// index again.
				tools.putParamValue("pyForEachCount", Integer.toString(pyForEachCount));
			}
		}

		actionEpilog(ti, "2.4", "For Each Page In", null, py_ActionItemDetails);
		return CODE_CONTINUE;
	}

	/**
	 * Step 2.4.1 for one action item goes on to when_1 only when param.pyLabel is "Exceptions" or
	 * "Alarms". It passes an exit code from when_1 upward after tracing, and otherwise returns
	 * CODE_CONTINUE.
	 */
	private int forEach_3(int pyForEachCount,
			String py_IterationTarget,
			RuleTraceInfo ti) {
		if (whenCondition_1(pyForEachCount, py_IterationTarget, ti)) {
			ClipboardPage whenTARGET = pega.getScopedStepContext("TARGET");
			actionProlog(ti, "2.4.1", "When", null, whenTARGET);

			int whenAction = when_1(pyForEachCount, py_IterationTarget,
					ti);
			if (whenAction == CODE_EXIT_ITERATION) { // --- exit loop
				traceActionEnd(ti, "For Each Page In", null);
				return CODE_EXIT_ITERATION;
			} // --- return from data transform
			if (whenAction == CODE_EXIT_MODEL) {
				traceActionEnd(ti, "Exit Data Transform", null);
				return CODE_EXIT_MODEL;
			}

			// The When epilog is written only on the continuing path; both exit paths trace the
			// action end instead.
			actionEpilog(ti, "2.4.1", "When", null, whenTARGET);
		}
		return CODE_CONTINUE;
	}

	/**
	 * Evaluates the label test with the TARGET page as the step page. Both equals calls go through
	 * resolveMethodCall, and || skips the second call when the first is true: pyLabel "Exceptions"
	 * needs one call, while "Alarms" or any other label needs two, and any other label yields
	 * false.
	 */
	private boolean whenCondition_1(int pyForEachCount,
			String py_IterationTarget,
			RuleTraceInfo ti) {
		PRStackFrame stackFrame2 = null;
		try {
			stackFrame2 = pega.pushStackFrame("context switch for when", null,
					pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = stackFrame2.getStepPage();

			boolean beginMsg = true;
			// Inner When frame without a page; the finally passes it with beginMsg to
			// activityPreTranIndeterminateConditionalCheck on both success and failure.
			PRStackFrame stackFrame1 = pega.pushStackFrame("When", null, false,
					true);

			try {
				pega.activityStepWhenExpressionProlog(ti,
						"@String.equals(\"Exceptions\",param.pyLabel) || @String.equals(\"Alarms\",param.pyLabel)");

				try {
					// A null result fails on unboxing and a non-Boolean result fails the cast;
					// both failures, like any other runtime failure here, are turned into an
					// IndeterminateConditionalException.
					boolean and = (Boolean) pega.resolveMethodCall(
							"equals--(String,String)", "equals", null, "String",
							new Object[]{"Exceptions",
							tools.getParamValue("pyLabel")})
							|| (Boolean) pega.resolveMethodCall(
									"equals--(String,String)", "equals", null,
									"String", new Object[]{"Alarms",
									tools.getParamValue("pyLabel")});

					pega.activityStepWhenExpressionEpilog(ti,
							"@String.equals(\"Exceptions\",param.pyLabel) || @String.equals(\"Alarms\",param.pyLabel)",
							and);

					return and;
				} catch (RuntimeException ex) {
					oLog.error("Exception caught while evaluating when", ex);
					// The new exception's message is the expression text followed by the cause's
					// message, and it keeps the cause.
					throw new IndeterminateConditionalException(
							"@String.equals(\"Exceptions\",param.pyLabel) || @String.equals(\"Alarms\",param.pyLabel) "
									+ ex.getMessage(),
							ex);
				}

			} finally {
				FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,
						beginMsg, stackFrame1);

			}

		}
		// --- pop scoped stack frames ---
		finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(stackFrame2);
		}
	}

	private int when_1(int pyForEachCount,
			String py_IterationTarget,
			RuleTraceInfo ti) {
		if (whenCondition_2(pyForEachCount, py_IterationTarget, ti)) {
			ClipboardPage whenTARGET = pega.getScopedStepContext("TARGET");
			actionProlog(ti, "2.4.1.1", "When", null, whenTARGET);

			int whenAction = when_2(pyForEachCount, py_IterationTarget,
					ti);
			if (whenAction == CODE_EXIT_ITERATION) { // --- exit loop
				traceActionEnd(ti, "For Each Page In", null);
				return CODE_EXIT_ITERATION;
			} // --- return from data transform
			if (whenAction == CODE_EXIT_MODEL) {
				traceActionEnd(ti, "Exit Data Transform", null);
				return CODE_EXIT_MODEL;
			}

			actionEpilog(ti, "2.4.1.1", "When", null, whenTARGET);
		}
		return CODE_CONTINUE;
	}

	/**
	 * Delegates the test to the when rule IsTOP5Reliability through invokeWhen, with the action
	 * item page as the step page. There is no catch here, so its exceptions propagate unchanged
	 * after both frames are popped.
	 */
	private boolean whenCondition_2(int pyForEachCount,
			String py_IterationTarget,
			RuleTraceInfo ti) {
		PRStackFrame stackFrame2 = null;
		try {
			stackFrame2 = pega.pushStackFrame("context switch for when", null,
					pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = stackFrame2.getStepPage();

			boolean beginMsg = true;
			PRStackFrame stackFrame1 = pega.pushStackFrame("When", null, false,
					true);

			try {
				return pega.invokeWhen("IsTOP5Reliability",
						"PegaAES-Data-Scorecard-Snapshot",
						"PegaAES-Data-TopOffenders-Urgency");
			} finally {
				FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,
						beginMsg, stackFrame1);

			}

		}
		// --- pop scoped stack frames ---
		finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(stackFrame2);
		}
	}

	/**
	 * Adds one row to Reliabilities.pxResults for the current action item. The first set uses
	 * <append>, which creates the row; the next three use <last>, so they must run after it to
	 * reach that same row.
	 */
	private int when_2(int pyForEachCount,
			String py_IterationTarget,
			RuleTraceInfo ti) {
		/**
		 * Set Reliabilities.pxResults(
		 * <APPEND>
		 * ).CurrentWeekOccurrences
		 */
		ClipboardPage whenSOURCE_0 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage whenTARGET_0 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(ti, "2.4.1.1.1",
				"Set Reliabilities.pxResults(<APPEND>).CurrentWeekOccurrences",
				whenSOURCE_0, whenTARGET_0);
		
		String sourceString0 = "";

		PRStackFrame frame5 = null;
		try {
			frame5 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null,
					pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = frame5.getStepPage();
			// Reads .CurrentWeekOccurrences from the action item page; this value becomes the
			// row's sort key in step 4.
			sourceString0 = currentWeekOccurrencesQuery.resolveToString(tools, myStepPage, 'N');
		} finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(frame5);
		}

		PRStackFrame frame6 = null;
		try {
			frame6 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null,
					pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = frame6.getStepPage();
			// The path string and pRef_18 name the same target, and both are resolved against the
			// Reliabilities page rather than the step page.
			pega.setViaPropRef(".pxResults(<append>).CurrentWeekOccurrences", pRef_18, pega.findPageWithException("Reliabilities", "Code-Pega-List"), sourceString0, "sNN", false, true);
		} finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(frame6);
		}
		
		actionEpilog(ti, "2.4.1.1.1",
				"Set Reliabilities.pxResults(<APPEND>).CurrentWeekOccurrences",
				whenSOURCE_0, whenTARGET_0);
		/**
		 * Set Reliabilities.pxResults(
		 * <LAST>
		 * ).pyCategory
		 */
		ClipboardPage whenSOURCE_1_0 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage whenTARGET_1_0 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(ti, "2.4.1.1.2", "Set Reliabilities.pxResults(<LAST>).pyCategory",
				whenSOURCE_1_0, whenTARGET_1_0);

		String sourceString1_0 = "";

		PRStackFrame frame7 = null;
		try {
			frame7 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null,
					pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = frame7.getStepPage();
			// param.pyCategory holds the category position stored in forEach_1, for example "2".
			sourceString1_0 = tools.getParamValue("pyCategory");
		} finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(frame7);
		}

		PRStackFrame frame8 = null;
		try {
			frame8 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null,
					pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = frame8.getStepPage();
			pega.setViaPropRef(".pxResults(<last>).pyCategory", pRef_21, pega.findPageWithException("Reliabilities", "Code-Pega-List"), sourceString1_0, "sTN", false, true);
		} finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(frame8);
		}

		actionEpilog(ti, "2.4.1.1.2", "Set Reliabilities.pxResults(<LAST>).pyCategory",
				whenSOURCE_1_0, whenTARGET_1_0);
		/**
		 * Set Reliabilities.pxResults(
		 * <LAST>
		 * ).pyActionName
		 */
		ClipboardPage whenSOURCE_2_0 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage whenTARGET_2_0 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(ti, "2.4.1.1.3", "Set Reliabilities.pxResults(<LAST>).pyActionName",
				whenSOURCE_2_0, whenTARGET_2_0);

		String sourceString2_0 = "";

		PRStackFrame frame9 = null;
		try {
			frame9 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null,
					pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = frame9.getStepPage();
			// Here param.pyForEachCount is the action item position set by the inner loop, for
			// example "3". With pyCategory "2" the row therefore records that it came from
			// Categories(2).ActionItemDetails(3).
			sourceString2_0 = tools.getParamValue("pyForEachCount");
		} finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(frame9);
		}

		PRStackFrame frame10 = null;
		try {
			frame10 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null,
					pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = frame10.getStepPage();
			pega.setViaPropRef(".pxResults(<last>).pyActionName", pRef_24, pega.findPageWithException("Reliabilities", "Code-Pega-List"), sourceString2_0, "sTN", false, true);
		} finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(frame10);
		}

		actionEpilog(ti, "2.4.1.1.3", "Set Reliabilities.pxResults(<LAST>).pyActionName",
				whenSOURCE_2_0, whenTARGET_2_0);
		/**
		 * Set Reliabilities.pxResults(
		 * <LAST>
		 * ).pxObjClass
		 */
		ClipboardPage whenSOURCE_3 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage whenTARGET_3 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(ti, "2.4.1.1.4", "Set Reliabilities.pxResults(<LAST>).pxObjClass",
				whenSOURCE_3, whenTARGET_3);

		String sourceString3 = "";

		PRStackFrame frame11 = null;
		try {
			frame11 = pega.pushStackFrame("\"PegaAES-Data-TopOffenders-Urgency\"",
					null, pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = frame11.getStepPage();
			// The class name is a constant; no clipboard value is read in this frame.
			sourceString3 = "PegaAES-Data-TopOffenders-Urgency";
		} finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(frame11);
		}

		// A page of that class is created, and its properties are merged below into the last row
		// with putAll.
		ClipboardPage clipPage = tools.createPage(sourceString3, "");
		ClipboardProperty cp = null;

		PRStackFrame frame12 = null;

		try {
			frame12 = pega.pushStackFrame("Reliabilities.pxResults(<LAST>).pxObjClass",
					null, pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = frame12.getStepPage();
			// cp is the last row's pxObjClass property; only its parent page, the row itself, is
			// used afterwards.
			cp = pega.getViaPropRef(".pxResults(<last>).pxObjClass", pRef_26, pega.findPageWithException("Reliabilities", "Code-Pega-List"), false, false);
		} finally {
			myStepPage = pega
					.popStackFrameAndReturnStepPage(frame12);
		}

		ClipboardPage reliabilitiesPage = cp.getParentPage();
		reliabilitiesPage.putAll(clipPage, (byte) 1);

		// After the merge the row is validated through the dictionary.
		tools.getDictionary().validate(reliabilitiesPage, false);

		actionEpilog(ti, "2.4.1.1.4", "Set Reliabilities.pxResults(<LAST>).pxObjClass",
				whenSOURCE_3, whenTARGET_3);
		return CODE_CONTINUE;
	}

	/**
	 * Step 6.1 for one sorted row: when the row's position is below 6, when_3 marks the matching
	 * scorecard entries; otherwise the row is skipped and the loop continues.
	 */
	private int forEach_2(int pyForEachCount,
			String py_IterationTarget,
			RuleTraceInfo ti) {
		if (whenCondition_3(pyForEachCount, py_IterationTarget, ti)) {
			ClipboardPage whenTARGET = pega.getScopedStepContext("TARGET");
			actionProlog(ti, "6.1", "When", null, whenTARGET);

			int whenAction = when_3(pyForEachCount, py_IterationTarget,
					ti);
			if (whenAction == CODE_EXIT_ITERATION) { // --- exit loop
				traceActionEnd(ti, "For Each Page In", null);
				return CODE_EXIT_ITERATION;
			} // --- return from data transform
			if (whenAction == CODE_EXIT_MODEL) {
				traceActionEnd(ti, "Exit Data Transform", null);
				return CODE_EXIT_MODEL;
			}

			actionEpilog(ti, "6.1", "When", null, whenTARGET);
		}
		return CODE_CONTINUE;
	}

	/**
	 * Tests param.pyForEachCount < 6 as the negation of count >= 6, so positions 1 to 5 give true
	 * and 6 or higher give false. Any runtime failure while reading or comparing the parameter
	 * becomes an IndeterminateConditionalException.
	 */
	private boolean whenCondition_3(int pyForEachCount,
			String py_IterationTarget,
			RuleTraceInfo ti) {
		PRStackFrame stackFrame2 = null;
		try {
			stackFrame2 = pega.pushStackFrame("context switch for when", null,
					pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = stackFrame2.getStepPage();

			boolean beginMsg = true;
			PRStackFrame stackFrame1 = pega.pushStackFrame("When", null, false,
					true);

			try {
				// The expression text keeps &lt; as written and serves only for tracing and the
				// error message.
				pega.activityStepWhenExpressionProlog(ti, "param.pyForEachCount&lt;6");

				try {
					boolean iterationCounterAnd = !((tools
							.getParamAsInteger('T',
									"pyForEachCount")) >= (6));
					pega.activityStepWhenExpressionEpilog(ti, "param.pyForEachCount&lt;6",
							iterationCounterAnd);

					return iterationCounterAnd;
				} catch (RuntimeException exc) {
					oLog.error("Exception caught while evaluating when", exc);
					throw new IndeterminateConditionalException(
							"param.pyForEachCount&lt;6 " + exc.getMessage(),
							exc);
				}

			} finally {
				FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,
						beginMsg, stackFrame1);

			}

		}
		// --- pop scoped stack frames ---
		finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(stackFrame2);
		}
	}

	/**
	 * Maps a top-five row back to the scorecard using the positions that when_2 stored in
	 * pyCategory and pyActionName. For example, a row with pyCategory "2" and pyActionName "3"
	 * sets both Categories(2).IsTOP5Reliability and
	 * Categories(2).ActionItemDetails(3).IsTOP5Reliability to true.
	 */
	private int when_3(int pyForEachCount,
			String py_IterationTarget,
			RuleTraceInfo ti) {
		/**
		 * Set param.categorycount
		 */
		ClipboardPage whenSOURCE_1_1_0 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage whenTARGET_1_1_0 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(ti, "6.1.1", "Set param.categorycount", whenSOURCE_1_1_0,
				whenTARGET_1_1_0);

		String sourceString1_1_0 = "";

		PRStackFrame frame13 = null;
		try {
			frame13 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null,
					pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = frame13.getStepPage();
			// Read from the sorted row under SOURCE and stored as param.categorycount, which the
			// set steps below read back as an integer index.
			sourceString1_1_0 = categoryQuery.resolveToString(tools, myStepPage, 'T');
		} finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(frame13);
		}

		PRStackFrame frame14 = null;
		try {
			frame14 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null,
					pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = frame14.getStepPage();
			tools.putParamValue("categorycount", 'T', sourceString1_1_0);
		} finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(frame14);
		}

		actionEpilog(ti, "6.1.1", "Set param.categorycount",
				whenSOURCE_1_1_0, whenTARGET_1_1_0);
		/**
		 * Set param.actioncount
		 */
		ClipboardPage whenSOURCE_1_1_1 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage whenTARGET_1_1_1 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(ti, "6.1.2", "Set param.actioncount", whenSOURCE_1_1_1,
				whenTARGET_1_1_1);

		String sourceString1_1_1 = "";

		PRStackFrame frame15 = null;
		try {
			frame15 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null,
					pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = frame15.getStepPage();
			sourceString1_1_1 = actionNameQuery.resolveToString(tools, myStepPage, 'T');
		} finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(frame15);
		}

		PRStackFrame frame16 = null;
		try {
			frame16 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null,
					pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = frame16.getStepPage();
			tools.putParamValue("actioncount", 'T', sourceString1_1_1);
		} finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(frame16);
		}

		actionEpilog(ti, "6.1.2", "Set param.actioncount", whenSOURCE_1_1_1,
				whenTARGET_1_1_1);
		/**
		 * Set
		 * CategorizedScorecard.Categories(param.categorycount).IsTOP5Reliability
		 */
		ClipboardPage whenSOURCE_1_1_2 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage whenTARGET_1_1_2 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(ti, "6.1.3",
				"Set CategorizedScorecard.Categories(param.categorycount).IsTOP5Reliability",
				whenSOURCE_1_1_2, whenTARGET_1_1_2);

		boolean sourceBool = false;

		PRStackFrame frame17 = null;
		try {
			frame17 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null,
					pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = frame17.getStepPage();
			// The value is the constant true; no clipboard read happens in this frame.
			sourceBool = true;
		} finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(frame17);
		}

		PRStackFrame frame18 = null;
		try {
			frame18 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null,
					pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = frame18.getStepPage();
			// The path string and the reference array are built from the same integer parameter,
			// so they name the same Categories row; the write goes to the CategorizedScorecard
			// page, not to the step page.
			pega.setViaPropRef(
					".Categories("
							+ (tools
									.getParamAsInteger('T', "categorycount"))
							+ ").IsTOP5Reliability",
					new String[]{"", "", "Categories",
					String.valueOf(
							tools.getParamAsInteger('T', "categorycount")),
					"IsTOP5Reliability", ""},
					pega.findPageWithException("CategorizedScorecard",
							"PegaAES-Data-Scorecard-Snapshot"),
					sourceBool, "sSN", false, true);
		} finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(frame18);
		}

		actionEpilog(ti, "6.1.3",
				"Set CategorizedScorecard.Categories(param.categorycount).IsTOP5Reliability",
				whenSOURCE_1_1_2, whenTARGET_1_1_2);
		/**
		 * Set
		 * CategorizedScorecard.Categories(param.categorycount).ActionItemDetails(param.actioncount).IsTOP5Reliability
		 */
		ClipboardPage whenSOURCE_1_1_3 = pega.getScopedStepContextIfPresent("SOURCE");
		ClipboardPage whenTARGET_1_1_3 = pega.getScopedStepContextIfPresent("TARGET");
		actionProlog(ti, "6.1.4",
				"Set CategorizedScorecard.Categories(param.categorycount).ActionItemDetails(param.actioncount).IsTOP5Reliability",
				whenSOURCE_1_1_3, whenTARGET_1_1_3);

		boolean sourceBool1 = false;

		PRStackFrame frame19 = null;
		try {
			frame19 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null,
					pega.getScopedStepContext("SOURCE"), false, false);
			myStepPage = frame19.getStepPage();
			sourceBool1 = true;
		} finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(frame19);
		}

		PRStackFrame frame20 = null;
		try {
			frame20 = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null,
					pega.getScopedStepContext("TARGET"), false, false);
			myStepPage = frame20.getStepPage();
			// Same pattern one level deeper. It needs both categorycount and actioncount, so steps
			// 6.1.1 and 6.1.2 must run first.
			pega.setViaPropRef(
					".Categories("
							+ (tools
									.getParamAsInteger('T', "categorycount"))
							+ ").ActionItemDetails("
							+ (tools
									.getParamAsInteger('T', "actioncount"))
							+ ").IsTOP5Reliability",
					new String[]{"", "", "Categories",
					String.valueOf(
							tools.getParamAsInteger('T', "categorycount")),
					"ActionItemDetails",
					String.valueOf(
							tools.getParamAsInteger('T', "actioncount")),
					"IsTOP5Reliability", ""},
					pega.findPageWithException("CategorizedScorecard",
							"PegaAES-Data-Scorecard-Snapshot"),
					sourceBool1, "sSN", false, true);
		} finally {
			myStepPage = pega.popStackFrameAndReturnStepPage(frame20);
		}

		actionEpilog(ti, "6.1.4",
				"Set CategorizedScorecard.Categories(param.categorycount).ActionItemDetails(param.actioncount).IsTOP5Reliability",
				whenSOURCE_1_1_3, whenTARGET_1_1_3);
		return CODE_CONTINUE;
	}

	/**--- Metadata methods ---**/

	private static final Map oMetaData = new HashMap(1);

	/**
	 * Returns the shared static map itself, which the static initializer fills once.
	 */
	public Map getMetadata() {
		return oMetaData;
	}

	static {
		// The only metadata entry, stored as the string "true".
		oMetaData.put(".pyCallSuperClassModel", "true");
	}

	/*--- FUA method implementation ---*/

	public void fuaInit() {
	}

	public void fuaDestroy() {
	}

	/**
	 * getUsedRules returns this same array on every call; its one entry is this model's own rule
	 * key.
	 */
	private static final String[] oDependencies = new String[]{
			"Rule-Obj-Model:SETRELIABILITYFLAG"};

	public String[] getUsedRules() {
		return oDependencies;
	}

	/**
	 * Describes this model's rule for dependency tracking; the same rule key appears in
	 * ruleTraceInfo below.
	 */
	private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[]{
			new DependentRuleInfo("SETRELIABILITYFLAG",
					"Rule-Obj-Model",
					"PEGAAES-DATA-SCORECARD-SNAPSHOT",
					false,
					"",
					"PegaAES",
					"09-01-01",
					"RULE-OBJ-MODEL PEGAAES-DATA-SCORECARD-SNAPSHOT SETRELIABILITYFLAG #20210617T022648.776 GMT",
					"!SETRELIABILITYFLAG", true, false,
					"ABSOLUTE_ULTIMATE_STEP_PAGE", -1255405942)};

	public DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}

	public static String getFUAContentHash() {
		return "d84b51fe7dc1b36b461d001c324329af";
	}

	/**
	 * The class the rule applies to, which is also the class used when looking up
	 * CategorizedScorecard.
	 */
	public String getDefinitionAppliesToClass() {
		return "PegaAES-Data-Scorecard-Snapshot";
	}

	public String getAspect() {
		return "Model";
	}

	/**
	 * Returns the same static trace info that perform uses.
	 */
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
		return ruleTraceInfo;
	}

	/**
	 * Being static, it reads only the static ruleTraceInfo, and each call returns a new
	 * two-element array holding the rule set name and version.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[]{ruleTraceInfo.getRuleSetName(),
				ruleTraceInfo.getRuleSetVersion()};
	}

	/**
	 * tools and pega are set to the same context object. The step page and rule key are cleared,
	 * so a reused instance carries nothing over from its previous run.
	 */
	public void cleanForReuse(PegaAPI aContext) {
		tools = aContext;
		pega = aContext;
		myStepPage = null;
		currentRuleKey = "";
	}

	String currentRuleKey = "";

	// --- return codes of the step methods
	private static final int CODE_CONTINUE = 0;
	/**
	 * CODE_CONTINUE (0) keeps going, this code (1) makes the nearest For Each loop break, and
	 * CODE_EXIT_MODEL (2) makes perform return after tracing.
	 */
	private static final int CODE_EXIT_ITERATION = 1;
	private static final int CODE_EXIT_MODEL = 2;

	/**
	 * Split forms of the row paths used in when_2: two empty leading slots, the list name, an
	 * index token, the property and an empty trailing slot. Each one matches the path string
	 * passed with it to setViaPropRef or getViaPropRef.
	 */
	public static final String[] pRef_24 = new String[]{"", "",
			"pxResults", "<last>", "pyActionName", ""};
	public static final String[] pRef_18 = new String[]{"", "",
			"pxResults", "<append>", "CurrentWeekOccurrences", ""};
	public static final String[] pRef_26 = new String[]{"", "",
			"pxResults", "<last>", "pxObjClass", ""};
	public static final String[] pRef_21 = new String[]{"", "",
			"pxResults", "<last>", "pyCategory", ""};

	/**
	 * Queries built once and shared; resolveToString applies them to the step page passed in, as
	 * when pyLabelQuery reads .pyLabel from the category page in forEach_1.
	 */
	private static final ScalarValueQuery pyLabelQuery = FUAUtil
			.createQueryBuilder().scalarProperty("pyLabel")
			.buildScalarValueQuery();

	private static final ScalarValueQuery currentWeekOccurrencesQuery = FUAUtil
			.createQueryBuilder().scalarProperty("CurrentWeekOccurrences")
			.buildScalarValueQuery();

	private static final PropertyQuery pxResultsIfPresentQuery = FUAUtil
			.createQueryBuilder().pageList("pxResults", 1).ifPresent()
			.buildPropertyQuery();

	private static final ScalarValueQuery actionNameQuery = FUAUtil
			.createQueryBuilder().scalarProperty("pyActionName")
			.buildScalarValueQuery();

	private static final ScalarValueQuery categoryQuery = FUAUtil
			.createQueryBuilder().scalarProperty("pyCategory")
			.buildScalarValueQuery();

	private static final PropertyQuery pxResultsQuery = FUAUtil
			.createQueryBuilder().pageList("pxResults", 1).buildPropertyQuery();

	/**
	 * Shared trace info; perform copies it into ti, and getRuleSetForUnqualifiedVersion reads its
	 * rule set name and version.
	 */
	private static final RuleTraceInfo ruleTraceInfo = new RuleTraceInfo(
			"RULE-OBJ-MODEL PEGAAES-DATA-SCORECARD-SNAPSHOT SETRELIABILITYFLAG #20210617T022648.776 GMT",
			"PegaAES-Data-Scorecard-Snapshot SetReliabilityFlag", "PegaAES",
			"09-01-01", "20210617T022648.776 GMT");

	/**
	 * Current step page, overwritten by every frame push and pop in the step methods and reset by
	 * cleanForReuse.
	 */
	private ClipboardPage myStepPage;
}
