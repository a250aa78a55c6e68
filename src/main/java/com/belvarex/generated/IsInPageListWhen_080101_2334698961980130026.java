package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

public class IsInPageListWhen_080101_2334698961980130026 extends pega_rules_utilities implements Function {

	private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

	public IsInPageListWhen_080101_2334698961980130026() {
	}

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		// Arguments are positional: the when rule name first, then the page list property. The
		// boolean result is returned boxed as an Object.
		boolean pzReturnValue = IsInPageListWhen08_01_01((String) aArgs[0], (ClipboardProperty) aArgs[1]);
		return pzReturnValue;
	}

	/**
	 * This is the implementation for rule
	 * @rule_ref 08-01-01 RULE-UTILITY-FUNCTION UTILITIES ISINPAGELISTWHEN #20180713T131444.405 GMT
	 * IsInPageListWhen
	 *
	 * Method is used to test whether any page instance in the specified page list environment meets the condition set by the assumed when rule.
	 * Method accepts as parameters a Page List property and a When rule.
	 * It will iterate throught the page list and run the passed when rule against each instance in the page list.
	 * @param String whenName
	 * @param ClipboardProperty lookIn
	 * @return boolean
	 */
	public static final boolean IsInPageListWhen08_01_01(String whenName, ClipboardProperty lookIn) {
		boolean retValue = false;
		PublicAPI tools = ThreadContainer.get().getPublicAPI();
		// Stops at the first page whose when rule passes, so later pages are never evaluated. An
		// empty list returns false without calling the when rule at all.
		for (Iterator it = lookIn.iterator(); it.hasNext();) {
			ClipboardProperty next = (ClipboardProperty) it.next();
			// Each element is taken as an embedded page; the when rule named by whenName is
			// evaluated against that page, not against the list's owner.
			ClipboardPage nextPage = next.getPageValue();
			if (callWhen(tools, whenName, nextPage)) {
				retValue = true;
				break;
			}
		}

		return retValue;
	}

	private static final String pzMetadataString[] = {
		"IsInPageListWhen", "RULE-UTILITY-FUNCTION UTILITIES ISINPAGELISTWHEN #20180713T131444.405 GMT", "08-01-01", "20180713T131444.405 GMT", "Pega-RULES", "Yes"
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
		// Element 4 is the rule set name and element 2 is the version, in that order.
		return new String[] {
			pzMetadataString[4], pzMetadataString[2]
		};
	}

}
