package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.ArrayList;
import java.util.List;

public class IsVListsOfStrIntersectionEmpty_090101__4440471395181854335 extends pegaaes_pegaaes implements Function {

	private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);

	public IsVListsOfStrIntersectionEmpty_090101__4440471395181854335() {
	}

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		boolean pzReturnValue = IsVListsOfStrIntersectionEmpty09_01_01((ClipboardProperty) aArgs[0], (ClipboardProperty) aArgs[1], (String) aArgs[2], (Boolean) aArgs[3]);
		return pzReturnValue;
	}

	/**
	 * This is the implementation for rule
	 * @rule_ref 09-01-01 RULE-UTILITY-FUNCTION PEGAAES ISVLISTSOFSTRINTERSECTIONEMPTY--6543B5EA772137B312B133D59898D511 #20210617T022802.112 GMT
	 * IsVListsOfStrIntersectionEmpty
	 *
	 * @param ClipboardProperty list1 Input List 1
	 * @param ClipboardProperty list2 Input List 2
	 * @param String separator Optional String value that contains the separators to be used while comparing the values of the input lists
	 * @param boolean caseSensitive
	 * @return boolean
	 */
	public static final boolean IsVListsOfStrIntersectionEmpty09_01_01(ClipboardProperty list1, ClipboardProperty list2, String separator, boolean caseSensitive) {
		// A null list returns false.
		if ((list1 == null) || (list2 == null)) {
			return false;
		}
		List values1 = new ArrayList();
		List values2 = new ArrayList();
		String value = null;
		// Clipboard lists are indexed from 1, so i runs from 1 to size inclusive.
		for (int i = 1; i <= list1.size(); i++) {
			value = list1.getStringValue(i);
			if (!caseSensitive) {
				// Lower-casing happens before the separator split, so the separator itself is
				// matched against the lower-cased text.
				value = value.toLowerCase();
			}
			if ((separator != null) && !separator.equals("")) {
				// The whole separator string is searched for, and only the text after its last
				// occurrence is kept. For example, with separator "." the value "A.B.c" becomes
				// "c". A multi-character separator still skips only one character past its start,
				// so with "::" the value "a::b" becomes ":b".
				int indx = value.lastIndexOf(separator);
				if (indx != -1) {
					value = value.substring(indx + 1);
				}
			}
			values1.add(value);
		}
		for (int i = 1; i <= list2.size(); i++) {
			value = list2.getStringValue(i);
			if (!caseSensitive) {
				value = value.toLowerCase();
			}
			if ((separator != null) && !separator.equals("")) {
				int indx = value.lastIndexOf(separator);
				if (indx != -1) {
					value = value.substring(indx + 1);
				}
			}
			values2.add(value);
		}
		// retainAll empties values1 of anything not in values2, so values1 ends up holding the
		// common values.
		values1.retainAll(values2);
		// Returns true when the lists share no value. For example, ["x.A"] and ["a"] with
		// separator "." and case sensitivity off give false.
		if (values1.size() == 0) {
			return true;
		} else
			return false;
	}

	private static final String pzMetadataString[] = {
		"IsVListsOfStrIntersectionEmpty", "RULE-UTILITY-FUNCTION PEGAAES ISVLISTSOFSTRINTERSECTIONEMPTY--6543B5EA772137B312B133D59898D511 #20210617T022802.112 GMT", "09-01-01", "20210617T022802.112 GMT", "PegaAES", "Yes"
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
