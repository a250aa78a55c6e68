/*
 * Opens one navigation rule by class and name, then returns true as soon as one of its top-level
 * elements has pyDeferLoad equal to "true" or passes the inherited
 * pzIsNavNodeLevelDeferLoadedInner check on that element. invoke unpacks the positional arguments
 * and delegates to the static method. The static method needs the thread's PublicAPI to open the
 * rule, works on the opened page under a new name, and removes that page from the clipboard before
 * it returns.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.Iterator;

public class pzIsNavNodeLevelDeferLoaded_080101_4910788637667978436 extends pega_uiengine_pzcontrol implements Function {

	private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

	public Object invoke(Object[] params) throws Exception {

		// params must hold a String, a String and a ClipboardPage in that order, and only the last
		// may be null; a shorter array or other types throw here, before any lookup.
		Boolean pzReturnValue = pzIsNavNodeLevelDeferLoaded08_01_01(((String) params[0]), ((String) params[1]),
				((ClipboardPage) params[2]));
		return pzReturnValue;
	}

	public static final Boolean pzIsNavNodeLevelDeferLoaded08_01_01(String navName, String navClass,
			ClipboardPage pgParentRule) {
		PublicAPI tools = null;
		PRThread thisThread = ThreadContainer.get();
		if (thisThread != null) {
			tools = thisThread.getPublicAPI();
		}
		// With no current thread or no PublicAPI the answer is false, and no rule is opened.
		if (tools == null) {
			return Boolean.valueOf(false);
		}
		boolean isNavDeferLoaded = false;

		ClipboardPage theRule = null;

		if (pgParentRule == null) {
			pgParentRule = tools.getPrimaryPage();
		}

		try {
			HashStringMap hsmKeys = new HashStringMap();
			hsmKeys.putString("pxObjClass", "Rule-Navigation");
			hsmKeys.putString("pyClassName", navClass);
			hsmKeys.putString("pyPurpose", navName);
			// The three keys select a Rule-Navigation instance by class and purpose; a null result
			// means none matched and is reported as false, with nothing left to remove.
			theRule = tools.getDatabase().open(hsmKeys, false);

			if (theRule == null) {
				return Boolean.valueOf(false);
			}

			String uniqueTS = String.valueOf(((PegaRequestor) tools.getRequestor()).currentTimeUnique());
			// For example, a currentTimeUnique value of 123 gives the page name pyNavigation123,
			// and the opened page is renamed to it.
			String pageName = "pyNavigation" + uniqueTS;

			theRule.rename(pageName);

			ClipboardProperty cp_Elements = theRule.getProperty("pyElements");

			Iterator iter_Elements = cp_Elements.iterator();
			while (iter_Elements.hasNext()) {
				ClipboardPage pg_Element = ((ClipboardProperty) iter_Elements.next()).getPageValue();

				// The string test is exact and case-sensitive, so "True" or " true" falls through
				// to the inner check; the first matching element ends the loop and later elements
				// are not read.
				if (("true".equals(pg_Element.getProperty("pyDeferLoad").toString()))
						|| pzIsNavNodeLevelDeferLoadedInner(pg_Element)) {
					isNavDeferLoaded = true;
					break;
				}
			}
		} catch (Exception e) {
			isNavDeferLoaded = false;
		}

		// This sits after the try, so the opened page is removed whether the scan matched, found
		// nothing or threw.
		if (theRule != null) {
			theRule.removeFromClipboard();
		}

		return Boolean.valueOf(isNavDeferLoaded);
	}

	private static final String[] pzMetadataString = { "pzIsNavNodeLevelDeferLoaded",
			"RULE-UTILITY-FUNCTION PZCONTROL PZISNAVNODELEVELDEFERLOADED--(STRING,STRING,CLIPBOARDPAGE) #20180713T133346.455 GMT",
			"08-01-01", "20180713T133346.455 GMT", "Pega-UIEngine", "Final" };

	/**
	 * Returns the same static array on every call, so a caller writing into it changes what later
	 * calls see.
	 */
	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		// Builds a new array on each call holding the fifth and then the third metadata entry.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}

}
