/*
 * Opens one navigation rule by class and name, renames the opened page, and returns true at the
 * first top-level element whose trimmed pyType is Custom or that passes the inherited
 * pzIsNavTypeCustomInner check. invoke unpacks three positional arguments and delegates to the
 * static method. The opened page is removed from the clipboard before the method returns, whatever
 * the outcome.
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

public class pzIsNavTypeCustom_080101_6345715586385254786 extends pega_uiengine_pzcontrol implements Function {

	private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

	public Object invoke(Object[] params) throws Exception {

		// params must hold a String, a String and a ClipboardPage in that order; only the page may
		// be null.
		Boolean pzReturnValue = pzIsNavTypeCustom08_01_01(((String) params[0]), ((String) params[1]),
				((ClipboardPage) params[2]));
		return pzReturnValue;
	}

	public static final Boolean pzIsNavTypeCustom08_01_01(String navName, String navClass, ClipboardPage pgParentRule) {
		PublicAPI tools = null;
		PRThread thisThread = ThreadContainer.get();
		if (thisThread != null) {
			tools = thisThread.getPublicAPI();
		}
		// Without a current thread or its PublicAPI the answer is false, and no rule is opened.
		if (tools == null) {
			return Boolean.valueOf(false);
		}
		boolean isNavCustom = false;

		ClipboardPage theRule = null;

		if (pgParentRule == null) {
			pgParentRule = tools.getPrimaryPage();
		}

		try {
			HashStringMap hsmKeys = new HashStringMap();
			hsmKeys.putString("pxObjClass", "Rule-Navigation");
			hsmKeys.putString("pyClassName", navClass);
			hsmKeys.putString("pyPurpose", navName);
			// A null result means no Rule-Navigation instance has this class and purpose, which is
			// reported as false with nothing to remove.
			theRule = tools.getDatabase().open(hsmKeys, false);

			if (theRule == null) {
				return Boolean.valueOf(false);
			}

			String uniqueTS = String.valueOf(((PegaRequestor) tools.getRequestor()).currentTimeUnique());
			// For example, a currentTimeUnique value of 123 gives the page name pyNavigation123.
			String pageName = "pyNavigation" + uniqueTS;

			theRule.rename(pageName);

			ClipboardProperty cp_Elements = theRule.getProperty("pyElements");

			Iterator iter_Elements = cp_Elements.iterator();
			while (iter_Elements.hasNext()) {
				ClipboardPage pg_Element = ((ClipboardProperty) iter_Elements.next()).getPageValue();

				// pyType is read through getProperty and toString, then trimmed and compared
				// case-sensitively, so "Custom " matches but "custom" does not.
				if (("Custom".equals(pg_Element.getProperty("pyType").toString().trim()))
						|| pzIsNavTypeCustomInner(pg_Element)) {
					isNavCustom = true;
					break;
				}
			}
		} catch (Exception e) {
			// Any exception while opening, renaming or scanning turns the whole answer false, even
			// if a later element would have matched.
			isNavCustom = false;
		}

		if (theRule != null) {
			// This runs after the try, so the opened page is removed on a match, a miss or an
			// exception.
			theRule.removeFromClipboard();
		}

		return Boolean.valueOf(isNavCustom);
	}

	private static final String[] pzMetadataString = { "pzIsNavTypeCustom",
			"RULE-UTILITY-FUNCTION PZCONTROL PZISNAVTYPECUSTOM #20180713T133346.460 GMT", "08-01-01",
			"20180713T133346.460 GMT", "Pega-UIEngine", "Final" };

	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		// Builds a new array on each call holding the fifth and then the third metadata entry.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}

}
