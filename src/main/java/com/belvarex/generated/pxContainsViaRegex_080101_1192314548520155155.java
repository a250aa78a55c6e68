/*
 * Tests a string against a regular expression, either for a match anywhere in it or for a match of
 * the whole string.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class pxContainsViaRegex_080101_1192314548520155155 extends pega_rulesengine_string implements com.lanritec.belvarex.pub.runtime.Function {


	private static final LogHelper oLog = new LogHelper(com.belvarex.generated.pega_rulesengine_string.class);




	public Object invoke(Object[] aArgs) throws Exception {
		// aArgs[2] is unboxed into the boolean parameter, so a null there throws
		// NullPointerException.
		boolean  pzReturnValue = pxContainsViaRegex08_01_01((java.lang.String) aArgs[0],(java.lang.String) aArgs[1],(java.lang.Boolean) aArgs[2]);
		return pzReturnValue ;
	}



	public final static boolean  pxContainsViaRegex08_01_01(final java.lang.String input, final java.lang.String regularExpression, final boolean  useFind){


		// The pattern is compiled on every call, and invalid syntax throws PatternSyntaxException
		// to the caller.
		Pattern p = Pattern.compile(regularExpression);
		Matcher m = p.matcher(input);
		// Example: input "abc123" with regex "\\d+" gives true with useFind and false without it,
		// because matches needs the whole input to match.
		if (useFind){
			return m.find();
		}

		return m.matches();
	}



	private static final String[] pzMetadataString = {
			"pxContainsViaRegex"
	,		"RULE-UTILITY-FUNCTION STRING PXCONTAINSVIAREGEX #20180713T132724.798 GMT"
	,		"08-01-01"
	,		"20180713T132724.798 GMT"
	,		"Pega-RulesEngine"
	,		"Final"};

	public final String[] pzGetMetaData(){
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion(){
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}

}
