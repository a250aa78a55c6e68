/*
 * Supplies the text of two Java helper methods to a FirstUseAssembler, one addToSupport call per
 * source line. In the emitted text, PopulateCaseFlowActions asks the case type for stage-wide
 * actions, then reads pyActionsList and pyCaseActionsList in that order. It passes the two boolean
 * flags returned by the first addPageToFAList call into the second, so they tell whether any
 * action has been added across both lists. invoke only forwards its first argument and returns
 * null.
 */
package com.belvarex.generated;

public class pzPopulateCaseTypeFlowActions_080101__5803492593136104297 extends pega_processengine_flowfua implements com.lanritec.belvarex.pub.runtime.Function{
       
        private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_processengine_flowfua.class);
/**
 * aArgs[0] must be the FirstUseAssembler, or the cast throws ClassCastException; the work is done
 * on the assembler, so the result is always null.
 */
public Object invoke(Object[] aArgs) throws Exception { pzPopulateCaseTypeFlowActions08_01_01((com.lanritec.belvarex.pub.generator.FirstUseAssembler)aArgs[0]);  return null; }
public static final void pzPopulateCaseTypeFlowActions08_01_01( com.lanritec.belvarex.pub.generator.FirstUseAssembler fua ) {

// Each string ends with a newline, so each call adds one line of source; the call order is the
// line order of the emitted methods.
fua.addToSupport("	private boolean[] PopulateCaseFlowActions(boolean isFirstAction, boolean isFirstLocalAction, boolean localsAtTop)\n");
fua.addToSupport("	{\n");
fua.addToSupport("		// Populate the stage-wide actions for this assignment\n");
fua.addToSupport("		boolean[] retParams = new boolean[2];\n");
fua.addToSupport("			//call the case type to get the list of stage-wide local actions, which is put into pyActionsList\n");
fua.addToSupport("			ParameterPage params = new ParameterPage();\n");
fua.addToSupport("			pega_rules_utilities.pxCallCaseType(workPage, \"STAGE_GETACTIONS\", params);\n");
fua.addToSupport("			\n");
fua.addToSupport("			//read the results and add them to the list\n");
fua.addToSupport("			ClipboardPage actionsPage = tools.findPage(\"pyActionsList\");\n");
fua.addToSupport("			ClipboardPage actionsPageCase = tools.findPage(\"pyCaseActionsList\");\n");
fua.addToSupport("			retParams = addPageToFAList(actionsPage, isFirstAction, isFirstLocalAction);\n");
// The second call starts from the first call's flags, so if pyActionsList added one action, both
// flags enter this call as false and no case action is treated as first.
fua.addToSupport("			retParams = addPageToFAList(actionsPageCase, retParams[0], retParams[1]);\n");
fua.addToSupport("		return retParams;\n");
fua.addToSupport("	}\n");
fua.addToSupport("	\n");
fua.addToSupport("	private boolean[] addPageToFAList(ClipboardPage actionsPage, boolean isFirstAction, boolean isFirstLocalAction) {\n");
fua.addToSupport("		if (actionsPage != null) {\n");
fua.addToSupport("			ClipboardProperty pxResults = actionsPage.getProperty(\"pxResults\");\n");
fua.addToSupport("			if (pxResults != null) {\n");
fua.addToSupport("				Iterator it = pxResults.iterator();\n");
fua.addToSupport("				while (it.hasNext()) {\n");
fua.addToSupport("					ClipboardProperty result = (ClipboardProperty)it.next();\n");
fua.addToSupport("					String actionName = result.getPageValue().getString(\"pyActionName\");\n");
// The else further down pairs with this outer if. With a non-empty GetSpecificAction parameter,
// only an action whose name equals it, ignoring case, is offered to AddFlowAction; with an empty
// parameter, every action in pxResults is offered.
fua.addToSupport("		if (!tools.getParamValue(\"GetSpecificAction\").equals(\"\")){\n");
fua.addToSupport("		if (tools.getParamValue(\"GetSpecificAction\").equalsIgnoreCase(actionName))\n");
// Both flags drop to false only when AddFlowAction returns true, so a refused action leaves the
// next one still counted as first.
fua.addToSupport("				if (AddFlowAction(actionName, \"LocalCase\", isFirstAction, isFirstLocalAction)) {\n");
fua.addToSupport("			isFirstAction = false;\n");
fua.addToSupport("			isFirstLocalAction = false;\n");
fua.addToSupport("		}\n");
fua.addToSupport("		}\n");
fua.addToSupport("					else if (AddFlowAction(actionName, \"LocalCase\", isFirstAction, isFirstLocalAction)) {\n");
fua.addToSupport("						isFirstAction = false;\n");
fua.addToSupport("						isFirstLocalAction = false;\n");
fua.addToSupport("					}\n");
fua.addToSupport("				}\n");
fua.addToSupport("			}\n");
// The results page is removed once read, even when it had no pxResults property.
fua.addToSupport("			actionsPage.removeFromClipboard();\n");
fua.addToSupport("		}\n");
// A null page skips all of the above and hands back the incoming flags unchanged, in the
// [isFirstAction, isFirstLocalAction] order the caller reads.
fua.addToSupport("		boolean[] retParams = new boolean[2];\n");
fua.addToSupport("		retParams[0] = isFirstAction;\n");
fua.addToSupport("		retParams[1] = isFirstLocalAction;\n");
fua.addToSupport("		return retParams;\n");
fua.addToSupport("	}\n");
} //pzPopulateCaseTypeFlowActions08_01_01


/**
 * getRuleSetForUnqualifiedVersion reads this array by position (entries 4 and 2), so the entries
 * must keep their order.
 */
private static final String pzMetadataString[] = {
 "pzPopulateCaseTypeFlowActions",
 "RULE-UTILITY-FUNCTION FLOWFUA PZPOPULATECASETYPEFLOWACTIONS #20180713T133137.809 GMT",
 "08-01-01",
 "20180713T133137.809 GMT",
 "Pega-ProcessEngine",
 "Final"};

/**
 * Returns the shared static array itself, not a copy, so a caller that writes into it changes what
 * every later caller sees.
 */
public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

   
    		   /**
    		    * Each call builds a new two-element array holding entry 4 first and entry 2
    		    * second.
    		    */
    		   public static String[] getRuleSetForUnqualifiedVersion(){
    		        return new String[] { pzMetadataString[4], pzMetadataString[2] };
    		   } 
    	    }
