/*
 * Fills a dashboard scorecard by running another data transform on a separate page. It first makes
 * sure Param.Default is set, then makes the CallScorecardRule page the step page and pushes a
 * stack frame for it. It then applies PopulateCategorizedScorecard there with this call's
 * parameter page. A finally block pops the frame and restores the original step page. Only after
 * that is CallScorecardRule removed from the clipboard, so on the success path the helper page
 * does not outlive this call.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.intrinsic.PageUtility;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_ui_dashboard_populatescorecard_485290937
		extends AbstractDataTransform {

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-MODEL PEGAAES-UI-DASHBOARD POPULATESCORECARD #20210617T022649.466 GMT",
			"PegaAES-UI-Dashboard PopulateScorecard", "PegaAES", "09-01-01",
			"20210617T022649.466 GMT");

	public ra_model_pegaaes_ui_dashboard_populatescorecard_485290937(
			Loadtime loadtime) {
		super(ruleTracer, true);
	}

	protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
			ParameterPage params) {
		PageUtility pageUtility = runtime.get(PageUtility.class);
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();
		RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(
				runtime, tracerInfo);
		try {
			// An empty Default parameter (length 0) is replaced by true; a non-empty value is kept
			// as it is.
			if (super
					.evaluateExpression(
							runtime,
							ruleTracer,
							myStepPage,
							new EvaluateFunction<Boolean>() {
								public Boolean apply(ClipboardPage myStepPage) {
									return ((Integer) pega.resolveMethodCall(
											"length--(String)", "length", null,
											null,
											new Object[] { tools
													.getParamValue("Default") }))
											.intValue() <= 0 ? true : false;
								}
							}, "@length(Param.Default)<=0")) {
				try {
					actionProlog(runtime, "2",
							"When @length(Param.Default)<=0", null, null,
							runtimeTraceContext);

					actionProlog(runtime, "2.1", "Set Param.Default", null,
							null, runtimeTraceContext);

					tools.putParamValue("Default", 'S', true);

					actionEpilog(runtime, "2.1", "Set Param.Default", null,
							null, runtimeTraceContext);
				} catch (Exception e) {
					runtimeTraceContext.setError(e);
					throw e;
				} finally {
					actionEpilog(runtime, "2",
							"When @length(Param.Default)<=0", null, null,
							runtimeTraceContext);
				}
			}

			// Both saved pages are needed: sourcePage is reported to the tracer as the step's
			// source, and previousStepPage is put back in finally.
			ClipboardPage sourcePage = myStepPage;
			ClipboardPage previousStepPage = myStepPage;
			// safeFindPage gets the page class as well as the name; whatever it returns becomes
			// the page the nested transform runs against.
			myStepPage = runtime.safeFindPage("CallScorecardRule", "PegaAES-Data-Scorecard-Snapshot");
			PRStackFrame stackFrame = null;
			try {
				// The frame is pushed before the nested apply. If the push throws, stackFrame
				// stays null, and that value is what the finally passes to
				// popStackFrameAndReturnStepPage.
				stackFrame = pega.pushStackFrame("PegaAES-Data-Scorecard-Snapshot", null, myStepPage, false, false);

				actionProlog(runtime, "3", "Update Page CallScorecardRule",
						sourcePage, myStepPage, runtimeTraceContext);

				actionProlog(runtime, "3.1",
						"Apply Data Transform PopulateCategorizedScorecard", null,
						null, runtimeTraceContext);

				// params is passed through, so the nested transform sees the Default value settled
				// above.
				pega.applyModel(myStepPage, "PegaAES-UI-Dashboard", params,
						"PopulateCategorizedScorecard");

				actionEpilog(runtime, "3.1",
						"Apply Data Transform PopulateCategorizedScorecard", null,
						null, runtimeTraceContext);
			} catch (Exception e) {
				runtimeTraceContext.setError(e);
				throw e;
			} finally {
				actionEpilog(runtime, "3", "Update Page CallScorecardRule",
						sourcePage, myStepPage, runtimeTraceContext);
				pega.popStackFrameAndReturnStepPage(stackFrame);
				myStepPage = previousStepPage;
			}

			actionProlog(runtime, "4", "Remove CallScorecardRule", null, null,
					runtimeTraceContext);

			// The page is looked up by name again rather than through a local reference, because
			// myStepPage has already been restored to the original page.
			ClipboardPage removedPage = tools.findPage("CallScorecardRule");

			pageUtility.removePageFromClipboard(removedPage);

			actionEpilog(runtime, "4", "Remove CallScorecardRule", null, null,
					runtimeTraceContext);

			return null;
		} catch (Exception e) {
			runtimeTraceContext.setError(e);
			traceActionEnd(runtime, runtimeTraceContext);
			throw e;
		}
	}
}
