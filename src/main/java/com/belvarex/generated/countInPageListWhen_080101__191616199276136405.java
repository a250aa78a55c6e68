/*
 * Counts the pages in a page-list property for which the inherited callWhen, given the thread's
 * PublicAPI, the name and the page, returns true. invoke forwards a name and the list and boxes
 * the count as an Integer.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

/**
 * Rule utility function: countInPageListWhen implementation class.
 */
public class countInPageListWhen_080101__191616199276136405 extends pega_rules_utilities
	implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);


	@Override
	public Object invoke(Object[] aArgs) throws Exception
	{
		int pzReturnValue = countInPageListWhen08_01_01((String)aArgs[0],(ClipboardProperty)aArgs[1]);
		return Integer.valueOf(pzReturnValue);
	}

	
	public static final int countInPageListWhen08_01_01(String whenName, ClipboardProperty lookIn)
	{
		int retValue = 0;
		// Fetched once from the current thread's container and reused for every page in the loop.
		PublicAPI tools = ThreadContainer.get().getPublicAPI();
		Iterator it = lookIn.iterator();
		// Each element is read as a property holding a page; an empty list gives 0.
		while (it.hasNext()) {
			ClipboardProperty next = (ClipboardProperty)it.next();
			ClipboardPage nextPage = next.getPageValue();
			// Pages are visited in iterator order, and each page adds at most one to the count.
			if (callWhen(tools, whenName, nextPage)) {
				retValue++;
			}
		}
		return retValue;
	}
	
	private static final String[] pzMetadataString = new String[]
	{
			"countInPageListWhen",
			"RULE-UTILITY-FUNCTION UTILITIES COUNTINPAGELISTWHEN #20180713T131442.985 GMT",
			"08-01-01",
			"20180713T131442.985 GMT",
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
