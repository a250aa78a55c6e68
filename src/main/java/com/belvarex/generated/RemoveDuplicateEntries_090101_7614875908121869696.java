package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class RemoveDuplicateEntries_090101_7614875908121869696 extends pegaaes_pegaaes implements Function {
	/**
	 * The logger
	 */
	private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		// The count comes back as a String, and error codes use negative values.
		String pzReturnValue = RemoveDuplicateEntries09_01_01((PublicAPI) aArgs[0], (String) aArgs[1], (String) aArgs[2]);
		return pzReturnValue;
	}

	/* Removes duplicate values from the given list property and returns the number of
	   remaining values, or "-1" without tools and "-2" when no page is found.
	   */
	public static final String RemoveDuplicateEntries09_01_01(PublicAPI tools, String aPageName, String aPropName) {
		if (tools == null) {
			return "-1";
		}
		// The step page takes precedence; aPageName is used only when there is no step page.
		ClipboardPage page = tools.getStepPage();
		if (page == null) {
			page = tools.findPage(aPageName);
			if (page == null) {
				return "-2";
			}
		}
		ClipboardProperty prop = page.getProperty(aPropName);
		java.util.List values = new java.util.ArrayList();
		// Clipboard lists are 1-based, so the loop runs from 1 to size.
		for (int i = 1; i <= prop.size(); i++) {
			String temp = prop.getStringValue(i);
			// The first occurrence is kept, so order is preserved: a, b, a, c becomes a, b, c.
			if (!values.contains(temp)) {
				values.add(temp);
			}
		}
		// The list is cleared and then rebuilt from the kept values.
		prop.clearValue();
		for (int i = 0; i < values.size(); i++) {
			prop.add(values.get(i));
		}
		return Integer.toString(values.size());
	} // end of function.

	private static final String[] pzMetadataString = new String[] {
	"RemoveDuplicateEntries", //$NON-NLS-1$
	"RULE-UTILITY-FUNCTION PEGAAES REMOVEDUPLICATEENTRIES #20210617T022802.314 GMT", //$NON-NLS-1$
	"09-01-01", //$NON-NLS-1$
	"20210617T022802.314 GMT", //$NON-NLS-1$
	"PegaAES", //$NON-NLS-1$
	"Final", //$NON-NLS-1$
	};

	@Override
	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	/**
	 * Returns the ruleset name and version of this rule.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}
}
