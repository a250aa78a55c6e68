/*
 * Evaluates a decision table, named by ruleName, against a page looked up by name, and returns the
 * DecisionResult parameter. The rule key uses the page's pxObjClass as class and the rule name as
 * purpose. The action runs with the thread's parameter page, and the result is read back through
 * getParamValue. A null page name, an empty rule name, a missing page or any exception gives "".
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

public class pxEvaluateDecisionTable_080505_7747717763645908470 extends pega_rulesengine_utilities implements com.lanritec.belvarex.pub.runtime.Function {


	private static final LogHelper oLog = new LogHelper(com.belvarex.generated.pega_rulesengine_utilities.class);




	public Object invoke(Object[] aArgs) throws Exception {
		String pzReturnValue = pxEvaluateDecisionTable08_05_05((java.lang.String) aArgs[0],(java.lang.String) aArgs[1]);
		return pzReturnValue ;
	}



	public final static String pxEvaluateDecisionTable08_05_05(java.lang.String primaryPageName, java.lang.String ruleName){
	    // Requires a current thread, because the returned thread is used without a null check.
	    PRThread thrHandle = ThreadContainer.get();
	    PublicAPI aPublic = thrHandle.getPublicAPI();
	    ClipboardPage primPage = null;
	    ParameterPage paramPage = aPublic.getParameterPage();
	    String strAllowMissingProperties = null;
	    if(paramPage != null){
		strAllowMissingProperties = paramPage.getString("AllowMissingProperties");
	    }
	    if(strAllowMissingProperties == null || strAllowMissingProperties.length() == 0){
		strAllowMissingProperties = "false";
	    }

	    // A null page name or an empty rule name gives "" without looking anything up.
	    if (primaryPageName == null || "".equals(ruleName)){
		// Primary page name is null or decision table name is empty: no decision
			return "";
	    }  else{
		// Use PublicAPI to find primary page
		    primPage = aPublic.findPage(primaryPageName);
			if (primPage == null){
				// no such primary page no decision
				return "";
			}
	    }

	    // The key class comes from the found page, so the table is resolved for that page's class
	    // rather than a fixed one.
	    StringMap sm = new com.lanritec.belvarex.pub.util.HashStringMap();
	    sm.put("pxObjClass","Rule-Declare-DecisionTable");
	    sm.put("pyClassName",primPage.getString("pxObjClass"));
	    sm.put("pyPurpose",ruleName);
	    try{
		// The decision is read back from the parameter as DecisionResult, so the action must set
		// it there for a value to be returned.
		aPublic.doAction(sm,primPage,paramPage);
		return aPublic.getParamValue("DecisionResult");
	    }catch (Exception e){
		return "";
	    }
	}



	private static final String[] pzMetadataString = {
			"pxEvaluateDecisionTable"
	,		"RULE-UTILITY-FUNCTION UTILITIES PXEVALUATEDECISIONTABLE--(STRING,STRING) #20210521T140438.043 GMT"
	,		"08-05-05"
	,		"20210521T140438.043 GMT"
	,		"Pega-RulesEngine"
	,		"Final"};

	public final String[] pzGetMetaData(){
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion(){
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}

}
