/*
 * Writes the source text of a private boolean method, AddFlowAction, into the assembler's support
 * section, one line per addToSupport call and in order. The written method asks the engine to add
 * a flow action to the assignment page named by the AssignmentPageName parameter. In draft mode it
 * uses a stub action when the name carries the [DRAFTMODE] prefix or the rule is missing. invoke
 * is the Function entry point that passes its first argument to the static writer.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

/**
 *
 * Item from class pega_processengine_flowfua.
 *
 */
public class AddFlowAction_080101_5580785307990171751 extends pega_processengine_flowfua implements Function
{
    private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

    @Override
    public Object invoke(Object[] aArgs) throws Exception
    {
        // The first argument must be a FirstUseAssembler, or the cast throws before any text is
        // written. The result is always null.
        AddFlowAction08_01_01((FirstUseAssembler) aArgs[0]);
        return null;
    }

    public static final void AddFlowAction08_01_01(FirstUseAssembler fua) {
            // The written body uses tools, workPage, interestPage, bDraftMode, currentFlow, oLog
            // and pega_rules_string without declaring them. The source it is added to must supply
            // those names, or it will not compile.
            fua.addToSupport("	"+"private boolean AddFlowAction(String actionName, String strActionType, boolean isSelectedAction, boolean displaySeparatorAbove)\n");
            fua.addToSupport("	"+"{\n");
            fua.addToSupport("		"+"ParameterPage newParamsPage = new ParameterPage();\n");
            fua.addToSupport("		"+"newParamsPage.putString(\"pyFlowActionPurpose\", \"ADD\");\n");
            fua.addToSupport("		"+"newParamsPage.putString(\"ActionType\", strActionType);\n");
            fua.addToSupport("		"+"newParamsPage.putString(\"assignPage\", tools.getParamValue(\"AssignmentPageName\"));\n");
            // Both booleans go onto the parameter page as the strings "true" or "false".
            fua.addToSupport("		"+"newParamsPage.putString(\"isSelectedAction\", new Boolean(isSelectedAction).toString());\n");
            fua.addToSupport("		"+"newParamsPage.putString(\"displaySeparatorAbove\", new Boolean(displaySeparatorAbove).toString());\n");
            fua.addToSupport("		"+"newParamsPage.putString(\"PopulateForBulk\", tools.getParamValue(\"PopulateForBulk\"));\n");
            fua.addToSupport("		"+"\n");
            fua.addToSupport("		"+"StringMap flowAction = new HashStringMap();\n");
            fua.addToSupport("		"+"flowAction.putString(\"pxObjClass\", \"Rule-Obj-FlowAction\");\n");
            // Only the action type LocalCase looks up the flow action against the work page's
            // class. Every other type uses the interest page's class.
            fua.addToSupport("		"+"if (strActionType.equals(\"LocalCase\")) {\n");
            fua.addToSupport("			"+"flowAction.putString(\"pyClassName\", workPage.getClassName());\n");
            fua.addToSupport("		"+"} else {\n");
            fua.addToSupport("			"+"flowAction.putString(\"pyClassName\", interestPage.getClassName());\n");
            fua.addToSupport("		"+"}\n");
            fua.addToSupport("		"+"flowAction.putString(\"pyActionName\", actionName);\n");
            fua.addToSupport("		"+"\n");
            // Outside draft mode, a name with the [DRAFTMODE] prefix gets no special handling and
            // goes through the normal lookup below.
            fua.addToSupport("		"+"if (bDraftMode && actionName.startsWith(\"[DRAFTMODE]\"))\n");
            fua.addToSupport("		"+"{\n");
            fua.addToSupport("			"+"// The flow action name was left blank.\n");
            fua.addToSupport("			"+"// Use ActionStub as the model, then change a few props to fake the unspecified flow action\n");
            fua.addToSupport("			"+"flowAction.putString(\"pyActionName\", \"ActionStubDraftMode\");\n");
            fua.addToSupport("			"+"tools.doAction(flowAction, interestPage, newParamsPage);\n");
            fua.addToSupport("			"+"ClipboardPage newAssignPage = tools.findPage(newParamsPage.getString(\"assignPage\"));\n");
            // The label is whatever whatComesAfterLast returns for the last '|'. actionName is
            // then replaced by whatComesBeforeLast, and that value becomes the instructions.
            fua.addToSupport("			"+"String strActionLabel = pega_rules_string.whatComesAfterLast(actionName, '|');\n");
            fua.addToSupport("			"+"actionName = pega_rules_string.whatComesBeforeLast(actionName, '|');\n");
            // <LAST> addresses the final entry of pyAssignActions, which is expected to be the one
            // the stub call just added.
            fua.addToSupport("			"+"newAssignPage.getProperty(\".pyAssignActions(<LAST>).pyActionLabel\").setValue(strActionLabel);\n");
            fua.addToSupport("			"+"newAssignPage.getProperty(\".pyAssignActions(<LAST>).pyActionInstructions\").setValue(actionName);\n");
            fua.addToSupport("			"+"return true;\n");
            fua.addToSupport("		"+"}\n");
            fua.addToSupport("		"+"\n");
            fua.addToSupport("		"+"try {\n");
            fua.addToSupport("				tools.doAction(flowAction, interestPage, newParamsPage);\n");
            // Only a RuleNotFoundException in draft mode gets a stub. Any other runtime error here
            // returns false, so the action is left out and the caller does not fail.
            fua.addToSupport("		"+"} catch (PRRuntimeError rnfe) {\n");
            fua.addToSupport("			"+"// if the flow action was not found, we just won't add it unless we are in draft mode\n");
            fua.addToSupport("			"+"if (rnfe instanceof RuleNotFoundException && bDraftMode)\n");
            fua.addToSupport("			"+"{\n");
            fua.addToSupport("				"+"// Use ActionStub as the model, then change a few props to fake the missing flow action\n");
            fua.addToSupport("				"+"flowAction.putString(\"pyActionName\", \"ActionStubDraftMode\");\n");
            fua.addToSupport("				"+"tools.doAction(flowAction, interestPage, newParamsPage);\n");
            fua.addToSupport("				"+"ClipboardPage newAssignPage = tools.findPage(newParamsPage.getString(\"assignPage\"));\n");
            // Unlike the prefixed-name case, the label comes from the current flow's
            // .pyLastFlowStepLabel, and the instructions keep the full action name, unsplit.
            fua.addToSupport("				"+"newAssignPage.getProperty(\".pyAssignActions(<LAST>).pyActionLabel\").setValue(currentFlow.getString(\".pyLastFlowStepLabel\"));\n");
            fua.addToSupport("				"+"newAssignPage.getProperty(\".pyAssignActions(<LAST>).pyActionInstructions\").setValue(actionName);\n");
            fua.addToSupport("				"+"return true;\n");
            fua.addToSupport("			"+"}\n");
            fua.addToSupport("			"+"else\n");
            fua.addToSupport("				"+"return false;\n");
            fua.addToSupport("		"+"} catch (PRRuntimeException pre) {\n");
            fua.addToSupport("			"+"// shouldn't get here.\n");
            fua.addToSupport("			"+"oLog.error(pre.getMessage(), pre);\n");
            fua.addToSupport("			"+"return false;\n");
            fua.addToSupport("		"+"}\n");
            fua.addToSupport("		"+"\n");
            // On the normal path the result is read back from AddOpRetVal on the parameter page.
            // The draft stub paths return true without reading it.
            fua.addToSupport("		"+"return newParamsPage.getAsBoolean(\"AddOpRetVal\");\n");
            fua.addToSupport("	"+"}\n");
            fua.addToSupport("	"+"\n");
    }

    private static final String[] pzMetadataString =
    {"AddFlowAction","RULE-UTILITY-FUNCTION FLOWFUA ADDFLOWACTION #20180713T133137.599 GMT","08-01-01","20180713T133137.599 GMT","Pega-ProcessEngine","Final"};

    @Override
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion()
    {
        // Builds a new array of the fifth and third metadata entries, so the shared array can't be
        // changed through this call.
        return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }

}
