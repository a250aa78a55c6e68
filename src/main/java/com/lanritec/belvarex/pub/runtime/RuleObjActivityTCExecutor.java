/*
 * Runs an activity under test. The activity name comes from the instance name, the run record page
 * is found or else created with the class under test, and the activity call is wrapped in a stack
 * frame labelled with the upper-cased class and activity. When the call ends, normally or by
 * exception, the frame's latest severity is written to the parameter page as text before the frame
 * is popped. Only on normal return is the page exposed under OutputResultPageName.
 */
package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.HashMap;

public class RuleObjActivityTCExecutor implements UnitTestCaseExecutor
{

	public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
	
	public static final String VERSION = ModuleVersion.register("$Id: RuleObjActivityTCExecutor.java 0 2019-10-10 14:59:55Z - $");
	private static final LogHelper oLog = new LogHelper(AbstractUnitTestCase.class);
	private static final String RUT_RULETYPE_ACTIVITY = "Rule-Obj-Activity";
    
	private PublicAPI tools;
	
    public RuleObjActivityTCExecutor(PublicAPI tools) 
	{
        this.tools = tools;
    }
    
	@Override
	public void preExecute(HashMap<String, Object> keys,
			ParameterPage param) {
		oLog.debug("executing the preExecute() method in class RuleObjActivityTCExecutor");
	}

	@Override
	public void execute(HashMap<String, Object> keys, ParameterPage param) {
		String InsName = (String) keys.get("pxInsName");
		String pyRuleUnderTestObjClass = (String) keys.get("pyRuleUnderTestObjClass");
		
		// Keeps everything after the first '!', e.g. "MyOrg-Work!DoSomething" gives "DoSomething".
		// With no '!', indexOf returns -1 and the whole name is kept.
		String pyActivityName = InsName.substring(InsName.indexOf('!') + 1, InsName.length());

		ClipboardPage outputPage = tools.findPage("RunRecordPrimaryPage", true);
		// A new page gets the class under test, so the activity runs against a page of that class.
		if(outputPage==null)
        {
        	outputPage = tools.createPage(pyRuleUnderTestObjClass,"RunRecordPrimaryPage");
        }
    
        // set up a StackFrame 
        PegaAPI pega = (PegaAPI)keys.get("pegaAPI");
        String stackFrameLabel = pyRuleUnderTestObjClass + "!" + pyActivityName;
        // The label is upper-cased, e.g. "MYORG-WORK!DOSOMETHING".
        PRStackFrame pzStackFrame = pega.pushStackFrame(param, outputPage, true, false, PRStackFrame.Type.DEFAULT, stackFrameLabel.toUpperCase());
        
        try {
    		StringMap ruleKeys = new HashStringMap();
    		ruleKeys.put("pxObjClass", RUT_RULETYPE_ACTIVITY);
    		ruleKeys.put("pyClassName", pyRuleUnderTestObjClass);
    		ruleKeys.put("pyActivityName", pyActivityName);

    		// The same parameter page used to push the frame is passed to the activity call.
    		tools.doAction(ruleKeys, outputPage, param);
        } finally {
            // Record the latest severity of the activity run before the frame is popped
            ProcessingStatus ActivityStatus = pzStackFrame.getStatus();
    		// Read before popStackFrame, while the frame still holds the status left by the
    		// activity.
    		param.putString("ActivityStatusLatest", getLatestSeverityText(ActivityStatus));
            pega.popStackFrame(pzStackFrame, false);
        }
		
        // Reached only when doAction returns normally; an exception propagates after the finally
        // block and leaves OutputResultPageName unset.
        keys.put("OutputResultPageName", outputPage);
	}
	
	/**
	 * Maps the numeric latest severity to a label: -1 GOOD, 0 DONOTRECORD, 10 INFO, 20 WARN, 30
	 * FAIL. Any other value, such as 15, gives UNKNOWN, so the result is never null.
	 */
	public String getLatestSeverityText(ProcessingStatus aActivityStatus)
	{
		String severityText = null;
		switch(aActivityStatus.getLatestSeverity())
		{
		case -1: severityText = "GOOD"; break;
		case 0: severityText = "DONOTRECORD"; break;
		case 10: severityText = "INFO"; break;
		case 20: severityText = "WARN"; break;
		case 30: severityText = "FAIL"; break;
		default: severityText = "UNKNOWN"; break;
		}
		return severityText;
	}

	@Override
	public void postExecute(HashMap<String, Object> keys,
			ParameterPage param) {
		oLog.debug("executing the postExecute() method in class RuleObjActivityTCExecutor");
	}

}
