/*
 * Decides whether a navigation node has deferred loading among its children by checking each page
 * in its pyElements list. A child counts when its pyDeferLoad is exactly true or, failing that,
 * when the helper pzIsNavNodeLevelDeferLoadedInner reports true for that child. invoke passes the
 * page from aArgs[0] and returns the Boolean.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;

public class pzIsNavNodeLevelDeferLoadedInner_080101__1815750328545443164 extends pega_uiengine_pzcontrol implements Function
{

	private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

	public Object invoke(Object[] aArgs) throws Exception
	{
		Boolean pzReturnValue;
		pzReturnValue = pzIsNavNodeLevelDeferLoadedInner08_01_01((ClipboardPage) aArgs[0]);
		return pzReturnValue;
	}

	public static final Boolean pzIsNavNodeLevelDeferLoadedInner08_01_01(ClipboardPage pg_item)
	{
		boolean isNavDeferLoaded = false;
		ClipboardProperty cp_ChildElements = pg_item.getProperty("pyElements");
		// A node without pyElements, or with an empty list, yields false.
		if(cp_ChildElements != null)
		{
			// The loop does not stop at a hit, and once the flag is true no later child can clear
			// it.
			for(Iterator iter_ChildElements = cp_ChildElements.iterator(); iter_ChildElements.hasNext(); )
			{
				ClipboardPage pg_ChildElement = ((ClipboardProperty) iter_ChildElements.next()).getPageValue();
				// Because the literal comes first in equals, a null pyDeferLoad falls through to
				// the helper, and so does a value such as TRUE.
				if(("true").equals(pg_ChildElement.getStringIfPresent("pyDeferLoad")))
				isNavDeferLoaded = true;
				else
				if(pzIsNavNodeLevelDeferLoadedInner(pg_ChildElement))
				isNavDeferLoaded = true;
			}

		}
		return isNavDeferLoaded;
	}

	// Build information for rule pzIsNavNodeLevelDeferLoadedInner
	private static final String[] pzMetadataString = {"pzIsNavNodeLevelDeferLoadedInner", "RULE-UTILITY-FUNCTION PZCONTROL PZISNAVNODELEVELDEFERLOADEDINNER--(CLIPBOARDPAGE) #20180713T133346.450 GMT", "08-01-01", "20180713T133346.450 GMT", "Pega-UIEngine", "Final"};

	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}

}
