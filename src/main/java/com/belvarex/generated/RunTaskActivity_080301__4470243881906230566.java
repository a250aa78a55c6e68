/*
 * Writes the source text of a private boolean method named RunTaskActivity into the assembler's
 * support section of a generated class. The emitted method runs a named task activity with its
 * parameter page and returns true to let the caller continue. It returns false once a problem
 * flow, connection problem handler, ended flow or changed flow step stops processing. It relies on
 * members of the class it is emitted into, such as bDraftMode, currentFlow, tools, ProblemFlow and
 * CheckIfFlowHasEnded, so those must exist there.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

public class RunTaskActivity_080301__4470243881906230566 extends pega_processengine_flowfua implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

	/*
	 * Invoke the method for the given arguments.
	 */
	public Object invoke( Object[] aArgs ) throws Exception
	{
		// The first argument must be the assembler; the function acts only by appending code, so
		// invoke returns null.
		RunTaskActivity08_03_01( (FirstUseAssembler) aArgs[0]  );

		return null;
	}

	public static final void RunTaskActivity08_03_01(FirstUseAssembler fua)
	{
		fua.addToSupport("\tprivate boolean RunTaskActivity (String taskName, String taskActivity, ClipboardPage useAsPrimPage, ParameterPage newParamsPage)\n");
		fua.addToSupport("\t{\n");
		fua.addToSupport("\t\t// First check for non-specified in draft mode\n");
		// In draft mode a blank activity name is treated as a call to a missing rule: the flag is
		// set, and returning true lets the flow carry on.
		fua.addToSupport("\t\tif (bDraftMode && taskActivity.equals(\"\"))\n");
		fua.addToSupport("\t\t{\n");
		fua.addToSupport("\t\t\tbCalledNonExistentRule = true;\n");
		fua.addToSupport("\t\t\treturn true;\n");
		fua.addToSupport("\t\t}\n");
		fua.addToSupport("\t\t\n");
		fua.addToSupport("\t\t// Store the current step processed to make sure that it is the same after we invoke activity\n");
		// This fragment has no trailing newline, so the declaration and the assignment in the next
		// fragment share one line of generated source.
		fua.addToSupport("\t\tString strCurrentFlowStep= null;");
		fua.addToSupport("\t\t strCurrentFlowStep = (currentFlow != null ? currentFlow.getString(\"pyCurrentFlowStep\") : null);\n");
		fua.addToSupport("\t\t// Run the Task activity\n");
		fua.addToSupport("\t\ttry\n");
		fua.addToSupport("\t\t{\n");
		// The CreateProblemFlow parameter is cleared before the call so that only a value set by
		// this activity run is read afterwards.
		fua.addToSupport("\t\t\tnewParamsPage.putString(\"CreateProblemFlow\", \"\");\n");
		fua.addToSupport("\t\t\tStringMap activity = new HashStringMap();\n");
		fua.addToSupport("\t\t\tactivity.putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n");
		fua.addToSupport("\t\t\tactivity.putString(\"pyActivityName\", taskActivity);\n");
		// Automation activities run against a temporary page of the pyAutomationAppliesTo class,
		// which is removed afterwards, and they report failures through the error page named by
		// the primary page's pyAutomationErrorHolder instead of through the parameter page.
		fua.addToSupport("\t\t\tif(newParamsPage.getString(\"pyActivityType\") != null && newParamsPage.getString(\"pyActivityType\").equals(\"AUTOMATION\")) {\n");
		fua.addToSupport("\t\t\t\tClipboardPage tempPrimaryPage = tools.createPage(newParamsPage.getString(\"pyAutomationAppliesTo\"), \"tempPrimaryPage\");\n");
		fua.addToSupport("\t\t\t\tnewParamsPage.put(\"pyAutomationErrors\", useAsPrimPage.getProperty(\"pyAutomationErrorHolder\"));\n");
		fua.addToSupport("\t\t\t\tactivity.putString(\"pyClassName\", newParamsPage.getString(\"pyAutomationAppliesTo\"));\n");
		fua.addToSupport("\t\t\t\ttools.doActivity(activity, tempPrimaryPage, newParamsPage);\n");
		fua.addToSupport("\t\t\t\ttempPrimaryPage.removeFromClipboard();\n");
		fua.addToSupport("\t\t\t\tString automationErrorPageName = useAsPrimPage.getString(\"pyAutomationErrorHolder\");\n");
		fua.addToSupport("\t\t\t\tClipboardPage errorPage = tools.findPage(automationErrorPageName);\n");
		fua.addToSupport("\t\t\t\t//oLog.infoForced(errorPage.getXML());\n");
		// A non-empty pyErrorClassification on that page starts a problem flow with the first
		// localized error detail and stops the chain.
		fua.addToSupport("\t\t\t\tif (!(errorPage.getString(\"pyErrorClassification\").equals(\"\"))){\n");
		fua.addToSupport("\t\t\t\t\t// All automation errors result in a problem flow\n");
		fua.addToSupport("\t\t\t\t\tProblemFlow(errorPage.getString(\".pyErrorDetails(1).pyLocalizedValue\"), taskName);\n");
		fua.addToSupport("\t\t\t\t\treturn false;\n");
		fua.addToSupport("\t\t\t\t}\n");
		fua.addToSupport("\t\t\t}\n");
		fua.addToSupport("\t\t\telse{");
		fua.addToSupport("\t\t\t\tactivity.putString(\"pyClassName\", useAsPrimPage.getString(\".pxObjClass\"));\n");
		fua.addToSupport("\t\t\t\ttools.doActivity(activity, useAsPrimPage, newParamsPage);\n");
		fua.addToSupport("\t\t\t}\n");
		fua.addToSupport("\t\t\t\n");
		fua.addToSupport("\t\t\t// Applications can create problem flows by either setting the CreateProblemFlow\n");
		fua.addToSupport("\t\t\t// parameter or by throwing a PRAppRuntimeException\n");
		fua.addToSupport("\t\t\tString problemFlowMessage = newParamsPage.getString(\"CreateProblemFlow\");\n");
		fua.addToSupport("\t\t\tif (problemFlowMessage != null && problemFlowMessage.length() > 0)\n");
		fua.addToSupport("\t\t\t{\n");
		// The parameter is reset before the problem flow starts, so a later read of the same
		// parameter page does not see the message again.
		fua.addToSupport("\t\t\t\tnewParamsPage.putString(\"CreateProblemFlow\", \"\");\n");
		fua.addToSupport("\t\t\t\tProblemFlow(problemFlowMessage, taskName);\n");
		fua.addToSupport("\t\t\t\treturn false;\n");
		fua.addToSupport("\t\t\t}\n");
		fua.addToSupport("\t\t}\n");
		fua.addToSupport("\t\tcatch (PRRuntimeError e)\n");
		fua.addToSupport("\t\t{\n");
		// Registers the import on the assembled class so the RuleNotFoundException test in the
		// emitted catch block compiles.
		fua.addImport("com.lanritec.belvarex.pub.generator.RuleNotFoundException");
		fua.addToSupport("\t\t\tif (e instanceof RuleNotFoundException && bDraftMode)\n");
		fua.addToSupport("\t\t\t{\n");
		fua.addToSupport("\t\t\t\tbCalledNonExistentRule = true;\n");
		fua.addToSupport("\t\t\t\treturn true;\n");
		fua.addToSupport("\t\t\t}\n");
		fua.addToSupport("\t\t\telse\n");
		fua.addToSupport("\t\t\t{\n");
		fua.addToSupport("\t\t\t\tProblemFlow(e, taskName);\n");
		fua.addToSupport("\t\t\t\treturn false;\n");
		fua.addToSupport("\t\t\t}\n");
		fua.addToSupport("\t\t}\n");
		fua.addToSupport("\t\tcatch (ConnectorException e)\n");
		fua.addToSupport("\t\t{\n");
		fua.addToSupport("\t\t\t// Check if the connection problem is already being handled\n");
		// When RethrowConnectionProblem is set, the exception goes up to the caller instead of
		// starting another handler flow.
		fua.addToSupport("\t\t\tif (RethrowConnectionProblem)\n");
		fua.addToSupport("\t\t\t\tthrow e;\n");
		fua.addToSupport("\t\t\t// Check if the connection problem handler flow is specified\n");
		fua.addToSupport("\t\t\tString handlerFlow = ((ConnectorException)e).getHandler();\n");
		// A handler flow named by the exception takes the connection problem; without one it
		// becomes an ordinary problem flow.
		fua.addToSupport("\t\t\tif (handlerFlow != null && handlerFlow.length() > 0)\n");
		fua.addToSupport("\t\t\t\tConnectionProblem(e.getClass().getName(),\n");
		fua.addToSupport("\t\t\t\t\thandlerFlow,\n");
		fua.addToSupport("\t\t\t\t\te.getMessage(),\n");
		fua.addToSupport("\t\t\t\t\ttaskName);\n");
		fua.addToSupport("\t\t\telse\n");
		fua.addToSupport("\t\t\t\tProblemFlow(e, taskName);\n");
		fua.addToSupport("\t\t\treturn false;\n");
		fua.addToSupport("\t\t}\n");
		fua.addToSupport("\t\tcatch (PRAppRuntimeException e)\n");
		fua.addToSupport("\t\t{\n");
		// Only reason 1 raised by the Pega-ProCom ruleset is reduced to its message; every other
		// application exception is passed whole.
		fua.addToSupport("\t\t\tif (e.getRuleSetName().equals(\"Pega-ProCom\") && e.getReason() == 1)\n");
		fua.addToSupport("\t\t\t\t// No need for the stacktrace\n");
		fua.addToSupport("\t\t\t\tProblemFlow(e.getMessage(), taskName);\n");
		fua.addToSupport("\t\t\telse\n");
		fua.addToSupport("\t\t\t\tProblemFlow(e, taskName);\n");
		fua.addToSupport("\t\t\treturn false;\n");
		fua.addToSupport("\t\t}\n");
		fua.addToSupport("\t\t\n");
		// Any other unchecked exception still ends in a problem flow rather than leaving the
		// generated method.
		fua.addToSupport("\t\tcatch (RuntimeException e)\n");
		fua.addToSupport("\t\t{\n");
		fua.addToSupport("\t\t\tProblemFlow(e, taskName);\n");
		fua.addToSupport("\t\t\treturn false;\n");
		fua.addToSupport("\t\t}\n");
		fua.addToSupport("\t\t\n");
		fua.addToSupport("\t\t// The activity may have raised a ticket which ended the flow\n");
		fua.addToSupport("\t\tif (CheckIfFlowHasEnded(false) == true)\n");
		fua.addToSupport("\t\t\treturn false;\n");
		fua.addToSupport("\t\t //Check to see if the state of the flow has change out from under us \n");
		// The step captured before the activity is compared with the current one; if the activity
		// moved the flow, continuing this chain would act on a state the caller did not expect. A
		// null captured step, as when currentFlow was null, skips the check.
		fua.addToSupport("\t\tif (strCurrentFlowStep != null && ! strCurrentFlowStep.equals( currentFlow.getString(\"pyCurrentFlowStep\") ) ) \n");
		fua.addToSupport("\t\t{\n");
		fua.addToSupport("\t\t\tLogTraceMessage(\"last flow step changed\");\n");
		fua.addToSupport("\t\t\treturn false; // Abort this chain as the state has changed\n");
		fua.addToSupport("\t\t}\n");
		fua.addToSupport("\t\t\n");
		fua.addToSupport("\t\t// No exceptions\n");
		fua.addToSupport("\t\treturn true;\n");
		fua.addToSupport("\t}\n");
		fua.addToSupport("\t\n");
	}


	/*
	 *  Metadata for this rule, and a method to get it.
	 */

	private static final String[] pzMetadataString =
	{
			"RunTaskActivity",
			"RULE-UTILITY-FUNCTION FLOWFUA RUNTASKACTIVITY #20190506T123046.152 GMT",
			"08-03-01",
			"20190520T163429.422 GMT",
			"Pega-ProcessEngine",
			"Final"
	};


	public final String[] pzGetMetaData() { return pzMetadataString;  };


	public static String[] getRuleSetForUnqualifiedVersion()  { return new String[] { pzMetadataString[4], pzMetadataString[2] } ; }

}
