/*
 * Generates, into a first-use assembler's support section, the Java source of a private
 * createNewParamsPage(String taskName) method. invoke unpacks the assembler from its argument
 * array and hands it to the static emitter, which appends the method one line per call. The
 * emitted method copies the flow's .pyFlowParameters page and then adds reference, flow-state and
 * stage entries. It reads currentFlow, workPage, interestPage, isTemporaryObject and tools without
 * declaring them, so it only compiles inside generated code that already supplies those names.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

public class CreateNewParamsPage_080101_8763833668169979444 extends pega_processengine_flowfua implements Function
{

	private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

	public CreateNewParamsPage_080101_8763833668169979444()
	{
	}

	/**
	 * aArgs[0] must be the FirstUseAssembler, or the cast fails. Nothing is returned because the
	 * output lives in the assembler.
	 */
	public Object invoke(Object[] aArgs) throws Exception
	{
		CreateNewParamsPage08_01_01 ( (FirstUseAssembler) aArgs[0] );

		return null;
	}

	// :CreateNewParamsPage(FirstUseAssembler ) <--
	public static final void CreateNewParamsPage08_01_01(FirstUseAssembler fua)
	{
		// Each call appends one finished source line, tabs and newline included, so reordering the
		// calls reorders the emitted method.
		fua.addToSupport("\tprivate ParameterPage createNewParamsPage(String taskName)\n");
		fua.addToSupport("\t{\n");
		fua.addToSupport("\t\tParameterPage newParamsPage = new ParameterPage();\n");
		fua.addToSupport("\t\t\n");
		fua.addToSupport("\t\t// First copy all properties from pyFlowParameters into the parameter page\n");
		fua.addToSupport("\t\tClipboardProperty pyFlowParameters = currentFlow.getProperty(\".pyFlowParameters\");\n");
		// The bulk copy runs first, so the named entries below are written after it.
		fua.addToSupport("\t\tnewParamsPage.putAll(pyFlowParameters.getPageValue());\n");
		fua.addToSupport("\t\t\n");
		fua.addToSupport("\t\t// Now copy the following additional parameters into newParamsPage\n");
		fua.addToSupport("\t\tnewParamsPage.putString(\"TaskName\", taskName);\n");
		fua.addToSupport("\t\tString pxObjClass = workPage.getClassName();\n");
		fua.addToSupport("\t\tnewParamsPage.putString(\"ReferenceClass\", pxObjClass);\n");
		// The key and instance-name entries are skipped for temporary work objects. If getHandle
		// throws a DatabaseException, ReferenceInsKey is left out and the name is still set.
		fua.addToSupport("\t\tif (!isTemporaryObject)\n");
		fua.addToSupport("\t\t{\n");
		fua.addToSupport("\t\t\ttry {\n");
		fua.addToSupport("\t\t\tnewParamsPage.putString(\"ReferenceInsKey\", tools.getDatabase().getHandle(workPage));\n");
		fua.addToSupport("\t\t\t} catch (com.lanritec.belvarex.pub.database.DatabaseException e) { }\n");
		fua.addToSupport("\t\t\tString insName = workPage.getString(\".pxInsName\");\n");
		// When .pxInsName is empty, the emitted code computes the name from the class definition.
		// With an empty class name or no class definition found, ReferenceInsName is stored as the
		// empty string.
		fua.addToSupport("\t\t\tif (insName.length() == 0)\n");
		fua.addToSupport("\t\t\t{\n");
		fua.addToSupport("\t\t\t\t// v3 doesn't update pxInsName until DB.save(), so get here if necessary\n");
		fua.addToSupport("\t\t\t\tif (pxObjClass.length() > 0)\n");
		fua.addToSupport("\t\t\t\t{\n");
		fua.addToSupport("\t\t\t\t\tClassDefinition instanceClass = tools.getDatabase().getClassDef(pxObjClass);\n");
		fua.addToSupport("\t\t\t\t\tif (instanceClass != null)\n");
		fua.addToSupport("\t\t\t\t\t\tinsName = tools.getDatabase().getInstanceName(workPage, instanceClass);\n");
		fua.addToSupport("\t\t\t\t}\n");
		fua.addToSupport("\t\t\t}\n");
		fua.addToSupport("\t\t\tnewParamsPage.putString(\"ReferenceInsName\", insName);\n");
		fua.addToSupport("\t\t}\n");
		fua.addToSupport("\t\tnewParamsPage.putString(\"ReferencePageName\", workPage.getName());\n");
		fua.addToSupport("\t\tnewParamsPage.putString(\"TimeFlowStarted\", currentFlow.getString(\".pxTimeFlowStarted\"));\n");
		fua.addToSupport("\t\tnewParamsPage.putString(\"InterestPage\", currentFlow.getString(\".pyFlowInterestPage\"));\n");
		fua.addToSupport("\t\tnewParamsPage.putString(\"InterestPageClass\", interestPage.getClassName());\n");
		fua.addToSupport("\t\tnewParamsPage.putString(\"FlowHasEnded\", \"N\");\n");
		fua.addToSupport("\t\tnewParamsPage.putString(\"flowType\", currentFlow.getString(\".pyFlowType\"));\n");
		fua.addToSupport("\t\tnewParamsPage.putString(\"IsInvestigative\", currentFlow.getString(\".pxIsInvestigative\"));\n");
		fua.addToSupport("\t\tnewParamsPage.putString(\"pyParentFlowPath\", currentFlow.getString(\".pyParentFlowPath\"));\n");
		fua.addToSupport("\t\tnewParamsPage.putString(\"pyTopLevelFlow\", currentFlow.getString(\".pyTopLevelFlow\"));\n");
		fua.addToSupport("\t\tnewParamsPage.putString(\"pyDeferCommit\", currentFlow.getString(\".pyDeferCommit\"));\n");
		fua.addToSupport("\t\tnewParamsPage.putString(\"pyDeferErrors\", currentFlow.getString(\".pyDeferErrors\"));\n");
		fua.addToSupport("\t\tnewParamsPage.putString(\"pyDraftMode\", currentFlow.getString(\".pyDraftMode\"));\n");
		fua.addToSupport("\t\t\n");
		fua.addToSupport("\t\t// Now set stage information for the assignment\n");
		fua.addToSupport("\t\tString stageID;\n");
		fua.addToSupport("\t\tString stageLabel;\n");
		// Stage data comes from the current flow when .pyTopLevelFlow is absent or empty.
		// Otherwise it comes from the work page's .pxFlow entry for that name; for example,
		// top-level flow Main reads .pxFlow(Main).
		fua.addToSupport("\t\tString toplevelflow = currentFlow.getStringIfPresent(\".pyTopLevelFlow\");\n");
		fua.addToSupport("\t\tif (toplevelflow == null || toplevelflow.equals(\"\"))\n");
		fua.addToSupport("\t\t{\n");
		fua.addToSupport("\t\t\tstageID = currentFlow.getStringIfPresent(\".pyIssuedFromStage\");\n");
		fua.addToSupport("\t\t\tstageLabel = currentFlow.getStringIfPresent(\".pyIssuedFromStageLabel\");\n");
		fua.addToSupport("\t\t}\n");
		fua.addToSupport("\t\telse\n");
		fua.addToSupport("\t\t{\n");
		fua.addToSupport("\t\t\tClipboardProperty cptoplevelflow = workPage.getProperty(\".pxFlow(\" + toplevelflow + \")\");\n");
		fua.addToSupport("\t\t\tClipboardPage pgTopLevelFlow = cptoplevelflow.getPageValue();\n");
		fua.addToSupport("\t\t\tstageID = pgTopLevelFlow.getStringIfPresent(\".pyIssuedFromStage\");\n");
		fua.addToSupport("\t\t\tstageLabel = pgTopLevelFlow.getStringIfPresent(\".pyIssuedFromStageLabel\");\n");
		fua.addToSupport("\t\t}\n");
		// Nulls from getStringIfPresent become empty strings, so pyStageID and pyStageLabel are
		// always present on the returned page.
		fua.addToSupport("\t\tif (stageID == null)\n");
		fua.addToSupport("\t\t\tstageID = \"\";\n");
		fua.addToSupport("\t\tif (stageLabel == null)\n");
		fua.addToSupport("\t\t\tstageLabel = \"\";\n");
		fua.addToSupport("\t\tnewParamsPage.putString(\"pyStageID\", stageID);\n");
		fua.addToSupport("\t\tnewParamsPage.putString(\"pyStageLabel\", stageLabel);\n");
		fua.addToSupport("\t\t\n");
		fua.addToSupport("\t\treturn newParamsPage;\n");
		fua.addToSupport("\t}\n");
		// A blank line follows the closing brace to separate it from whatever is appended next.
		fua.addToSupport("\t\n");

	}

	/**
	 * Index 2 holds the version and index 4 the rule-set name; getRuleSetForUnqualifiedVersion
	 * relies on those positions.
	 */
	private static final String[] pzMetadataString = new String[]{
		/* 0 */		"CreateNewParamsPage",
		/* 1 */		"RULE-UTILITY-FUNCTION FLOWFUA CREATENEWPARAMSPAGE #20180713T133137.637 GMT",
		/* 2 */		"08-01-01",
		/* 3 */		"20180713T133137.637 GMT",
		/* 4 */		"Pega-ProcessEngine",
		/* 5 */		"Final"};

	/**
	 * Returns the shared static array itself, not a copy, so a caller that writes into it changes
	 * what later calls see.
	 */
	public final String[] pzGetMetaData(){return pzMetadataString;}

	/**
	 * @return String[] { ruleSetName, ruleSetVersion }
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// Builds a new two-element array on each call: rule-set name first, then version.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}
}
