/*
 * Evaluates a named when condition and returns its negation. When a step page exists, a "when"
 * stack frame for that page is pushed before evaluation and popped in finally, so the frame is
 * removed even if evaluation throws.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

public class pzevaluateWhenfalse_080101_2091650417680188805 extends pega_rules_expressionevaluators implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_rules_expressionevaluators.class);

	public Object invoke(Object[] aArgs) throws Exception
	{
		boolean pzReturnValue = pzevaluateWhenfalse08_01_01((String)aArgs[0]);
		return pzReturnValue;
	}


	public static final boolean pzevaluateWhenfalse08_01_01(String whenName)
	{
		PublicAPI tools = ThreadContainer.get().getPublicAPI();
		// evaluateWhen reads the condition's name from the pyBlockName key of this map.
		StringMap strMap = new HashStringMap();
		strMap.putString("pyBlockName", whenName);

		// clipboard page on which the when should be evaluated
		ClipboardPage topPage = tools.getStepPage();

		PRStackFrame frame = null;
		// Without a step page no frame is pushed, and the condition is evaluated in the current
		// context.
		if (topPage != null)
		{
			// The push and pop calls exist only on PegaAPI, so tools must be that type at run
			// time.
			frame = ((PegaAPI)tools).pushStackFrame("when", null, topPage, true, false);
		}

		try
		{
			// True is returned exactly when the condition evaluates false.
			return !tools.evaluateWhen(strMap);
		}
		finally
		{
			if ( topPage != null && frame != null )
			{
				((PegaAPI)tools).popStackFrame(frame, false);
			}
		}


	} // END OF RULE - stepFunction pzevaluateWhenfalse


	//Metadata about Java Harness rule
	private static final String[] pzMetadataString =
	{
		"pzevaluateWhenfalse",
		"RULE-UTILITY-FUNCTION EXPRESSIONEVALUATORS PZEVALUATEWHENFALSE #20180713T131438.575 GMT",
		"08-01-01",
		"20180713T131438.575 GMT",
		"Pega-RULES",
		"Final"
	};

	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}

} // END OF RULE - stepFunction pzevaluateWhenfalse
