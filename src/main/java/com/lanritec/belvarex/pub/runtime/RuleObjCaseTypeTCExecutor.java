/*
 * Tests a case type by running its starting flow. execute opens the case type rule for the class
 * under test, runs an activity on that record to read its starting flow name, and puts that name
 * into the pyRuleUnderTestName key. It then hands the same keys and parameter page to a flow test
 * case executor.
 */
package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.HashMap;

public class RuleObjCaseTypeTCExecutor implements UnitTestCaseExecutor
{

	public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
	
	public static final String VERSION = ModuleVersion.register("$Id: RuleObjCaseTypeTCExecutor.java 0 2019-10-10 14:59:55Z - $");
	private static final LogHelper oLog = new LogHelper(AbstractUnitTestCase.class);
	private static final String RUT_RULETYPE_DT = "Rule-Obj-Model";
	private static final String CP_DEFAULT_PRIMARY_PAGE_FOR_FLOWTC = "pyWorkPage";
	private static final String CP_NEWASSIGNPAGE = "newAssignPage";
	private static final String STR_INPUTLIST="pyInputList";
	private PublicAPI tools;
	private ClipboardPage outputPage;
	private ClipboardPage newAssignPage;
	private ClipboardPage tcData;
	private String DTInsName;
	
    public RuleObjCaseTypeTCExecutor(PublicAPI tools) 
	{
        this.tools = tools;
    }
    
	@Override
	public void preExecute(HashMap<String, Object> keys,
			ParameterPage param) {
		oLog.debug("executing the preExecute() method in class RuleObjCaseTypeTCExecutor");
	}

	@Override
	public void execute(HashMap<String, Object> keys, ParameterPage param) {
		String ClassName = (String) keys.get("pyRuleUnderTestObjClass");
		// OpenCaseType returns null when the database open throws a DatabaseException, after
		// logging the message.
		ClipboardPage CaseType = OpenCaseType(ClassName);
		String startingProcess = getCaseStartingProcess(CaseType);
		// Run the case type's starting flow as a flow test case
		keys.put("pyRuleUnderTestName", startingProcess);
		// A new flow executor is built with the same tools; only its execute method is called
		// here, not preExecute or postExecute.
		new RuleObjFlowTCExecutor(tools).execute(keys, param);

	}

	@Override
	public void postExecute(HashMap<String, Object> keys,
			ParameterPage param) {
		oLog.debug("executing the postExecute() method in class RuleObjCaseTypeTCExecutor");
	}
	/**
	 * Removes newAssignPage from the clipboard if it is present; when it is absent, nothing
	 * happens.
	 */
	private void cleanUp()
    {
		ClipboardPage cpAssignPage = tools.findPage(CP_NEWASSIGNPAGE);
		if(cpAssignPage!=null)
		{
			cpAssignPage.removeFromClipboard();
		}
		
    }
	/**
	 * Opens the case type rule keyed by pxObjClass Rule-Obj-CaseType, the given class name and
	 * pyPurpose pyDefault. A DatabaseException is logged and gives null instead of propagating.
	 */
	ClipboardPage OpenCaseType(String ClassName){
	
		ClipboardPage CaseType = null;
		try {
			PegaDatabase db = (PegaDatabase)tools.getDatabase();
			StringMap caseKeys = new HashStringMap();
			caseKeys.putString("pxObjClass", "Rule-Obj-CaseType");
			caseKeys.putString("pyClassName", ClassName);
			caseKeys.putString("pyPurpose", "pyDefault");
			CaseType = db.open(caseKeys, false);
		} catch (DatabaseException e) {
			oLog.error(e.getMessage());
		}	
		       
		return CaseType;
	}
	
	/**
	 * Runs the pzGetCaseStartingProcess activity of Rule-Obj-CaseType against the given case type
	 * page with no parameter page. The result is whatever pxFlowName holds on that same page
	 * afterwards.
	 */
	String getCaseStartingProcess(ClipboardPage CaseType)	{
		ClipboardPage CaseTypePage=CaseType;
		   StringMap aKeys = new HashStringMap();
	       aKeys.putString("pxObjClass", "Rule-Obj-Activity");
	       aKeys.putString("pyClassName","Rule-Obj-CaseType");
	       aKeys.putString("pyActivityName", "pzGetCaseStartingProcess");
	       tools.doActivity(aKeys, CaseTypePage,null);
	       
	    return CaseTypePage.getString("pxFlowName");
	}
	
}
