/*
 * When called, the method appends the Java source of a private method, RestartIssuingFlow, to the
 * assembler's support text, one addToSupport call per emitted line, so the order of the calls is
 * the order of the emitted lines. The emitted method finds the work page that holds the issuing
 * flow, locking that work object or opening it onto a new page when it is not the current one. It
 * then finds the issuing flow's page and decides from pyIssuedAs whether that flow should resume.
 * If so, it runs the flow on its interest page and returns true. The emitted text uses names it
 * does not declare (workPage, workPageHandle, isTemporaryObject, tools, mRuleSet, mFlowHandle,
 * flowName, LogTraceEvent), so the class that receives it must supply them.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

/**
 * Implementing Function lets callers reach the static generator through invoke with an argument
 * array.
 */
public class RestartIssuingFlow_080101_2029344165980076518 extends pega_processengine_flowfua implements Function
{

private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

/**
 * aArgs[0] must be a FirstUseAssembler: another type throws ClassCastException and an empty array
 * throws ArrayIndexOutOfBoundsException. The result is always null, because the work is done by
 * appending to the assembler.
 */
public Object invoke(Object[] aArgs) throws Exception
{
	RestartIssuingFlow08_01_01((com.lanritec.belvarex.pub.generator.FirstUseAssembler)(aArgs[0]));
	return null;
}


public static final void RestartIssuingFlow08_01_01 (FirstUseAssembler fua)
{
	// In each literal, \t gives the indentation of the emitted code, \" is a quote inside it and
	// \n ends the emitted line.
	fua.addToSupport("\tprivate boolean RestartIssuingFlow(String pyIssuedFromObject, String pyIssuedFromFlow, String pyIssuedAs, String pyIssuedFromTask, String pyIssuedFromPage)\n");
	fua.addToSupport("\t{\n");
	fua.addToSupport("\t\t//if this Flow was initiated from within another flow, properties pyIssuedFromObject and pyIssuedFromFlow\n");
	fua.addToSupport("\t\t//will be populated with a reference to that Object/Flow. What we need to do here is restart that\n");
	fua.addToSupport("\t\t//flow, since it is waiting for this one to finish.\n");
	fua.addToSupport("\t\tClipboardPage useAsPrimPage = workPage;\n");
	fua.addToSupport("\t\t\n");
	// The emitted code looks at another object only when all three tests pass; a temporary object,
	// an empty handle or the current handle leaves useAsPrimPage as workPage.
	fua.addToSupport("\t\tif (!isTemporaryObject && !pyIssuedFromObject.equals(\"\") && !pyIssuedFromObject.equals(workPageHandle))\n");
	fua.addToSupport("\t\t{\n");
	fua.addToSupport("\t\t\t// This other flow is NOT defined on the same object, so the work page is different\n");
	fua.addToSupport("\t\t\t// First we'll see if the other object is still on the clipboard.\n");
	fua.addToSupport("\t\t\t// Otherwise, we'll put this new object on the clipboard with the name \"pyPrevObj\"\n");
	fua.addToSupport("\t\t\tParameterPage params = new ParameterPage();\n");
	// If the issuing object is already on the clipboard it is locked in place with WorkLock. A
	// negative SuccessIndicator logs the FailureInfo, adds it as a message to workPage and returns
	// false without restarting anything.
	fua.addToSupport("\t\t\tClipboardPage cp = tools.findPageByHandle(pyIssuedFromObject);\n");
	fua.addToSupport("\t\t\tif (cp != null)\n");
	fua.addToSupport("\t\t\t{\n");
	fua.addToSupport("\t\t\t\t// We have found the issuing object on the clipboard.\n");
	fua.addToSupport("\t\t\t\t// We must make sure we have a lock on it though.\n");
	fua.addToSupport("\t\t\t\tuseAsPrimPage = cp;\n");
	fua.addToSupport("\t\t\t\tparams.putString(\"workPage\", useAsPrimPage.getName());\n");
	fua.addToSupport("\t\t\t\tparams.putString(\"workHandle\", pyIssuedFromObject);\n");
	fua.addToSupport("\t\t\t\tparams.putString(\"workOnly\", \"true\");\n");
	fua.addToSupport("\t\t\t\tpega_rules_utilities.callActivity(useAsPrimPage, \"WorkLock\", params);\n");
	fua.addToSupport("\t\t\t\tif (params.getAsInteger(\"SuccessIndicator\") < 0)\n");
	fua.addToSupport("\t\t\t\t{\n");
	fua.addToSupport("\t\t\t\t\tLogTraceEvent(mRuleSet,\n");
	fua.addToSupport("\t\t\t\t\t\t\"Could not lock previous object \" + pyIssuedFromObject + \" due to \" + params.getString(\"FailureInfo\"),\n");
	fua.addToSupport("\t\t\t\t\t\t\"\",\n");
	fua.addToSupport("\t\t\t\t\t\t\"Flow Message\",\n");
	fua.addToSupport("\t\t\t\t\t\t\"\",\n");
	fua.addToSupport("\t\t\t\t\t\tmFlowHandle,\n");
	fua.addToSupport("\t\t\t\t\t\t\"\");\n");
	fua.addToSupport("\t\t\t\t\tworkPage.addMessage(params.getString(\"FailureInfo\"));\n");
	fua.addToSupport("\t\t\t\t\treturn false;\n");
	fua.addToSupport("\t\t\t\t}\n");
	fua.addToSupport("\t\t\t}\n");
	fua.addToSupport("\t\t\t\n");
	fua.addToSupport("\t\t\telse\n");
	fua.addToSupport("\t\t\t{\n");
	fua.addToSupport("\t\t\t\t// First determine what the page name will be; being careful not to overwrite anything already there\n");
	// pyIssuedFromPage is used as the page name only when it is non-empty and no page has that
	// name; otherwise a unique name based on pyPrevObj is used, so no existing page is
	// overwritten.
	fua.addToSupport("\t\t\t\tif (!pyIssuedFromPage.equals(\"\") && tools.findPage(pyIssuedFromPage) == null)\n");
	fua.addToSupport("\t\t\t\t\tparams.putString(\"workPage\", pyIssuedFromPage);\n");
	fua.addToSupport("\t\t\t\telse\n");
	fua.addToSupport("\t\t\t\t\tparams.putString(\"workPage\", pega_rules_utilities.getUniquePageName(\"pyPrevObj\"));\n");
	fua.addToSupport("\t\t\t\t// Create a temporary work page for calling WorkLock\n");
	// A page of class Work- is created under the chosen name, and WorkLock opens the issuing
	// object onto it. On failure the method logs and returns false, as in the locked-in-place
	// branch; on success useAsPrimPage is looked up by that page name.
	fua.addToSupport("\t\t\t\tcp = tools.createPage(\"Work-\", params.getString(\"workPage\"));\n");
	fua.addToSupport("\t\t\t\tparams.putString(\"workHandle\", pyIssuedFromObject);\n");
	fua.addToSupport("\t\t\t\tparams.putString(\"workOnly\", \"true\");\n");
	fua.addToSupport("\t\t\t\tpega_rules_utilities.callActivity(cp, \"WorkLock\", params);\n");
	fua.addToSupport("\t\t\t\tif (params.getAsInteger(\"SuccessIndicator\") < 0)\n");
	fua.addToSupport("\t\t\t\t{\n");
	fua.addToSupport("\t\t\t\t\tLogTraceEvent(mRuleSet,\n");
	fua.addToSupport("\t\t\t\t\t\t\"Could not open previous object \" + pyIssuedFromObject + \" due to \" + params.getString(\"FailureInfo\"),\n");
	fua.addToSupport("\t\t\t\t\t\t\"\",\n");
	fua.addToSupport("\t\t\t\t\t\t\"Flow Message\",\n");
	fua.addToSupport("\t\t\t\t\t\t\"\",\n");
	fua.addToSupport("\t\t\t\t\t\tmFlowHandle,\n");
	fua.addToSupport("\t\t\t\t\t\t\"\");\n");
	fua.addToSupport("\t\t\t\t\tworkPage.addMessage(params.getString(\"FailureInfo\"));\n");
	fua.addToSupport("\t\t\t\t\treturn false;\n");
	fua.addToSupport("\t\t\t\t}\n");
	fua.addToSupport("\t\t\t\telse\n");
	fua.addToSupport("\t\t\t\t{\n");
	fua.addToSupport("\t\t\t\t\tuseAsPrimPage = tools.findPage(params.getString(\"workPage\"));\n");
	fua.addToSupport("\t\t\t\t}\n");
	fua.addToSupport("\t\t\t}\n");
	fua.addToSupport("\t\t}\n");
	fua.addToSupport("\t\t\n");
	fua.addToSupport("\t\tboolean restartFlow = false;\n");
	// The issuing flow is looked up by name in .pxFlow on the chosen page. If it is absent, the
	// method logs and returns false before any issue-mode handling.
	fua.addToSupport("\t\tString strFlowPropertyName = \".pxFlow(\" + pyIssuedFromFlow + \")\";\n");
	fua.addToSupport("\t\tClipboardProperty pxFlowProperty = useAsPrimPage.getIfPresent(strFlowPropertyName);\n");
	fua.addToSupport("\t\tif (pxFlowProperty == null)\n");
	fua.addToSupport("\t\t{\n");
	fua.addToSupport("\t\t\tLogTraceEvent(mRuleSet,\n");
	fua.addToSupport("\t\t\t\t\t\"Issuing flow \" + pyIssuedFromFlow + \" not found\",\n");
	fua.addToSupport("\t\t\t\t\t\"\",\n");
	fua.addToSupport("\t\t\t\t\t\"Flow Message\",\n");
	fua.addToSupport("\t\t\t\t\t\"\",\n");
	fua.addToSupport("\t\t\t\t\tmFlowHandle,\n");
	fua.addToSupport("\t\t\t\t\t\"\");\n");
	fua.addToSupport("\t\t\t// We just exit quietly in that case, a ticket probably already moved things along\n");
	fua.addToSupport("\t\t\treturn false;\n");
	fua.addToSupport("\t\t}\n");
	fua.addToSupport("\t\tClipboardPage issuingFlowPage = pxFlowProperty.getPageValue();\n");
	fua.addToSupport("\t\t\n");
	fua.addToSupport("\t\tif (pyIssuedAs.equalsIgnoreCase(\"SPLIT_ALL\"))\n");
	fua.addToSupport("\t\t{\n");
	fua.addToSupport("\t\t\t// The issuing flow is waiting for all of the split flows to finish.\n");
	// For SPLIT_ALL the wait count is lowered by one each time a split flow ends. For example,
	// with 3 the count becomes 2, the issuing object is saved through RecalculateAndSave and there
	// is no restart. With 1 the count becomes 0 and the flow restarts; any result at or below zero
	// restarts it.
	fua.addToSupport("\t\t\tClipboardProperty pyFlowWaitCount = issuingFlowPage.getProperty(\".pyFlowWaitCount\");\n");
	fua.addToSupport("\t\t\tint fwCount = pyFlowWaitCount.toInteger();\n");
	fua.addToSupport("\t\t\tfwCount--;\n");
	fua.addToSupport("\t\t\tpyFlowWaitCount.setValue(fwCount);\n");
	fua.addToSupport("\t\t\tif (fwCount <= 0)\n");
	fua.addToSupport("\t\t\t\trestartFlow = true;\n");
	fua.addToSupport("\t\t\telse\n");
	fua.addToSupport("\t\t\t{\n");
	fua.addToSupport("\t\t\t\t// We need to save the issuing work object since we changed a property but the flow isn't restarting\n");
	fua.addToSupport("\t\t\t\tParameterPage pp = new ParameterPage();\n");
	fua.addToSupport("\t\t\t\tpega_rules_utilities.callActivity(useAsPrimPage, \"RecalculateAndSave\", pp);\n");
	fua.addToSupport("\t\t\t}\n");
	fua.addToSupport("\t\t}\n");
	fua.addToSupport("\t\t\n");
	fua.addToSupport("\t\telse if (pyIssuedAs.equalsIgnoreCase(\"SPLIT_ANY\"))\n");
	fua.addToSupport("\t\t{\n");
	fua.addToSupport("\t\t\t// The issuing flow is waiting for any of the split flows to finish. This one\n");
	fua.addToSupport("\t\t\t// has finished first; delete all the others and reissue the flow\n");
	// For SPLIT_ANY the first split flow to finish ends its siblings: each other flow on the page
	// that was issued as SPLIT_ANY from the same issuing flow goes through CleanUpSplit and then
	// RemoveFlow. The restart then happens without further checks.
	fua.addToSupport("\t\t\tClipboardProperty pxFlow = useAsPrimPage.getProperty(\".pxFlow\");\n");
	fua.addToSupport("\t\t\tIterator flows = pxFlow.iterator();\n");
	fua.addToSupport("\t\t\twhile (flows.hasNext())\n");
	fua.addToSupport("\t\t\t{\n");
	fua.addToSupport("\t\t\t\tClipboardProperty thisFlow = (ClipboardProperty) flows.next();\n");
	fua.addToSupport("\t\t\t\tString thisFlowName = thisFlow.getName();\n");
	fua.addToSupport("\t\t\t\t// it is possible that this flow page has already been removed\n");
	// Flows are removed while this loop runs, so an entry can already be gone by the time the loop
	// reaches it, and such entries are skipped.
	fua.addToSupport("\t\t\t\tif (useAsPrimPage.getIfPresent(\".pxFlow(\" + thisFlowName + \")\") == null)\n");
	fua.addToSupport("\t\t\t\t\tcontinue;\n");
	fua.addToSupport("\t\t\t\tString thisFlowIssuedFrom = thisFlow.getStringValue(\".pyIssuedFromFlow\");\n");
	fua.addToSupport("\t\t\t\tString thisFlowIssuedAs = thisFlow.getStringValue(\".pyIssuedAs\");\n");
	fua.addToSupport("\t\t\t\t// If the flow is not this one (the one ending), and it is from a SPLIT_ANY task,\n");
	fua.addToSupport("\t\t\t\t// and it was split by the same flow that issued this one, then delete it\n");
	fua.addToSupport("\t\t\t\tif (!thisFlowName.equals(flowName)\n");
	// The mode is matched with equalsIgnoreCase above, but siblings are matched here with exact
	// equals, so only the upper-case value SPLIT_ANY qualifies.
	fua.addToSupport("\t\t\t\t\t&& thisFlowIssuedAs.equals(\"SPLIT_ANY\")\n");
	fua.addToSupport("\t\t\t\t\t\t&& thisFlowIssuedFrom.equals(pyIssuedFromFlow))\n");
	fua.addToSupport("\t\t\t\t{\n");
	fua.addToSupport("\t\t\t\t\tpega_procom_flow.CleanUpSplit(useAsPrimPage, thisFlow.getPageValue(), tools);\n");
	fua.addToSupport("\t\t\t\t\tpega_procom_flow.RemoveFlow(useAsPrimPage, thisFlowName, tools);\n");
	fua.addToSupport("\t\t\t\t}\n");
	fua.addToSupport("\t\t\t}\n");
	fua.addToSupport("\t\t\trestartFlow = true;\n");
	fua.addToSupport("\t\t}\n");
	fua.addToSupport("\t\t\n");
	fua.addToSupport("\t\telse if (pyIssuedAs.equalsIgnoreCase(\"SPLIT_SOME\"))\n");
	fua.addToSupport("\t\t{\n");
	// SPLIT_SOME restarts the issuing flow at once, with no count or sibling handling.
	fua.addToSupport("\t\t\trestartFlow = true;\n");
	fua.addToSupport("\t\t}\n");
	fua.addToSupport("\t\t\n");
	fua.addToSupport("\t\telse\n");
	fua.addToSupport("\t\t{\n");
	fua.addToSupport("\t\t\t// regular FLOW\n");
	// For a plain flow, the restart is skipped only when pyIssuedFromTask is non-empty and differs
	// from .pyLastFlowStep. For example, task Review with last step Approve gives false, while an
	// empty task always restarts.
	fua.addToSupport("\t\t\tString lastFlowStep = issuingFlowPage.getString(\".pyLastFlowStep\");\n");
	fua.addToSupport("\t\t\tif (pyIssuedFromTask.length() > 0 && !lastFlowStep.equals(pyIssuedFromTask))\n");
	fua.addToSupport("\t\t\t\t// the flow has moved on, probably via ticket, from where it was\n");
	fua.addToSupport("\t\t\t\trestartFlow = false;\n");
	fua.addToSupport("\t\t\telse\n");
	fua.addToSupport("\t\t\t\trestartFlow = true;\n");
	fua.addToSupport("\t\t}\n");
	fua.addToSupport("\t\t\n");
	fua.addToSupport("\t\tif (restartFlow == true)\n");
	fua.addToSupport("\t\t{\n");
	fua.addToSupport("\t\t\t// launch the issuing flow\n");
	// The restart runs the issuing flow as an activity on its interest page. flowName and
	// ReferencePageName go in issuingParams, and the rule is picked by the Rule-Obj-Flow class,
	// the interest page's class name and the issuing flow's pyFlowType.
	fua.addToSupport("\t\t\tClipboardPage intPage = pega_procom_flow.GetInterestPage(tools, useAsPrimPage, issuingFlowPage);\n");
	fua.addToSupport("\t\t\tParameterPage issuingParams = new ParameterPage();\n");
	fua.addToSupport("\t\t\tissuingParams.putString(\"flowName\", pyIssuedFromFlow);\n");
	fua.addToSupport("\t\t\tissuingParams.putString(\"ReferencePageName\", useAsPrimPage.getName());\n");
	fua.addToSupport("\t\t\t\n");
	fua.addToSupport("\t\t\tStringMap params = new HashStringMap();\n");
	fua.addToSupport("\t\t\tparams.putString(\"pxObjClass\", \"Rule-Obj-Flow\");\n");
	fua.addToSupport("\t\t\tparams.putString(\"pyClassName\", intPage.getClassName());\n");
	fua.addToSupport("\t\t\tparams.putString(\"pyFlowType\", issuingFlowPage.getString(\"pyFlowType\"));\n");
	fua.addToSupport("\t\t\ttools.doActivity(params, intPage, issuingParams);\n");
	fua.addToSupport("\t\t}\n");
	fua.addToSupport("\t\t\n");
	// A true result means the issuing flow was relaunched; false covers every path that logged,
	// waited or judged the flow to have moved on.
	fua.addToSupport("\t\treturn restartFlow;\n");
	fua.addToSupport("\t}\n");
	fua.addToSupport("\t\n");

}


	/**
	 * Elements 2 and 4 of this array are read by getRuleSetForUnqualifiedVersion.
	 */
	private static final String[] pzMetadataString = { "RestartIssuingFlow", "RULE-UTILITY-FUNCTION FLOWFUA RESTARTISSUINGFLOW #20180713T133137.813 GMT", "08-01-01", "20180713T133137.813 GMT", "Pega-ProcessEngine", "Final" };

	/**
	 * Every call returns this same static array instance, not a copy.
	 */
	@Override
	public final String[] pzGetMetaData() {
	 return pzMetadataString;
	}

/**
 * Each call builds a new two-element array holding metadata element 4 and then element 2.
 */
public static String[] getRuleSetForUnqualifiedVersion()
{
  String[] lReturnArray = new String[2];
  lReturnArray[0] = pzMetadataString[4];
  lReturnArray[1] = pzMetadataString[2];
  return lReturnArray;
}

}
