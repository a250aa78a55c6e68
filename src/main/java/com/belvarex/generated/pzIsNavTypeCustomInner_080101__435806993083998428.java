/*
 * Reports whether any child page in a page's pyElements list is of type Custom, testing each
 * child's own pyType first and then the inherited pzIsNavTypeCustomInner check on that child, and
 * stopping at the first match. invoke casts its single argument and delegates to the static
 * method.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;

public class pzIsNavTypeCustomInner_080101__435806993083998428 extends pega_uiengine_pzcontrol implements Function {

	private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

	public Object invoke(Object[] params) throws Exception {

		Boolean pzReturnValue = pzIsNavTypeCustomInner08_01_01(((ClipboardPage) params[0]));
		return pzReturnValue;
	}

	public static final Boolean pzIsNavTypeCustomInner08_01_01(ClipboardPage pg_item) {
		boolean navTypeCustom = false;

		// pg_item itself must not be null; a page without pyElements skips the loop and yields
		// false.
		ClipboardProperty cp_ChildElements = pg_item.getProperty("pyElements");

		if (cp_ChildElements != null) {
			Iterator iter_ChildElements = cp_ChildElements.iterator();
			while (iter_ChildElements.hasNext()) {
				ClipboardPage pg_ChildElement = ((ClipboardProperty) iter_ChildElements.next()).getPageValue();

				// pyType is trimmed before an exact, case-sensitive compare, so " Custom " matches
				// but "custom" does not; the inherited check runs only when the type test fails.
				if ("Custom".equals(pg_ChildElement.getStringIfPresent("pyType").trim())
						|| pzIsNavTypeCustomInner(pg_ChildElement)) {
					navTypeCustom = true;
					break;
				}
			}
		}

		return Boolean.valueOf(navTypeCustom);
	}

	private static final String[] pzMetadataString = { "pzIsNavTypeCustomInner",
			"RULE-UTILITY-FUNCTION PZCONTROL PZISNAVTYPECUSTOMINNER #20180713T133346.472 GMT", "08-01-01",
			"20180713T133346.472 GMT", "Pega-UIEngine", "Final" };

	public final String[] pzGetMetaData() {
		// Returns the same static array on every call rather than a new one.
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		// Builds a new array on each call holding the fifth and then the third metadata entry.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}

}
