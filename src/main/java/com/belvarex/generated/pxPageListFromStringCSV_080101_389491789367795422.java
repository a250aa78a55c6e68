/*
 * Turns a comma-separated string into pages appended to a page list the caller supplies. Each
 * token becomes a new page of the given class, with the token stored under the given property. The
 * same list object is returned, so callers see it grown in place.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.StringTokenizer;

public class pxPageListFromStringCSV_080101_389491789367795422 extends pega_gadgets_pxdatamanipulate implements Function {

	private static final LogHelper oLog = new LogHelper (pega_gadgets_pxdatamanipulate.class);

	/**
	 * pxPageListFromStringCSV pxPageListFromStringCSV08.01.01   @BaseRef @AccessMode
	 */
	public Object invoke(Object aArgs[]) throws Exception {

		ClipboardProperty pzReturnValue = pxPageListFromStringCSV08_01_01((String) aArgs[0], (ClipboardProperty) aArgs[1], (String) aArgs[2], (String) aArgs[3]); // String, ClipboardProperty, String, String
		return pzReturnValue;
	}

	public static final ClipboardProperty pxPageListFromStringCSV08_01_01(final String stringCSV, final ClipboardProperty inputPageList, final String property, final String pageClass) {

		// The public API comes from the current thread context and is used only to create the
		// pages.
		PublicAPI tools = (PegaAPI)ThreadContainer.get().getPublicAPI();
		// A null or whitespace-only string adds nothing and returns the list untouched.
		if (stringCSV != null && stringCSV.trim().length() > 0){
			// StringTokenizer skips empty tokens and does not trim, so "a,,b" gives two pages and
			// "a, b" stores "a" and " b".
			java.util.StringTokenizer myStringCSV = new StringTokenizer(stringCSV,",");

			while(myStringCSV.hasMoreElements() ){
				//Create the reference page
				ClipboardPage tempAppPage = tools.createPage(pageClass, "tempAppPage");
				tempAppPage.putString(property, myStringCSV.nextElement().toString());
				// With a non-blank string, a null inputPageList throws NullPointerException here
				// on the first token.
				inputPageList.add(tempAppPage);
			}
			
			return inputPageList;
		}

		return inputPageList;
	}

	private static final String[] pzMetadataString = new String[] {
			 "pxPageListFromStringCSV"        // pzRuleName
          , "RULE-UTILITY-FUNCTION PXDATAMANIPULATE PXPAGELISTFROMSTRINGCSV #20180713T133533.434 GMT"        // pzRuleKey
          , "08-01-01"        // pzVersion
          , "20180713T133533.434 GMT"        // pzVersionDate
          , "Pega-Gadgets"        // pzRuleSetName
          , "Final"        // pzAvailableState
	};

	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }
}
