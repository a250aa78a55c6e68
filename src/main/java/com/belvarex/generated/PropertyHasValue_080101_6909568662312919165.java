package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

public class PropertyHasValue_080101_6909568662312919165 extends pega_rules_utilities implements Function {
	/**
	 * The logger
	 */
	private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		// The caller passes the property itself, so a missing property arrives as null.
		boolean pzReturnValue = PropertyHasValue08_01_01((ClipboardProperty) aArgs[0]);
		return pzReturnValue;
	}

	/* Check if the given property exists and has at least one value.
	   */
	public static final boolean PropertyHasValue08_01_01(ClipboardProperty cp_Prop) {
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
	"RULE-UTILITY-FUNCTION UTILITIES PROPERTYHASVALUE--(CLIPBOARDPROPERTY) #20180713T131444.481 GMT", //$NON-NLS-1$
	"08-01-01", //$NON-NLS-1$
	"20180713T131444.481 GMT", //$NON-NLS-1$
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
