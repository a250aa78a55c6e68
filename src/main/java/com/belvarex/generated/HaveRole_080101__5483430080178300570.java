package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/******************************************

        Pega generated utility function rule

        ******************************************/
public class HaveRole_080101__5483430080178300570 extends pega_rules_default implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_rules_default.class);


	public Object invoke(Object[] aArgs) throws Exception
	{
		// This expects the PublicAPI first and the role name second.
		boolean pzReturnValue = HaveRole08_01_01((PublicAPI) aArgs[0], (String) aArgs[1]);
		return pzReturnValue;
	}
/**
 *
     *Return whether the currently logged in user "has a role" given.
 * @param  aTools Java activity/class/action/function that is making the call.
 *@param strRoleName Full name of the role being looked for.
 */
public static final boolean HaveRole08_01_01(PublicAPI aTools, String strRoleName)
 {
	// Only the role name is passed on. The user being checked is whichever user the authorization
	// handle of this context belongs to.
	return aTools.getAuthorizationHandle().haveRole(strRoleName);
}


	private static final String[] pzMetadataString =
	{
		"HaveRole",
		"RULE-UTILITY-FUNCTION DEFAULT HAVEROLE #20180713T131436.775 GMT",
		"08-01-01",
		"20180713T131436.775 GMT",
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
