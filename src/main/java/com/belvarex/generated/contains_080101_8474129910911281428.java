/*
 * Reports whether one string contains another, returning false instead of throwing when either
 * string is null.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

/**
 * Rule utility function: contains implementation class.
 */
public class contains_080101_8474129910911281428 extends pega_rules_string
	implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_rules_string.class);


	@Override
	public Object invoke(Object[] aArgs) throws Exception
	{
		// Both elements must be String or null, otherwise the cast throws before the search runs.
		boolean pzReturnValue = contains08_01_01((String)aArgs[0],(String)aArgs[1]);
		return pzReturnValue;
	}

	
	public static final boolean contains08_01_01(String strToSearchOn, String strToSearchFor)
	{
		//Validate parameters
		if(strToSearchOn == null)
			return false;
		// An empty search string is found at index 0 of any non-null string, so searching "abc"
		// for "" gives true.
		if(strToSearchFor == null)
			return false;
		//Search for substring
		if(strToSearchOn.indexOf(strToSearchFor) > -1)
			return true;
		else
			return false;
	}
	
	private static final String[] pzMetadataString = new String[]
	{
			"contains",
			"RULE-UTILITY-FUNCTION STRING CONTAINS #20180713T131441.588 GMT",
			"08-01-01",
			"20180713T131441.588 GMT",
			"Pega-RULES",
			"Yes"
	};
	@Override
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}
}
