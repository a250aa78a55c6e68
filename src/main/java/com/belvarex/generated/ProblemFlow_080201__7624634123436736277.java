/*
 * Writes Java source text for a set of private error-handling helper methods into the support
 * section of a FirstUseAssembler, one addToSupport call per output line. invoke is the Function
 * entry point: it hands its first argument to the static emitter, which appends the text in a
 * fixed order, so the output reads in the same order as the calls. The emitted ProblemFlow
 * overloads all funnel into a three-argument version that traces the error and then either starts
 * a ProblemFlow activity or records the error and gives up. ConnectionProblem and DraftModeFlow
 * reuse the same parameter-page hand-off. A metadata array reports the rule name, version and
 * ruleset.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

public class ProblemFlow_080201__7624634123436736277 extends pega_processengine_flowfua implements Function
{
    /**
     * Logger keyed on the superclass rather than on this class.
     */
    private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);
    public Object invoke(Object[] args) throws Exception
    {
        // args must hold a FirstUseAssembler at index 0: an empty array fails with an index error,
        // and any other type fails the cast.
        ProblemFlow08_02_01((FirstUseAssembler)args[0]);
        // Emitting the text has no result of its own, so the caller always gets null.
        return null;
    }
    // Emits the ProblemFlow, ConnectionProblem and DraftModeFlow helper methods into the generated flow class
    public static final void ProblemFlow08_02_01(FirstUseAssembler fua)
    {
        // Each string carries its own leading tabs and trailing newline, so the appended pieces
        // form indented source lines; comments inside the strings become comments in the output.
        fua.addToSupport("	// This version of ProblemFlow is for conditions that flow java gen detects as incorrect\n");
        // Delegates with a null throwable, so the common overload skips the stack-trace parameter
        // for errors that were detected rather than caught.
        fua.addToSupport("	private void ProblemFlow(String ErrorMessage, String TaskInError)\n");
        fua.addToSupport("	{\n");
        fua.addToSupport("		ProblemFlow(ErrorMessage, TaskInError, null);\n");
        fua.addToSupport("	}\n");
        fua.addToSupport("		\n");
        fua.addToSupport("	// This version of ProblemFlow is for caught throwables\n");
        // Picks the message text from the throwable's type, then passes the throwable on so its
        // stack trace can be recorded.
        fua.addToSupport("	private void ProblemFlow(Throwable t, String TaskInError)\n");
        fua.addToSupport("	{\n");
        fua.addToSupport("		String errorMessage;\n");
        fua.addToSupport("		if (t instanceof PRRuntimeError)\n");
        fua.addToSupport("			errorMessage = t.getMessage();\n");
        // This if/else-if chain decides the final message: getMessage for the two runtime
        // exception types, and toString (class name plus message) for anything else.
        fua.addToSupport("		if (t instanceof PRRuntimeException)\n");
        fua.addToSupport("			errorMessage = t.getMessage();\n");
        fua.addToSupport("		else if (t instanceof PRAppRuntimeException)\n");
        fua.addToSupport("		{\n");
        fua.addToSupport("			errorMessage = t.getMessage();\n");
        // A PRAppRuntimeException from any other ruleset is rethrown here and never reaches the
        // common overload.
        fua.addToSupport("			if (!(((PRAppRuntimeException)t).getRuleSetName().equals(\"Pega-ProCom\")))\n");
        fua.addToSupport("			{\n");
        fua.addToSupport("				// Flow code only turns Pega-ProCom PRAppRuntimeExceptions into problem flows\n");
        fua.addToSupport("				throw (PRAppRuntimeException)t;\n");
        fua.addToSupport("			}\n");
        fua.addToSupport("		}\n");
        fua.addToSupport("		else\n");
        fua.addToSupport("			errorMessage = t.toString();\n");
        fua.addToSupport("		ProblemFlow(errorMessage, TaskInError, t);\n");
        fua.addToSupport("	}\n");
        fua.addToSupport("		\n");
        fua.addToSupport("	// This version of ProblemFlow is the common code; called if the throwable's error message isn't sufficient\n");
        fua.addToSupport("	private void ProblemFlow(String ErrorMessage, String TaskInError, Throwable t)\n");
        fua.addToSupport("	{\n");
        // The flag is set before any other step, so it is already true on every exit path,
        // including the early returns below.
        fua.addToSupport("		bInProblemFlow = true;\n");
        // Starts as the running flow's name; replaced only when the failing flow is FlowProblems
        // itself.
        fua.addToSupport("		String ProblemFlowName = flowName;\n");
        fua.addToSupport("		// First log the problem flow to the tracer\n");
        // The localized text is built from a label reference followed by the raw ErrorMessage, and
        // the same text goes to both the tracer and the recorded message.
        fua.addToSupport("		String localizedMessage = tools.getLocalizedTextForString(\"pxRequestor.pyMessageLabel\", \"	[@baseclass.pyMessageLabel]\" + ErrorMessage);\n");
        fua.addToSupport("		LogTraceEvent(mRuleSet,\n");
        fua.addToSupport("				localizedMessage,\n");
        fua.addToSupport("				flowName,\n");
        fua.addToSupport("				\"Flow Message\",\n");
        fua.addToSupport("				\"Problem Flow\",\n");
        fua.addToSupport("				mFlowHandle,\n");
        fua.addToSupport("				TaskInError);\n");
        fua.addToSupport("		\n");
        fua.addToSupport("		// If there are problems with flow problems,\n");
        fua.addToSupport("		// we could have an infinite loop and we don't want that!\n");
        fua.addToSupport("		// Also since flowproblems calls correspondence flows,\n");
        fua.addToSupport("		// we could have an infinite loop in that one too.\n");
        // Four outcomes: no current flow records and logs only; a system flow type aborts; bulk
        // mode aborts; otherwise the ProblemFlow activity is run.
        fua.addToSupport("		if (currentFlow != null)\n");
        fua.addToSupport("		{\n");
        fua.addToSupport("			String currentFlowType = currentFlow.getString(\"pyFlowType\");\n");
        // Starting a problem flow from one of these three system flow types could loop back into
        // the same handling, so they abort instead.
        fua.addToSupport("			if (currentFlowType.equalsIgnoreCase(\"FlowProblems\")\n");
        fua.addToSupport("				|| currentFlowType.equalsIgnoreCase(\"VerifySendCorr\")\n");
        fua.addToSupport("					|| currentFlowType.equalsIgnoreCase(\"FixCorrespondence\"))\n");
        fua.addToSupport("			{\n");
        fua.addToSupport("				LogTraceEvent(mRuleSet,\n");
        fua.addToSupport("						\"Problem Flow aborted because flow is of type \" + currentFlowType,\n");
        fua.addToSupport("						flowName,\n");
        fua.addToSupport("						\"Flow Message\",\n");
        fua.addToSupport("						\"\",\n");
        fua.addToSupport("						mFlowHandle,\n");
        fua.addToSupport("						TaskInError);\n");
        fua.addToSupport("				\n");
        fua.addToSupport("				// Now if the current flow is FlowProblems itself, we need to remove it and\n");
        fua.addToSupport("				// report its message (it probably aborted because there is no routing operator).\n");
        fua.addToSupport("				if (currentFlowType.equalsIgnoreCase(\"FlowProblems\"))\n");
        fua.addToSupport("				{\n");
        // Replaces the flow name, step and message with the values of the problem that
        // FlowProblems was started for, then removes that flow from the work page, so the original
        // problem is the one recorded.
        fua.addToSupport("					ProblemFlowName = pyFlowParametersPage.getString(\"ProblemFlowName\");\n");
        fua.addToSupport("					TaskInError = pyFlowParametersPage.getString(\"StepWithProblem\");\n");
        fua.addToSupport("					ErrorMessage = pyFlowParametersPage.getString(\"ErrorMessage\");\n");
        fua.addToSupport("					localizedMessage = tools.getLocalizedTextForString(\"pxRequestor.pyMessageLabel\", \"	[@baseclass.pyMessageLabel]\" + ErrorMessage);\n");
        fua.addToSupport("					pega_procom_flow.RemoveFlow(workPage, flowName, tools);\n");
        fua.addToSupport("				}\n");
        fua.addToSupport("				\n");
        fua.addToSupport("				// We don't want to lose the error completely though\n");
        // Recorded as four tab-separated fields; for example, flow "Approve", step "Assign1" gives
        // "ProblemFlow\tApprove\tAssign1\t" followed by the localized message.
        fua.addToSupport("				interestPage.addMessage(\"ProblemFlow\\t\" + ProblemFlowName + \"\\t\" + TaskInError + \"\\t\" + localizedMessage);\n");
        fua.addToSupport("				oLog.error(\"Problem flow abort due to system flow \" + currentFlowType  + \" being the issue\", t);\n");
        fua.addToSupport("				return;\n");
        fua.addToSupport("			}\n");
        // The null test comes first because equals is called on the returned value; the match is
        // case-sensitive on "Bulk".
        fua.addToSupport("			else if (callerParameterPage.getString(\"ProcessingMode\") != null && callerParameterPage.getString(\"ProcessingMode\").equals(\"Bulk\"))\n");
        fua.addToSupport("			{\n");
        fua.addToSupport("				LogTraceEvent(mRuleSet,\n");
        fua.addToSupport("						\"Problem Flow aborted because of bulk processing\",\n");
        fua.addToSupport("						flowName,\n");
        fua.addToSupport("						\"Flow Message\",\n");
        fua.addToSupport("						\"\",\n");
        fua.addToSupport("						mFlowHandle,\n");
        fua.addToSupport("						TaskInError);\n");
        fua.addToSupport("				\n");
        fua.addToSupport("				// We don't want to lose the error completely though\n");
        fua.addToSupport("				interestPage.addMessage(\"ProblemFlow\\t\" + ProblemFlowName + \"\\t\" + TaskInError + \"\\t\" + localizedMessage);\n");
        fua.addToSupport("				oLog.error(\"Problem flow abort due to bulk processing\", t);\n");
        fua.addToSupport("				return;\n");
        fua.addToSupport("			}\n");
        fua.addToSupport("			\n");
        // These keys are the inputs that the ProblemFlow activity reads; ProblemFlowStackTrace is
        // added only when a throwable was passed.
        fua.addToSupport("			ParameterPage newParamsPage = new ParameterPage();\n");
        fua.addToSupport("			newParamsPage.putString(\"ProblemFlowType\", currentFlowType);\n");
        fua.addToSupport("			newParamsPage.putString(\"ProblemFlowStep\", TaskInError);\n");
        fua.addToSupport("			newParamsPage.putString(\"ProblemFlowName\", flowName);\n");
        fua.addToSupport("			newParamsPage.putString(\"ErrorMessage\", ErrorMessage);\n");
        fua.addToSupport("			if (t != null)\n");
        fua.addToSupport("				newParamsPage.putString(\"ProblemFlowStackTrace\", pega_rules_utilities.getStackTrace(t));\n");
        // The page stores strings, so the boolean is written as "true" or "false".
        fua.addToSupport("			if (InRetryConnection == true)\n");
        fua.addToSupport("				newParamsPage.putString(\"InRetryConnection\", \"true\");\n");
        fua.addToSupport("			else\n");
        fua.addToSupport("				newParamsPage.putString(\"InRetryConnection\", \"false\");\n");
        fua.addToSupport("			\n");
        // Names the activity rule to run: object class Rule-Obj-Activity, the work page's class
        // and the name ProblemFlow. It runs against workPage with the new parameter page.
        fua.addToSupport("			StringMap params = new HashStringMap();\n");
        fua.addToSupport("			params.putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n");
        fua.addToSupport("			params.putString(\"pyClassName\", workPage.getClassName());\n");
        fua.addToSupport("			params.putString(\"pyActivityName\", \"ProblemFlow\");\n");
        fua.addToSupport("			tools.doActivity(params, workPage, newParamsPage);\n");
        fua.addToSupport("		}\n");
        fua.addToSupport("		else\n");
        fua.addToSupport("		{\n");
        fua.addToSupport("			// We don't want to lose the error completely though\n");
        fua.addToSupport("			interestPage.addMessage(\"ProblemFlow\\t\" + ProblemFlowName + \"\\t\" + TaskInError + \"\\t\" + localizedMessage);\n");
        fua.addToSupport("			oLog.error(\"Problem flow abort due to currentFlow null\", t);\n");
        fua.addToSupport("		}\n");
        fua.addToSupport("	}\n");
        fua.addToSupport("	\n");
        // Same trace and activity hand-off as ProblemFlow, but with no abort checks; it adds the
        // exception type and handler flow and runs the ConnectionProblem activity.
        fua.addToSupport("	private void ConnectionProblem(String ExceptionType, String HandlerFlow, String ErrorMessage, String TaskInError)\n");
        fua.addToSupport("	{\n");
        fua.addToSupport("		// First log the problem flow to the tracer\n");
        fua.addToSupport("		LogTraceEvent(mRuleSet,\n");
        fua.addToSupport("				ErrorMessage,\n");
        fua.addToSupport("				flowName,\n");
        fua.addToSupport("				\"Flow Message\",\n");
        fua.addToSupport("				\"Connection Problem\",\n");
        fua.addToSupport("				mFlowHandle,\n");
        fua.addToSupport("				TaskInError);\n");
        fua.addToSupport("		\n");
        fua.addToSupport("		ParameterPage newParamsPage = new ParameterPage();\n");
        // currentFlow is read directly here, so it must be non-null when this helper is called.
        fua.addToSupport("		newParamsPage.putString(\"ProblemFlowType\", currentFlow.getString(\"pyFlowType\"));\n");
        fua.addToSupport("		newParamsPage.putString(\"ProblemFlowStep\", TaskInError);\n");
        fua.addToSupport("		newParamsPage.putString(\"ProblemFlowName\", flowName);\n");
        fua.addToSupport("		newParamsPage.putString(\"ExceptionType\", ExceptionType);\n");
        fua.addToSupport("		newParamsPage.putString(\"HandlerFlow\", HandlerFlow);\n");
        fua.addToSupport("		newParamsPage.putString(\"ErrorMessage\", ErrorMessage);\n");
        fua.addToSupport("		\n");
        fua.addToSupport("		StringMap params = new HashStringMap();\n");
        fua.addToSupport("		params.putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n");
        fua.addToSupport("		params.putString(\"pyClassName\", workPage.getClassName());\n");
        fua.addToSupport("		params.putString(\"pyActivityName\", \"ConnectionProblem\");\n");
        fua.addToSupport("		tools.doActivity(params, workPage, newParamsPage);\n");
        fua.addToSupport("	}\n");
        fua.addToSupport("	\n");
        fua.addToSupport("	// The draft mode functionality is very similar to problem flows\n");
        // Delegates with empty target-shape ID and name.
        fua.addToSupport("	private void DraftModeFlow(String ErrorMessage, String TaskInError)\n");
        fua.addToSupport("	{\n");
        fua.addToSupport("		DraftModeFlow(ErrorMessage, TaskInError, \"\", \"\");\n");
        fua.addToSupport("	}\n");
        fua.addToSupport("	\n");
        fua.addToSupport("	private void DraftModeFlow(String ErrorMessage, String TaskInError, String toShapeID, String toShapeName)\n");
        fua.addToSupport("	{\n");
        fua.addToSupport("		ParameterPage newParamsPage = new ParameterPage();\n");
        fua.addToSupport("		String currentFlowType = currentFlow.getString(\"pyFlowType\");\n");
        fua.addToSupport("		newParamsPage.putString(\"ProblemFlowType\", currentFlowType);\n");
        fua.addToSupport("		newParamsPage.putString(\"ProblemFlowStep\", TaskInError);\n");
        fua.addToSupport("		newParamsPage.putString(\"ProblemFlowName\", flowName);\n");
        fua.addToSupport("		newParamsPage.putString(\"ErrorMessage\", ErrorMessage);\n");
        fua.addToSupport("		newParamsPage.putString(\"toShapeID\", toShapeID);\n");
        fua.addToSupport("		newParamsPage.putString(\"toShapeName\", toShapeName);\n");
        // AddFlow must run first because StartFlow needs the flow name it returns; the new
        // DraftModeChoice flow then receives the parameter page.
        fua.addToSupport("		String draftFlowName = pega_procom_flow.AddFlow(tools, workPage, \"DraftModeChoice\", \"DraftModeChoice\", \"\");\n");
        fua.addToSupport("		pega_procom_flow.StartFlow(draftFlowName, workPage, newParamsPage);\n");
        fua.addToSupport("	}\n");
        fua.addToSupport("	\n");
    }
    /**
     * Index 0 holds the rule name, index 2 the version and index 4 the ruleset name; the other
     * methods read these by position.
     */
    private static final String pzMetadataString[] = { 
		"ProblemFlow", 
		"RULE-UTILITY-FUNCTION FLOWFUA PROBLEMFLOW #20181119T203009.733 GMT", 
		"08-02-01", 
		"20181119T203009.733 GMT", 
		"Pega-ProcessEngine", 
		"Final" };
    /**
     * Returns the shared static array itself, not a copy.
     */
    public final String[] pzGetMetaData()
    {
		return pzMetadataString;
    }
    public static String[] getRuleSetForUnqualifiedVersion()
    {
		// Builds a new two-element array each call: ruleset name (index 4) first, then version
		// (index 2).
		return new String[]{ pzMetadataString[4], pzMetadataString[2] };
    }
}
