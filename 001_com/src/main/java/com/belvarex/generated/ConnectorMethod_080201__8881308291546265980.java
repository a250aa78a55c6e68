package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.Vector;

public class ConnectorMethod_080201__8881308291546265980 extends pega_processengine_flowfua
        implements Function {
private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

public Object invoke(Object[] aArgs) throws Exception {
ConnectorMethod08_02_01((FirstUseAssembler) aArgs[0],
    ((Integer) aArgs[1]).intValue(),
    (String) aArgs[2]);
return null;
}

public static final void ConnectorMethod08_02_01(FirstUseAssembler fua,
                                                 int aCircumstanceCount,
                                                 String taskName)
{
// Generate the 'connector handling' methods for an ASSIGNMENT task
// This will also work for a 'split-for-each' or for a 'split-join'
ClipboardPage flowDefinitionPage = fua.getDefinition();
ClipboardPage pyShapeInfo = (flowDefinitionPage.getProperty(".pyModelProcess.pyShapes(" + taskName + ")").getPageValue());
// information about this task
PublicAPI tools = null;
{
com.lanritec.belvarex.pub.context.PRThread thisThread =
 com.lanritec.belvarex.pub.context.ThreadContainer.get();
if (thisThread != null) { tools = thisThread.getPublicAPI(); }
}
PegaAPI api = (PegaAPI) tools;
boolean hasToTasks = true;
// A null result ends generation with nothing emitted, not even the TaskConnectors method; an empty
// vector still emits it, with no connector evaluation.
Vector sortedToTasks = pega_procom_flow.getSortedConnectors(flowDefinitionPage, taskName);
if (sortedToTasks == null) {
		return;
}
if (sortedToTasks.size() == 0) {
		hasToTasks = false;
}
if(fua.isEditing()){
	// Recomputes the structure type only while editing and only when the flow is not already
	// marked Complex.
	if(!(flowDefinitionPage.getProperty(".pyStructureType").getStringValue().equals("Complex"))){
		pzGetStructureType(sortedToTasks, flowDefinitionPage, pyShapeInfo);
	}
}
		
String taskType = pega_procom_flowfua.getTaskType(pyShapeInfo);
// The action-checking and flow-action methods are emitted only for ASSIGNMENT and INVOKE shapes;
// other task types get just TaskConnectors.
if(taskType.equals("ASSIGNMENT") || taskType.equals("INVOKE"))
{
// add the method to check if an action is one of this shape's connectors
fua.addCode("	private boolean IsConnectorFlowAction_" + taskName + "_circum" + aCircumstanceCount + "(String strAction)\n");
fua.addCode("	{\n");
for (int i=0; i<sortedToTasks.size(); i++)
{
ClipboardProperty nextSortedTaskProp = (ClipboardProperty) sortedToTasks.elementAt(i);
ClipboardPage nextToTaskPage = nextSortedTaskProp.getPageValue();
// get the task it links to - the connection is stored in this task, so link object is on the 'to' page
String anAction = nextToTaskPage.getString(".pyExpression").trim();
// Connectors with a blank pyExpression contribute no check, so an action never matches them.
if (anAction.length() > 0)
{
// Quoting turns the action into a Java string literal for the generated source.
anAction = pega_rules_default.quote(anAction);
fua.addCode("		if (strAction.equals(" + anAction + "))\n");
fua.addCode("			return true;\n");
}
}
fua.addCode("		return false;\n");
fua.addCode("	}\n");
fua.addCode("\n");

// add the method to set flow actions based on the sortedToTasks that need an action defined
fua.addCode("	// TaskFlowActions returns false if none of the actions could be added to the assignment\n");
fua.addCode("	private boolean TaskFlowActions_" + taskName + "_circum" + aCircumstanceCount + "(ClipboardPage assignPage)\n");
fua.addCode("	{\n");
fua.addCode("		boolean isFirstAction = true;\n");
for (int i=0; i<sortedToTasks.size(); i++)
{
ClipboardProperty nextSortedTaskProp = (ClipboardProperty) sortedToTasks.elementAt(i);
ClipboardPage nextToTaskPage = nextSortedTaskProp.getPageValue();
String anAction = nextToTaskPage.getString(".pyExpression").trim();
if (anAction.length() > 0)
{
anAction = pega_rules_default.quote(anAction);		
fua.addCode("		if (AddFlowAction(" + anAction + ", \"FlowAction\", isFirstAction, false))\n");
fua.addCode("			isFirstAction = false;\n");
}
else if (flowDefinitionPage.getProperty("pyDraftModeON").toBoolean()) // draft mode is on
{
// This connector doesn't have an Action setting - add a draft-mode action for it.
// Draft-mode actions have an action name referring to the shape to go to.
String fromShapeID = nextToTaskPage.getString(".pyFrom");
String fromShapeName = flowDefinitionPage.getString(".pyModelProcess.pyShapes(" + fromShapeID + ").pyMOName");
if (fromShapeName.length() == 0)
{
if (tools != null)
{
fromShapeName = "(" + tools.getLocalizedTextForString("pxRequestor.pyCaption", "name not specified") + ")";
}
else
{
fromShapeName = "(name not specified)";
}
}
String toShapeID = nextToTaskPage.getString(".pyTo");
String toShapeName = flowDefinitionPage.getString(".pyModelProcess.pyShapes(" + toShapeID + ").pyMOName");
if (toShapeName.length() == 0)
{
if (tools != null)
{
toShapeName = "(" + tools.getLocalizedTextForString("pxRequestor.pyCaption", "name not specified") + ")";
}
else
{
toShapeName = "(name not specified)";
}
}
// tools is dereferenced here without the null check used just above, so a missing thread context
// raises a NullPointerException in draft mode.
String strActionLabel = tools.getLocalizedTextForString("pxRequestor.pyCaption", "	[@baseclass.pyCaption]DraftModeUnspecifiedFlowAction	" + fromShapeName + "	" + toShapeName);	
// The draft-mode action name encodes the target shape ID before the '|' and the localized label
// after it.
anAction = "[DRAFTMODE]" + toShapeID + "|" + strActionLabel;
anAction = pega_rules_default.quote(anAction);
fua.addCode("		if (AddFlowAction(" + anAction + ", \"FlowAction\", isFirstAction, false))\n");
fua.addCode("			isFirstAction = false;\n");		
}

// This block runs for every connector in draft mode, even ones with no action, and writes to the
// last assign action on the page.
if (flowDefinitionPage.getProperty("pyDraftModeON").toBoolean()){ // If draft mode is enabled then get connecter to values and set these to the assignment page..
        String connectorToShapeID = nextToTaskPage.getString(".pyTo");
        connectorToShapeID = pega_rules_default.quote(connectorToShapeID);
        fua.addCode("				assignPage.getProperty(\".pyAssignActions(<LAST>).pyToShape\").setValue(" + connectorToShapeID + " );\n");
        String stepName = nextToTaskPage.getString(".pyMOName");
        // A blank step name leaves pyStepName and pyActionLabel untouched; the label is filled
        // from the step name only when it is still empty.
        if(!stepName.equals("")){// Dont set anything if the connector step name in blank
        	stepName = pega_rules_utilities.escapeSpecialCharsAndQuote(stepName);
            fua.addCode("				assignPage.getProperty(\".pyAssignActions(<LAST>).pyStepName\").setValue(" + stepName +" );\n");
            fua.addCode("				if(assignPage.getString(\".pyAssignActions(<LAST>).pyActionLabel\").equals(\"\")){\n");
            fua.addCode("					assignPage.getProperty(\".pyAssignActions(<LAST>).pyActionLabel\").setValue(" + stepName +" );\n");
            fua.addCode("				}\n");
        }
    }
}
// Returns true only if at least one AddFlowAction call succeeded, since isFirstAction is cleared
// on the first success.
fua.addCode("		return !isFirstAction;\n");
fua.addCode("	}\n");
fua.addCode("\n");
}

fua.addCode("	private void TaskConnectors_" + taskName + "_circum" + aCircumstanceCount + "()\n");
fua.addCode("	{\n");
fua.addCode("		bMoreThanAlwaysInDraftMode = false;\n");
fua.addCode("		String strConnectorType = \"\";\n");
fua.addCode("		String strConnectorValue = \"\";\n");
// do additional checking for split-for-each/split-for-all tasks
if (taskType.equals("SPLITFOREACH") || taskType.equals("SPLIT"))
{
String pySplitAllOrAny = pyShapeInfo.getString("pyJoinAllAny");
pySplitAllOrAny = pySplitAllOrAny.toUpperCase();
String pyFlowType = pyShapeInfo.getString(".pyImplementation");
String flowClass = pyShapeInfo.getString(".pyPageClass");
if (pySplitAllOrAny.equals("SOME"))
{
String exitSomeIterationType = pyShapeInfo.getString(".pyExitSomeIterationType");
fua.addCode("		boolean bAbortSome = false;\n");
if (exitSomeIterationType.equals("When"))
{
String abortSomeWhen = "";
ClipboardProperty cpAbortSomeWhen = null;
cpAbortSomeWhen = pyShapeInfo.getProperty("pyAbortSomeWhenRule");
abortSomeWhen = cpAbortSomeWhen.toString();
if (abortSomeWhen.length() == 0)
{
// An empty rule is treated as the When named Never.
abortSomeWhen = "Never";
}
if (abortSomeWhen.length() > 0)
{
// Non-literal conditions are compiled inline as Java expressions; literals name a When rule
// evaluated at run time.
if (!pega_rules_string.isLiteral(abortSomeWhen))
// if this condition does not refer to a literal, a Boolean expression using splits to connector properties need to be processed
{
CodeGenerator theCodeWhen = fua.getJavaForExpression(abortSomeWhen, cpAbortSomeWhen, fua.getBooleanCodeGenerator(), /*shouldProcessWorkPageRefsForScreenflows*/false );
fua.addCode("		bAbortSome = " + theCodeWhen.getTertiary() + ";\n");
}
else
{
// the abortSomeWhen is a literal - call the When rule to get the return value - need to de-quote the abortSomeWhen before calling the When rule.
abortSomeWhen	= pega_rules_default.unquote(abortSomeWhen);
// The When rule lookup only records a message on the property when it is missing; generation
// continues either way.
if( fua.isEditing() && !(flowDefinitionPage.getString(".pyRuleAvailable").equals("Blocked"))){
	HashStringMap mapWhen = new HashStringMap();
	mapWhen.putString("pxObjClass", "Rule-Obj-When");
	mapWhen.putString("pyClassName",flowDefinitionPage.getString(".pyClassName"));
	mapWhen.putString("pyBlockName",abortSomeWhen);
    try{
    	ClipboardPage pgWhen = fua.openRule(mapWhen,false);
    	if(pgWhen == null){
	    	String errMessage = "Database-Instance-NotFound\tRule-Obj-When " + mapWhen.getString("pyClassName") + "." + mapWhen.getString("pyBlockName");
	    	cpAbortSomeWhen.addMessage(errMessage);
	    }
    }catch(com.lanritec.belvarex.pub.database.DatabaseException de){
			cpAbortSomeWhen.addMessage(de.getMessage());
	}	
}
fua.addCode("		bAbortSome = EvaluateConnector(\"WHEN\", "
+ pega_rules_default.quote(abortSomeWhen) + ", interestPage);\n");
// The generated code stops if evaluating the When rule reported a connector problem.
fua.addCode("		if (connectorFlowProblem == true)\n");
fua.addCode("			return;\n");
}
}
}
else
{
String splitSomeStatus = "";
splitSomeStatus = pyShapeInfo.getString(".pySplitSomeStatus");
fua.addCode("		// get the status and if its pySplitSomeStatus, decrement the pyFlowSomeCount\n");
fua.addCode(" 		ClipboardPage threadPage = tools.findPage(\"pxThread\");\n");
fua.addCode("		String completedStatus = tools.findPage(\"pxThread\").getString(\".pxTaskStatus\");\n");
// An empty configured status makes every completed thread decrement pyFlowSomeCount.
fua.addCode("		if(\"\".equals(" + pega_rules_default.quote(splitSomeStatus) + ")||completedStatus.equals(" +  pega_rules_default.quote(splitSomeStatus)+ ")){\n");
fua.addCode("			// Decrement pyFlowSomeCount\n");
fua.addCode("			int count = currentFlow.getProperty(\"pyFlowSomeCount\").toInteger();\n");
fua.addCode("			currentFlow.getProperty(\"pyFlowSomeCount\").setValue(--count);\n");
fua.addCode("		 }\n");
fua.addCode("		if(currentFlow.getInteger(\"pyFlowSomeCount\")<=0)\n");
fua.addCode("			bAbortSome=true;\n");
}
fua.addCode("		// Decrement pyFlowWaitCount\n");
// Every arrival decrements pyFlowWaitCount; reaching zero or below ends the split just as the
// some-count or abort condition does.
fua.addCode("		int count = currentFlow.getProperty(\"pyFlowWaitCount\").toInteger();\n");
fua.addCode("		currentFlow.getProperty(\"pyFlowWaitCount\").setValue(--count);\n");
fua.addCode("		if(currentFlow.getInteger(\"pyFlowWaitCount\")<=0)\n");
fua.addCode("			bAbortSome=true;\n");
// Only the arrival that ends the split continues to connector evaluation; all others return early.
fua.addCode("		 if(bAbortSome){\n");
fua.addCode("			// No need to split any further either exit iteration when is true or count is 0\n");
fua.addCode("			pega_procom_flow.CleanUpSplit(workPage, currentFlow, tools);\n");
fua.addCode("			String taskName = \"" + taskName + "\";\n");
fua.addCode("			// Flow Clean-Up-Splits tracer message\n");
fua.addCode("			LogTraceEvent(mRuleSet,\n");
fua.addCode("				\"Rule-Obj-Flow " + flowClass + "." + pyFlowType + "\",\n");
fua.addCode("				flowName + \" - \" + taskName,\n");
fua.addCode("				\"Flow Clean-Up-Splits \",\n");
fua.addCode("				\"\",\n");
fua.addCode("				mFlowHandle,\n");
fua.addCode("				taskName);\n");
fua.addCode("			\n");
fua.addCode("		 }\n");
fua.addCode("		 else\n");
fua.addCode("			 return;\n");
}
if (taskType.equals("SPLITFOREACH"))
{
fua.addCode("		// First we need to clear out the split-for-each properties\n");
// Split-for-each iteration state is cleared before moving on so a later visit starts fresh.
fua.addCode("		currentFlow.getProperty(\".pyIterateCurrentIndex\").clearValue();\n");
fua.addCode("		currentFlow.getProperty(\".pySubscriptsIteratedOver\").clearValue();\n");
fua.addCode("		currentFlow.getProperty(\".pyFlowWaitCount\").clearValue();\n");
fua.addCode("		currentFlow.getProperty(\".pyJumpToSubscript\").clearValue();\n");
fua.addCode("		\n");
}
}
fua.addCode("		if (CheckIfFlowHasEnded())\n");
fua.addCode("			return;\n");
// If another step has changed pyNextFlowStep since this run began, connectors are not evaluated.
fua.addCode("		else if (!pyNextFlowStep.equals(currentFlow.getString(\".pyNextFlowStep\")))\n");
fua.addCode("			// the flow has jumped to a (different) ticket, just abort this run\n"); 
fua.addCode("			return;\n");
if (hasToTasks)
{
if (flowDefinitionPage.getProperty(".pyDraftModeON").toBoolean()) // Draft mode is on
{
//	if we are in draft mode AND the called rule already existed
//	then we don't automatically take the Always connector
//	instead, we save the state of the flow and put up an assignment
//	where the user can pick the correct connector
fua.addCode("		if (bCalledNonExistentRule == true)\n");
fua.addCode("		{\n");
//	Now that we allow for an unspecified drop, force the user to draft mode choose assignment once we know
//  what task was just executed and hasn't had its connector tested against.			
fua.addCode("			// Send the user to a special assignment to pick the connector\n");
// With exactly one connector the draft step names its target shape directly; with several the user
// picks from a choice.
if (sortedToTasks.size() == 1)
{
ClipboardProperty toTaskProp = (ClipboardProperty) sortedToTasks.elementAt(0);
ClipboardPage toTaskPage = toTaskProp.getPageValue();	
String shapeID = toTaskPage.getString(".pyTo");
String shapeName = flowDefinitionPage.getString(".pyModelProcess.pyShapes(" + shapeID + ").pyMOName");
if (shapeName.length() == 0)
{
if (tools != null)
{
shapeName = "(" + tools.getLocalizedTextForString("pxRequestor.pyCaption", "name not specified") + ")";
}
else
{
shapeName = "(name not specified)";
}
}
shapeName = pega_rules_utilities.escapeSpecialCharsAndQuote(shapeName);
fua.addCode("			DraftModeFlow(\"DraftModeStep\", \"" + taskName + "\", \"" + shapeID + "\", " + shapeName + ");\n");				
}
else
{
fua.addCode("			DraftModeFlow(\"DraftModeChoice\", \"" + taskName + "\");\n");
}
fua.addCode("			return;\n");
fua.addCode("		}\n");
fua.addCode("		\n");
//	  Draft mode - If any connector is "highest precedence" (i.e. Always) 
//	  then we must send the auditor through the always connector
//	  to ensure full coverage of the application.
//	  We only stop at the decide shape when, without that connector
//	  the app would be stuck. The only way this could be true
//	  in draft mode is when the connectors leading from this task
//	  are all "logic dependent" - e.g. When, Not When, Percentage etc.
if (sortedToTasks.size() > 1) 
{
boolean foundAlways = false;
for (int i=0; i<sortedToTasks.size(); i++)
{
ClipboardProperty nextSortedTaskProp = (ClipboardProperty) sortedToTasks.elementAt(i);			
String connectorTask = nextSortedTaskProp.getProperty(".pxSubscript").getStringValue();			
// Connectors that appear in pyConnectorRefs are skipped here and in the evaluation loop below.
if (pyShapeInfo.getIfPresent(".pyConnectorRefs(" + connectorTask + ")") == null)
{
if (nextSortedTaskProp.getPageValue().getString("pyConditionType").equals("Always"))
{
foundAlways = true;
}
}		
}
// The Always connector is followed only on the first step run; once a step has run, the user is
// asked to choose.
if (foundAlways)
{
fua.addCode("		if (!lastFlowStepRun.equals(\"\"))\n");
fua.addCode("		{\n");
fua.addCode("			// There is more than just an Always connector; send the user to a special assignment to pick one\n");
fua.addCode("			DraftModeFlow(\"DraftModeChoice\", \"" + taskName + "\");\n");
fua.addCode("			return;\n");
fua.addCode("		}\n");
fua.addCode("		else\n");
fua.addCode("			bMoreThanAlwaysInDraftMode = true;\n");
fua.addCode("		\n");
}
}
}
fua.addCode("		\n");
fua.addCode("		// Evaluating the connectors (in order of likelihood)\n");
//check if we are dealing with a data xor gateway and percentage connectors

ClipboardPage firstConnector = ((ClipboardProperty)sortedToTasks.elementAt(0)).getPageValue();
// Percentage bands are built from the last connector back to the first, skipping Else and blank
// percentages; e.g. last=20 and previous=30 give ranges 1-20 and 21-50, matched against the
// generated random value 1..100.
if("Data-MO-Gateway-DataXOR".equalsIgnoreCase(pyShapeInfo.getString("pyDecisionClass")) && "Percentage".equalsIgnoreCase(firstConnector.getString("pyConditionType"))){
	fua.addCode("		int random = ThreadContainer.get().getSystemRandom().nextInt(100) + 1;\n");
	fua.addCode("		interestPage.putString(\"pyRandomNumber\",Integer.toString(random));\n\n");
	int start = 1;
	int sum = 0;
	for(int i = sortedToTasks.size()-1; i >=0; i--){
		ClipboardPage sortedConnector = ((ClipboardProperty)sortedToTasks.elementAt(i)).getPageValue();
		String percentage = sortedConnector.getString("pyPercentage");
		if(percentage.length() > 0 && !"Else".equalsIgnoreCase(sortedConnector.getString("pyConditionType"))) {
			// Integer.parseInt throws NumberFormatException on a non-numeric pyPercentage, which
			// stops generation of the whole method.
			int percentageVal = Integer.parseInt(percentage);
			sum += percentageVal;
			String range = start + "-" + sum ;
			sortedConnector.putString("pyRange",range);
			start = sum + 1;
		}
	}	
}

// Check for multiple connectors on the same likelihood level for an assignment.
// This has to be after the sort, so that the first and second connector are the highest ones.
if(taskType.equals("ASSIGNMENT") && sortedToTasks.size() > 1)
{
	ClipboardProperty firstProp = (ClipboardProperty) sortedToTasks.elementAt(0);
	ClipboardProperty secondProp = (ClipboardProperty) sortedToTasks.elementAt(1);
	String firstLikelihood = firstProp.getProperty(".pyLikelihood").getStringValue();
	String secondLikelihood = secondProp.getProperty(".pyLikelihood").getStringValue();
	// Only the first two entries are compared, so equal likelihood among lower-ranked connectors
	// raises no warning.
	if(firstLikelihood.equals(secondLikelihood))
	{
		// It happened that we have two likelihood connectors with same level
		// Give Guardrail warning to let user know
		com.lanritec.belvarex.pub.util.HashStringMap parameters =
															new com.lanritec.belvarex.pub.util.HashStringMap();
		parameters.put("assignmentName", taskName);
		pega_wb_default.pxAddGuardrailMessage (null, "pxMultipleConnectorsOfHighestLikelihood", parameters);
	}
}
		
// The order of the sorted vector is the order of evaluation; the first connector that passes wins.
for (int i=0; i<sortedToTasks.size(); i++)
{
ClipboardProperty nextSortedTaskProp = (ClipboardProperty) sortedToTasks.elementAt(i);			
String connectorTask = nextSortedTaskProp.getProperty(".pxSubscript").getStringValue();			
if (pyShapeInfo.getIfPresent(".pyConnectorRefs(" + connectorTask + ")") == null)
{
// Call the evaluation of this connector and, if it eventually leads to a shape, jump to that subroutine
connectorTask = pega_rules_string.whatComesBeforeLast(connectorTask, '_');
// ProcessConnector opens an if block that the lines below close with the jump and return.
ProcessConnector(fua, nextSortedTaskProp.getPageValue(), taskName);
String pyToTaskName = nextSortedTaskProp.getPageValue().getProperty(".pyTo").getStringValue();
fua.addCode("			// Now set the nextFlowStepToRun to this task\n");
fua.addCode("			nextFlowStepToRun = \"" + pyToTaskName + "\";\n");
fua.addCode("			return;\n");
fua.addCode("		}\n");
// if there was a hard problem with the connector, stop processing further
fua.addCode("		else if (connectorFlowProblem == true)\n");
fua.addCode("			return;\n");
fua.addCode("		\n");
}
}
// StuckFlow is emitted only when the shape has outgoing connectors; with none, the method ends
// without it.
fua.addCode("		// Reaching this point means none of the connectors could be taken.\n"); 
fua.addCode("		StuckFlow();\n");
}	// if (hasToTasks)
fua.addCode("	}\n");
fua.addCode("	\n");
}

	private static final String[] pzMetadataString = { "ConnectorMethod" , "RULE-UTILITY-FUNCTION FLOWFUA CONNECTORMETHOD #20181116T124640.322 GMT" , "08-02-01" , "20181127T084242.257 GMT" , "Pega-ProcessEngine" , "Final" };
	public final String[] pzGetMetaData(){ return pzMetadataString; }

    /* DROPTAREA - LEAVE THIS COMMENT ALONE PLEASE */
    public static String[] getRuleSetForUnqualifiedVersion() {
        // Returns the rule-set name and version entries from the metadata array.
        return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }
}
