package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Returns false whenever the thread, PublicAPI or page is missing. A privilege check is done only
 * when this is the first activity.
 */
public class pxCheckImplicitPrivilege_080101_678888165345289610 extends pega_rules_utilities implements com.lanritec.belvarex.pub.runtime.Function {


	private static final LogHelper oLog = new LogHelper(com.belvarex.generated.pega_rules_utilities.class);




	public Object invoke(Object[] aArgs) throws Exception {
		boolean  pzReturnValue = pxCheckImplicitPrivilege08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[0]);
		return pzReturnValue ;
	}



	public final static boolean  pxCheckImplicitPrivilege08_01_01(final com.lanritec.belvarex.pub.clipboard.ClipboardPage aClipboardPage){


		PublicAPI tools = null;

		PegaThread thisThread = (PegaThread) ThreadContainer.get();
		if (thisThread != null){
			tools = thisThread.getPublicAPI();
			/* Check that we have the public API and a clipboard page */
			if (tools == null || aClipboardPage == null){
				return false;
			}else{
				// Calls nested below the first activity are always allowed. Only the entry point
				// is checked.
				boolean isStartingActivity = tools.isFirstActivity();

				/* If this is the first activity we need to check the implicit privilege */
				if (isStartingActivity){
					/* Create a RuleTraceInfo object from the properties of the clipboard page */
					String insKey = aClipboardPage.getString("pzInsKey");
					// Any property missing on the page is passed through as whatever getString
					// returns. No defaulting is done here.
					String keyName = aClipboardPage.getString("pyRuleName");
					String ruleSetName = aClipboardPage.getString("pyRuleSet");
					String ruleSetVersion = aClipboardPage.getString("pyRuleSetVersion");
					String updateDateTime = aClipboardPage.getString("pxUpdateDateTime");
					com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTraceInfo = new RuleTraceInfo(insKey,keyName,ruleSetName,ruleSetVersion,updateDateTime);
					/* Call hasImplicitPrivilege() in the public API to see if this user has the privilege for the rule identified */
					boolean hasPrivilege = tools.hasImplicitPrivilege(ruleTraceInfo);
					if (hasPrivilege){
						/* The user has the implicit privilege - return true */
						return true;
					}else{
						/* The user does not have the privilege - return false */
						return false;
					}
				}else{
					/* This is not the first activity - allow it to execute */
					return true;
				}
			}
		}else{
			return false;
		}
	}



	private static final String[] pzMetadataString = {
			"pxCheckImplicitPrivilege"
	,		"RULE-UTILITY-FUNCTION UTILITIES PXCHECKIMPLICITPRIVILEGE #20180713T131444.497 GMT"
	,		"08-01-01"
	,		"20180713T131444.497 GMT"
	,		"Pega-RULES"
	,		"Final"};

	public final String[] pzGetMetaData(){
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion(){
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}

}
