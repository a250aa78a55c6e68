package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/******************************************

        Pega generated utility function rule

        ******************************************/
public class HavePrivilege_080101__4436718288891722763 extends pega_rules_default implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_rules_default.class);


	public Object invoke(Object[] aArgs) throws Exception
	{
		// This expects four arguments in the order PublicAPI, privilege name, class name, page.
		// Any other types fail with ClassCastException.
		boolean pzReturnValue = HavePrivilege08_01_01((PublicAPI) aArgs[0], (String) aArgs[1], (String) aArgs[2], (ClipboardPage) aArgs[3]);
		return pzReturnValue;
	}
/**
 *
 *Returns whether the logged in user "has the privilege" given.
 *
 * @param myActivity Java activity/class/action/function that is making the call
 * @param privilegeName Name of the privilege being looked for
 * @param className Class of instances that are being interested in
 * @param page Clipboard page passed on to the privilege check
 */
public static final boolean HavePrivilege08_01_01(PublicAPI      myActivity,
                                                         String         privilegeName,
                                                         String         className,
                                                         ClipboardPage  page)
 {
	// The decision is left to the authorization handle of the calling context. The same PublicAPI
	// is passed in again so the check runs in that caller's context.
	return myActivity.getAuthorizationHandle().havePrivilege(myActivity, privilegeName, className, page);
}


	private static final String[] pzMetadataString =
	{
		"HavePrivilege",
		"RULE-UTILITY-FUNCTION DEFAULT HAVEPRIVILEGE #20180713T131436.765 GMT",
		"08-01-01",
		"20180713T131436.765 GMT",
		"Pega-RULES",
		"Yes"
	};
	public final String[] pzGetMetaData()	{
		return pzMetadataString;
	}

	/*
	 *    The method below is invoked by the system to determine what Rule Set this rule should be considered a part of if it is loaded into a
	 *     Product Ruleset.  It is only ever invoked on unassembled Rules instances.  Does not affect any behavior when rule connects to an instance of RuleJavaObject.
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// The ruleset name and the version string are returned, taken from index 4 and index 2 of
		// the metadata array.
		return new String[]	{ pzMetadataString[4],	pzMetadataString[2]	};
	}
}
