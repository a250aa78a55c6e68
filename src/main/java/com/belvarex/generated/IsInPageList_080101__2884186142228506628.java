package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;

public class IsInPageList_080101__2884186142228506628 extends pega_rules_utilities implements Function {

	private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

	public IsInPageList_080101__2884186142228506628() {
	}

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		boolean pzReturnValue = IsInPageList08_01_01((String) aArgs[0], (String) aArgs[1], (ClipboardProperty) aArgs[2]);
		return pzReturnValue;
	}

	/**
	 * This is the implementation for rule
	 * @rule_ref 08-01-01 RULE-UTILITY-FUNCTION UTILITIES ISINPAGELIST #20180713T131444.398 GMT
	 * IsInPageList
	 *
	 * This method is used to determine to check whether a specified value exists in a specific page property on a page list.
	 * Method accepts as parameters a specific value, a specific page property, and a Page List property. It will iterate throught the page list and match the assumed value with the specified page property.
	 * @param String lookFor
	 * @param String lookAt
	 * @param ClipboardProperty lookIn
	 * @return boolean
	 */
	public static final boolean IsInPageList08_01_01(String lookFor, String lookAt, ClipboardProperty lookIn) {
		boolean retValue = false;

		// Returns true at the first match; an empty list returns false.
		for (Iterator it = lookIn.iterator(); it.hasNext();) {
			ClipboardProperty next = (ClipboardProperty) it.next();
			ClipboardPage nextPage = next.getPageValue();
			// Pages lacking the lookAt property are skipped rather than treated as a mismatch, so
			// a list where no page defines it yields false.
			ClipboardProperty prop = nextPage.getIfPresent(lookAt);
			if (prop == null) {
				continue;
			}
			// The comparison is exact and case sensitive. A null lookFor never matches, because
			// equals is called on the stored value.
			if (prop.getStringValue().equals(lookFor)) {
				retValue = true;
				break;
			}
		}
		return retValue;
	}

	private static final String pzMetadataString[] = {
		"IsInPageList", "RULE-UTILITY-FUNCTION UTILITIES ISINPAGELIST #20180713T131444.398 GMT", "08-01-01", "20180713T131444.398 GMT", "Pega-RULES", "Final"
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
