/*
 * Passes one string to StringUtils.crossScriptingFilter and returns its result as the function
 * value.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Rule utility function: crossScriptingFilter implementation class.
 */
public class crossScriptingFilter_080101_4486501931257381259 extends pega_rules_utilities
	implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);


	@Override
	public Object invoke(Object[] aArgs) throws Exception
	{
		// The single element is cast to String, so any other type fails with ClassCastException
		// before filtering.
		String pzReturnValue = crossScriptingFilter08_01_01((String)aArgs[0]);
		return pzReturnValue;
	}

	
	public static final String crossScriptingFilter08_01_01(String string)
	{
		// No checks are made here; null handling and the filtering rules belong to StringUtils.
		return StringUtils.crossScriptingFilter(string);
	}
	
	private static final String[] pzMetadataString = new String[]
	{
			"crossScriptingFilter",
			"RULE-UTILITY-FUNCTION UTILITIES CROSSSCRIPTINGFILTER #20180713T131442.999 GMT",
			"08-01-01",
			"20180713T131442.999 GMT",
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
