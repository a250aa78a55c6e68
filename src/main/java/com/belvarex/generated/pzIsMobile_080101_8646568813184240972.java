/*
 * Classifies a request as coming from a mobile device by searching the user-agent text from
 * pzGetUserAgentString for fixed device markers in order, returning on the first hit. If none
 * match, it falls back to the pyUserAgent value on the pxRequestor page and looks for
 * AmpWebControl there. Unlike the thread-based variant, the caller supplies the PublicAPI as
 * aArgs[0] in invoke.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzIsMobile_080101_8646568813184240972 extends pega_rulesengine_utilities implements Function
{

	private static final LogHelper oLog = new LogHelper(pega_rulesengine_utilities.class);

	public Object invoke(Object[] aArgs) throws Exception
	{
		Boolean pzReturnValue;
		pzReturnValue = pzIsMobile08_01_01((PublicAPI) aArgs[0]);
		return pzReturnValue;
	}

	public static final Boolean pzIsMobile08_01_01(PublicAPI tools)
	{
		String _uAgent = pzGetUserAgentString(tools);
		// Each test is a case-sensitive substring match, so a marker written in another case does
		// not count.
		if (_uAgent.contains("iPad"))
		{
			return true;
		}
		if (_uAgent.contains("iPhone"))
		{
			return true;
		}
		if (_uAgent.contains("iPod"))
		{
			return true;
		}
		if (_uAgent.contains("Android"))
		{
			return true;
		}
		if (_uAgent.contains("Silk"))
		{
			return true;
		}
		if (_uAgent.contains("BB10"))
		{
			return true;
		}
		if (_uAgent.contains("Windows Phone"))
		{
			return true;
		}
		if (_uAgent.contains("Nokia"))
		{
			return true;
		}
		// These last two markers count only when the agent also contains WebKit; on their own they
		// are not enough.
		if (_uAgent.contains("BlackBerry") && _uAgent.contains("WebKit"))
		{
			return true;
		}
		if (_uAgent.contains("PlayBook") && _uAgent.contains("WebKit"))
		{
			return true;
		}
		// Reached only after every marker test has failed; a missing pxRequestor page leads
		// straight to false.
		ClipboardPage pg_Requestor = tools.findPage("pxRequestor");
		if (pg_Requestor != null)
		{
			if (pg_Requestor.getString("pyUserAgent").contains("AmpWebControl"))
			{
				return true;
			}
		}
		return false;
	}

	// Build information for rule pzIsMobile
	private static final String[] pzMetadataString = {"pzIsMobile", "RULE-UTILITY-FUNCTION UTILITIES PZISMOBILE--(PUBLICAPI) #20180713T132726.221 GMT", "08-01-01", "20180713T132726.221 GMT", "Pega-RulesEngine", "Final"};

	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}

}
