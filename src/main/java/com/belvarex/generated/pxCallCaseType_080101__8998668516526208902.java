/*
 * Runs the default-purpose case type rule for the primary page's class and hands the purpose to it
 * through the caller's parameter page. It builds a rule key from the page's class name, stores the
 * purpose as pyCaseTypePurpose, and calls doActivity through the current thread's PublicAPI. If
 * the rule is missing, the worst step status is backed out instead of failing. If there is no
 * current thread, a PRAppRuntimeException is thrown.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

public class pxCallCaseType_080101__8998668516526208902 extends pega_rules_utilities implements com.lanritec.belvarex.pub.runtime.Function {


	private static final LogHelper oLog = new LogHelper(com.belvarex.generated.pega_rules_utilities.class);




	/**
	 * The function has no result, so null is always returned to the caller.
	 */
	public Object invoke(Object[] aArgs) throws Exception {
		pxCallCaseType08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[0],(java.lang.String) aArgs[1],(com.lanritec.belvarex.pub.runtime.ParameterPage) aArgs[2]);
		return null;
	}



	public final static void pxCallCaseType08_01_01(final com.lanritec.belvarex.pub.clipboard.ClipboardPage primaryPage, final java.lang.String purpose, final com.lanritec.belvarex.pub.runtime.ParameterPage paramPage){


		PublicAPI tools = null;

		PRThread thisThread = ThreadContainer.get();
		if (thisThread != null){
			tools = thisThread.getPublicAPI();
			/* Set the primary class name */
			String className = "Work-";
			// With a null primary page the key class stays "Work-", and the activity then runs
			// with a null page.
			if (primaryPage != null){
				className = primaryPage.getClassName();
			}

			/* Key of the case type rule for the primary class and default purpose */
			com.lanritec.belvarex.pub.util.StringMap caseType = new HashStringMap();
			// The key purpose is fixed to pyDefault whatever purpose is given; the purpose
			// argument reaches the rule only through the parameter page.
			caseType.putString("pxObjClass","Rule-Obj-CaseType");
			caseType.putString("pyClassName",className);
			caseType.putString("pyPurpose","pyDefault");

			/* Set the second parameter into the parameter page */
			paramPage.putString("pyCaseTypePurpose",purpose);

			/* Attempt to run the case type rule if it exists */
			try{
				// Only RuleNotFoundException is absorbed; any other failure from doActivity
				// propagates to the caller.
				tools.doActivity(caseType,primaryPage,paramPage);
			}catch (com.lanritec.belvarex.pub.generator.RuleNotFoundException e){
				/* If the rule was not found, back out the technical error */
				tools.getStepStatus().backoutWorst();
			}
			return;
		}else{
			// Without a thread there is no PublicAPI to run the rule, so the call fails here
			// instead of returning quietly.
			throw new com.lanritec.belvarex.pub.PRAppRuntimeException("Pega-RULES",0.0,"Unable to obtain current thread");
		}
	}



	private static final String[] pzMetadataString = {
			"pxCallCaseType"
	,		"RULE-UTILITY-FUNCTION UTILITIES PXCALLCASETYPE--(CLIPBOARDPAGE,STRING,PARAMETERPAGE) #20180713T131444.488 GMT"
	,		"08-01-01"
	,		"20180713T131444.488 GMT"
	,		"Pega-RULES"
	,		"Final"};

	public final String[] pzGetMetaData(){
		return pzMetadataString;
	}

	/**
	 * Builds a new array each time, holding the ruleset entry and then the version entry of the
	 * metadata.
	 */
	public static String[] getRuleSetForUnqualifiedVersion(){
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}

}
