/*
 * Turns error codes into message rule names and records them on a shared automation errors page.
 * buildAutomationErrors finds or creates the Code-Automation-Errors page whose name is kept in the
 * pyAutomationErrors parameter, and appends one error entry per call. It gets the message name
 * from getResultFromDecisionTable, which runs the pxAutomationErrors decision table for the given
 * class. It then passes that name to AutomationUtils.addErrorClassification. Repeated calls with
 * the same parameter page add to the same errors page.
 */
package com.lanritec.platform.integrationengine.automation.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.integrationengine.automation.AutomationUtils;

import java.util.List;

/**
 * This utility contains the generic tools used for manipulating the error page
 *
 */
public class AutomationUtility {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	public static final String DECISION_TABLE_NAME = "pxAutomationErrors";

	/**
	 * Return the error message resolved by the decision table
	 *
	 * @param tools
	 * @param parameterPage
	 * @param pyClassName
	 * @param errorCode
	 * @return
	 */
	public String getResultFromDecisionTable(PublicAPI tools, ParameterPage parameterPage, String pyClassName, String errorCode) {
		// The map identifies the rule to run: the decision table with purpose pxAutomationErrors
		// in the given class.
		StringMap mapParams = new HashStringMap();
		mapParams.putString("pxObjClass", "Rule-Declare-DecisionTable");
		mapParams.putString("pyClassName", pyClassName);
		mapParams.putString("pyPurpose", DECISION_TABLE_NAME);

		// The error code reaches the decision table through the parameter page and stays there
		// after the call.
		parameterPage.putString("automationErrorCode", errorCode);

		// Each call creates a page named temp of the given class to act as the step page for the
		// rule.
		ClipboardPage temp = tools.createPage(pyClassName,"temp");
		tools.doAction(mapParams, temp, parameterPage);
		// The result is read back from the DecisionResult parameter on the same parameter page
		// passed to doAction.
		return parameterPage.getString("DecisionResult");
	}

	/**
	 * This method builds the Automation Page
	 *
	 * @param tools
	 * @param parameterPage
	 * @param pyClassName
	 * @param errorCode
	 * @param msgArgs
	 */
	public void buildAutomationErrors(PublicAPI tools, ParameterPage parameterPage, String pyClassName, Enum errorCode, List<String> msgArgs) {


		// The errors page is found by the name stored in the parameter. If none exists, it is
		// created and its name stored, so every later call appends to the same page.
		String pageName = parameterPage.getString("pyAutomationErrors");

		ClipboardPage pyAutomationErrors = tools.findPage(pageName);

		if (pyAutomationErrors == null) {
			pyAutomationErrors = tools.createPage("Code-Automation-Errors", "pyAutomationErrors");
			parameterPage.putString("pyAutomationErrors", "pyAutomationErrors");
		}

		final ClipboardProperty pyErrorDetails = pyAutomationErrors.getProperty("pyErrorDetails");
		if(pyErrorDetails.isEmpty()){
			pyErrorDetails.clearValue();
		}
		// The enum constant name is the lookup key; for example,
		// PegaEmailError.INVALID_CREDENTIALS is looked up as "INVALID_CREDENTIALS".
		String ruleMessageName = getResultFromDecisionTable(tools, parameterPage, pyClassName, errorCode.name());

		// Index -1 is used to get a new error entry for this call.
		ClipboardPage pageValue = pyErrorDetails.getPageValue(-1);
		final ClipboardProperty pyMessageParameters = pageValue.getProperty("pyMessageParameters");
		// Each argument adds one pyMessageParameters entry, in list order. With null arguments,
		// the entry gets neither parameters nor pyMessage, yet the classification below is still
		// added.
		if(msgArgs != null){
			msgArgs.forEach((val)->pyMessageParameters.getPageValue(-1).putString("pyValue", val));
			pageValue.putString("pyMessage", ruleMessageName);
		}

		AutomationUtils.addErrorClassification(tools, pyAutomationErrors, ruleMessageName,pyClassName);

	}
}
