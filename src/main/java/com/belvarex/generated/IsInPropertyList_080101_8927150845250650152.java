package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;

public class IsInPropertyList_080101_8927150845250650152 extends pega_rules_utilities implements Function {

	private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

	public IsInPropertyList_080101_8927150845250650152() {
	}

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		// Arguments are positional: the value to find, then the value list property.
		boolean pzReturnValue = IsInPropertyList08_01_01((String) aArgs[0], (ClipboardProperty) aArgs[1]);
		return pzReturnValue;
	}

	/**
	 * This is the implementation for rule
	 * @rule_ref 08-01-01 RULE-UTILITY-FUNCTION UTILITIES ISINPROPERTYLIST #20180713T131444.408 GMT
	 * IsInPropertyList
	 *
	 * Method to check if String value exists in the property list
	 * Method returns a boolean value. If the String is found it will return true.
	 * Method takes two parameters, a String value and a property list. It compares all the value of
	 * the list with the given string and returns true if found.
	 *
	 * @param String lookFor
	 * @param ClipboardProperty lookIn
	 * @return boolean
	 */
	public static final boolean IsInPropertyList08_01_01(String lookFor, ClipboardProperty lookIn) {
		boolean retValue = false;

		// Stops at the first equal element; an empty list returns false.
		for (Iterator myPLEnum = lookIn.iterator(); myPLEnum.hasNext();) {
			ClipboardProperty next = (ClipboardProperty) myPLEnum.next();
			// Exact, case sensitive comparison of each element's string value. A null lookFor
			// never matches, since equals is called on the element value.
			if (next.getStringValue().equals(lookFor)) {
				retValue = true;
				break;
			}
		}
		return retValue;
	}

	private static final String pzMetadataString[] = {
		"IsInPropertyList", "RULE-UTILITY-FUNCTION UTILITIES ISINPROPERTYLIST #20180713T131444.408 GMT", "08-01-01", "20180713T131444.408 GMT", "Pega-RULES", "Yes"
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
