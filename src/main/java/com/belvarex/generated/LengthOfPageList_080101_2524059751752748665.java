package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

public class LengthOfPageList_080101_2524059751752748665 extends pega_rules_utilities implements Function {

	private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

	public LengthOfPageList_080101_2524059751752748665() {
	}

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		// The int result is autoboxed to an Integer for the Function interface.
		int pzReturnValue = LengthOfPageList08_01_01((ClipboardProperty) aArgs[0]);
		return pzReturnValue;
	}

	/**
	 * This is the implementation for rule
	 * @rule_ref 08-01-01 RULE-UTILITY-FUNCTION UTILITIES LENGTHOFPAGELIST #20180713T131444.437 GMT
	 * LengthOfPageList
	 *
	 * Returns the length (number of items) of a Page list property.
	 * Will accept a Page List property as an Argument; returns 0 when it is null.
	 * @param ClipboardProperty PageList
	 * @return int
	 */
	public static final int LengthOfPageList08_01_01(ClipboardProperty PageList) {
		// A null property yields 0, so a missing list and an empty list look the same to the
		// caller.
		if (PageList != null) {
			return PageList.size();
		} else {
			return 0;
		}
	}

	private static final String pzMetadataString[] = {
		"LengthOfPageList", "RULE-UTILITY-FUNCTION UTILITIES LENGTHOFPAGELIST #20180713T131444.437 GMT", "08-01-01", "20180713T131444.437 GMT", "Pega-RULES", "Yes"
	};

	@Override
	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	/**
	 * Returns the Rule Set that should be used for the version of this Rule with an unqualified
	 * timestamp.
	 * @return String[]
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] {
			pzMetadataString[4], pzMetadataString[2]
		};
	}

}
