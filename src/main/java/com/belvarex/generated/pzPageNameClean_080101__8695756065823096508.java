/*
 * Exposes StringUtils.pageNameClean as a callable function: invoke takes the tools object and a
 * page name from its argument array and returns the cleaned name, and the tools argument is never
 * read.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

public class pzPageNameClean_080101__8695756065823096508 extends pega_processengine_workutilities implements Function
{

	private static final LogHelper oLog = new LogHelper(pega_processengine_workutilities.class);



	public pzPageNameClean_080101__8695756065823096508(){}





	// Function interface methods
	public Object invoke(final Object[] aArgs) throws Exception
	{
		String pzReturnValue = pzPageNameClean08_01_01((PublicAPI) aArgs[0], (String)aArgs[1]);
		return pzReturnValue;
	}



public static final String pzPageNameClean08_01_01(PublicAPI aTools, String pageName)
{
    // The library result is wrapped in a new String, so the caller gets a distinct String object.
    return new String(StringUtils.pageNameClean(pageName));
}




	private static final String pzMetadataString[] = {
		/* Rule Name */
		"pzPageNameClean", 
		/* REFIO Name */
		"RULE-UTILITY-FUNCTION WORKUTILITIES PZPAGENAMECLEAN #20180713T133140.771 GMT", 
		/* Version information */
		"08-01-01", 
		/* By-value Timestamp */
		"20180713T133140.771 GMT", 
		/* Classification Ruleset Name */
		"Pega-ProcessEngine", 
		/* Availability */
		"Final"};
	public final String[] pzGetMetaData()
	{
		// The shared array itself is returned, so a caller that writes into it changes the
		// metadata for every later caller.
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// Builds a fresh two-element array with the ruleset name from index 4 and the version from
		// index 2.
		return (new String[] { pzMetadataString[4], pzMetadataString[2] });
	}

}; // End of generated function class.
