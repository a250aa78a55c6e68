/*
 * Unit-test executor for flows. execute both reads the keys map (the class and the flow under
 * test) and writes to it (the result page, the case handle and any messages), so the map carries
 * the results back to the caller. preExecute and postExecute only log. The parameter page is
 * passed to the flow unchanged.
 */
package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.HashMap;

/**
 * Runs a Rule-Obj-Flow test: starts the flow under test on a new "pyWorkPage" of the rule's class
 * and hands the work page and the handle of the case it created back to the caller.
 */
public class RuleObjFlowTCExecutor implements UnitTestCaseExecutor
{

	public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
	
	public static final String VERSION = ModuleVersion.register("$Id: RuleObjFlowTCExecutor.java 0 2019-10-10 14:59:55Z - $");
	private static final LogHelper oLog = new LogHelper(AbstractUnitTestCase.class);
	/**
	 * The flow rule's class, set as pxObjClass in the keys that select the flow to run.
	 */
	private static final String RUT_RULETYPE_FLOW = "Rule-Obj-Flow";
	// The work status and assigned-to checks of a flow test read this page.
	private static final String CP_DEFAULT_PRIMARY_PAGE_FOR_FLOWTC = "pyWorkPage";
    
	private PublicAPI tools;
	
    public RuleObjFlowTCExecutor(PublicAPI tools) 
	{
        this.tools = tools;
    }
    
	@Override
	public void preExecute(HashMap<String, Object> keys,
			ParameterPage param) {
		oLog.debug("executing the preExecute() method in class RuleObjFlowTCExecutor");
	}

	@Override
	public void execute(HashMap<String, Object> keys, ParameterPage param) {
		// Both values are cast to String; a missing key yields null, which is then passed on to
		// createPage and into the flow keys.
		String pyRuleUnderTestObjClass = (String) keys.get("pyRuleUnderTestObjClass");
		String pyFlowName = (String) keys.get("pyRuleUnderTestName");

		// A new work page, so the flow creates a new case rather than continuing an old one
		ClipboardPage workPage = tools.createPage(pyRuleUnderTestObjClass, CP_DEFAULT_PRIMARY_PAGE_FOR_FLOWTC);

		// The flow keys name the rule class, the class the flow applies to, and the flow name
		// under pyFlowType.
		StringMap flowKeys = new HashStringMap();
		flowKeys.putString("pxObjClass", RUT_RULETYPE_FLOW);
		flowKeys.putString("pyClassName", pyRuleUnderTestObjClass);
		flowKeys.putString("pyFlowType", pyFlowName);

		// The test case's parameters are the flow's parameters
		tools.doActivity(flowKeys, workPage, param);

		// Stores the work page object itself under this key.
		keys.put("OutputResultPageName", workPage);
		// The handle of the created case; the test results record it as the case's ID
		keys.put("CreatedTopCaseID", workPage.getString("pzInsKey"));

		// failureMessage is set only when the page has messages, so its absence means the flow
		// left no messages on the work page.
		if (workPage.hasMessages())
		{
			keys.put("failureMessage", workPage.getMessagesAll());
		}
	}

	@Override
	public void postExecute(HashMap<String, Object> keys,
			ParameterPage param) {
		oLog.debug("executing the postExecute() method in class RuleObjFlowTCExecutor");
	}

}
