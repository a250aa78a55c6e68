/*
 * Writes two private helper methods into the support section of a generated flow class. Together
 * they decide whether the running flow has ended. Each call appends the text of one line, so the
 * calls must stay in this order. The emitted code works on state of the generated class:
 * flowHasEnded, workPage with its recorded name, handle and update time, workPageCorrupted,
 * currentFlowRef, currentFlow, endingTasks and flowIdle. It sets flowHasEnded whenever it
 * concludes the flow is over, so that later calls return at once.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;

public class CheckIfFlowHasEnded_080101__5972166937280326216 extends pega_processengine_flowfua
        implements com.lanritec.belvarex.pub.runtime.Function {
    private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

    @Override
    public Object invoke(Object[] oInstances) throws Exception {
        // Element 0 of the argument array must be the assembler; the method always returns null.
        CheckIfFlowHasEnded08_01_01((com.lanritec.belvarex.pub.generator.FirstUseAssembler) oInstances[0]);
        return null;
    }

    public static final void CheckIfFlowHasEnded08_01_01(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua) {
        // The no-argument overload delegates with checkIfEndingTask set to true, so callers that
        // omit the flag also get the ending-task test at the end.
        fua.addToSupport("	private boolean CheckIfFlowHasEnded()\n");
        fua.addToSupport("	{\n");
        fua.addToSupport("		return CheckIfFlowHasEnded(true);\n");
        fua.addToSupport("	}\n");
        fua.addToSupport("\n");
        fua.addToSupport("	private boolean CheckIfFlowHasEnded(boolean checkIfEndingTask)\n");
        fua.addToSupport("	{\n");
        fua.addToSupport("		// If the flag is already set, we know the flow has reached a FLOWEND\n");
        // Once set, flowHasEnded short-circuits every later call, so none of the checks below run
        // again.
        fua.addToSupport("		if (flowHasEnded == true)\n");
        fua.addToSupport("			return true;\n");
        fua.addToSupport("		\n");
        fua.addToSupport("		// Next we check to see if the work page was tampered with or not.\n");
        fua.addToSupport("		// Unfortunately, for the accelerator to work, we must allow the page\n");
        fua.addToSupport("		// to be swapped out.  But we can never allow it to be reopened from the db.\n");
        fua.addToSupport("		workPageName = workPage.getName();\n");
        // Integrity checks run only for a named work page that has not already been marked
        // corrupted.
        fua.addToSupport("		if (workPageName.length() > 0 && workPageCorrupted == false)\n");
        fua.addToSupport("		{\n");
        // A missing clipboard entry is only logged; the flow keeps running on the page object it
        // still holds.
        fua.addToSupport("			ClipboardPage testWorkPage = tools.findPage(workPageName);\n");
        fua.addToSupport("			if (testWorkPage == null)\n");
        fua.addToSupport("			{\n");
        fua.addToSupport("				// The workpage has been removed from the clipboard directory.  It now only\n");
        fua.addToSupport("				// exists through the workPage variable's existence.\n");
        fua.addToSupport("				LogTraceEvent(mRuleSet,\n");
        fua.addToSupport(
                "					\"Warning: the flow's work page \" + workPageName + \" has been removed from the clipboard.\",\n");
        fua.addToSupport("					flowName,\n");
        fua.addToSupport("					\"Flow Message\",\n");
        fua.addToSupport("					\"\",\n");
        fua.addToSupport("					mFlowHandle,\n");
        fua.addToSupport("					\"CheckIfFlowEnded\");\n");
        fua.addToSupport("			}\n");
        // The handle comparison runs only when a handle was recorded; otherwise nothing further is
        // checked for the page.
        fua.addToSupport("			else if (workPageHandle.length() > 0)\n");
        fua.addToSupport("			{\n");
        fua.addToSupport("				// We must make sure the named page on the clipboard is still the same one\n");
        fua.addToSupport("				String tempHandle = \"\";\n");
        // A DatabaseException is swallowed and leaves tempHandle empty, so a failed lookup counts
        // as a mismatch against any non-empty recorded handle.
        fua.addToSupport("				try { tempHandle = tools.getDatabase().getHandle(testWorkPage); }\n");
        fua.addToSupport("				catch (DatabaseException de) { }\n");
        fua.addToSupport("				if (!workPageHandle.equals(tempHandle))\n");
        fua.addToSupport("				{\n");
        fua.addToSupport("					// The application has switched the work page.\n");
        fua.addToSupport("					// Find out if the original is gone or is an orphaned page.\n");
        fua.addToSupport("					String currentWorkHandle = \"\";\n");
        fua.addToSupport("					try { currentWorkHandle = tools.getDatabase().getHandle(workPage); }\n");
        fua.addToSupport("					catch (DatabaseException de) { }\n");
        // If the page object the flow holds still has the recorded handle, the named clipboard
        // page is a different object and the flow's page is orphaned; this is only logged.
        fua.addToSupport("					if (currentWorkHandle.equals(workPageHandle))\n");
        fua.addToSupport("					{\n");
        fua.addToSupport("						// The work page is now orphaned on the clipboard\n");
        fua.addToSupport("						LogTraceEvent(mRuleSet,\n");
        fua.addToSupport(
                "							\"Warning: the flow's work page is now orphaned from the clipboard page \" + workPageName + \".\",\n");
        fua.addToSupport("							flowName,\n");
        fua.addToSupport("							\"Flow Message\",\n");
        fua.addToSupport("							\"\",\n");
        fua.addToSupport("							mFlowHandle,\n");
        fua.addToSupport("							\"CheckIfFlowEnded\");\n");
        fua.addToSupport("					}\n");
        // Otherwise the flow's own page now refers to another work object, so the code marks the
        // page corrupted and the flow ended; the corrupted flag then skips this whole block on
        // later calls.
        fua.addToSupport("					else\n");
        fua.addToSupport("					{\n");
        fua.addToSupport("						// The flow is now pointing to a different work object, so further\n");
        fua.addToSupport("						// steps are using a different primary page.\n");
        fua.addToSupport("						LogTraceEvent(mRuleSet,\n");
        fua.addToSupport(
                "							\"Warning: Aborting flow, the work page \" + workPageName + \" has been switched from \" + workPageHandle + \" to \" + tempHandle + \".\",\n");
        fua.addToSupport("							flowName,\n");
        fua.addToSupport("							\"Flow Message\",\n");
        fua.addToSupport("							\"\",\n");
        fua.addToSupport("							mFlowHandle,\n");
        fua.addToSupport("							\"CheckIfFlowEnded\");\n");
        fua.addToSupport("						workPageCorrupted = true;\n");
        fua.addToSupport("						flowHasEnded = true;\n");
        fua.addToSupport("						return true;\n");
        fua.addToSupport("					}\n");
        fua.addToSupport("				}\n");
        // The update-time test runs only when the handles match and an update time was recorded.
        fua.addToSupport("				else if (workUpdateDateTime.length() > 0)\n");
        fua.addToSupport("				{\n");
        fua.addToSupport(
                "					String testUpdateDateTime = testWorkPage.getString(\".pxUpdateDateTime\");\n");
        // A missing update time on the clipboard page, or a different value that the date helper
        // flags, is reported as a reversion; it is only logged and does not end the flow.
        fua.addToSupport(
                "					if (testUpdateDateTime.length() == 0 || (!workUpdateDateTime.equals(testUpdateDateTime) && pega_rules_datetime.CompareDates(workUpdateDateTime, testUpdateDateTime)))\n");
        fua.addToSupport("					{\n");
        fua.addToSupport("						LogTraceEvent(mRuleSet,\n");
        fua.addToSupport(
                "							\"Warning: The work page \" + workPageName + \" has unexpectedly been reverted to an older version.\",\n");
        fua.addToSupport("							flowName,\n");
        fua.addToSupport("							\"Flow Message\",\n");
        fua.addToSupport("							\"\",\n");
        fua.addToSupport("							mFlowHandle,\n");
        fua.addToSupport("							\"CheckIfFlowEnded\");\n");
        fua.addToSupport("					}\n");
        fua.addToSupport("				}\n");
        fua.addToSupport("			}\n");
        fua.addToSupport("		}\n");
        fua.addToSupport("		\n");
        fua.addToSupport("		// Now we need to re-set the currentFlowRef variable, because\n");
        fua.addToSupport("		// tickets can wreak havoc with it\n");
        // currentFlowRef is read from the work page again on every call; if the flow entry named
        // flowName is gone, the flow counts as ended and currentFlow is cleared.
        fua.addToSupport("		currentFlowRef = workPage.getIfPresent(\".pxFlow(\" + flowName + \")\");\n");
        fua.addToSupport("		if (currentFlowRef == null)\n");
        fua.addToSupport("		{\n");
        fua.addToSupport("			currentFlow = null;\n");
        fua.addToSupport("			flowHasEnded = true;\n");
        fua.addToSupport("			return true;\n");
        fua.addToSupport("		}\n");
        fua.addToSupport("		else\n");
        fua.addToSupport("			// reset the currentFlow variable\n");
        fua.addToSupport("			currentFlow = currentFlowRef.getPageValue();\n");
        fua.addToSupport("		\n");
        fua.addToSupport("		// Then there's the Flow-End method\n");
        // Reads the current-flow-end flag from the pxThread page.
        fua.addToSupport(
                "		ClipboardProperty pxCurrentFlowEnd = tools.findPage(\"pxThread\").getProperty(\".pxCurrentFlowEnd\");\n");
        fua.addToSupport("		if (pxCurrentFlowEnd.hasGoodValue() && pxCurrentFlowEnd.toBoolean() == true)\n");
        fua.addToSupport("		{\n");
        fua.addToSupport("			flowHasEnded = true;\n");
        fua.addToSupport("			// Don't forget to reset the flag!\n");
        // The flag is cleared after being read, so it ends only the flow that observes it first.
        fua.addToSupport("			pxCurrentFlowEnd.setValue(false);\n");
        fua.addToSupport("			return true;\n");
        fua.addToSupport("		}\n");
        fua.addToSupport("		\n");
        fua.addToSupport("		// Finally, we need to see if the last flow step is in the ending tasks hashtable\n");
        // Ending-task detection needs three things: the caller's flag, a last flow step listed in
        // endingTasks, and a flow that is not idle; callers passing false skip it.
        fua.addToSupport(
                "		if (checkIfEndingTask && endingTasks.contains(currentFlow.getString(\".pyLastFlowStep\")) && !flowIdle)\n");
        fua.addToSupport("		{\n");
        fua.addToSupport("			flowHasEnded = true;\n");
        fua.addToSupport("			return true;\n");
        fua.addToSupport("		}\n");
        fua.addToSupport("		\n");
        // The flow is treated as still running only if none of the checks above returned true.
        fua.addToSupport("		return false;\n");
        fua.addToSupport("	}\n");
        fua.addToSupport("	\n");
    }

    private static final String[] pzMetadataString = {
            "CheckIfFlowHasEnded",
            "RULE-UTILITY-FUNCTION FLOWFUA CHECKIFFLOWHASENDED #20180713T133137.624 GMT",
            "08-01-01",
            "20180713T133137.624 GMT",
            "Pega-ProcessEngine",
            "Final",
    };

    @Override
    public final String[] pzGetMetaData() {
        // Returns the shared array itself, so a caller that writes into it changes it for every
        // later caller.
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
        // Builds a fresh two-element array with the fifth entry followed by the third.
        return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }
}
