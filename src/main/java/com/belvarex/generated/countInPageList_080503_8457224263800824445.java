/*
 * Counts the pages in a page-list property whose named property holds a given string. Each page's
 * property is read by name with getIfPresent, and a page without that property counts only when
 * the wanted value is empty.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;

/**
 * Rule utility function: countInPageList implementation class.
 */
public class countInPageList_080503_8457224263800824445 extends pega_rules_utilities
	implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);


	@Override
	public Object invoke(Object[] aArgs) throws Exception
	{
		int pzReturnValue = countInPageList08_05_03((String)aArgs[0],(String)aArgs[1],(ClipboardProperty)aArgs[2]);
		return Integer.valueOf(pzReturnValue);
	}

	
	public static final int countInPageList08_05_03(String lookFor, String lookAt, ClipboardProperty lookIn)
	 /**
	  * Count the # of occurrences of lookFor in lookAt for the given list of pages
	  */ {
		int retValue = 0;
		Iterator it = lookIn.iterator();
		while (it.hasNext()) {
			ClipboardProperty next = (ClipboardProperty)it.next();
			ClipboardPage nextPage = next.getPageValue();
			// Null when the page has no property with this name.
			ClipboardProperty prop = nextPage.getIfPresent(lookAt);
			if (prop != null) {
				// Compared with equals, so case and spacing must match exactly.
				if (prop.getStringValue().equals(lookFor)) {
					retValue++;
				}
			} else if ("".equals(lookFor)) {
				// For example, with pages holding "A" and "B" and one page lacking the property,
				// lookFor "A" gives 1 and lookFor "" also gives 1.
				retValue++;
			}
		}
		return retValue;
	}
	
	private static final String[] pzMetadataString = new String[]
	{
			"countInPageList",
			"RULE-UTILITY-FUNCTION UTILITIES COUNTINPAGELIST #20201111T141139.872 GMT",
			"08-05-03",
			"20201111T141139.872 GMT",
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
