/*
 * Reports whether the activity's primary page holds the named property, using getIfPresent. It
 * returns false when there is no primary page or the reference is null or empty.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class PropertyExists_080101__3530510700068401712 extends pega_rules_default implements Function {
	/**
	 * The logger
	 */
	private static final LogHelper oLog = new LogHelper(pega_rules_default.class);

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		boolean pzReturnValue = PropertyExists08_01_01((String) aArgs[0], (PublicAPI) aArgs[1]);
		return pzReturnValue;
	}

	/* Check if a Clipboard Property exists on the primary page.
	   */
	public static final boolean PropertyExists08_01_01(String strReference, PublicAPI inActivity) {
		ClipboardPage primaryPage = inActivity.getPrimaryPage();
		// A null or empty reference returns false before getIfPresent is called.
		if (primaryPage == null || strReference == null || (strReference.length() == 0)) {
			return false;
		}
		// getIfPresent is used rather than getProperty, so the check looks only for a property
		// that is already there.
		if (primaryPage.getIfPresent(strReference) != null) {
			return true;
		} else {
			return false;
		}
	} // end of function.

	private static final String[] pzMetadataString = new String[] {
	"PropertyExists", //$NON-NLS-1$
	"RULE-UTILITY-FUNCTION DEFAULT PROPERTYEXISTS #20180713T131438.133 GMT", //$NON-NLS-1$
	"08-01-01", //$NON-NLS-1$
	"20180713T131438.133 GMT", //$NON-NLS-1$
	"Pega-RULES", //$NON-NLS-1$
	"Yes", //$NON-NLS-1$
	};

	@Override
	public final String[] pzGetMetaData() {
		// Returns the shared metadata array itself.
		return pzMetadataString;
	}

	/**
	 * Returns the ruleset name and version of this rule.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}
}
