/*
 * Chooses the user-agent string for the current requestor, checking sources in a fixed order.
 * First comes a stored value for offline-enabled requestors, then the requestor's override for
 * portal and mashup preview threads, and otherwise the first User-Agent header of the HTTP
 * request. Returns an empty string when no such header exists, and only reads the requestor,
 * thread and action-info pages.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

public class pzGetUserAgentString_080401__8022869676465335959 extends pega_rulesengine_utilities implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_rulesengine_utilities.class);

	/**
	Generated java for Function rule Utilities.pzGetUserAgentString, Ruleset version:08.04.01
	Rule Resolved from Ruleset Pega-RulesEngine:08-04-01
	**/
	@Override
	public Object invoke(Object[] aArgs)
	throws Exception
	{
		String pzReturnValue = pzGetUserAgentString08_04_01((PublicAPI)aArgs[0]);
		return pzReturnValue;
	}

	public static final String pzGetUserAgentString08_04_01( PublicAPI tools)
	{
		// Either page may be absent, and every use below checks for null first.
		final ClipboardPage pg_Requestor      = tools.findPage("pxRequestor");
		final ClipboardPage pxThread          = tools.findPage("pxThread");
		/*
		 * For offline enabled requestors the requestor page holds the user agent string in pzUseAgentString,
		 * and pzIsOfflineEnabled tells whether offline is enabled.
		 */
		if (pg_Requestor != null)
		{
			// The stored value is used only when offline is enabled and the value is not empty.
			// Otherwise the override and header checks run.
			final String UAS = pg_Requestor.getString("pzUseAgentString");
			if ((pg_Requestor.getString("pzIsOfflineEnabled").equals("true")) && !("".equals(UAS)))
			{
				return UAS;

			}
		}
		if (pg_Requestor != null)
		{
			if (pxThread != null)
			{
				// A null override and an empty one both mean no override is set, and the header is
				// used.
				final String useragent = pg_Requestor.getStringIfPresent("pyUserAgentOverride");
				if (useragent != null && !"".equals(useragent))
				{
					/*
					 * For portal and mashup preview threads, use the user agent override from the requestor instead of the request header
					 */

					final String threadName = pxThread.getStringIfPresent("pxThreadName");
					// Example: a thread named OpenPortal_InnerLive, or any thread whose name
					// contains MashupComposerPreviewTemplate, gets the override directly.
					if ((threadName != null) && (("OpenPortal_InnerLive".equals(threadName)) || (threadName.contains("MashupComposerPreviewTemplate"))))
					{
						return useragent;
					}

					// Threads whose name contains PS instead check the portal thread name recorded
					// on pyActionInfo against the same two names.
					if ((threadName != null) && (threadName.indexOf("PS") > -1))
					{
						final ClipboardPage actionInfo = tools.findPage("pyActionInfo");
						if (actionInfo != null)
						{
							final String portalThreadName = actionInfo.getStringIfPresent("pyPortalThreadName");
							if (portalThreadName != null)
							{
								if (("OpenPortal_InnerLive".equals(portalThreadName)) || (portalThreadName.contains("MashupComposerPreviewTemplate")))
								{
									return useragent;
								}
							}
						}
						else
						{
							// Without a pyActionInfo page, the override applies only when the
							// thread's portal is pxExpress.
							final String portalName = pxThread.getStringIfPresent("pxPortal");
							if ((portalName != null) && ("pxExpress".equals(portalName)))
							{
								return useragent;
							}
						}
					}
				}
			}
		}

		// The cast is needed to reach getHTTPHeaders. When there are several header values, the
		// first one wins.
		List userAgentHeader = ((PegaAPI) tools).getHTTPHeaders("User-Agent");
		if (userAgentHeader == null || userAgentHeader.isEmpty())
			return "";
		return (String) userAgentHeader.get(0);

	}
	private static final String[] pzMetadataString = { "pzGetUserAgentString",
														"RULE-UTILITY-FUNCTION UTILITIES PZGETUSERAGENTSTRING #20191030T145114.448 GMT",
														"08-04-01",
														"20191030T145114.448 GMT",
														"Pega-RulesEngine",
														"Final"};
	@Override
	public final String[] pzGetMetaData()
	{
		return(pzMetadataString);
		}
		public static String[] getRuleSetForUnqualifiedVersion()
		{
		return(new String[] {pzMetadataString[4], pzMetadataString[2]});
		}
}
