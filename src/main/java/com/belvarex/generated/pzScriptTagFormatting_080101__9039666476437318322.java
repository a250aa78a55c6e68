package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class pzScriptTagFormatting_080101__9039666476437318322 extends pega_uiengine_pzcontrol implements Function
{

private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

public Object invoke(Object[] aArgs) throws Exception
{
  String pzReturnValue = pzScriptTagFormatting08_01_01((String) aArgs[0]);
  return pzReturnValue;
}


/**
 * Removes a leading "script:" or "javascript:" prefix from the string
 * and then also removes " and ' from the remaining text.
 *
 * @param testString String to be Formatted
 */
public static final String pzScriptTagFormatting08_01_01(String testString)
{
	String testString1 = testString;
	
	// Only one prefix is removed, case-insensitively, and quotes are stripped only when a prefix
	// matched; any other input is returned unchanged.
	if ( testString.length() >= 7 && "script:".equalsIgnoreCase( testString.substring( 0, 7 ) ))
		testString1 = testString.substring( 7 ).replaceAll("\"", "").replaceAll("'", "");
	else
    if ( testString.length() >= 11 && "javascript:".equalsIgnoreCase( testString.substring( 0, 11 ) ))
		testString1 = testString.substring( 11 ).replaceAll("\"", "").replaceAll("'", "");

	return testString1;
}

private static final String[] pzMetadataString =
{
  "pzScriptTagFormatting",
  "RULE-UTILITY-FUNCTION PZCONTROL PZSCRIPTTAGFORMATTING #20180713T133346.571 GMT",
  "08-01-01",
  "20180713T133346.571 GMT",
  "Pega-UIEngine",
  "Final"
};

public final String[] pzGetMetaData ()
  {return pzMetadataString;}

/**
 * Returns the ruleset and version this unqualified Java function resolves to.
 * The first element is the ruleset, the second is the version.
 * @return The resolution ruleset of this unqualified Java function on the ruleset stack.
 */
public static String[] getRuleSetForUnqualifiedVersion ()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
