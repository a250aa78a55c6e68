/*
 * Emits, through the FirstUseAssembler stored on the assembler context page, the Java source of a
 * flow's main method, built from the fields of its flow definition page. invoke unpacks its
 * argument array into flowMethodBody08_05_04, which writes a series of parameter-driven query
 * branches that return early. It then writes the run logic that finds the embedded flow page,
 * handles tickets and jumps, runs shape tasks in a loop and ends or idles the flow, and finally
 * generates per-shape and helper methods. Definitions whose pyJavaGenerateVersion is below 4.2 are
 * handed to another flowMethodBody. Most static helpers lazily link a CallSite and cache it, or
 * its LinkageError, in one Linkage.cells slot.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * This function generates the body of the FUA-based flow method.
 */
public class flowMethodBody_080504__7326192520312622516 extends pega_processengine_flowfua  implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

	/**
	 * Function entry point. Element 0 must be the PublicAPI and element 1 the assembler context
	 * page. Other types fail with ClassCastException, and a shorter array fails with
	 * ArrayIndexOutOfBoundsException. The generated source is written into the assembler as a side
	 * effect, so the return value is always null.
	 */
	public java.lang.Object invoke(java.lang.Object[] aArgs) throws Exception
	{
		// The casts here are the only argument checking. Nothing is validated before generation
		// starts, so a wrong context page surfaces later as a failure inside
		// flowMethodBody08_05_04.
		flowMethodBody08_05_04((PublicAPI)aArgs[0],(ClipboardPage)aArgs[1]);
		return null;
	}

	/**
	 * Generates the whole body of the FUA based pzFlowMethodBody.
	 */
	public static final void flowMethodBody08_05_04(PublicAPI tools,ClipboardPage aAssemblerContext)
	{
		// The assembler is fetched as an untyped object from the context page and cast, so a page
		// holding another type fails here with ClassCastException. Every addCode call below
		// appends to this one instance in strict source order: fragments emitted later close
		// braces that earlier fragments opened, so reordering any two calls breaks the generated
		// method.
		FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
		JavaGeneratorExtended object = (JavaGeneratorExtended)aAssemblerContext.getObject(".pyAssembler");
		aAssemblerContext.getPage("pyAssemblerContext");
		// The circumstance count becomes the suffix of every generated helper name. For example, a
		// count of 2 makes the emitted security call CheckFlowSecurity_circum2() and a start shape
		// named S emit Task_S_circum2(). The emitted calls only resolve if the helpers generated
		// later in this method carry the same suffix, which is why the same count is passed to
		// each of those generators.
		int aCircumstanceCount=aAssemblerContext.getProperty("pyParamCircumstanceCount").toInteger();

		fua.isEditing();
		// Becomes true once the model process has at least one shape. Together with the draft flag
		// and the process production level, it chooses between emitting the full body and emitting
		// only a draft-mode stub.
		boolean hasProcessData = false;
		{
		{
			ClipboardPage flowDefinitionPage = fua.getDefinition();
			ClipboardProperty pyCoveredBy = flowDefinitionPage.getProperty("pyCoveredBy");
			// This iterator is consumed by the work-creation branch. It is recreated for the
			// process-list branch, because an iterator cannot be rewound.
			Iterator itCoveredBy = pyCoveredBy.iterator();
			// Tracks whether a nonblank cover class has already produced an emitted if. It decides
			// whether the next emitted test starts with if or else if, which keeps the generated
			// chain syntactically valid.
			boolean doneAtLeastOneCoveredBy = false;
			ClipboardProperty pyShapeInfo = null;
			// Only the connector-check scan below fills this, from the FLOWSTART shape's
			// pyScreenFlowTemplate. While it stays empty, no pyScreenFlowTemplate assignment is
			// emitted on the start or jump paths.
			String screenFlowTemplate = "";

			// Only generate for rules generated with version 4.2 or later
			if (flowDefinitionPage.getProperty(".pyJavaGenerateVersion").toDouble() >= 4.2)
			{
				// pyShapeInfo is assigned only inside this version check. Every shape loop below
				// depends on it being set, which is one reason all of the generation stays inside
				// this branch.
				pyShapeInfo = flowDefinitionPage.getProperty(".pyModelProcess.pyShapes");
				if (pyShapeInfo.size() > 0)
				{
					hasProcessData = true;
				}

				Iterator taskEnum = null;
				ClipboardProperty task = null;
				ClipboardPage taskPage = null;
				// The shape-chain loops below share doneFirst and reset it before each chain. A
				// stale true left over from an earlier chain would make the first emitted test
				// begin with else if and leave the generated code without a leading if.
				boolean doneFirst = false;
				
				// The trace info id is spliced without quotes, so the context must hold text that
				// is already a valid Java expression. The rule set and flow type below, by
				// contrast, are wrapped in literal quotes at generation time.
				fua.addCode("		mTraceInfo = " + aAssemblerContext.getStringIfPresent("pyTraceInfoID") + ";\n");
				fua.addCode("		mRuleSet = \"" + flowDefinitionPage.getString(".pyRuleSet") + "\";\n");
				// The handle comes from the database at generation time and is emitted as a
				// literal. If getHandle throws DatabaseException, the exception is swallowed and
				// the generated body simply contains no mFlowHandle assignment.
				try {
					fua.addCode("		mFlowHandle = \"" + tools.getDatabase().getHandle(flowDefinitionPage) + "\";\n");
				}
				catch (com.lanritec.belvarex.pub.database.DatabaseException de) {}
				fua.addCode("		\n");
				fua.addCode("		flowType = \"" + flowDefinitionPage.getString(".pyFlowType") + "\";\n");
				fua.addCode("		\n");
				fua.addCode("		// The interestPage of the flow is the primary page we were called with\n");
				fua.addCode("		interestPage = tools.getPrimaryPage();\n");
				fua.addCode("		myStepPage = interestPage;\n");
				// A blank draft flag becomes false so that the emitted boolean assignment always
				// has a literal. Any other text is spliced as it stands; for example, true yields
				// bDraftMode = true;.
				String strDraftMode = flowDefinitionPage.getProperty(".pyDraftModeON").toString();
				if (strDraftMode.equals(""))
				{
					strDraftMode = "false";
				}
				fua.addCode("		bDraftMode = " + strDraftMode + ";\n");
				fua.addCode("		\n");
			
				// Mash in code to deal with getting the a flow's work parties rule
				// We check to see if the parameter getWorkCreateInfo is set.  If it is, the caller isn't really interested
				// in running the flow, they just want to know the work party rule before they launch the flow
				boolean skipWorkInfo = callWhen(tools, "pzHideCaseCreationSettings", flowDefinitionPage);
				// The linked callWhen function is asked about the condition named
				// pzHideCaseCreationSettings for the definition page. A true answer selects the
				// fixed-defaults branch further down, and it also leaves the cover-class iterator
				// unread.
				if (!skipWorkInfo)
				{
			
				fua.addCode("		// If the parameter GetWorkCreateInfo is set, this means the flow is not being\n");
				fua.addCode("		// called to further the flow, but rather to get the flow's work object creation properties\n");
				fua.addCode("		String getWorkCreateInfo = tools.getParamValue(\"GetWorkCreateInfo\");\n");
				fua.addCode("		if (getWorkCreateInfo != null && getWorkCreateInfo.equals(\"true\"))\n");
				fua.addCode("		{\n");

				// Null or blank definition values fall back to fixed defaults before they are
				// spliced in: SkipNewHarness becomes false, WorkPartiesRule becomes Default, and
				// CreatesTemporaryObject becomes false. This ensures each emitted putParamValue
				// carries a non-empty quoted value.
				String strSkipNewHarness = flowDefinitionPage.getString(".pySkipNewHarness");
				if ((strSkipNewHarness == null) || (strSkipNewHarness.equals("")))
				{
					strSkipNewHarness = "false";
				}
				fua.addCode("			tools.putParamValue(\"SkipNewHarness\", \"" + strSkipNewHarness + "\");\n");
				
				String strWorkPartiesRule = flowDefinitionPage.getString(".pyWorkPartiesRule");
				if ((strWorkPartiesRule == null) || (strWorkPartiesRule.equals("")))
				{
					strWorkPartiesRule = "Default";
				}
				fua.addCode("			tools.putParamValue(\"WorkPartiesRule\", \"" + strWorkPartiesRule + "\");\n");

				// Let the case type determine the work parties rule
				fua.addCode("		StringMap keys = new HashStringMap();\n");
				// The emitted code runs the case type's pyDefault purpose to obtain the work
				// parties rule. A RuleNotFoundException is caught in the generated try.
				// pyCaseTypePurpose is removed right after the call, so the marker exists only for
				// that one activity invocation.
				fua.addCode("		keys.putString(\"pxObjClass\", \"Rule-Obj-CaseType\");\n");
				fua.addCode("		keys.putString(\"pyPurpose\", \"pyDefault\");\n");
				fua.addCode("		tools.putParamValue(\"pyCaseTypePurpose\", \"GETWORKPARTIESRULE\");\n"); // signal convenience activity that this is for pzGetWorkParties rule
				fua.addCode("		try {\n");
				fua.addCode("		tools.doActivity(keys, tools.getPrimaryPage(), null);\n");
				fua.addCode("} catch (com.lanritec.belvarex.pub.generator.RuleNotFoundException ex) {\n");
				fua.addCode("tools.getStepStatus().backoutWorst();\n"); //pick up the rule not found so that step status isn't set to worry 
				fua.addCode("}\n");
				fua.addCode("		tools.getParameterPage().remove(\"pyCaseTypePurpose\");\n");
				fua.addCode("		//If the parameter, ErrorMessage, has the value, CaseTypeIsAbstract, remove ErrorMessage from the parameter page.\n");
				fua.addCode("		if (tools.getParamValue(\"ErrorMessage\").equals(\"CaseTypeIsAbstract\")) {\n");
				fua.addCode("			tools.getParameterPage().remove(\"ErrorMessage\");\n");
				fua.addCode("		}\n");
				// After finding the work party rule, we now check to see if this flow creates a persistent object
				String strCreatesTemporaryObject = flowDefinitionPage.getString(".pyCreatesTemporaryObject");
				// This is checked after the case-type call, so the caller sees
				// CreatesTemporaryObject alongside whatever that call placed on the parameter
				// page.
				if ((strCreatesTemporaryObject == null) || (strCreatesTemporaryObject.equals("")))
				{
					strCreatesTemporaryObject = "false";
				}
				fua.addCode("			tools.putParamValue(\"CreatesTemporaryObject\", \"" + strCreatesTemporaryObject + "\");\n");
				
				// The emitted code reads CoverClass once, and every cover-class test generated
				// below compares against this single local.
				fua.addCode("			String strCoveredByClass = tools.getParamValue(\"CoverClass\");\n");
				
				// We deal with flow/shapes covered by class.
				// It is possible an entry has a blank class, so we go through the list of classes,
				// skip the blank ones and mash in the necessary code
				while (itCoveredBy.hasNext())
				{
					ClipboardProperty cpCoveredBy = (ClipboardProperty)itCoveredBy.next();
					ClipboardPage pgCoveredBy = cpCoveredBy.getPageValue();
					
					String strCoverClass = pgCoveredBy.getString("pyCoveringWorkClass");
					// Entries with a blank covering class are skipped before
					// doneAtLeastOneCoveredBy is touched. A list whose entries are all blank
					// therefore behaves exactly like an empty list.
					if (strCoverClass.equals(""))
					{
						continue;
					}

					// A blank harness defaults to NewCovered and a blank model defaults to
					// pyDefault. Each entry then contributes one branch that sets both
					// StartingHarness and StartingModel.
					String strCoveredByHarness = pgCoveredBy.getString("pySubTaskHarness");
					if ((strCoveredByHarness == null) || (strCoveredByHarness.equals("")))
					{
						strCoveredByHarness = "NewCovered";
					}

					String strCoveredByModel = pgCoveredBy.getString("pySubTaskModel");
					if ((strCoveredByModel == null) || (strCoveredByModel.equals("")))
					{
						strCoveredByModel = "pyDefault";
					}
					// For two cover classes A and B, the emitted text is if
					// (strCoveredByClass.equals(quoted A)) followed by a block, then else if
					// (strCoveredByClass.equals(quoted B)) followed by a block. The first kept
					// entry consumes the leading if.
					if (!doneAtLeastOneCoveredBy)
					{
						doneAtLeastOneCoveredBy = true;
						fua.addCode("			if (strCoveredByClass.equals(" + quoteCoverClass(strCoverClass) + "))\n");
					}
					else
					{
						fua.addCode("			else if (strCoveredByClass.equals(" + quoteCoverClassElse(strCoverClass) + "))\n");
					}
					fua.addCode("			{\n");
					fua.addCode("				tools.putParamValue(\"StartingHarness\", " + quoteCoveredHarness(strCoveredByHarness) + ");\n");
					fua.addCode("				tools.putParamValue(\"StartingModel\", " + quoteCoveredModel(strCoveredByModel) + ");\n");
					fua.addCode("			}\n");
				}
				
				// For any other cover class we start with the NewCovered harness; without a cover class
				// we use the flow's own starting harness and model
				String strStartingHarness = flowDefinitionPage.getString(".pyStartingHarness");
				// The flow's own starting harness defaults to New, and its starting model defaults
				// to pyDefault when blank. These two values are used in the final else branch and
				// in the any-other-cover-class branch.
				if ((strStartingHarness == null) || (strStartingHarness.equals("")))
				{
					strStartingHarness = "New";
				}
				String strStartingModel = flowDefinitionPage.getString(".pyStartingModel");
				if ((strStartingModel == null) || (strStartingModel.equals("")))
				{
					strStartingModel = "pyDefault";
				}
				// The branch for any other nonblank cover class continues the existing chain with
				// else if when cover-class branches were emitted, and starts a fresh if otherwise.
				// Either way, the final else below completes the chain. Example: with cover class
				// A listed and CoverClass set to Z, the harness is NewCovered; with CoverClass
				// blank, the flow's own harness and model are used.
				if (doneAtLeastOneCoveredBy)
				{
					fua.addCode("			else if (!strCoveredByClass.equals(\"\"))\n");
					fua.addCode("			{\n");
					fua.addCode("				tools.putParamValue(\"StartingHarness\", \"NewCovered\");\n");
					fua.addCode("				tools.putParamValue(\"StartingModel\", " + quoteStartingModelCovered(strStartingModel) + ");\n");
					fua.addCode("			}\n");
				}
				else
				{
					fua.addCode("			if (!strCoveredByClass.equals(\"\"))\n");
					fua.addCode("			{\n");
					fua.addCode("				tools.putParamValue(\"StartingHarness\", \"NewCovered\");\n");
					fua.addCode("				tools.putParamValue(\"StartingModel\", " + quoteStartingModelUncovered(strStartingModel) + ");\n");
					fua.addCode("			}\n");
				}
				fua.addCode("			else\n");
				fua.addCode("			{\n");
				fua.addCode("				tools.putParamValue(\"StartingHarness\", " + quoteStartingHarness(strStartingHarness) + ");\n");
				fua.addCode("				tools.putParamValue(\"StartingModel\", " + quoteStartingModel(strStartingModel) + ");\n");
				fua.addCode("			}\n");
				// FlowHandle is set from the handle assigned at the top of the body. The return
				// that follows keeps a work-creation query from ever reaching flow processing.
				fua.addCode("			tools.putParamValue(\"FlowHandle\", mFlowHandle);\n");
				
				fua.addCode("			return;\n");
				fua.addCode("		}\n");
				fua.addCode("		\n");
			}
			else // skip work party info
			{
				// When the settings are hidden, the same parameter test is emitted but only fixed
				// values are reported. SkipNewHarness is passed here as a boolean literal rather
				// than quoted text, and none of the definition's harness, cover-class or
				// temporary-object settings are read.
				fua.addCode("		// If the parameter GetWorkCreateInfo is set, this means the flow is not being\n");
				fua.addCode("		// called to further the flow, but rather to get the flow's work object creation properties\n");
				fua.addCode("		String getWorkCreateInfo = tools.getParamValue(\"GetWorkCreateInfo\");\n");
				fua.addCode("		if (getWorkCreateInfo != null && getWorkCreateInfo.equals(\"true\"))\n");
				fua.addCode("		{\n");

				// Report fixed default creation settings
				fua.addCode("			tools.putParamValue(\"SkipNewHarness\", true);\n");
				fua.addCode("			tools.putParamValue(\"WorkPartiesRule\", \"Default\");\n");
				fua.addCode("			tools.putParamValue(\"CreatesTemporaryObject\", \"false\");\n");
				fua.addCode("			tools.putParamValue(\"StartingModel\", \"pyDefault\");\n");
				
				fua.addCode("		}\n");
				fua.addCode("		\n");
			}

			// A flow which is covered by another class can be added to the ProcessList page on a
			// parent when it is run by itself.
			// We do that here if the parameter AddCoveredToProcessList is present
			fua.addCode("		// If the parameter AddCoveredToProcessList is set, this means the flow is not being\n");
			fua.addCode("		// called to further the flow, but rather to add this flow to the ProcessList page\n");
			// Process-list branch. The generated code adds a summary page for this flow to a
			// caller-named list page. It reports the outcome in the Success parameter and then
			// returns.
			fua.addCode("		String addCoveredToProcessList = tools.getParamValue(\"AddCoveredToProcessList\");\n");
			fua.addCode("		if (addCoveredToProcessList != null && addCoveredToProcessList.equals(\"true\"))\n");
			fua.addCode("		{\n");

			// We add the flow to the ProcessList only if it is covered by some class
			// and can create work objects
			if (!doneAtLeastOneCoveredBy)
			{
				// doneAtLeastOneCoveredBy still reflects the first cover-class walk. When case
				// creation settings were hidden, that walk never ran, so this branch reports
				// Success false even if cover classes exist.
				fua.addCode("			tools.putParamValue(\"Success\", \"false\");\n");
			}
			else if (flowDefinitionPage.getProperty(".pyCanCreateWorkObject").toBoolean())
			{
				// Generated failure cases: the list page named by ProcessListPageName cannot be
				// found, or no CoverClass was passed. Either one yields Success false without
				// building anything.
				fua.addCode("			String strCoveredByClass = tools.getParamValue(\"CoverClass\");\n");
				fua.addCode("			String strProcessListPageName = tools.getParamValue(\"ProcessListPageName\");\n");
				fua.addCode("			ClipboardPage processListPage = tools.findPage(strProcessListPageName);\n");
				fua.addCode("			if (processListPage == null || strCoveredByClass.equals(\"\"))\n");
				fua.addCode("				tools.putParamValue(\"Success\", \"false\");\n");
				fua.addCode("			else\n");
				fua.addCode("			{\n");
				
				fua.addCode("				// If this flow is covered by the indicated class, add it to the ProcessList page\n");
				fua.addCode("				boolean bAddToProcessListPage = false;\n");
				// The list is walked again with a fresh iterator and a reset flag, because the
				// first walk exhausted the old iterator and left the flag true. Without the reset,
				// the first test here would be emitted as a dangling else if.
				itCoveredBy = pyCoveredBy.iterator();
				doneAtLeastOneCoveredBy = false;
				
				while (itCoveredBy.hasNext())
				{
					ClipboardProperty cpCoveredBy = (ClipboardProperty)itCoveredBy.next();
					ClipboardPage pgCoveredBy = cpCoveredBy.getPageValue();
					
					String strCoverClass = pgCoveredBy.getString("pyCoveringWorkClass");
					if (strCoverClass.equals(""))
					{
						continue;
					}
					if (!doneAtLeastOneCoveredBy)
					{
						doneAtLeastOneCoveredBy = true;
						fua.addCode("			if (strCoveredByClass.equals(" + quoteProcessListCoverClass(strCoverClass) + "))\n");
					}
					else
					{
						fua.addCode("			else if (strCoveredByClass.equals(" + quoteProcessListCoverClassElse(strCoverClass) + "))\n");
					}
					// Each matching test only sets bAddToProcessListPage. The summary page is
					// built once after the chain, so a class listed twice still adds one page.
					fua.addCode("				bAddToProcessListPage = true;\n");
				}
				fua.addCode("				if (bAddToProcessListPage)\n");
				fua.addCode("				{\n");
				// The summary page copies class name, flow type, label, description and usage from
				// the definition at generation time. Class name and flow type are wrapped in plain
				// quotes, while the three text fields go through the escaping helpers.
				fua.addCode("					ClipboardPage newFlowPage = tools.createPage(\"Rule-Obj-Flow\", \"\");\n");
				fua.addCode("					newFlowPage.putString(\"pzInsKey\", mFlowHandle);\n");
				fua.addCode("					newFlowPage.putString(\"pyClassName\", \"" + flowDefinitionPage.getString(".pyClassName") + "\");\n");
				fua.addCode("					newFlowPage.putString(\"pyFlowType\", \"" + flowDefinitionPage.getString(".pyFlowType") + "\");\n");
				fua.addCode("					newFlowPage.putString(\"pyLabel\", " + escapeLabel(flowDefinitionPage.getString(".pyLabel")) + ");\n");
				fua.addCode("					newFlowPage.putString(\"pyDescription\", " + escapeDescription(flowDefinitionPage.getString(".pyDescription")) + ");\n");
				fua.addCode("					newFlowPage.putString(\"pyUsage\", " + escapeUsage(flowDefinitionPage.getString(".pyUsage")) + ");\n");
				fua.addCode("					ClipboardProperty privList = newFlowPage.getProperty(\"pyPrivilegeList\");\n");

				{
			{
					ClipboardProperty privs = flowDefinitionPage.getProperty("pyPrivilegeList");
					Iterator privies = privs.iterator();
					// idx counts only privileges that have a name, so the emitted list subscripts
					// stay dense from 1. For example, entries named X, blank and Y produce
					// pyPrivilegeList(1) for X and pyPrivilegeList(2) for Y.
					int idx=0;
					while (privies.hasNext())
					{
						{
						ClipboardProperty privy = (ClipboardProperty) privies.next();
						{
						ClipboardPage privPage = privy.getPageValue();
						{
						String privClass = privPage.getString(".pyPrivilegeClass");
						String privName = privPage.getString(".pyPrivilegeName");
						
						if (privName.equals(""))
						{
							continue;
						}
						// The increment comes before use so that the first kept privilege gets
						// subscript 1, matching the one-based list references written into the
						// emitted property paths.
						++idx;
						
						fua.addCode("					newFlowPage.putString(\".pyPrivilegeList("+idx+").pyPrivilegeClass\", " + quotePrivilegeClass(privClass) + ");\n");
						fua.addCode("					newFlowPage.putString(\".pyPrivilegeList("+idx+").pyPrivilegeName\", " + quotePrivilegeName(privName) + ");\n");
						}
						}
						}
					}
			}
				}
				
				// The page is appended to the list page's pxResults, and Success true is reported
				// only on this path.
				fua.addCode("					processListPage.getProperty(\".pxResults\").add(newFlowPage);\n");
				fua.addCode("					tools.putParamValue(\"Success\", \"true\");\n");
				fua.addCode("				}\n");
				fua.addCode("				else\n");
				fua.addCode("					tools.putParamValue(\"Success\", \"false\");\n");
				fua.addCode("			}\n");
			}
			else 
			{
				// We can't create work objects, so we can't be added
				fua.addCode("			tools.putParamValue(\"Success\", \"false\");\n");
			}
			// This return is emitted for every outcome of the process-list branch, so a request
			// with AddCoveredToProcessList set to true never reaches flow processing.
			fua.addCode("			return;\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");

			// Mash the code in...
			fua.addCode("		// If the parameter GetPromptStream is set, this means the flow is not being\n");
			fua.addCode("		// called to further the flow, but rather to get the parameter prompt html\n");
			// Each of the next query branches follows the same pattern: read one parameter,
			// compare it with the exact text true, publish a value taken from the definition at
			// generation time, and return.
			fua.addCode("		String getPromptStream = tools.getParamValue(\"GetPromptStream\");\n");
			fua.addCode("		if (getPromptStream != null && getPromptStream.equals(\"true\"))\n");
			fua.addCode("		{\n");

			// Retrieve the stream name, putting the value
			fua.addCode("			tools.putParamValue(\"PromptStream\", " + quotePromptStream(flowDefinitionPage.getString(".pyStreamName")) + ");\n");
			fua.addCode("			return;\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");

			// Mash the code in...
			fua.addCode("		// If the parameter GetFlowInfo is set, populate the flow pzInsKey and pxInsName\n");
			fua.addCode("		// called to further the flow, but rather to get the parameter prompt html\n");
			// The flow-info query returns the handle assigned at the top of the body together with
			// the definition's pxInsName, quoted at generation time.
			fua.addCode("		String GetFlowInfo = tools.getParamValue(\"GetFlowInfo\");\n");
			fua.addCode("		if (GetFlowInfo != null && GetFlowInfo.equals(\"true\"))\n");
			fua.addCode("		{\n");

			// Return the flow handle and instance name
			fua.addCode("			tools.putParamValue(\"FlowHandle\", mFlowHandle);\n");
			fua.addCode("			tools.putParamValue(\"FlowInsName\", " + quoteFlowInsName(flowDefinitionPage.getString(".pxInsName")) + ");\n");
			fua.addCode("			return;\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");

			// Return the flow page structure type
			fua.addCode("		// If the parameter GetStructureType is set, this means the flow is not being\n");
			fua.addCode("		// called to further the flow, but rather to get the parameter StructureType\n");
			fua.addCode("		String getStructureType = tools.getParamValue(\"GetStructureType\");\n");
			fua.addCode("		if (getStructureType != null && getStructureType.equals(\"true\"))\n");
			fua.addCode("		{\n");

			// Retrieve the structure type, putting the value
			fua.addCode("			tools.putParamValue(\"StructureType\", " + quoteStructureType(flowDefinitionPage.getString(".pyStructureType")) + ");\n");
			fua.addCode("			return;\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");

			// Mash the code in...
			fua.addCode("		// If the parameter CheckFlowSecurity is set, this means the flow is not being\n");
			fua.addCode("		// called to further the flow, but rather to check if it can be called\n");
			// Security query. HasSecurity mirrors the generated CheckFlowSecurity_circumN method,
			// and CanStartInteractively and the label are copied from the definition.
			// CheckFlowSecurity is invoked on both the draft-stub and the full generation path, so
			// this call is emitted on both.
			fua.addCode("		String strCheckFlowSecurity = tools.getParamValue(\"CheckFlowSecurity\");\n");
			fua.addCode("		if (strCheckFlowSecurity != null && strCheckFlowSecurity.equals(\"true\"))\n");
			fua.addCode("		{\n");

			// Only security
			fua.addCode("			if (CheckFlowSecurity_circum" + aCircumstanceCount + "())\n");
			fua.addCode("				tools.putParamValue(\"HasSecurity\", \"true\");\n");
			fua.addCode("			else\n");
			fua.addCode("				tools.putParamValue(\"HasSecurity\", \"false\");\n");
			
			fua.addCode("			tools.putParamValue(\"CanStartInteractively\", " + quoteCanStartInteractively(flowDefinitionPage.getString(".pyCanStartInteractively")) + ");\n");
			// Since the flow type label may contain double quotes, we need to escape them.
			fua.addCode("			tools.putParamValue(\"pyLabel\", " + escapeFlowLabel(flowDefinitionPage.getString(".pyLabel")) + ");\n");
			fua.addCode("			return;\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");

			// Mash in the get coordinates as well since we already have a bunch of information on the rule
			fua.addCode("		// If the parameter GetCoordinates is set, this means the flow is not being\n");
			fua.addCode("		// called to further the flow, but rather to get shape coordinate information\n");
			// Coordinate query. The caller names a target page through pageName, and the generated
			// GetCoordinates_circumN method fills it. That helper is also generated on both paths.
			fua.addCode("		String getCoordinates = tools.getParamValue(\"GetCoordinates\");\n");
			fua.addCode("		if (getCoordinates != null && getCoordinates.equals(\"true\"))\n");
			fua.addCode("		{\n");

			// We retrieve the page name and pass it in
			fua.addCode("			String strPageName = tools.getParamValue(\"pageName\");\n");

			// Call the method to populate the page
			fua.addCode("			GetCoordinates_circum" + aCircumstanceCount + "(strPageName);\n");
			fua.addCode("			return;\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");

			// Mash in the get navigation path
			fua.addCode("		// If the parameter GetNavigationPath is set, this means the flow is not being\n");
			fua.addCode("		// called to further the flow, but rather to get navigation path information\n");
			fua.addCode("		String getNavigationPath = tools.getParamValue(\"GetNavigationPath\");\n");
			fua.addCode("		if (getNavigationPath != null && getNavigationPath.equals(\"true\"))\n");
			fua.addCode("		{\n");

			// We retrieve the page name and pass it in
			fua.addCode("			String strPageName = tools.getParamValue(\"pageName\");\n");
			fua.addCode("			String strParentPath = tools.getParamValue(\"parentFlowPath\");\n");
			// deferredLoad is parsed as a true/false parameter. It is passed with the page name
			// and parent flow path to the generated navigation-path helper.
			fua.addCode("			boolean deferredLoad = tools.getParamAsBoolean(PropertyInfo.TYPE_TRUEFALSE, \"deferredLoad\");\n");

			// Call the method to populate the page
			fua.addCode("			GetNavigationPath_circum" + aCircumstanceCount + "(strPageName, strParentPath, deferredLoad);\n");
			fua.addCode("			return;\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");

			// These entry points are only generated when the flow is not in draft mode,
			// or when it has process data and the process is not at production level 5
			if (!flowDefinitionPage.getProperty(".pyDraftModeON").toBoolean() || (hasProcessData && !tools.getProperty("pxProcess.pzProductionLevel").getStringValue().equals("5")))
			{
				// Mash in the get ordered steps as well since we already have a bunch of information on the rule
				fua.addCode("		// If the parameter GetOrderedFlowSteps is set, this means the flow is not being\n");
				// This block is emitted exactly when the draft-stub test further down is false,
				// because that test is the negation of this one. For example, with draft mode on,
				// shapes present and production level 3, this block is emitted and the full body
				// follows. With draft mode on and no shapes, neither this block nor the helpers it
				// calls are generated.
				fua.addCode("		// called to further the flow, but rather to get shape coordinate information\n");
				fua.addCode("		String getOrderedFlowSteps = tools.getParamValue(\"GetOrderedFlowSteps\");\n");
				fua.addCode("		if (getOrderedFlowSteps != null && getOrderedFlowSteps.equals(\"true\"))\n");
				fua.addCode("		{\n");
	
				// We retrieve the page name and pass it in
				fua.addCode("			String strStepsPageName = tools.getParamValue(\"FlowStepPage\");\n");
	
				// Call the method to populate the page
				fua.addCode("			GetOrderedFlowSteps_circum" + aCircumstanceCount + "(strStepsPageName);\n");
				fua.addCode("			return;\n");
				fua.addCode("		}\n");
				fua.addCode("		\n");
	
				// Mash in code to deal with determining whether the specified flow action is a connector
				fua.addCode("		// If the parameter IsConnectorFlowAction is set, this means the flow is not being\n");
				fua.addCode("		// called to further the flow, but rather to find out if the specified action is a connector\n");
				fua.addCode("		String IsConnectorFlowAction = tools.getParamValue(\"IsConnectorFlowAction\");\n");
				fua.addCode("		if (IsConnectorFlowAction != null && IsConnectorFlowAction.equals(\"true\"))\n");
				fua.addCode("		{\n");
	
				// We retrieve the task name and action name from the parameter page
				fua.addCode("			String strTaskName = tools.getParamValue(\"taskName\");\n");
				fua.addCode("			String strAction = tools.getParamValue(\"actionName\");\n");
				// bIsConnector starts false, so a task name that matches no emitted branch reports
				// false.
				fua.addCode("			boolean bIsConnector = false;\n");
				doneFirst = false;
				{
					// Only assignment and invoke shapes get connector branches. Every other shape
					// is skipped, and the start shape contributes only its screen flow template.
					Iterator shapeIt = pyShapeInfo.iterator();
					while (shapeIt.hasNext())
					{
						{
						task = (ClipboardProperty)shapeIt.next();
						{
						taskPage = task.getPageValue();
						{
						String taskType = getTaskType(taskPage);
			
						// Only assignment and invoke shapes are checked; the start shape supplies the screen flow template
						if (!(taskType.equals("ASSIGNMENT") || taskType.equals("INVOKE")))
						{
							if (taskType.equals("FLOWSTART"))
							{
						// Only this scan ever sets screenFlowTemplate. When the surrounding block
						// is not emitted, the template stays empty, and the later
						// pyScreenFlowTemplate assignments are left out.
						ClipboardProperty cpScreenFlowTemplate = taskPage.getIfPresent("pyScreenFlowTemplate");
						if(cpScreenFlowTemplate != null){
						screenFlowTemplate = cpScreenFlowTemplate.getStringValue();
						}
							}
							continue;
						}
						// The shape name is spliced unquoted into a method name. For example, a
						// shape named A1 with count 2 calls
						// IsConnectorFlowAction_A1_circum2(strAction), which only compiles if a
						// method by that name is generated.
						String taskName = task.getName();
						if (!doneFirst)
						{
							doneFirst = true;
							fua.addCode("			if (strTaskName.equals(" + quoteTaskNameFirst(taskName) + "))\n");
							fua.addCode("				bIsConnector = IsConnectorFlowAction_"+taskName+"_circum"+ aCircumstanceCount + "(strAction);\n");
						}
						else
						{
							fua.addCode("			else if (strTaskName.equals(" + quoteTaskNameElse(taskName) + "))\n");
							fua.addCode("				bIsConnector = IsConnectorFlowAction_"+taskName+"_circum"+ aCircumstanceCount + "(strAction);\n");
						}
						}
						}
						}
					}
			}
				// The Boolean's text form, true or false, is what the caller reads from
				// IsConnectorRetVal.
				fua.addCode("			tools.putParamValue(\"IsConnectorRetVal\", new Boolean(bIsConnector).toString());\n");
				fua.addCode("			return;\n");
				fua.addCode("		}\n");
				fua.addCode("		\n");
			}

			// Mash in the buildFlowPage flag
			fua.addCode("		// If the parameter BuildFlowPage is set, this means the flow is not being\n");
			fua.addCode("		// called to further the flow, but rather to build an embedded flow page.\n");
			fua.addCode("		// We will let processing continue, but we will set the buildFlowPage flag.\n");
			fua.addCode("		// This will insure that the flow page is built, but no execution occurs.\n");
			fua.addCode("		String strBuildFlowPage = tools.getParamValue(\"BuildFlowPage\");\n");
			fua.addCode("		if (strBuildFlowPage != null && strBuildFlowPage.equals(\"true\"))\n");
			fua.addCode("		{\n");

			// pyNextFlowStep is set to the subflow shape whose flow page we want to build
			fua.addCode("			// pyNextFlowStep is set to the subflow shape whose flow page we want to build.\n");

			// Set the flag
			fua.addCode("			buildFlowPage = true;\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");

			// Populate the endingTasks list
			fua.addCode("		// Load the endingTasks Hashtable\n");
			// Each ending activity name is stored as both key and value. For example, names X and
			// Y emit endingTasks.put("X", "X") and endingTasks.put("Y", "Y"), so the map
			// effectively serves as a set of names. The names are spliced between quotes without
			// escaping.
			ClipboardProperty pyEndingActivities = flowDefinitionPage.getProperty(".pyEndingActivities");
			Iterator endingTaskEnum = pyEndingActivities.iterator();
			while (endingTaskEnum.hasNext())
			{
				ClipboardProperty endtask = (ClipboardProperty)endingTaskEnum.next();
				fua.addCode("		endingTasks.put(\"" + endtask.getStringValue() + "\", \"" +
						endtask.getStringValue() + "\");\n");
			}
			fua.addCode("		\n");
			
			// Get the flow name and interest page
			// If work page name is present, it should be a real clipboard page name and not a pyName
			// workPage is the interest page for the flow (usually is the primary page)
			fua.addCode("		// We know which flow to run based on the flowName parameter which\n");
			fua.addCode("		// is the subscript of the embedded flow page\n");
			// From this point on, the emitted code is the run path. A blank flowName adds
			// Flow_MissingFlowName to the primary page and returns before any page lookup.
			fua.addCode("		flowName = tools.getParamValue(\"flowName\");\n");
			fua.addCode("		if (flowName.equals(\"\"))\n");
			fua.addCode("		{\n");
			fua.addCode("			tools.getPrimaryPage().addMessage(\"Flow_MissingFlowName\");\n");
			fua.addCode("			LogTraceMessage(\"flowName parameter not provided\");\n");
			fua.addCode("			return;\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");
			fua.addCode("		// get the work page (which holds the embedded flow page)\n");
			// The work page is chosen in this order: the page named by ReferencePageName;
			// otherwise the top-level page of an embedded primary page; otherwise the primary page
			// itself. Only the first choice can yield null, because findPage may find nothing.
			fua.addCode("		workPageName = tools.getParamValue(\"ReferencePageName\");\n");
			fua.addCode("		if (workPageName.length() > 0)\n");
			fua.addCode("			workPage = tools.findPage(workPageName);\n");
			fua.addCode("		else if (tools.getPrimaryPage().isEmbedded())\n");
			fua.addCode("			// if the flow is called with an interest page, it is usually an embedded page\n");
			fua.addCode("			workPage = tools.getPrimaryPage().getTopLevelPage();\n");
			fua.addCode("		else\n");
			fua.addCode("			// just set the workPage to the primary page\n");
			fua.addCode("			workPage = tools.getPrimaryPage();\n");
			fua.addCode("		\n");
			fua.addCode("		if (workPage == null)\n");
			fua.addCode("		{\n");
			fua.addCode("			tools.getPrimaryPage().addMessage(\"Flow_NullWorkPage\");\n");
			fua.addCode("			LogTraceMessage(\"Referenced work page not found\");\n");
			fua.addCode("			return;\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");
			fua.addCode("		// set the new object flag; we pass this value into RecalculateAndSave and called flows\n");
			// newObject is read before pyNewObject is removed from the parameter page. The removal
			// happens before the parameters are copied into the flow's own parameter page.
			fua.addCode("		newObject = tools.getParamAsBoolean(PropertyInfo.TYPE_TRUEFALSE, \"pyNewObject\");\n");
			fua.addCode("		// now remove pyNewObject from the parameter page so it doesn't get copied into the flow's\n");
			fua.addCode("		tools.getParameterPage().remove(\"pyNewObject\");\n");
			fua.addCode("		\n");
			fua.addCode("		// Check if only a temporary object\n");
			fua.addCode("		isTemporaryObject = workPage.getProperty(\".pyTemporaryObject\").toBoolean();\n");
			fua.addCode("		\n");
			fua.addCode("		// We need to remember the caller's parameter page to set FlowHasEnded\n");
			// The caller's parameter page is captured here, before the emitted code swaps in the
			// flow's parameter page. The FlowHasEnded and next-assignment values written at the
			// end must reach the caller and not the flow.
			fua.addCode("		callerParameterPage = tools.getParameterPage();\n");
			fua.addCode("		\n");
			fua.addCode("		// get the embedded flow page\n");
			// The flow page is the pxFlow entry subscripted by flowName. When it is absent,
			// Flow_NotPresent is reported on the work page and the run stops.
			fua.addCode("		currentFlowRef = workPage.getIfPresent(\".pxFlow(\" + flowName + \")\");\n");
			fua.addCode("		if (currentFlowRef == null)\n");
			fua.addCode("		{\n");
			fua.addCode("			workPage.addMessage(\"Flow_NotPresent\\t\" + flowName);\n");
			fua.addCode("			LogTraceMessage(\"Embedded flow page \" + flowName + \" not present on work page \" + workPageName);\n");
			fua.addCode("			return;\n");
			fua.addCode("		}\n");
			fua.addCode("		currentFlow = currentFlowRef.getPageValue();\n");
			fua.addCode("		pyFlowParametersPage = currentFlow.getProperty(\".pyFlowParameters\").getPageValue();\n");
			// Both step names are trimmed. This makes a value of only spaces count as blank in the
			// length tests that pick the start, resume or ticket path.
			fua.addCode("		String pyLastFlowStep = currentFlow.getString(\".pyLastFlowStep\").trim();\n");
			fua.addCode("		pyNextFlowStep = currentFlow.getString(\".pyNextFlowStep\").trim();\n");
			fua.addCode("		if (buildFlowPage && pyLastFlowStep.equals(pyNextFlowStep))\n");
			fua.addCode("		{\n");
			fua.addCode("			// The flow has been called to rebuild a subflow that is already present.\n");
			fua.addCode("			// Now we need to loop through pxFlow pages & see if we can find the existing child flow\n");
			fua.addCode("			String jumpToSubscript = currentFlow.getString(\".pyJumpToSubscript\");\n");
			fua.addCode("			boolean bFoundChildFlow = false;\n");
			fua.addCode("			ClipboardProperty pxFlow = workPage.getProperty(\".pxFlow\");\n");
			fua.addCode("			java.util.Iterator itFlow = pxFlow.iterator();\n");
			fua.addCode("			while (itFlow.hasNext())\n");
			fua.addCode("			{\n");
			fua.addCode("				ClipboardProperty cpFlow = (ClipboardProperty)itFlow.next();\n");
			fua.addCode("				ClipboardPage pgFlow = cpFlow.getPageValue();\n");
			fua.addCode("				String pyIssuedFromFlow = pgFlow.getString(\".pyIssuedFromFlow\");\n");
			fua.addCode("				String pyIssuedFromSplitSubscript = pgFlow.getString(\".pyIssuedFromSplitSubscript\");\n");
			// A child flow matches when it was issued from this flow and either has no split
			// subscript or has the same subscript as pyJumpToSubscript. The first match wins: its
			// subscript is published as newFlowPageName, the pending jump is cleared, and nothing
			// is rebuilt.
			fua.addCode("				if (pyIssuedFromFlow.equals(flowName) && (pyIssuedFromSplitSubscript.equals(\"\") || pyIssuedFromSplitSubscript.equals(jumpToSubscript)))\n");
			fua.addCode("				{\n");
			fua.addCode("					callerParameterPage.putString(\"newFlowPageName\", pgFlow.getString(\".pxSubscript\"));\n");
			fua.addCode("					currentFlow.putString(\".pyNextFlowStep\", \"\");\n");
			fua.addCode("					currentFlow.putString(\".pyJumpToSubscript\", \"\");\n");
			fua.addCode("					LogTraceMessage(\"Called in buildFlowPage mode; aborting because child flow \" + callerParameterPage.getString(\"newFlowPageName\") + \" already exists\");\n");
			fua.addCode("					return;\n");
			fua.addCode("				}\n");
			fua.addCode("			}\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");
			fua.addCode("		// We need to know the work page's information, because we have to make\n");
			fua.addCode("		// sure it doesn't get overwritten or removed in a utility\n");
			// The work page name is re-read from the page itself, because when ReferencePageName
			// was blank the name read earlier was empty.
			fua.addCode("		workPageName = workPage.getName();\n");
			// Temporary objects get an empty handle without any database call. The handle is later
			// compared with the issuing object, so for a temporary object the same-work-object
			// tests only match when the issuing object is also blank.
			fua.addCode("		if (isTemporaryObject)\n");
			fua.addCode("			workPageHandle = \"\";\n");
			fua.addCode("		else\n");
			fua.addCode("		{\n");
			fua.addCode("			try { workPageHandle = tools.getDatabase().getHandle(workPage); }\n");
			fua.addCode("			catch (DatabaseException de) { ProblemFlow(de, pyLastFlowStep); return; }\n");
			fua.addCode("		}\n");
			fua.addCode("		workUpdateDateTime = workPage.getString(\".pxUpdateDateTime\");\n");
			fua.addCode("		\n");

			// Draft stub. It is emitted when draft mode is on and there are either no shapes or
			// the production level is 5. The generated body reports the draft state, as a message
			// for temporary objects and as a problem flow otherwise, and returns. Only the
			// coordinate, navigation and security helpers are generated, which are the only helper
			// calls emitted before this point in that case.
			if (flowDefinitionPage.getProperty(".pyDraftModeON").toBoolean() && (!hasProcessData || tools.getProperty("pxProcess.pzProductionLevel").getStringValue().equals("5")))
			{
				fua.addCode("		if (isTemporaryObject)\n");
				fua.addCode("			workPage.addMessage(\"Flow_InDraftMode\");\n");
				fua.addCode("		else\n");
				fua.addCode("			ProblemFlow(\"ProblemFlow_InDraftMode\", pyLastFlowStep);\n");
				fua.addCode("		return;\n");

				// Every call to focusOnSupport in this method is paired with restoreFocus before
				// the return. The helper generators called between the two write with the support
				// focus.
				fua.focusOnSupport();

				// Generate the support methods that remain available in draft mode
				GetCoordinates(tools,aAssemblerContext);
				GetNavigationPath(tools,aAssemblerContext);
				CheckFlowSecurity(tools,aAssemblerContext);

				fua.restoreFocus();
				return;
			}

			// Refuse to resume a suspended work object unless the flow is investigative
			// and the user may review policy overrides
			fua.addCode("		if (workPage.getProperty(\".pxSuspended\").toBoolean() == true)\n");
			fua.addCode("		{\n");
			// A suspended work object blocks the run unless this flow page is investigative and
			// the operator holds ReviewPolicyOverrides for the work page's class. For example, a
			// non-investigative flow is refused regardless of the operator's privileges.
			fua.addCode("			boolean isInvestigative = currentFlow.getProperty(\".pxIsInvestigative\").toBoolean();\n");
			fua.addCode("			if (!isInvestigative || (isInvestigative && !tools.getAuthorizationHandle().havePrivilege(tools, \"ReviewPolicyOverrides\", workPage.getClassName(), workPage)))\n");
			fua.addCode("			{\n");
			fua.addCode("				// The user is trying to resume a suspended flow\n");
			fua.addCode("				workPage.addMessage(\"Flow_ResumeWhileWorkSuspendedFail\", \"pyMessageLabel\", \"@baseclass\");\n");
			fua.addCode("				return;\n");
			fua.addCode("			}\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");
			
			// See if this flow should rethrow a connection problem
			fua.addCode("		// see if we need to set the RethrowConnectionProblem flag\n");
			// An exact true sets both RethrowConnectionProblem and InRetryConnection. Any other
			// value leaves them untouched.
			fua.addCode("		String strRethrowConnectionProblem = tools.getParamValue(\"RethrowConnectionProblem\");\n");
			fua.addCode("		if (strRethrowConnectionProblem != null && strRethrowConnectionProblem.equals(\"true\"))\n");
			fua.addCode("		{\n");
			fua.addCode("			RethrowConnectionProblem = true;\n");
			fua.addCode("			InRetryConnection = true;\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");
			
			// Unlike the security query, a failed check here throws an exception instead of
			// reporting a result. The run is aborted with the flow handle appended to the
			// localized caption.
			fua.addCode("		if (!CheckFlowSecurity_circum" + aCircumstanceCount + "())\n");
			fua.addCode("		{\n");
			fua.addCode("			throw new PRAppRuntimeException(\"Pega-ProcessEngine\", -1.0, tools.getLocalizedTextForString(\"pyCaption\",\"Unabletoauthorizeflowexecution\") + mFlowHandle);\n");
			fua.addCode("		}\n");
			fua.addCode("\n");
			
			// If we got called from OpenAndLockWork or bulk processing, just load up the
			// PF page and exit
			fua.addCode("		// If the parameter PopulateFlowActions is set, this means the flow is not being\n");
			fua.addCode("		// called to further the flow, but rather from OpenAndLockWork or bulk processing to get the flow actions\n");
			// Bulk and open-and-lock callers only need flow actions. The last completed step and
			// the assignment page name are passed to the generated PopulateFlowActions helper, and
			// the run ends.
			fua.addCode("		String populateFlowActions = tools.getParamValue(\"PopulateFlowActions\");\n");
			fua.addCode("		if (populateFlowActions != null && populateFlowActions.equals(\"true\"))\n");
			fua.addCode("		{\n");

			// We retrieve the assignment page name and pass it on to the generated method
			fua.addCode("			String strAssignmentPageName = tools.getParamValue(\"AssignmentPageName\");\n");

			// Call the method to populate the page
			fua.addCode("			PopulateFlowActions_circum" + aCircumstanceCount + "(pyLastFlowStep, strAssignmentPageName);\n");
			fua.addCode("			return;\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");

			// Tickets
			// First we need to see if this flow is being called for ticket processing
			// If it is being called for ticket processing, we need to check if the work object
			// has all the tickets needed by this flow.
			fua.addCode("		// If the parameter TicketRaised is set, it means this flow is being called by\n");
			fua.addCode("		// FlowTicketEvaluate, which itself is called by Obj-Set-Tickets\n");

			// Retrieve the ticket
			fua.addCode("		String strTicketRaised = tools.getParamValue(\"TicketRaised\");\n");
			// equalsIgnoreCase accepts TRUE or True here, while every other control parameter in
			// this body must be exactly true.
			fua.addCode("		if (strTicketRaised != null && strTicketRaised.equalsIgnoreCase(\"true\"))\n");
			fua.addCode("		{\n");
			// The loop that follows only writes a trace event for each ticket on the work page.
			// Matching against shapes is emitted separately after it.
			fua.addCode("			ClipboardProperty cpTickets = workPage.getProperty(\".pxTickets\");\n");
			fua.addCode("			// Loop through the tickets for tracing purposes\n");
			fua.addCode("			java.util.Iterator tix = cpTickets.iterator();\n");
			fua.addCode("			while (tix.hasNext())\n");
			fua.addCode("			{\n");
			fua.addCode("				ClipboardProperty ticket = (ClipboardProperty)tix.next();\n");
			fua.addCode("				LogTraceEvent(mRuleSet,\n");
			fua.addCode("						ticket.getStringValue(),\n");
			fua.addCode("						flowName,\n");
			fua.addCode("						\"Flow Ticket Raised\",\n");
			fua.addCode("						\"\",\n");
			fua.addCode("						mFlowHandle,\n");
			fua.addCode("						\"\");\n");
			fua.addCode("			}\n");
			fua.addCode("			\n");
			// resumingFlowViaTicket records whether any shape matched. bHasTicket is shared across
			// the per-shape checks and is reset to true at the start of each shape's block.
			fua.addCode("			boolean resumingFlowViaTicket = false;\n");
			fua.addCode("			boolean bHasTicket = false;\n");
			fua.addCode("			\n");
			
			// Retrieve the list of tickets for each shape
			// If the work object has all of a shape's tickets, we resume the flow at that shape
			{
				// The ticket-matching shape loop does not test pyContainerRef, unlike the dispatch
				// loops. Contained shapes can therefore also be resumed through tickets.
				taskEnum = pyShapeInfo.iterator();
				while (taskEnum.hasNext())
				{
					{
					task = (ClipboardProperty)taskEnum.next();
			
					if (task.getName().equals("empty"))
						continue;
				
					// This condition checks for tickets on the Assignment shapes
					boolean ispyTicketShapesPopulated = false;
					// A shape whose first pyTicketShapes entry carries a ticket name reads its
					// tickets from the pyTicketShapes pages. Otherwise, its pyModifierRefs values
					// are class names, and each ticket name is looked up in the model's
					// pyModifiers entry with the same subscript.
					if(task.getPageValue().getIfPresent(".pyTicketShapes(1).pyMOName")!=null && task.getPageValue().getProperty(".pyTicketShapes(1).pyMOName").getStringValue()!="")
						ispyTicketShapesPopulated= true;
					ClipboardProperty cpModifiers = null;
					if(ispyTicketShapesPopulated)
						cpModifiers = task.getPageValue().getProperty(".pyTicketShapes");
					else
						cpModifiers = task.getPageValue().getProperty(".pyModifierRefs");
			
					// matchedTickets joins this shape's ticket names with commas, for example
					// T1,T2. The joined list is passed to the assignment removal and split cleanup
					// calls.
					Iterator mods = cpModifiers.iterator();
					ClipboardProperty modifier = null;
					String modifierID = null;
					StringBuffer matchedTickets = new StringBuffer();
					
					// doneFirst is reset for every shape, so each shape that has tickets emits its
					// own bHasTicket = true line before its checks.
					doneFirst = false;
					while (mods.hasNext())
					{
						{
						modifier = (ClipboardProperty)mods.next();
						String strModifierClass = "";
						if(ispyTicketShapesPopulated)
							strModifierClass = modifier.getPageValue().getString(".pxObjClass");
						else
							strModifierClass = modifier.getStringValue().trim();
						// Data-MO-Event-Exception is the class used for flow ticketing
						if (strModifierClass.equals("Data-MO-Event-Exception"))
						{
						// The modifier's name is its list subscript. On the pyModifierRefs path,
						// it is used to address the matching pyModifiers entry in the model.
						modifierID = modifier.getName();
			
						// MOName is really the ticket name
						String strTicketName = null;
						if(ispyTicketShapesPopulated)
							strTicketName = modifier.getPageValue().getString(".pyMOName");
						else
							strTicketName = flowDefinitionPage.getProperty(".pyModelProcess.pyModifiers("+modifierID+")").getPageValue().getString(".pyMOName");
						// If this is the first match as we loop through them...
						if (!doneFirst)
						{
							// Worked case: a shape needs T1 and T2, and the work page holds only
							// T1. The emitted code sets bHasTicket to true, passes the T1 check,
							// and fails the T2 check, so bHasTicket ends false and that shape is
							// not resumed.
							fua.addCode("			// Examining tickets for task " + task.getName() + "\n");
							fua.addCode("			bHasTicket = true;\n");
			
						// Need to build the matched tickets for flow jumps
							matchedTickets.append(strTicketName);
							doneFirst = true;
						}
						else
						{
							// Need to build the matched tickets for flow jumps
							matchedTickets.append("," + strTicketName);
						}
			
						// Check if the list of tickets contains the desired ticket
						strTicketName = quoteTicketName(strTicketName);
						// IsInPropertyList is evaluated once per required ticket. Any single
						// missing ticket clears bHasTicket for the whole shape.
						fua.addCode("			if (!pega_rules_utilities.IsInPropertyList(" + strTicketName + ", cpTickets))\n");
						fua.addCode("				bHasTicket = false;\n");
						}
						}
					}
					// Only shapes that had at least one ticket-class modifier emit a resume block.
					// Shapes without tickets are never chosen through a ticket.
					if (doneFirst)
					{
						String taskName = task.getName();
						taskName = quoteTaskNameTicket(taskName);
						fua.addCode("			\n");
						fua.addCode("			// We only resume the flow if all the necessary tickets are on the work object\n");
						fua.addCode("			// and the flow is not already in the middle of this ticket processing already\n");
						// When several shapes match, each later block overwrites pyNextFlowStep,
						// so the last matching shape in shape order is the one the flow resumes
						// at.
						fua.addCode("			if (bHasTicket == true && !pyNextFlowStep.equals(" + taskName + "))\n");
						fua.addCode("			{\n");
						fua.addCode("				// If there is an assignment out there while we are resuming the flow\n");
						fua.addCode("				// via a Ticket, we need to delete it\n");
						fua.addCode("				pega_processengine_flowutilities.RemoveAssignmentByTicket(tools, currentFlow, " + quoteMatchedTickets(matchedTickets.toString()) + ");\n");
						fua.addCode("				\n");
						fua.addCode("				// Likewise, if we jumped and the flow was last in a split or flow shape\n");
						fua.addCode("				// we need to clean all of that up\n");
						fua.addCode("				pega_procom_flow.pzCleanUpSplitForTicket(workPage, currentFlow," + quoteMatchedTicketsCleanup(matchedTickets.toString()) + ", tools);\n");
						fua.addCode("				\n");
						fua.addCode("				pyNextFlowStep = " + taskName + ";\n");
						fua.addCode("				currentFlow.putString(\".pyNextFlowStep\", pyNextFlowStep);\n");
						fua.addCode("				resumingFlowViaTicket = true;\n");
						fua.addCode("			}\n");
						fua.addCode("			\n");
					}
					}
				}
			}
			
			// If no shape matched, a ticket-triggered call returns without touching the flow, its
			// counters or its assignment.
			fua.addCode("			// If no (new) tickets found for this flow, abort\n");
			fua.addCode("			if (!resumingFlowViaTicket)\n");
			fua.addCode("				return;\n");
			fua.addCode("		}\n");
			// Jump path, taken when there is a pending step but no ticket. Three cases are
			// emitted: the flow has not started yet, the flow jumps to a different step, or the
			// flow returns to the same step.
			fua.addCode("		else if (pyNextFlowStep.length() > 0)\n");
			fua.addCode("		{\n");
			fua.addCode("			// The flow is not being called for ticket processing, yet pyNextFlowStep is set.\n");
			fua.addCode("			// This means the flow is jumping back to a previous step; clean up the previous step\n");
			// An empty last step means the flow never started. The emitted code stamps the start
			// time, the handle, the draft flag, the category and the defer settings that the
			// normal first-run path would otherwise set.
			fua.addCode("			if (pyLastFlowStep.length() == 0)\n");
			fua.addCode("			{\n");
			fua.addCode("				// We actually haven't started the flow and are 'jumping' to an alternate start shape\n");
			fua.addCode("				currentFlow.putString(\".pxTimeFlowStarted\", pega_rules_datetime.pxGetCurrentTimeStampThreadUnique());\n");
			fua.addCode("				currentFlow.putString(\".pxFlowInsKey\", mFlowHandle);\n");
			fua.addCode("				currentFlow.getProperty(\".pyDraftMode\").setValue(bDraftMode);\n");
			fua.addCode("				currentFlow.putString(\".pyCategory\", " + quoteCategory(flowDefinitionPage.getString(".pyCategory")) + ");\n");
			// The template assignment is emitted only when a FLOWSTART shape supplied one during
			// the connector scan.
			if(screenFlowTemplate != ""){
			fua.addCode("				currentFlow.putString(\".pyScreenFlowTemplate\", " + quoteScreenFlowTemplate(screenFlowTemplate) + ");\n");
			}
			fua.addCode("				currentFlow.putString(\".pyDeferCommit\", " + quoteDeferCommit(flowDefinitionPage.getString(".pyDeferCommit")) + ");\n");
			fua.addCode("				currentFlow.putString(\".pyDeferErrors\", " + quoteDeferErrors(flowDefinitionPage.getString(".pyDeferErrors")) + ");\n");
			fua.addCode("				// even though this is the flow's first run, the purpose of the flag is to determine\n");
			fua.addCode("				// whether the parent flow waiting on it should be restarted or not.  In this case the parent is not waiting\n");
			fua.addCode("				// since we are jumping in via ticket so if the flow ends it must be restarted.\n");
			fua.addCode("				currentFlow.getProperty(\".pyFirstRun\").setValue(false);\n");
			fua.addCode("			}\n");
			// Moving to a different step removes the current assignment with the FLOW JUMPBACK
			// reason and cleans up splits that belong to this flow page.
			fua.addCode("			else if (!pyLastFlowStep.equals(pyNextFlowStep))\n");
			fua.addCode("			{\n");
			fua.addCode("				// We are switching to a different step; clean the previous one up completely\n");
			fua.addCode("				pega_processengine_flowutilities.RemoveAssignmentByTicket(tools, currentFlow, \"FLOW JUMPBACK\");\n");
			fua.addCode("				pega_procom_flow.CleanUpSplit(workPage, currentFlow, tools);\n");
			fua.addCode("			}\n");
			fua.addCode("			else\n");
			fua.addCode("			{\n");
			fua.addCode("				// We are returning to the same step.  If there isn't a jump subscript, we are restarting it\n");
			// On a return to the same step, a jump subscript means only split-off child flows
			// issued from this flow page are cleaned up and removed. Without a subscript, the step
			// is restarted, and the completed-path history of its first matching entry in
			// pyFlowPath is cleared.
			fua.addCode("				String jumpToSubscript = currentFlow.getString(\".pyJumpToSubscript\");\n");
			fua.addCode("				if (jumpToSubscript.length() > 0)\n");
			fua.addCode("				{\n");
			fua.addCode("					pega_processengine_flowutilities.RemoveAssignmentByTicket(tools, currentFlow, \"FLOW JUMPBACK\");\n");
			fua.addCode("					\n");
			fua.addCode("					// Remove any other flows that were split off (so we can start fresh)\n");
			fua.addCode("					ClipboardProperty pxFlow = workPage.getProperty(\".pxFlow\");\n");
			fua.addCode("					Iterator flows = pxFlow.iterator();\n");
			fua.addCode("					while (flows.hasNext())\n");
			fua.addCode("					{\n");
			fua.addCode("						ClipboardProperty thisFlow = (ClipboardProperty)flows.next();\n");
			fua.addCode("						if (thisFlow.getStringValue(\".pyIssuedFromFlow\").equals(currentFlow.getString(\".pxSubscript\")))\n");
			fua.addCode("						{\n");
			fua.addCode("							pega_procom_flow.CleanUpSplit(workPage, thisFlow.getPageValue(), tools);\n");
			fua.addCode("							pega_procom_flow.RemoveFlow(workPage, thisFlow.getName(), tools);\n");
			fua.addCode("						}\n");
			fua.addCode("					}\n");
			fua.addCode("				}\n");
			fua.addCode("				else\n");
			fua.addCode("				{\n");
			fua.addCode("					pega_processengine_flowutilities.RemoveAssignmentByTicket(tools, currentFlow, \"FLOW JUMPBACK\");\n");
			fua.addCode("					pega_procom_flow.CleanUpSplit(workPage, currentFlow, tools);\n");
			fua.addCode("					// Additionally, we need to remove all the completed flow information\n");
			fua.addCode("					// since we've already wiped out the split tracking properties\n");
			fua.addCode("					ClipboardProperty taskPath = currentFlow.getProperty(\".pyFlowPath\");\n");
			fua.addCode("					java.util.Iterator taskIt = taskPath.iterator();\n");
			fua.addCode("					while (taskIt.hasNext())\n");
			fua.addCode("					{\n");
			fua.addCode("						ClipboardProperty taskPageRef = (ClipboardProperty)taskIt.next();\n");
			fua.addCode("						ClipboardPage taskPage = taskPageRef.getPageValue();\n");
			fua.addCode("						String strHistoryTaskName = taskPage.getString(\".pyFlowStep\");\n");
			fua.addCode("						if (strHistoryTaskName.equals(pyNextFlowStep))\n");
			fua.addCode("						{\n");
			fua.addCode("							taskPage.getProperty(\".pyCompletedSubFlowPath\").removeFromClipboard();\n");
			fua.addCode("							taskPage.getProperty(\".pyCompletedSplitForEachPath\").removeFromClipboard();\n");
			fua.addCode("							break;\n");
			fua.addCode("						}\n");
			fua.addCode("					}\n");
			fua.addCode("				}\n");
			fua.addCode("			}\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");
			
			// Check against the flow called counter
			String strMaxFlowEnteredCount = ruleSystemSetting("Pega-ProCom", "MaxFlowEnteredCount"); 
			// The maximum is read from the system setting at generation time and spliced into the
			// generated source as a numeric literal, both in this comment and in the comparison
			// below.
			fua.addCode("		// Make sure we haven't been called more than " + strMaxFlowEnteredCount + " times\n");

			//
			// We now count the number of times the flow is being run so we know to stop infinite loops
			// We use the current flow's pyFlowCalledCount property
			fua.addCode("		ClipboardProperty pyFlowCalledCount = currentFlow.getProperty(\".pyFlowCalledCount\");\n");

			//
			// If we have been called more than the configured maximum, we report a problem flow and exit
			fua.addCode("		if (!pyFlowCalledCount.hasGoodValue())\n");
			fua.addCode("		{\n");
			fua.addCode("			pyFlowCalledCount.setValue(1);\n");
			fua.addCode("		}\n");
			fua.addCode("		else\n");
			fua.addCode("		{\n");
			// Worked count with a maximum of 10. The first entry stores 1, and each later entry
			// adds one, so the twelfth consecutive entry reads 11 and reports
			// ProblemFlow_InfiniteLoop with the pending step appended. The idle branch resets the
			// count to 1, so only entries with no idle between them accumulate.
			fua.addCode("			int timesCalled = pyFlowCalledCount.toInteger();\n");
			fua.addCode("			if (timesCalled > " + strMaxFlowEnteredCount + ")\n");
			fua.addCode("			{\n");
			fua.addCode("				// we're probably in an infinite loop, maybe through tickets\n");
			fua.addCode("				String errMessage = \"ProblemFlow_InfiniteLoop\";\n");
			fua.addCode("				if (pyNextFlowStep.length() > 0)\n");
			fua.addCode("				{\n");
			fua.addCode("					errMessage += \"NextStepInfo\\t\" + pyNextFlowStep;\n");
			fua.addCode("				}\n");
			fua.addCode("				ProblemFlow(errMessage, pyLastFlowStep);\n");
			fua.addCode("				return;\n");
			fua.addCode("			}\n");
			fua.addCode("			else\n");
			fua.addCode("			{\n");
			fua.addCode("				pyFlowCalledCount.setValue(++timesCalled);\n");
			fua.addCode("			}\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");

			// Clear out the old assignment stuff here
			fua.addCode("		// Clear out old assignment information\n");
			fua.addCode("		ClipboardProperty assignmentKey = currentFlow.getProperty(\".pxAssignmentKey\");\n");
			// If an assignment key was present, the last flow-path entry's pyRouteTo is set to the
			// current requestor before the key and the other assignment fields are removed. The
			// route history therefore names who acted on it.
			fua.addCode("		if (!assignmentKey.getStringValue().equals(\"\"))\n");
			fua.addCode("			currentFlow.getProperty(\".pyFlowPath(<LAST>).pyRouteTo\").setValue(tools.findPage(\"pxRequestor\").getString(\".pyUserIdentifier\"));\n");
			fua.addCode("		assignmentKey.removeFromClipboard();\n");
			fua.addCode("		currentFlow.remove(\".pxAssignActivity\");\n");
			fua.addCode("		currentFlow.remove(\".pxAssignClass\");\n");
			fua.addCode("		currentFlow.remove(\".pxAssignDeadTime\");\n");
			fua.addCode("		currentFlow.remove(\".pxAssignGoalTime\");\n");
			fua.addCode("		currentFlow.remove(\".pxAssignSvcLevel\");\n");
			fua.addCode("		currentFlow.remove(\".pxAssignStatus\");\n");
			fua.addCode("		currentFlow.remove(\".pyInstructions\");\n");
			fua.addCode("		currentFlow.remove(\".pyConfirmationNote\");\n");
			fua.addCode("		currentFlow.remove(\".pxRouteTo\");\n");
			fua.addCode("		currentFlow.remove(\".pxRouteToUserName\");\n");
			fua.addCode("		currentFlow.remove(\".pxAssignCanPerform\");\n");
			fua.addCode("		currentFlow.remove(\".pxAssignIsVirtual\");\n");
			fua.addCode("		\n");
			
			// Record the last activity status
			fua.addCode("		// Record the current status from the clipboard.  This is used\n");
			fua.addCode("		// to determine the flow action picked (if applicable)\n");
			// The thread's task status is copied before any task runs, because it records the
			// action chosen by whoever resumed the flow.
			fua.addCode("		currentFlow.putString(\".pxLastActivityStatus\", tools.findPage(\"pxThread\").getString(\".pxTaskStatus\"));\n");
			
			// In draft mode, a stubbed action leaves ActionStubDraftMode in pxTaskStatus. The
			// emitted code substitutes the fuller pxTaskStatusInfo text in that case.
			if (flowDefinitionPage.getProperty("pyDraftModeON").toBoolean())
			{
				// We are in Draft Mode, look for warnings
				fua.addCode("		if (currentFlow.getString(\".pxLastActivityStatus\").equals(\"ActionStubDraftMode\"))\n");
				fua.addCode("			currentFlow.putString(\".pxLastActivityStatus\", tools.findPage(\"pxThread\").getString(\".pxTaskStatusInfo\"));\n");
			}
			
			fua.addCode("		\n");
			fua.addCode("		// Increment flow count\n");
			fua.addCode("		com.lanritec.belvarex.pub.pal.PAL pal = tools.getPAL();\n");
			fua.addCode("		pal.incrementFlowCount();\n");
			fua.addCode("			\n");
			fua.addCode("		// Time to start flow processing!\n");
			// stepType is read once for the flow-debugger checks on both the resume path and the
			// loop path.
			fua.addCode("		String sFlowDebuggerNextAction = tools.getParamValue(\"stepType\");\n");
			fua.addCode("		nextFlowStepToRun = \"\";\n");
			// Path selection: both steps blank means a first run; a last step with no pending step
			// means a normal resume; a pending step means a ticket or a jump. Only the third path
			// seeds nextFlowStepToRun directly.
			fua.addCode("		if (pyLastFlowStep.length() == 0 && pyNextFlowStep.length() == 0)\n");
			fua.addCode("		{\n");
			fua.addCode("			// First run of this flow\n");
			// Flows that do not create the object reload their stored parameters and must supply
			// every required parameter. Flows that create a new object skip this check.
			fua.addCode("			if (!newObject)\n");
			fua.addCode("			{\n");
			fua.addCode("				if (pyFlowParametersPage!= null && !pyFlowParametersPage.isEmpty())\n");
			fua.addCode("				{\n");
			fua.addCode("				pega.setParameterPage(pyFlowParametersPage);\n");
			fua.addCode("				}\n");
			fua.addCode("				// Non starting flows must have all the required parameters present.\n");
			fua.addCode("				boolean bAddedMessage = false;\n");
			// Check every required flow parameter
			{
				ClipboardProperty pyParameters = flowDefinitionPage.getProperty(".pyParameters");
				Iterator paramIt = pyParameters.iterator();
				while (paramIt.hasNext())
				{
					{
					ClipboardProperty paramPageRef = (ClipboardProperty)paramIt.next();
					{
					ClipboardPage paramPage = paramPageRef.getPageValue();
					{
					String req = paramPage.getString(".pyParametersParamReq");
					String paramName = paramPage.getString(".pyParametersParamName");
					// A parameter counts as required when pyParametersParamReq is -1 or true.
					// Blank names are skipped. Each required name emits one presence check that
					// adds RequiredParameter and sets bAddedMessage, so every missing parameter is
					// reported before the single return.
					if(!req.equals("-1") && !req.equals("true"))
						continue;
					if(!paramName.equals(""))
					{
						fua.addCode("				// Check if " + paramName + " is present on the parameter page.\n");
						fua.addCode("				if (tools.getParamValue(\"" + paramName +"\").equals(\"\"))\n");
						fua.addCode("				{\n");
						fua.addCode("					bAddedMessage = true;\n");
						fua.addCode("					workPage.addMessage(\"RequiredParameter\\t" + paramName +"\");\n");
						fua.addCode("				}\n");
					}
					}
					}
					}
				}
			}
			fua.addCode("				if (bAddedMessage)\n");
			fua.addCode("					return;\n");
			fua.addCode("			}\n");
			fua.addCode("			\n");
			fua.addCode("			// if pyCurrentFlowStep isn't blank, it means we are coming back in from a problem flow\n");
			// A blank pyCurrentFlowStep means this is a genuine first start and not a return from
			// a problem flow. Only then is the flow page initialised and the caller's parameters
			// copied.
			fua.addCode("			String pyCurrentFlowStep = currentFlow.getString(\".pyCurrentFlowStep\").trim();\n");
			fua.addCode("			if (pyCurrentFlowStep.equals(\"\"))\n");
			fua.addCode("			{\n");
			fua.addCode("				currentFlow.getProperty(\".pyFirstRun\").setValue(true);\n");
			fua.addCode("				currentFlow.putString(\".pxTimeFlowStarted\", pega_rules_datetime.pxGetCurrentTimeStampThreadUnique());\n");
			fua.addCode("				currentFlow.putString(\".pyFlowInterestPageClass\", tools.getPrimaryPage().getClassName());\n");
			fua.addCode("				currentFlow.putString(\".pyCategory\", " + quoteCategoryOnStart(flowDefinitionPage.getString(".pyCategory")) + ");\n");
			if(screenFlowTemplate != ""){
			fua.addCode("				currentFlow.putString(\".pyScreenFlowTemplate\", " + quoteScreenFlowTemplateOnStart(screenFlowTemplate) + ");\n");
			}
			// With pyDeferCommit set, the emitted if/else ends in an else whose statement is the
			// putString of false emitted next. Without pyDeferCommit, that putString is written
			// unconditionally. Example: a parent flow that defers commit gives true; no parent
			// gives false.
			if(flowDefinitionPage.getProperty(".pyDeferCommit").toBoolean())
			{
			fua.addCode("				// Set defer commit to true initially only if the parent flow is deferring commit.\n");
			fua.addCode("				// Otherwise, if the first assignment in this flow is not submitted; the transaction that\n");
			fua.addCode("				// brought us here would be lost.\n");
			fua.addCode("				boolean bParentDefersCommit = false;\n");
			fua.addCode("				String parentFlow = currentFlow.getString(\".pyIssuedFromFlow\");\n");
			fua.addCode("				// If there is no parent, then we definitely want to commit since this is the first assignment.\n");
			fua.addCode("				// Temporary mode is the way to create a work object that doesn't commit.\n");
			fua.addCode("				if (!parentFlow.equals(\"\"))\n");
			fua.addCode("				{\n");
			fua.addCode("					ClipboardProperty parentFlowRef = workPage.getProperty(\".pxFlow(\" + parentFlow + \")\");\n");
			fua.addCode("					ClipboardPage parentPage = parentFlowRef.getPageValue();\n");
			fua.addCode("					bParentDefersCommit = parentPage.getProperty(\".pyDeferCommit\").toBoolean();\n");
			fua.addCode("				}\n");
			fua.addCode("				if (bParentDefersCommit)\n");
			fua.addCode("					currentFlow.putString(\".pyDeferCommit\", \"true\");\n");
			fua.addCode("				else\n");
			}
			fua.addCode("				currentFlow.putString(\".pyDeferCommit\", \"false\");\n");
			fua.addCode("				currentFlow.getProperty(\".pyDraftMode\").setValue(bDraftMode);\n");
			fua.addCode("				currentFlow.putString(\".pyDeferErrors\", " + quoteDeferErrorsOnStart(flowDefinitionPage.getString(".pyDeferErrors")) + ");\n");
			fua.addCode("				currentFlow.getProperty(\".pxSystemFlow\").setValue(" + quoteSystemFlow(flowDefinitionPage.getString(".pySystemFlow")) + ");\n");
			fua.addCode("				currentFlow.putString(\".pxFlowInsKey\", mFlowHandle);\n");
			fua.addCode("				currentFlow.putString(\".pyFlowTypeLabel\", " + escapeFlowTypeLabel(flowDefinitionPage.getString(".pyLabel")) + ");\n");
			fua.addCode("				\n");
			fua.addCode("				// Copy all the parameters from the parameter page into the flow parameter page\n");
			// Parameters are copied from the current stack frame into the flow's parameter page
			// before that page is made current. Both orders matter, because after the switch the
			// caller's values would no longer be on the active page.
			fua.addCode("				pyFlowParametersPage.copyParameterValues((ParameterPage)tools.getStackFrame().getParameterPage());\n");
			fua.addCode("				pega.setParameterPage(pyFlowParametersPage);\n");
			fua.addCode("			}\n");
			fua.addCode("			\n");

			fua.addCode("			LogTraceEvent(mRuleSet,\n");
			fua.addCode("					mFlowHandle,\n");
			fua.addCode("					flowName,\n");
			fua.addCode("					\"Flow Start\",\n");
			fua.addCode("					\"\",\n");
			fua.addCode("					mFlowHandle,\n");
			fua.addCode("					\"\");\n");
				fua.addCode("			\n");
				
				// Run the starting task directly
				String startTask = flowDefinitionPage.getString(".pyStartActivity");
				fua.addCode("			// Run the starting task of the flow\n");
				// With no start activity, only a comment is emitted. nextFlowStepToRun stays blank
				// in that case unless other emitted code sets it.
				if (startTask.length() > 0)
				{
					fua.addCode("			Task_"+startTask+"_circum" + aCircumstanceCount + "();\n");
				}
				else
				{
					fua.addCode("			// There is no starting Task defined\n");
				}

			// Implicitly mash code to load the flow SLA if we have one
			//
			// When editing, validate that the SLA rule exists so that a problem
			// shows up at design time, not just when running
			ClipboardProperty cpSLA = flowDefinitionPage.getProperty(".pySLAName");
			String strSLA = cpSLA.getStringValue();
			// Design-time SLA check. It runs only while editing, for a non-empty name without a
			// dot, on a rule that is not Blocked. A missing rule adds Database-Instance-NotFound
			// to the pySLAName property, and a DatabaseException adds its message instead.
			if (strSLA.length() > 0 && fua.isEditing() && strSLA.indexOf(".") == -1 && !flowDefinitionPage.getString(".pyRuleAvailable").equals("Blocked"))
			{
				HashStringMap mapSLA = new HashStringMap();
				mapSLA.putString("pxObjClass", "Rule-Obj-ServiceLevel");
				mapSLA.putString("pyClassName", flowDefinitionPage.getString(".pyClassName"));
				mapSLA.putString("pyServiceLevelName", strSLA);
				try
				{
					ClipboardPage pgSLA = fua.openRule(mapSLA, false);
					if (pgSLA == null)
					{
						String errMessage= "Database-Instance-NotFound" + "\t" + "Rule-Obj-ServiceLevel " + mapSLA.getString("pyClassName") + "." + mapSLA.getString("pyServiceLevelName");
						cpSLA.addMessage(errMessage);
					}
				}
				catch (DatabaseException de)
				{
					cpSLA.addMessage(de.getMessage());
				}
			}
			// The SLA name is converted with the string code generator, and the tertiary text of
			// the result becomes the default expression for slaToUse in the emitted code.
			CodeGenerator codeSLA = fua.getJavaForExpression(strSLA, cpSLA, fua.getStringCodeGenerator(), true);
			String SLAExpression = codeSLA.getTertiary();
			
			// A StepSLA parameter takes priority over the definition's SLA, and it is blanked once
			// consumed. Example: StepSLA X opens service level X and leaves StepSLA empty.
			fua.addCode("			String stepSLAParam = tools.getParamValue(\"StepSLA\"); //passed in as a stage step SLA from the case type\n");
			fua.addCode("			String slaToUse = \"\";\n");
			fua.addCode("			if (!\"\".equals(stepSLAParam)) {\n");
			fua.addCode("				slaToUse = stepSLAParam;\n");
			fua.addCode("				tools.putParamValue(\"StepSLA\", \"\");\n");
			fua.addCode("			} else {\n");
			fua.addCode("				slaToUse = "+SLAExpression+";\n");
			fua.addCode("			}\n");
			fua.addCode("		if (!\"\".equals(slaToUse))\n");
			fua.addCode("		{\n");
			
			fua.addCode("			// Open the service level rule here, where the interest page is the primary page\n");
			fua.addCode("			// so that circumstances work correctly\n");
			// The service level rule is opened against the primary page's class. A
			// DatabaseException becomes a problem flow with its message, and the run returns.
			fua.addCode("			ClipboardPage sla = tools.createPage(\"Rule-Obj-ServiceLevel\", \"\");\n");
			fua.addCode("			sla.putString(\".pyClassName\", tools.getPrimaryPage().getClassName());\n");
			fua.addCode("			sla.putString(\".pyServiceLevelName\", slaToUse);\n");
			fua.addCode("			try { sla = tools.getDatabase().open(sla, true); }\n");
			fua.addCode("			catch (DatabaseException e) {\n");
			fua.addCode("				ProblemFlow(e.getMessage(), \"\");\n");
			fua.addCode("				return;\n");
			fua.addCode("			}\n");
			// A missing SLA rule records a problem flow and returns, so no companion flow
			// is launched.
			fua.addCode("			if (sla == null)\n");
			fua.addCode("			{\n");
			fua.addCode("				ProblemFlow(\"ProblemFlow_ServiceLevelNotFound\\t\" +\n");
			fua.addCode("						tools.getPrimaryPage().getClassName() + \".\" +\n");
			fua.addCode("						slaToUse,\n");
			fua.addCode("						\"\");\n");
			fua.addCode("				return;\n");
			fua.addCode("			}\n");
			fua.addCode("			//Launch companion for this flow's SLA\n");
			// The companion flow's name and the SLA used are stored on the flow page, so later
			// code can find the companion launched for this flow.
			fua.addCode("			String companionFlowName = launchCompanionFlow(workPage, interestPage.getName(), slaToUse);\n");
			fua.addCode("			//keep track of the name of the companion flow in pxFlow\n");
			fua.addCode("			currentFlow.putString(\"pyCompanionFlow\", companionFlowName);\n");
			fua.addCode("			currentFlow.putString(\"pyFlowSLA\", slaToUse);\n");
			fua.addCode("			}\n");
			fua.addCode("		}\n");
			// Normal resume path. The stored parameter page is restored and the defer-commit
			// setting is reapplied from the definition before the connectors run.
			fua.addCode("		else if (pyLastFlowStep.length() > 0 && pyNextFlowStep.length() == 0)\n");
			fua.addCode("		{\n");
			fua.addCode("			// The flow has been resumed, and not by a ticket\n");
			fua.addCode("			pega.setParameterPage(pyFlowParametersPage);\n");
			fua.addCode("			currentFlow.putString(\".pyDeferCommit\", " + quoteDeferCommitOnResume(flowDefinitionPage.getString(".pyDeferCommit")) + ");\n");
			fua.addCode("			LogTraceEvent(mRuleSet,\n");
			fua.addCode("					mFlowHandle,\n");
			fua.addCode("					flowName,\n");
			fua.addCode("					\"Flow Resumed\",\n");
			fua.addCode("					\"\",\n");
			fua.addCode("					mFlowHandle,\n");
			fua.addCode("					\"\");\n");
			fua.addCode("			\n");

			// Continue with the connectors of the last step that ran
			taskEnum = pyShapeInfo.iterator();
			// doneFirst is reset because this dispatch chain is independent of the chains emitted
			// earlier.
			doneFirst = false;
			boolean multipleRouting = false;
			while (taskEnum.hasNext())
			{
				task = (ClipboardProperty)taskEnum.next();
				taskPage = task.getPageValue();
				String taskType = getTaskType(taskPage);
				String container = taskPage.getString(".pyContainerRef");
				String strTaskName = task.getName();
				// End shapes, detected by type or by the name FLOWEND, are left out of the
				// connector dispatch. So are unused shapes named empty and shapes inside a
				// container.
				boolean isEndShape = taskType.equals("FLOWEND") || strTaskName.equals("FLOWEND");
				if (!isEndShape && !task.getName().equals("empty") && container.equals(""))
				{
					// A split also matches a last step recorded as Split followed by its name. For
					// example, a split named S1 answers to both S1 and SplitS1.
					if (!doneFirst)
					{
						if (taskType.equals("SPLIT"))
							fua.addCode("			if (pyLastFlowStep.equals(\"" + strTaskName + "\") || pyLastFlowStep.equals(\"Split" + strTaskName + "\"))\n");
						else
							fua.addCode("			if (pyLastFlowStep.equals(\"" + strTaskName + "\"))\n");
						
						doneFirst = true;
					}
					else
					{
						if (taskType.equals("SPLIT"))
							fua.addCode("			else if (pyLastFlowStep.equals(\"" + strTaskName + "\") || pyLastFlowStep.equals(\"Split" + strTaskName + "\"))\n");
						else
							fua.addCode("			else if (pyLastFlowStep.equals(\"" + strTaskName + "\"))\n");
					}
					if (!multipleRouting)
					{
						// An iterating split-for-each reruns its own task instead of its connectors
						if (taskType.equals("SPLITFOREACH") && taskPage.getString(".pyJoinAllAny").equals("Iterate"))
							fua.addCode("				Task_" + strTaskName + "_circum" + aCircumstanceCount + "();\n");
						else
							fua.addCode("				TaskConnectors_" + strTaskName + "_circum" + aCircumstanceCount + "();\n");
					}
				}
			}
			// If the recorded last step matches no shape, the start task runs instead. When there
			// is no start task, a lone semicolon is emitted so the else still has a statement.
			if (doneFirst)
			{
				fua.addCode("			else\n");
				fua.addCode("				// The specified step has been removed; run the starting task of the flow instead\n");
				if (startTask.length() > 0)
					fua.addCode("				Task_" + startTask + "_circum" + aCircumstanceCount + "();\n");
				else
					fua.addCode("				;// There is no starting Task defined\n");
			}
			// In draft mode, a status starting with [DRAFTMODE] is cleared from both the flow page
			// and the thread page after the connectors run.
			if (flowDefinitionPage.getProperty(".pyDraftModeON").toBoolean())
			{
				fua.addCode("			\n");
				fua.addCode("			if (currentFlow.getString(\".pxLastActivityStatus\").startsWith(\"[DRAFTMODE]\"))\n");
				fua.addCode("			{\n");
				fua.addCode("				currentFlow.putString(\".pxLastActivityStatus\", \"\");\n");
				fua.addCode("				tools.findPage(\"pxThread\").putString(\"pxTaskStatus\", \"\");\n");
				fua.addCode("				tools.findPage(\"pxThread\").putString(\"pxTaskStatusInfo\", \"\");\n");
				fua.addCode("			}\n");
			}
			fua.addCode("			\n");
			fua.addCode("			// If we are using the flow debugger, set pyNextFloWStep to nextFlowStepToRun, blank pyLastFlowStep and exit.\n");
			// With the flow debugger on and stepType neither NextAssignment nor NextShape, the
			// step chosen by the connectors is stored as the pending step and the method returns
			// before the task loop runs.
			fua.addCode("			if(pega_rules_settings.IsFlowDebuggerEnabled() && !sFlowDebuggerNextAction.equals(\"NextAssignment\") && !sFlowDebuggerNextAction.equals(\"NextShape\")) {\n");
			fua.addCode("				oLog.infoForced(\"devuser: flowmethodbody1132; flow debugger in use!.\");\n");
			fua.addCode("				pyLastFlowStep = \"\";\n");
			fua.addCode("				currentFlow.putString(\".pyLastFlowStep\", \"\");\n");
			fua.addCode("				currentFlow.putString(\".pyNextFlowStep\", nextFlowStepToRun);\n");
			fua.addCode("				return;\n");
			fua.addCode("			}\n");
			fua.addCode("			\n");
		   
			fua.addCode("		}\n");
			fua.addCode("		\n");
			fua.addCode("		else\n");
			fua.addCode("		{\n");
			fua.addCode("			// pyNextFlowStep has value, so we were either called with a ticket\n");
			fua.addCode("			// or resumed by a jump back to earlier step\n");
			// Ticket or jump path. The pending step seeds nextFlowStepToRun directly, and the loop
			// below runs it.
			fua.addCode("			currentFlow.putString(\".pyDeferCommit\", " + quoteDeferCommitOnTicket(flowDefinitionPage.getString(".pyDeferCommit")) + ");\n");
			fua.addCode("			currentFlow.putString(\".pyDeferErrors\", " + quoteDeferErrorsOnTicket(flowDefinitionPage.getString(".pyDeferErrors")) + ");\n");
			fua.addCode("			pega.setParameterPage(pyFlowParametersPage);\n");
			fua.addCode("			LogTraceEvent(mRuleSet,\n");
			fua.addCode("					mFlowHandle,\n");
			fua.addCode("					flowName,\n");
			fua.addCode("					\"Flow Resumed Via Ticket\",\n");
			fua.addCode("					\"\",\n");
			fua.addCode("					mFlowHandle,\n");
			fua.addCode("					\"\");\n");
		   
			fua.addCode("			\n");
			fua.addCode("			nextFlowStepToRun = pyNextFlowStep;\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");
			fua.addCode("		// Now loop through our state machine until we idle.\n");
			fua.addCode("		// At the start of every task, we blank out nextFlowStepToRun so that\n");
			fua.addCode("		// if the flow ends, idles, or runs into an issue, we'll exit the loop.\n");
			// The emitted loop runs one task per pass until a task leaves nextFlowStepToRun blank.
			fua.addCode("		while (!nextFlowStepToRun.equals(\"\"))\n");
			fua.addCode("		{\n");
			fua.addCode("			// Re-read the pyTemporaryObject flag, in case it changed\n");
			fua.addCode("			isTemporaryObject = workPage.getProperty(\".pyTemporaryObject\").toBoolean();\n");
			fua.addCode("			\n");
			taskEnum = pyShapeInfo.iterator();
			doneFirst = false;
			{
				while (taskEnum.hasNext())
				{
					{
					task = (ClipboardProperty)taskEnum.next();
					taskPage = task.getPageValue();
					String taskType = getTaskType(taskPage);
					String strTaskName = task.getName();
					String container = taskPage.getString(".pyContainerRef");
					// Ignore unused step shapes on the canvas
					if (strTaskName.equals("empty"))
					{
						continue;
					}
					
					// Unlike the connector dispatch, this chain also includes end shapes; only
					// unused and contained shapes are skipped. Every uncontained shape therefore
					// has a Task_ branch here.
					if(container.equals(""))
					{
						if (!doneFirst)
						{
							if (taskType.equals("SPLIT"))
								fua.addCode("			if (nextFlowStepToRun.equals(\"" + strTaskName + "\") || nextFlowStepToRun.equals(\"Split" + strTaskName + "\"))\n");
							else
								fua.addCode("			if (nextFlowStepToRun.equals(\"" + strTaskName + "\"))\n");
							
							doneFirst = true;
						}
						else
						{
							if (taskType.equals("SPLIT"))
								fua.addCode("			else if (nextFlowStepToRun.equals(\"" + strTaskName + "\") || nextFlowStepToRun.equals(\"Split" + strTaskName + "\"))\n");
							else
								fua.addCode("			else if (nextFlowStepToRun.equals(\"" + strTaskName + "\"))\n");
						}
						fua.addCode("				Task_" + task.getName() + "_circum" + aCircumstanceCount + "();\n");
					}
					}
				}
			}
			// A pending step that matches no shape is reported and the run stops when building a
			// flow page. Otherwise the step is blanked and the start task runs. Blanking first
			// means the loop continues only if the start task sets a new step.
			if (doneFirst)
			{
				fua.addCode("			else if (buildFlowPage)\n");
				fua.addCode("			{\n");
				fua.addCode("				// The specified subprocess whose flow page needs to be built is missing\n");
				fua.addCode("				workPage.addMessage(\"pyFlow_StepNotInTheFlow\\t\" + nextFlowStepToRun + \"\\t\" + currentFlow.getString(\".pyFlowType\"));\n");
				fua.addCode("				return;\n");
				fua.addCode("			}\n");
				fua.addCode("			else\n");
				fua.addCode("			{\n");				
				fua.addCode("				nextFlowStepToRun = \"\";\n");
				fua.addCode("				// The specified step has been removed; run the starting task of the flow instead\n");
				if (startTask.length() > 0)
					fua.addCode("				Task_" + startTask + "_circum" + aCircumstanceCount + "();\n");
				else
				{
					fua.addCode("				// There is no starting Task defined\n");
				}
				fua.addCode("			}\n");
			}

			fua.addCode("		// Pause for the flow debugger\n");
			fua.addCode("		boolean bInFlowTracer = true;");
			// The debugger pause blanks all step fields, so the loop exits after a single task
			// unless stepType is NextAssignment.
			fua.addCode("		if (pega_rules_settings.IsFlowDebuggerEnabled() && !sFlowDebuggerNextAction.equals(\"NextAssignment\")) { // Check to see if the flow debugger is enabled\n");
			fua.addCode("				oLog.infoForced(\"devuser: flowmethodbody1259; flow debugger in use!.\");\n");
			fua.addCode("			nextFlowStepToRun = \"\";\n");
			fua.addCode("			pyNextFlowStep = \"\";\n");
			fua.addCode("			currentFlow.putString(\".pyNextFlowStep\", \"\");\n");
			fua.addCode("		}\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");
			fua.addCode("		// Set pyNextFlowStep to blank now that processing has ended/idled\n");
			// The pending step is cleared in memory and on the flow page. The null and empty
			// guards cover tasks that replaced or emptied currentFlow during the loop.
			fua.addCode("		pyNextFlowStep = \"\";\n");
			fua.addCode("		if (currentFlow != null && !currentFlow.isEmpty())\n");
			fua.addCode("		{\n");
			fua.addCode("			currentFlow.putString(\".pyNextFlowStep\", \"\");\n");
			fua.addCode("			currentFlow.putString(\".pyJumpToSubscript\", \"\");\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");
			// Issuing object, issuing flow and the first-run flag are captured while the flow page
			// still exists, because the end-of-flow branch may remove that page.
			fua.addCode("		boolean bNeedToSaveWorkObject = true;\n");
			fua.addCode("		String pyIssuedFromObject = \"\";\n");
			fua.addCode("		String pyIssuedFromFlow = \"\";\n");
			fua.addCode("		boolean firstRun = false;\n");
			fua.addCode("		if (currentFlow != null && !currentFlow.isEmpty())\n");
			fua.addCode("		{\n");
			fua.addCode("			pyIssuedFromObject = currentFlow.getString(\".pyIssuedFromObject\");\n");
			fua.addCode("			pyIssuedFromFlow = currentFlow.getString(\".pyIssuedFromFlow\");\n");
			fua.addCode("			firstRun = currentFlow.getProperty(\".pyFirstRun\").toBoolean();\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");
			
				// Blank settings take these defaults: NextAssignment true,
				// NextAssignmentWorkBasket false, NextAssignmentAdhoc true,
				// NextAssignmentWorkBasketAdhoc false, and ConfirmHarness Confirm. pyConfirmChoice
				// is spliced as it stands, even when blank.
				String strNextAssignment = flowDefinitionPage.getString(".pyNextAssignment");
				String strNextAssignmentWorkBasket = flowDefinitionPage.getString(".pyNextAssignmentWorkBasket");
				String strConfirmChoice = flowDefinitionPage.getString(".pyConfirmChoice");
				String strConfirmHarness = flowDefinitionPage.getString(".pyConfirmHarness");
				
				// Use default values when these are blank
				String strNextAssignmentAdhoc = flowDefinitionPage.getString(".pyNextAssignmentAdhoc");
				if (strNextAssignmentAdhoc.equals(""))
					strNextAssignmentAdhoc = "true";
				String strNextAssignmentWorkBasketAdhoc = flowDefinitionPage.getString(".pyNextAssignmentWorkBasketAdhoc");
				if (strNextAssignmentWorkBasketAdhoc.equals(""))
					strNextAssignmentWorkBasketAdhoc = "false";
				
				if (strNextAssignment.equals(""))
					strNextAssignment = "true";
				if (strNextAssignmentWorkBasket.equals(""))
					strNextAssignmentWorkBasket = "false";
				if (strConfirmHarness.equals(""))
					strConfirmHarness = "Confirm";
	
				// Only a top-level flow that created a new object publishes the next-assignment
				// and confirmation settings. The ad hoc flags below are published on every run.
				fua.addCode("		if (pyIssuedFromFlow.equals(\"\") && newObject)\n");
				fua.addCode("		{\n");
				fua.addCode("			callerParameterPage.putString(\"pyNextAssignment\", \"" + strNextAssignment + "\");\n");
				fua.addCode("			callerParameterPage.putString(\"pyNextAssignmentWorkBasket\", \"" + strNextAssignmentWorkBasket + "\");\n");
				fua.addCode("			callerParameterPage.putString(\"pyConfirmChoice\", \"" + strConfirmChoice + "\");\n");
				fua.addCode("			callerParameterPage.putString(\"pyConfirmHarness\", \"" + strConfirmHarness + "\");\n");
				fua.addCode("		}\n");					
			
			fua.addCode("		\n");
			fua.addCode("		callerParameterPage.putString(\"pyNextAssignmentAdhoc\", \"" + strNextAssignmentAdhoc + "\");\n");
			fua.addCode("		callerParameterPage.putString(\"pyNextAssignmentWorkBasketAdhoc\", \"" + strNextAssignmentWorkBasketAdhoc + "\");\n");
			// newObject is re-read from the flow parameters, because processing may have found an
			// existing object and cleared the flag there.
			fua.addCode("		if (newObject && currentFlow != null)\n");
			fua.addCode("		{\n");
			fua.addCode("			// Re-read pyNewObject flag from the flow in case processing found a duplicate in the system and just re-read it\n");
			fua.addCode("						ClipboardProperty pyNewObjectParam = currentFlow.getIfPresent(\".pyFlowParameters.pyNewObject\");\n");
			fua.addCode("						if (pyNewObjectParam  != null)\n");
			fua.addCode("							newObject = pyNewObjectParam.toBoolean();\n");
			fua.addCode("		}\n");
			// Ending branch. The outcome depends on suspension, defer settings and the parent
			// flow. FlowHasEnded is written to the caller's page as Y here, or as N in the idle
			// branch.
			fua.addCode("		if (CheckIfFlowHasEnded())\n");
			fua.addCode("		{\n");
			fua.addCode("			LogTraceEvent(mRuleSet,\n");
			fua.addCode("					mFlowHandle,\n");
			fua.addCode("					flowName,\n");
			fua.addCode("					\"Flow End\",\n");
			fua.addCode("					\"\",\n");
			fua.addCode("					mFlowHandle,\n");
			fua.addCode("					\"\");\n");
			fua.addCode("			\n");
			
			fua.addCode("			if (currentFlow != null && !currentFlow.isEmpty())\n");
			fua.addCode("			{\n");
			fua.addCode("				String pyIssuedAs = currentFlow.getString(\".pyIssuedAs\");\n");
			fua.addCode("				String pyIssuedFromTask = currentFlow.getString(\".pyIssuedFromTask\");\n");
			fua.addCode("				String pyIssuedFromPage = currentFlow.getString(\".pyIssuedFromPage\");\n");

			// See if this flow is being suspended
			fua.addCode("				if (workPage.getProperty(\".pxMarkedForSuspension\").toBoolean() == true)\n");
			fua.addCode("				{\n");
			fua.addCode("					// The work object is being suspended.  We only remove the flow page if there\n");
			fua.addCode("					// is an issuing flow (which we will let run to its own assignment or end).\n");
			// During suspension, the flow page is removed only when a parent flow exists or the
			// flow is investigative. The parent restarts only if this was not a first run.
			// Otherwise, the page stays and is marked with a FLOWEND suspended type.
			fua.addCode("					if (!pyIssuedFromFlow.equals(\"\") || currentFlow.getProperty(\"pxIsInvestigative\").toBoolean() == true)\n");
			fua.addCode("					{\n");
			fua.addCode("						pega_procom_flow.RemoveFlow(workPage, flowName, tools);\n");
			fua.addCode("						currentFlow = null;\n");
			fua.addCode("						if (firstRun == false)\n");
			fua.addCode("							RestartIssuingFlow(pyIssuedFromObject, pyIssuedFromFlow, pyIssuedAs, pyIssuedFromTask, pyIssuedFromPage);\n");
			fua.addCode("					}\n");
			fua.addCode("					else\n");
			fua.addCode("						currentFlow.putString(\".pxSuspendedType\", \"FLOWEND\");\n");
			fua.addCode("				}\n");
			fua.addCode("				else\n");
			fua.addCode("				{\n");
			fua.addCode("					// First let's grab all the factors that will influence what we should do next\n");
			// Worked case: the flow defers commit, the work page has messages, and the flow defers
			// errors but its parent does not. In that case the page is kept and
			// bNeedToSaveWorkObject is set to true.
			fua.addCode("					boolean bRemoveFlow = false;\n");
			fua.addCode("					boolean bWorkPageHasMessages = workPage.hasMessages();\n");
			fua.addCode("					boolean bCurrentFlowDefersCommit = currentFlow.getProperty(\".pyDeferCommit\").toBoolean();\n");
			fua.addCode("					boolean bCurrentFlowDefersErrors = currentFlow.getProperty(\".pyDeferErrors\").toBoolean();\n");
			fua.addCode("					boolean bHasParentFlow = !pyIssuedFromFlow.equals(\"\");\n");
			fua.addCode("					boolean bParentFlowDefersErrors = false;\n");
			// A parent flow on the same work object clears bNeedToSaveWorkObject. The parent's
			// defer-errors flag is read only if the parent's page is present. The save comes back
			// only if restarting the parent fails below.
			fua.addCode("					if (bHasParentFlow && pyIssuedFromObject.equals(workPageHandle))\n");
			fua.addCode("					{\n");
			fua.addCode("						bNeedToSaveWorkObject = false;\n");
			fua.addCode("						ClipboardProperty parentFlowRef = workPage.getIfPresent(\".pxFlow(\" + pyIssuedFromFlow + \")\");\n");
			fua.addCode("						if (parentFlowRef != null)\n");
			fua.addCode("						{\n");
			fua.addCode("							ClipboardPage parentPage = parentFlowRef.getPageValue();\n");
			fua.addCode("							bParentFlowDefersErrors = parentPage.getProperty(\".pyDeferErrors\").toBoolean();\n");
			fua.addCode("						}\n");
			fua.addCode("					}\n");
			fua.addCode("					\n");
			fua.addCode("					if (!bCurrentFlowDefersCommit)\n");
			fua.addCode("						// If we aren't in defer commit mode we can safely remove the flow page\n");
			fua.addCode("						bRemoveFlow = true;\n");
			fua.addCode("					else if (!bWorkPageHasMessages)\n");
			fua.addCode("						// If there aren't any errors, even in defer commit mode it is safe to remove the flow page\n");
			fua.addCode("						bRemoveFlow = true;\n");
			fua.addCode("					else if (bCurrentFlowDefersErrors && bParentFlowDefersErrors)\n");
			fua.addCode("						// We can remove the flow page because the flow path is copied to the parent flow and the\n");
			fua.addCode("						// Assign-.RestoreAssignment will rebuild the flow page from the flow path if necessary.\n");
			fua.addCode("						bRemoveFlow = true;\n");
			fua.addCode("					else\n");
			fua.addCode("					{\n");
			fua.addCode("						// We can't remove the flow page because either it or its parent doesn't defer errors.  If it\n");
			fua.addCode("						// doesn't have a parent, then Assign-.RestoreAssignment won't work correctly if we did remove it.\n");
			fua.addCode("						bRemoveFlow = false;\n");
			fua.addCode("					}\n");
			fua.addCode("					\n");
			fua.addCode("					if (bRemoveFlow)\n");
			fua.addCode("					{\n");
			fua.addCode("						pega_procom_flow.RemoveFlow(workPage, flowName, tools);\n");
			fua.addCode("			\n");
			fua.addCode("		// code to call onprocessEnd purpose in the case type\n");
			
			// The flow type is read once at generation time. It feeds CurrentProcess here and the
			// OverallSLA test that disables saving.
			String strFlowType = flowDefinitionPage.getString(".pyFlowType");
			fua.addCode("		String strIssuedFromStage = currentFlow.getString(\".pyIssuedFromStage\");\n");
			// These reads of currentFlow must stay before currentFlow is set to null below. When
			// the flow was issued from a stage, Work- pzOnProcessEnd runs with the stage details,
			// and a missing rule is backed out of the step status.
			fua.addCode("		if (!strIssuedFromStage.equals(\"\")){\n");
			fua.addCode("			StringMap keys = new HashStringMap();\n");
			fua.addCode("			keys.putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n");
			fua.addCode("			keys.putString(\"pyClassName\", \"Work-\");\n");
			fua.addCode("			keys.putString(\"pyActivityName\", \"pzOnProcessEnd\");\n");
			fua.addCode("			ParameterPage ParamsPg = new ParameterPage();\n");
			fua.addCode("			ParamsPg.putString(\"pyCaseTypePurpose\", \"STAGE_ONPROCESSEND\");\n");
			fua.addCode("			ParamsPg.putString(\"CurrentStage\", currentFlow.getString(\".pyIssuedFromStage\"));\n");
			fua.addCode("			ParamsPg.putString(\"CurrentProcess\", " + quoteCurrentProcess(strFlowType) + ");\n");
			fua.addCode("			ParamsPg.putString(\"CurrentflowName\", tools.getParamValue(\"flowName\"));\n");
			fua.addCode("			ParamsPg.putString(\"firstRun\",currentFlow.getString(\".pyFirstRun\"));\n");
			fua.addCode("			ParamsPg.putString(\"CurrentStageSubscript\",currentFlow.getString(\".pyIssuedFromStageSubscript\"));\n");
			fua.addCode("			ParamsPg.putString(\"CurrentStageLabel\",currentFlow.getString(\".pyIssuedFromStageLabel\"));\n");
			fua.addCode("			ParamsPg.putString(\"StageFlowID\",currentFlow.getString(\".pxStageFlowID\"));\n");
			fua.addCode("			try {\n");
			fua.addCode("				tools.doActivity(keys, workPage, ParamsPg);\n");
			fua.addCode("			}\n");
			fua.addCode("			catch (com.lanritec.belvarex.pub.generator.RuleNotFoundException ex) {\n");
			fua.addCode("			tools.getStepStatus().backoutWorst();\n");
			fua.addCode("			}\n");
			fua.addCode("		}\n");
			
			fua.addCode("						currentFlow = null;\n");
			// The parent restarts only when this was not a first run and a parent exists. If
			// RestartIssuingFlow returns false, the work object is saved here instead.
			fua.addCode("						if (firstRun == false && bHasParentFlow)\n");
			fua.addCode("							if (!RestartIssuingFlow(pyIssuedFromObject, pyIssuedFromFlow, pyIssuedAs, pyIssuedFromTask, pyIssuedFromPage))\n");
			fua.addCode("								bNeedToSaveWorkObject = true;\n");
			fua.addCode("					}\n");
			fua.addCode("					else\n");
			fua.addCode("						bNeedToSaveWorkObject = true;\n");
			fua.addCode("				}\n");
			fua.addCode("			}\n");
			fua.addCode("			\n");
			fua.addCode("			callerParameterPage.putString(\"FlowHasEnded\", \"Y\");\n");
			
			fua.addCode("		}\n");
			fua.addCode("		else\n");
			fua.addCode("		{\n");
			fua.addCode("			// The flow is just idle\n");
			// The if governs only the save flag: a first run spawned by a parent on the same work
			// object skips its save. pyFirstRun is then set to false on every idle.
			fua.addCode("			if (firstRun && !pyIssuedFromFlow.equals(\"\") && pyIssuedFromObject.equals(workPageHandle))\n");
			fua.addCode("				// the parent flow that just spawned this will do a save of the work object\n");
			fua.addCode("				bNeedToSaveWorkObject = false;\n");
			fua.addCode("				currentFlow.getProperty(\".pyFirstRun\").setValue(false);\n");
			fua.addCode("			currentFlow.getProperty(\".pxLastUpdateBy\").setValue(tools.findPage(\"pxRequestor\").getString(\".pyUserIdentifier\"));\n");
			fua.addCode("			callerParameterPage.putString(\"FlowHasEnded\", \"N\");\n");
			fua.addCode("			// Let's reset the flow called count since we've idled\n");
			// Resetting the count to 1 on idle limits the infinite-loop guard to entries that have
			// no idle between them.
			fua.addCode("			currentFlow.getProperty(\".pyFlowCalledCount\").setValue(1);\n");
			fua.addCode("			// Let's reset the flag for returning to the previous operator\n");
			fua.addCode("			currentFlow.remove(\".pyUsePreviousOperator\");\n");
			fua.addCode("		}\n");
			fua.addCode("		\n");
			
			// If the workpage had been lost during persistance, we write out a warning message
			// to the log and force bNeedToSaveWorkObject.
			fua.addCode("		if (workPageCorrupted)\n");
			// Each save condition overrides the ones before it. A corrupted work page forces a
			// save, but a stage start in progress still cancels it, and the system-flow test below
			// cancels it again.
			fua.addCode("		{\n");
			fua.addCode("			bNeedToSaveWorkObject = true;\n");
			fua.addCode("			LogTraceMessage(\"Warning: \" + workPageHandle + \" is lost and cannot be saved\");\n");
			fua.addCode("		}\n");
			
			// Don't save the work page while a stage start is in progress
			fua.addCode("		if (workPage.getBoolean(\"pzStageStartInProgress\")) {\n");
			fua.addCode("			bNeedToSaveWorkObject = false;\n");
			fua.addCode("		}\n");

			// System flows and OverallSLA flows get an unconditional bNeedToSaveWorkObject = false
			// written into their source, decided at generation time.
			if (flowDefinitionPage.getBoolean(".pySystemFlow") || strFlowType.equals("OverallSLA"))
			{
				fua.addCode("		bNeedToSaveWorkObject = false;\n");
			}
				
			// Save the work object unless it is temporary or saving isn't needed
			fua.addCode("		if (!(workPage.getProperty(\".pyTemporaryObject\").toBoolean()) && bNeedToSaveWorkObject)\n");
			fua.addCode("		{\n");
			// The save runs for a non-temporary object that still needs saving, and only when the
			// flow page is gone, the flow does not defer errors, or the work page has no messages.
			// newObject is forwarded to RecalculateAndSave.
			fua.addCode("			if (currentFlow == null || currentFlow.getProperty(\".pyDeferErrors\").toBoolean() == false || !workPage.hasMessages())\n");
			fua.addCode("			{\n");
			fua.addCode("				// Finally, save the work object\n");
			fua.addCode("				ParameterPage tempPP = new ParameterPage();\n");
			fua.addCode("				if (newObject)\n");
			fua.addCode("					tempPP.putString(\"newObject\", \"true\");\n");
			fua.addCode("				RunTaskActivity(\"\", \"RecalculateAndSave\", workPage, tempPP);\n");
			fua.addCode("			}\n");
			fua.addCode("		}\n");
			fua.addCode("	\n");

			fua.focusOnSupport();

			// Generate the task and connector methods of every shape
			{
				// Every uncontained shape not named empty gets a task method. All of those shapes
				// except FLOWEND-type ones also get a connector method, which matches the Task_
				// and TaskConnectors_ calls emitted above.
				taskEnum = pyShapeInfo.iterator();
				while (taskEnum.hasNext())
				{
					{
					task = (ClipboardProperty)taskEnum.next();
					{
					taskPage = task.getPageValue();
					{
					String taskType = getTaskType(taskPage);
					String strTaskName = task.getName();
					String container = taskPage.getString(".pyContainerRef");
					
					// Ignore unused step shapes on the canvas
					if (!strTaskName.equals("empty") && container.equals(""))
					{
						TaskMethod(fua, aCircumstanceCount, strTaskName);
						boolean isFlowEndShape = taskType.equals("FLOWEND");
						// Flow end shapes have no connectors
						if (!isFlowEndShape)
							ConnectorMethod(fua, aCircumstanceCount, strTaskName);
					}
					}
					}
					}
				}
			}
			
			// Now we generate the context entry methods
			{
			// Each context page in the model gets its own entry method. One LeaveContext method,
			// emitted below, removes any context id from pyContexts.
			ClipboardProperty pyContexts = flowDefinitionPage.getProperty(".pyModelProcess.pyContexts");
			Iterator cons = pyContexts.iterator();
			while (cons.hasNext())
			{
			ClipboardProperty cpContext = (ClipboardProperty)cons.next();
			{
			ClipboardPage pgContext = cpContext.getPageValue();
			EnterContext(fua, pgContext, aCircumstanceCount,tools);
			}
			}
			}
			fua.addCode("	private void LeaveContext_circum" + aCircumstanceCount + "(String contextID)\n");
			fua.addCode("	{\n");
			fua.addCode("		currentFlow.getProperty(\".pyContexts\").remove(contextID);\n");
			fua.addCode("	}\n");
			fua.addCode("	\n");

			// Finally, we generate PopulateFlowActions and a couple helper utilities
			PopulateFlowActions(tools,aAssemblerContext);
			// The helper generators write the coordinate, ordered-step, navigation, security and
			// flow-action methods that the emitted query branches call, all with the same context
			// and therefore the same suffix count.
			GetCoordinates(tools,aAssemblerContext);
			pzGetOrderedSteps(tools,aAssemblerContext);
			GetNavigationPath(tools,aAssemblerContext); 
			CheckFlowSecurity(tools,aAssemblerContext);
			FlowActionMethods(fua, tools,aAssemblerContext);

			// Focus is restored before returning, so any later user of this assembler writes to
			// the original target again.
			fua.restoreFocus();
			return;
			}
		}
		}
		

		// Reached only when pyJavaGenerateVersion is below 4.2. Every path inside that version
		// branch returns earlier. Generation is handed to the flowMethodBody function linked in
		// slot 42.
		invokeFlowMethodBody(tools, aAssemblerContext);
		return;
	}
	
	/**
	 * Six metadata strings. getRuleSetForUnqualifiedVersion reads elements 4 and 2 by position, so
	 * the order of the array must stay fixed.
	 */
	private static final String[] pzMetadataString= new String[] {
			"flowMethodBody",
			"RULE-UTILITY-FUNCTION FLOWFUA FLOWMETHODBODY #20210211T174039.007 GMT",
			"08-05-04",
			"20210211T174039.007 GMT",
			"Pega-ProcessEngine",
			"Final" };
	
	/**
	 * Returns the stored array itself.
	 */
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;	
	}

	/**
	 * Builds a new two-element array on each call, containing element 4 followed by element 2 of
	 * the metadata.
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[]{pzMetadataString[4],pzMetadataString[2]};
	}

	/**
	 * Lazily links to the callWhen function and invokes it. Slot 0 holds either the CallSite or
	 * the LinkageError from the first link attempt. A failed link is not retried, and every later
	 * call rethrows the same error.
	 */
	private static boolean callWhen(final com.lanritec.belvarex.pub.runtime.PublicAPI paramarg0, final java.lang.String paramarg1, final com.lanritec.belvarex.pub.clipboard.ClipboardPage paramarg2) {
		Linkage linked = Linkage.cells.get(0);
		// Two threads may both find the slot empty and both build a call site. keep stores only
		// the first one, and each thread then uses whatever ended up in the slot.
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				0,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"callWhen",
				callWhenType(),
				"pega_rules_utilities",
				"callWhen--(PublicAPI,String,ClipboardPage)"),
				null);
			} catch (LinkageError unusedException) {
				// Storing the error in the slot makes the failure permanent for this helper. get
				// rethrows it on every call.
				linked =
				Linkage.keep(0, null, unusedException);
			}
		}
		try {
			// invokeExact requires exactly the static types (PublicAPI, String, ClipboardPage)
			// returning boolean. createCallSite has already checked that the target type equals
			// callWhenType, so a mismatch fails during linking rather than here.
			return (boolean)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0, paramarg1, paramarg2);
		} catch (java.lang.Throwable unusedThrowable) {
			// pass rethrows any Throwable from the target unchanged, including checked exceptions
			// that this method does not declare. The throw keyword in front only satisfies the
			// compiler, because pass never returns normally.
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 1 caches the bootstrap handle for IdyLibraryCallLinkageHandler.linkFunction, which
	 * every createCallSite call here receives. A lookup failure is converted into a LinkageError
	 * once and rethrown on every call after that.
	 */
	private static MethodHandle linkageHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				1,
				MethodHandles.lookup().findStatic(
				IdyLibraryCallLinkageHandler.class,
				"linkFunction",
				linkFunctionType()),
				null);
			} catch (ReflectiveOperationException unusedException) {
				// ReflectiveOperationException from findStatic, for example NoSuchMethodException,
				// is turned into the matching LinkageError by failure so that it can be stored in
				// the slot.
				linked =
				Linkage.keep(
				1,
				null,
				Linkage.failure(unusedException));
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(1, null, unusedException);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * The bootstrap's shape is Lookup, method name, MethodType and a trailing Object array,
	 * returning a CallSite. findStatic must find linkFunction with exactly this type.
	 */
	private static MethodType linkFunctionType() {
		return MethodType.methodType(
				CallSite.class,
				new Class<?>[] {
					MethodHandles.Lookup.class,
					String.class,
					MethodType.class,
					Object[].class
				});
	}

	/**
	 * Must equal the static types used in callWhen's invokeExact. createCallSite compares the
	 * linked target's type against this value.
	 */
	private static MethodType callWhenType() {
		return MethodType.methodType(
				boolean.class,
				new Class<?>[] {
					com.lanritec.belvarex.pub.runtime.PublicAPI.class,
					java.lang.String.class,
					com.lanritec.belvarex.pub.clipboard.ClipboardPage.class
				});
	}

	/**
	 * Links to the quote function and returns its result, which is spliced into generated source
	 * where a String expression is expected, here in the first cover-class test. Each quote helper
	 * has its own slot, so each one links separately on its first use even though all of them
	 * share the same target.
	 */
	private static String quoteCoverClass(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				2,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(2, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * The shared String-to-String type for every quote and escape helper. It is also the type that
	 * createCallSite requires the linked target to have.
	 */
	private static MethodType stringToStringType() {
		return MethodType.methodType(
				java.lang.String.class,
				new Class<?>[] { java.lang.String.class });
	}

	/**
	 * Slot 3. Quotes the cover class for the else-if tests that follow the first one in the
	 * work-creation chain.
	 */
	private static String quoteCoverClassElse(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				3,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(3, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 4. Quotes a cover-class entry's harness, which is NewCovered when blank, for its
	 * StartingHarness assignment.
	 */
	private static String quoteCoveredHarness(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				4,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(4, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 5. Quotes a cover-class entry's model, which is pyDefault when blank, for its
	 * StartingModel assignment.
	 */
	private static String quoteCoveredModel(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				5,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(5, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 6. Quotes the flow's starting model for the any-other-cover-class branch when it
	 * continues an existing chain.
	 */
	private static String quoteStartingModelCovered(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				6,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(6, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 7. Quotes the same starting model when that branch opens the chain because no cover
	 * class was listed.
	 */
	private static String quoteStartingModelUncovered(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				7,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(7, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 8. Quotes the flow's starting harness, which is New when blank, for the final else
	 * branch.
	 */
	private static String quoteStartingHarness(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				8,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(8, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 9. Quotes the flow's starting model for the final else branch.
	 */
	private static String quoteStartingModel(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(9);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				9,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(9, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 10. Quotes the first cover class in the process-list chain, which sets
	 * bAddToProcessListPage.
	 */
	private static String quoteProcessListCoverClass(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(10);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				10,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(10, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 11. Quotes the later cover classes in the process-list chain.
	 */
	private static String quoteProcessListCoverClassElse(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(11);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				11,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(11, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 12. Links to escapeSpecialCharsAndQuote instead of quote, and is used for the label put
	 * on the process-list summary page.
	 */
	private static String escapeLabel(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(12);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				12,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"escapeSpecialCharsAndQuote",
				stringToStringType(),
				"pega_rules_utilities",
				"escapeSpecialCharsAndQuote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(12, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 13. Uses the same escaping target for the summary page's description.
	 */
	private static String escapeDescription(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(13);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				13,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"escapeSpecialCharsAndQuote",
				stringToStringType(),
				"pega_rules_utilities",
				"escapeSpecialCharsAndQuote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(13, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 14. Uses the same escaping target for the summary page's usage text.
	 */
	private static String escapeUsage(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(14);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				14,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"escapeSpecialCharsAndQuote",
				stringToStringType(),
				"pega_rules_utilities",
				"escapeSpecialCharsAndQuote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(14, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 15. Quotes a privilege class for the dense pyPrivilegeList subscripts on the summary
	 * page.
	 */
	private static String quotePrivilegeClass(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(15);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				15,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(15, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 16. Quotes a privilege name. Blank names never reach this helper, because they are
	 * skipped first.
	 */
	private static String quotePrivilegeName(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(16);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				16,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(16, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 17. Quotes the definition's stream name, which the prompt-stream query publishes as
	 * PromptStream.
	 */
	private static String quotePromptStream(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(17);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				17,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(17, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 18. Quotes the definition's pxInsName for the flow-info query.
	 */
	private static String quoteFlowInsName(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(18);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				18,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(18, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 19. Quotes the definition's structure type for the structure-type query.
	 */
	private static String quoteStructureType(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(19);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				19,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(19, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 20. Quotes the CanStartInteractively value published by the security query.
	 */
	private static String quoteCanStartInteractively(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(20);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				20,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(20, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 21. Escapes the label published as pyLabel by the security query.
	 */
	private static String escapeFlowLabel(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(21);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				21,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"escapeSpecialCharsAndQuote",
				stringToStringType(),
				"pega_rules_utilities",
				"escapeSpecialCharsAndQuote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(21, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 22. Quotes the first assignment or invoke shape name in the connector-check chain.
	 */
	private static String quoteTaskNameFirst(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(22);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				22,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(22, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 23. Quotes the later shape names in the connector-check chain.
	 */
	private static String quoteTaskNameElse(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(23);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				23,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(23, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 24. Quotes the shape name used in the ticket resume test and in the pyNextFlowStep
	 * assignment.
	 */
	private static String quoteTaskNameTicket(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(24);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				24,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(24, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 25. Quotes the comma-joined ticket list passed to RemoveAssignmentByTicket.
	 */
	private static String quoteMatchedTickets(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(25);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				25,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(25, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 26. Quotes the same joined ticket list for the split cleanup call.
	 */
	private static String quoteMatchedTicketsCleanup(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(26);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				26,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(26, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 27. Quotes a single ticket name for its IsInPropertyList check.
	 */
	private static String quoteTicketName(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(27);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				27,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(27, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 28. Quotes the category written when a jump starts a flow that has not run yet.
	 */
	private static String quoteCategory(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(28);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				28,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(28, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 29. Quotes the screen flow template for that same jump-start case.
	 */
	private static String quoteScreenFlowTemplate(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(29);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				29,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(29, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 30. Quotes the defer-commit value for the jump-start case.
	 */
	private static String quoteDeferCommit(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(30);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				30,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(30, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 31. Quotes the defer-errors value for the jump-start case.
	 */
	private static String quoteDeferErrors(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(31);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				31,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(31, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 32. Reads a system setting through the linked getRuleSystemSetting function, taking two
	 * strings and returning one, at generation time. The result is used as the loop-count limit.
	 */
	private static String ruleSystemSetting(final java.lang.String paramarg0, final java.lang.String paramarg1) {
		Linkage linked = Linkage.cells.get(32);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				32,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"getRuleSystemSetting",
				ruleSystemSettingType(),
				"pega_rules_utilities",
				"getRuleSystemSetting--(String,String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(32, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0, paramarg1);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Must match the two-argument invokeExact in ruleSystemSetting.
	 */
	private static MethodType ruleSystemSettingType() {
		return MethodType.methodType(
				java.lang.String.class,
				new Class<?>[] {
					java.lang.String.class,
					java.lang.String.class
				});
	}

	/**
	 * Slot 33. Quotes the category written on a genuine first start.
	 */
	private static String quoteCategoryOnStart(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(33);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				33,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(33, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 34. Quotes the screen flow template written on a genuine first start.
	 */
	private static String quoteScreenFlowTemplateOnStart(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(34);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				34,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(34, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 35. Quotes the defer-errors value written on a genuine first start.
	 */
	private static String quoteDeferErrorsOnStart(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(35);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				35,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(35, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 36. Quotes the pySystemFlow text used to set pxSystemFlow on a genuine first start.
	 */
	private static String quoteSystemFlow(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(36);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				36,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(36, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 37. Escapes the label stored as pyFlowTypeLabel on a genuine first start.
	 */
	private static String escapeFlowTypeLabel(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(37);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				37,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"escapeSpecialCharsAndQuote",
				stringToStringType(),
				"pega_rules_utilities",
				"escapeSpecialCharsAndQuote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(37, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 38. Quotes the defer-commit value reapplied on a normal resume.
	 */
	private static String quoteDeferCommitOnResume(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(38);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				38,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(38, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 39. Quotes the defer-commit value applied on the ticket or jump path.
	 */
	private static String quoteDeferCommitOnTicket(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(39);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				39,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(39, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 40. Quotes the defer-errors value applied on the ticket or jump path.
	 */
	private static String quoteDeferErrorsOnTicket(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(40);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				40,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(40, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 41. Quotes the flow type passed as CurrentProcess to the stage end activity.
	 */
	private static String quoteCurrentProcess(final java.lang.String paramarg0) {
		Linkage linked = Linkage.cells.get(41);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				41,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"quote",
				stringToStringType(),
				"pega_rules_default",
				"quote--(String)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(41, null, unusedException);
			}
		}
		try {
			return (String)((CallSite) (linked.get())).getTarget().invokeExact(paramarg0);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	/**
	 * Slot 42. Links to the other flowMethodBody with the same (PublicAPI, ClipboardPage) void
	 * shape, and delegates whole-body generation for older definitions to it.
	 */
	private static void invokeFlowMethodBody(final com.lanritec.belvarex.pub.runtime.PublicAPI paramarg0, final com.lanritec.belvarex.pub.clipboard.ClipboardPage paramarg1) {
		Linkage linked = Linkage.cells.get(42);
		if (linked == null) {
			try {
				linked =
				Linkage.keep(
				42,
				Linkage.createCallSite(
				linkageHandle(),
				MethodHandles.lookup(),
				"flowMethodBody",
				flowMethodBodyType(),
				"pega_procom_flowfua",
				"flowMethodBody--(PublicAPI,ClipboardPage)"),
				null);
			} catch (LinkageError unusedException) {
				linked =
				Linkage.keep(42, null, unusedException);
			}
		}
		try {
			((CallSite) (linked.get())).getTarget().invokeExact(paramarg0, paramarg1);
		} catch (java.lang.Throwable unusedThrowable) {
			throw Linkage.pass(unusedThrowable);
		}
	}

	private static MethodType flowMethodBodyType() {
		return MethodType.methodType(
				void.class,
				new Class<?>[] {
					com.lanritec.belvarex.pub.runtime.PublicAPI.class,
					com.lanritec.belvarex.pub.clipboard.ClipboardPage.class
				});
	}

	/**
	 * Per-slot link cache. Each slot index belongs to exactly one helper, and slots are written
	 * only once, from null, so the first recorded result, success or failure, is the one every
	 * caller sees.
	 */
	private static final class Linkage {
		/**
		 * 43 slots for indices 0 through 42. Adding a helper means raising this size, or cells.get
		 * fails with IndexOutOfBoundsException.
		 */
		static final AtomicReferenceArray<Linkage> cells =
		new AtomicReferenceArray<Linkage>(43);

		/**
		 * Exactly one of value and error is meaningful. The error, when set, wins in get.
		 */
		final Object value;

		final LinkageError error;

		Linkage(final Object v, final LinkageError e) {
			super();
			value = v;
			error = e;
		};

		/**
		 * compareAndSet installs the new entry only if the slot is still empty. Returning
		 * cells.get then hands every racing caller the same winning entry.
		 */
		static Linkage keep(final int knot, final Object v, final LinkageError e) {
			cells.compareAndSet(knot, null, new Linkage(v, e));
			return cells.get(knot);
		};

		/**
		 * Rethrows the stored LinkageError on every call, so a helper that failed to link keeps
		 * failing the same way.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * arguments holds the lookup, the method name, the expected MethodType, the library class
		 * name and the signature text. The bootstrap result must be a CallSite whose target type
		 * equals arguments[2].
		 */
		static Object createCallSite(final java.lang.invoke.MethodHandle bootstrap, final Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof java.lang.invoke.CallSite)) {
					throw new ClassCastException();
				}
				// A target of another type would make the callers' invokeExact fail later.
				// Checking here turns the mismatch into a linking error that gets stored in the
				// slot.
				if (!(((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2]))) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (java.lang.Error unusedError) {
				throw unusedError;
			} catch (java.lang.Throwable unusedThrowable) {
				// Errors such as LinkageError pass through unchanged, while any other Throwable,
				// including the ClassCastException and WrongMethodTypeException thrown above, is
				// wrapped in BootstrapMethodError. Because BootstrapMethodError is itself a
				// LinkageError, the callers' catch blocks store it.
				throw new java.lang.BootstrapMethodError(unusedThrowable);
			}
		}

		static Object constant(final java.lang.invoke.MethodHandle bootstrap, final Object... arguments) {
			try {
				if ((bootstrap.type().parameterCount() >= 2)
						&& (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
					return
							MethodHandles.identity((Class<?>) arguments[2]).invoke(
							bootstrap.invokeWithArguments(
							arguments));
				}
				throw new BootstrapMethodError();
			} catch (java.lang.Error unusedError) {
				throw unusedError;
			} catch (java.lang.Throwable unusedThrowable) {
				throw new java.lang.BootstrapMethodError(
						unusedThrowable);
			}
		}

		/**
		 * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is;
		 * otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
		 * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
		 * else becomes IncompatibleClassChangeError.
		 */
		static LinkageError failure(final ReflectiveOperationException reflectiveException) {
			if (reflectiveException.getCause() instanceof LinkageError) {
				return (LinkageError) reflectiveException.getCause();
			}
			LinkageError incompatible = new IncompatibleClassChangeError(reflectiveException.getMessage());
			if (reflectiveException instanceof IllegalAccessException) {
				incompatible = new IllegalAccessError(reflectiveException.getMessage());
			}
			if (reflectiveException instanceof NoSuchMethodException) {
				incompatible = new NoSuchMethodError(reflectiveException.getMessage());
			}
			if (reflectiveException instanceof NoSuchFieldException) {
				incompatible = new NoSuchFieldError(reflectiveException.getMessage());
			}
			// The new error's cause is the original cause when there is one, and otherwise the
			// reflective exception itself, so the underlying failure stays visible.
			incompatible.initCause(reflectiveException.getCause() == null ? reflectiveException : reflectiveException.getCause());
			return incompatible;
		}

		/**
		 * Generic rethrow: the unchecked cast to T lets any Throwable, checked or not, leave
		 * through a method that declares none. It never returns a value.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T) t;
		}
	}
}
