package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.StringTokenizer;

public class IsNotJSP_080101_4598126736751200710 extends pega_procom_harness implements Function {

	private static final LogHelper oLog = new LogHelper(pega_procom_harness.class);

	public IsNotJSP_080101_4598126736751200710() {
	}

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		boolean pzReturnValue = IsNotJSP08_01_01((String) aArgs[0]);
		return pzReturnValue;
	}

	/**
	 * This is the implementation for rule
	 * @rule_ref 08-01-01 RULE-UTILITY-FUNCTION HARNESS ISNOTJSP #20180713T132451.140 GMT
	 * IsNotJSP
	 *
	 * Returns false when the text contains JSP markup or any tag whose name starts with a letter.
	 *
	 * @param String strText
	 * @return boolean
	 */
	public static final boolean IsNotJSP08_01_01(String strText) {
		boolean bNotJSP = true;

		// Any occurrence of "<pega:", "<p:" or "<%" marks the text as JSP, with no tokenising
		// needed. A null strText throws here.
		if (strText.indexOf("<pega:") > -1 || strText.indexOf("<p:") > -1 || strText.indexOf("<%") > -1)
			bNotJSP = false;

		else if (bNotJSP) {
			// The text is split on '>', so each token holds whatever follows the previous tag
			// close. For example, "a<b>c" gives the tokens "a<b" and "c".
			StringTokenizer st = new StringTokenizer(strText, ">");
			String nToken = null;
			int startIndex;
			do {
				if (!st.hasMoreTokens())
					break;
				nToken = st.nextToken();
				// Every '<' in the token is checked. A '<' followed by a letter, as in "<b",
				// counts as a tag, while "< 3" or "<>" do not.
				for (startIndex = nToken.indexOf('<'); startIndex > -1; startIndex = nToken.indexOf('<', startIndex + 1)) {
					String substr = nToken.substring(startIndex + 1, nToken.length());
					if (substr.length() <= 0 || !Character.isLetter(substr.charAt(0)))
						continue;
					bNotJSP = false;
					// This break only leaves the inner loop. The outer loop keeps consuming tokens
					// until they run out, so the result is not changed by that.
					break;
				}

			} while (true);
		}
		return bNotJSP;
	}

	private static final String pzMetadataString[] = {
		"IsNotJSP", "RULE-UTILITY-FUNCTION HARNESS ISNOTJSP #20180713T132451.140 GMT", "08-01-01", "20180713T132451.140 GMT", "Pega-ProCom", "Yes"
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
