/*
 * Tests a data page: preExecute and execute each remove the page named by the pyRuleUnderTestName
 * key, then execute looks it up again by that name and the parameter page. The page found is
 * exposed under OutputResultPageName. Its messages, or the text of any exception, become the
 * failureMessage key.
 */
package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.HashMap;

public class RuleDeclarePagesTCExecutor implements UnitTestCaseExecutor
{

	public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
	
	public static final String VERSION = ModuleVersion.register("$Id: RuleDeclarePagesTCExecutor.java 0 2019-10-10 14:59:55Z - $");
	private static final LogHelper oLog = new LogHelper(AbstractUnitTestCase.class);
    
	private PublicAPI tools;
	
    public RuleDeclarePagesTCExecutor(PublicAPI tools) 
	{
        this.tools = tools;
    }
    
	@Override
	public void preExecute(HashMap<String, Object> keys,
			ParameterPage param) {
		oLog.debug("executing the preExecute() method in class RuleDeclarePagesTCExecutor");
		String pyRuleUnderTestName = (String) keys.get("pyRuleUnderTestName");
        tools.removeDataPage(pyRuleUnderTestName, param);
	}

	@Override
	public void execute(HashMap<String, Object> keys, ParameterPage param) {
		// Empty means no failure. The finally block stores failureMessage only when it is
		// non-empty, so a passing run adds no failureMessage key and leaves any existing one
		// unchanged.
		String failureMessage = "";
        try {
    		String pyRuleUnderTestName = (String) keys.get("pyRuleUnderTestName");
            tools.removeDataPage(pyRuleUnderTestName, param);

            // Looked up straight after removal, with the same name and parameters, so the page
            // reflects the current parameter values.
            ClipboardPage outputPage = tools.findPage(pyRuleUnderTestName, param);

            keys.put("OutputResultPageName", outputPage);

            // A null page is still exposed under OutputResultPageName but yields no failure
            // message; only a found page carrying messages does.
            if(outputPage!=null && outputPage.hasMessages())
            {
            	failureMessage = outputPage.getMessagesAll();
            }
		} catch (Exception e) {
			oLog.error("Exception occured in execute method in class RuleDeclarePagesTCExecutor", e);
			// Any exception becomes the failure message; when getMessage is null or empty, the
			// exception's string form is recorded instead.
			failureMessage = e.getMessage();
			if(failureMessage==null || "".equals(failureMessage))
			{
				failureMessage = e.toString();
			}
		} finally{
			if(failureMessage!=null && !"".equals(failureMessage))
			{			
				keys.put("failureMessage", failureMessage);
			}
		}
	}

	@Override
	public void postExecute(HashMap<String, Object> keys,
			ParameterPage param) {
		oLog.debug("executing the postExecute() method in class RuleDeclarePagesTCExecutor");
	}

}
