/*
 * Decides whether the current requestor thread is in express authoring mode by reading names
 * stored on the thread's clipboard page. A direct match on the portal, skin or thread name settles
 * it. Otherwise, for threads whose names carry one of two markers, the portal thread name recorded
 * on the pyActionInfo page decides. invoke wraps the static check as a Boolean for the Function
 * interface.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzIsExpressModeActive_080401__504748563229683627 extends pega_uiengine_portal implements Function
{

	private static final LogHelper oLog = new LogHelper(pega_uiengine_portal.class);

	public Object invoke(Object[] aArgs) throws Exception
	{
		boolean pzReturnValue;
		pzReturnValue = pzIsExpressModeActive08_04_01();
		return Boolean.valueOf(pzReturnValue);
	}

	public static final boolean pzIsExpressModeActive08_04_01()
	{
		PublicAPI tools = null;
		// Without a current thread there is no API to read pages from, so this throws instead of
		// returning false.
		PRThread thisThread = ThreadContainer.get();
		if(thisThread != null)
		tools = thisThread.getPublicAPI();
		else
		throw new PRAppRuntimeException("Pega-RULES", 0.0D, "Unable to obtain current thread");
		// Returns true if the current thread runs in Express mode, false otherwise.

		boolean bIsExpressModeEnabled = false;
		ClipboardPage pgThreadToExamine = tools.getThread().getThreadPage();

		// With no thread page there is nothing to inspect, so the result stays false.
		if (pgThreadToExamine != null)
		{
			String sPortalName        = pgThreadToExamine.getString("pxPortal");
			String sCurrentThreadName = pgThreadToExamine.getString("pxThreadName");
			String sSkinName          = pgThreadToExamine.getString("pxDetermineSkin");

			// The literal sits on the left of each equals, so a null page value just fails to
			// match. The thread-name test is a prefix match, so a name like OpenPortal_pxExpress2
			// also counts.
			if ( ("pxExpress".equals(sPortalName)) || ( "pzUXAuthor".equals(sSkinName) )
					|| ("OpenPortal_InnerLive".equals(sCurrentThreadName)) || (sCurrentThreadName.startsWith("OpenPortal_pxExpress")
							|| (sCurrentThreadName.contains("MashupComposerPreviewTemplate"))))
			{
				bIsExpressModeEnabled = true;
			}
			else
			{
				// Otherwise look at the portal thread recorded in pyActionInfo.

				if((sCurrentThreadName.indexOf("PS") > -1) || (sCurrentThreadName.contains("DCSPA")) )

				{
					// Reached only for thread names containing PS or DCSPA. For example, a thread
					// PS1 whose pyActionInfo records OpenPortal_InnerLive as its portal thread is
					// treated as express.
					ClipboardPage actionInfo= tools.findPage("pyActionInfo");

					if (actionInfo != null)
					{
						String portalThreadName = actionInfo.getStringIfPresent("pyPortalThreadName");

						if(portalThreadName != null)
						{
							// Unlike the prefix check above, these are exact matches, so
							// OpenPortal_pxExpress2 here does not count.
							if((("OpenPortal_InnerLive").equals(portalThreadName)
									|| ("OpenPortal_pxExpress").equals(portalThreadName)) )

							{
								bIsExpressModeEnabled = true;
							}
						}
					}
				}

			}
		}
		return bIsExpressModeEnabled;

	}

	// Build information for rule pzIsExpressModeActive
	private static final String[] pzMetadataString = {"pzIsExpressModeActive", "RULE-UTILITY-FUNCTION PORTAL PZISEXPRESSMODEACTIVE--() #20190618T110031.708 GMT", "08-04-01", "20190618T110031.708 GMT", "Pega-UIEngine", "Final"};

	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// Builds a fresh pair from the metadata: the fifth entry, then the third, whose 08-04-01
		// matches this class's method suffix.
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}

}
