package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class PropertyHasValue_080101_8373387251543562172 extends pega_rules_utilities implements Function {
	/**
	 * The logger
	 */
	private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		boolean pzReturnValue = PropertyHasValue08_01_01((PublicAPI) aArgs[0], (String) aArgs[1]);
		return pzReturnValue;
	}

	/* Check if the referenced property on the step page exists and has at least one value.
	   */
	public static final boolean PropertyHasValue08_01_01(PublicAPI tools, String strReference) {
		// A null or empty reference returns false before the step page is touched.
		if (strReference == null || (strReference.length() == 0)) {
			return false;
		}

		// getIfPresent avoids creating the property; tools and its step page must be non-null,
		// since neither is checked.
		ClipboardProperty cp_Prop = tools.getStepPage().getIfPresent(strReference);

		// Does the property actually exist
		if (cp_Prop == null) {
			return false;
		}

		// Does the property have any values?
		if (cp_Prop.size() == 0) {
			return false;
		}

		return true;
	} // end of function.

	private static final String[] pzMetadataString = new String[] {
	"PropertyHasValue", //$NON-NLS-1$
	"RULE-UTILITY-FUNCTION UTILITIES PROPERTYHASVALUE #20180713T131444.479 GMT", //$NON-NLS-1$
	"08-01-01", //$NON-NLS-1$
	"20180713T131444.479 GMT", //$NON-NLS-1$
	"Pega-RULES", //$NON-NLS-1$
	"Yes", //$NON-NLS-1$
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
