package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.HashMap;

/**
 * Runs a Rule-Declare-Expressions test: derives the target property and page context from the
 * keys, evaluates the expression on an output page and stores the result.
 */
public class RuleDeclareExpressionsTCExecutor implements UnitTestCaseExecutor
{

	public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
	
	public static final String VERSION = ModuleVersion.register("$Id: RuleDeclareExpressionsTCExecutor.java 0 2019-10-10 14:59:55Z - $");
	private static final LogHelper oLog = new LogHelper(AbstractUnitTestCase.class);
	private static final String RUT_RULETYPE_DECLAREEXPRESSIONS = "Rule-Declare-Expressions";
    
	private PublicAPI tools;
	
    public RuleDeclareExpressionsTCExecutor(PublicAPI tools) 
	{
        this.tools = tools;
    }
    
	@Override
	public void preExecute(HashMap<String, Object> keys,
			ParameterPage param) {
		oLog.debug("executing the preExecute() method in class RuleDeclareDecisionTreeTCExecutor");
	}

	@Override
	public void execute(HashMap<String, Object> keys, ParameterPage param) {
        PegaAPI pega = (PegaAPI)keys.get("pegaAPI");
        PRStackFrame pzStackFrame = null;

        try {
            // The ObjClass of the rule under test is used as the class of the output page when it has to be created
    		String InsName = (String) keys.get("pxInsName");
    		String pyRuleUnderTestObjClass = (String) keys.get("pyRuleUnderTestObjClass");
    		String pyRuleName = (String) keys.get("pyRuleUnderTestName");
    		String pyPageContextMode = (String) keys.get("pyPageContextMode");
    		String pyLowerRuleName = pyRuleName.toLowerCase();
    		// Everything after the last "!" is the page context; with no "!" lastIndexOf gives -1,
    		// so the whole name is taken.
    		String pyPageContext = InsName.substring(InsName.lastIndexOf("!") + 1);;
            // Page context could be a Page Group of type .PyCustomer(index), a Page List of type .PyCustomer(1) or just a simple page of type .PyCustomer
    		// Determine the page name and property name from the instance name, which is of the form Class!PageContext
    		String pyPageContextReal = pyPageContext;
            // Base output page name; a non-empty page context is appended, e.g.
            // "RunRecordPrimaryPage.Order(1)".
            String outPutPageName = "RunRecordPrimaryPage";
    		
    		
    		// Strip the page context, if any, from the rule name
    		if(!"".equals(pyPageContext))
    		{
        		String pyLowerPageContext = pyPageContext.toLowerCase();
        		// Cuts the rule name at the first case-insensitive match of the page context, e.g.
        		// "Total .Order" with context ".Order" keeps "Total ". If the context is absent
        		// from the name, indexOf is -1 and substring throws.
        		pyRuleName = pyRuleName.substring(0, pyLowerRuleName.indexOf(pyLowerPageContext));
    		}
    		pyRuleName = pyRuleName.trim();
			// Handles Page Group (.PageName(index)), Page List (.PageName(1)) as well as a simple page (.PageName)
    		if("Page Group".equalsIgnoreCase(pyPageContextMode))
   		  {
   		   // Replace the closing bracket with "First)" to get the record result page for a Page Group
   		   pyPageContext = pyPageContext.substring(0, pyPageContext.length() - 1) + "First)";
   		  }
   		  else if("Page List".equalsIgnoreCase(pyPageContextMode))
   		  {
   		   // Replace the closing bracket with "1)" to get the record result page for a Page List
   		   pyPageContext = pyPageContext.substring(0, pyPageContext.length() - 1) + "1)";
   		  }
    		    		
            if(!"".equals(pyPageContext)){
                outPutPageName += pyPageContext;
            }

            ClipboardPage outputPage = tools.findPage(outPutPageName, false);  
            if(outputPage==null)
            {
            	outputPage = tools.createPage(pyRuleUnderTestObjClass,outPutPageName);
            }
        	
        	
        	StringMap ruleKeys = new HashStringMap();
    		ruleKeys.put("pxObjClass", RUT_RULETYPE_DECLAREEXPRESSIONS);
    		ruleKeys.put("pyClassName", pyRuleUnderTestObjClass);
    		ruleKeys.put("pyTargetProperty", pyRuleName);
			// Uses the context as read from the instance name, before any Page Group or Page List
			// rewrite, so the rule key matches the stored rule.
			ruleKeys.put("pyPageContext", pyPageContextReal);
    		
    	    PRThread thr = tools.getThread();
            // Falls back to the requestor's "STANDARD" thread when the tools have no current
            // thread.
            if (thr == null)
            {
                thr = tools.getRequestor().getThread("STANDARD");
            }
    	   
            // set up a StackFrame 
            String stackFrameLabel = pyRuleUnderTestObjClass + "!" + pyRuleName;
            // The label is class and property in upper case, e.g. "MYCLASS!TOTAL".
            pzStackFrame = pega.pushStackFrame(param, outputPage, true, false, PRStackFrame.Type.DEFAULT, stackFrameLabel.toUpperCase());
                
    		tools.doAction(ruleKeys, outputPage, null);
            
            // Expose the output page to the caller
            keys.put("OutputResultPageName", outputPage);
    		
            // Record the actual result on the parameter page, reading it with declarative processing disabled
            ((PegaThread)thr).disableClipboardDeclarativeProcessing();
            // Declarative processing is off while reading, so the stored value is recorded without
            // recomputation. Processing is restored even if getString throws.
            String result;
            try {
                result = outputPage.getString(pyRuleName);
            } finally {
                ((PegaThread)thr).restoreClipboardDeclarativeProcessing();
            }
    		param.putString("DecisionResult", result);
    		
        } finally {
            // Runs even when setup fails before the push, so popStackFrame may get a null frame.
            pega.popStackFrame(pzStackFrame, false);
        }
	}

	@Override
	public void postExecute(HashMap<String, Object> keys,
			ParameterPage param) {
		oLog.debug("executing the postExecute() method in class RuleDeclareDecisionTreeTCExecutor");
	}

}
