package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class IsScreenFlow_080101_2973407702490598714 extends pega_procom_pegaprocomutilities implements Function {

	private static final LogHelper oLog = new LogHelper(pega_procom_pegaprocomutilities.class);

	public IsScreenFlow_080101_2973407702490598714() {
	}

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		boolean pzReturnValue = IsScreenFlow08_01_01((String) aArgs[0]);
		return pzReturnValue;
	}

	/**
	 * This is the implementation for rule
	 * @rule_ref 08-01-01 RULE-UTILITY-FUNCTION PEGAPROCOMUTILITIES ISSCREENFLOW #20180713T132452.855 GMT
	 * IsScreenFlow
	 *
	 * Check whether rule category resolves to a screen flow.
	 *
	 * @param String strCategory Contains rule category of given assignment
	 * @return boolean Returns true if category pass as parameter is a screen flow rule.
	 */
	public static final boolean IsScreenFlow08_01_01(String strCategory) {
		// Any category containing "ScreenFlow" anywhere, case sensitive, qualifies. For example,
		// "MyScreenFlowX" does.
		if (strCategory.indexOf("ScreenFlow") > -1)
			return true;
		// "LegacyScreen" must match exactly. A null strCategory throws at the previous check.
		if (strCategory.equals("LegacyScreen"))
			return true;
		return false;
	}

	private static final String pzMetadataString[] = {
		"IsScreenFlow", "RULE-UTILITY-FUNCTION PEGAPROCOMUTILITIES ISSCREENFLOW #20180713T132452.855 GMT", "08-01-01", "20180713T132452.855 GMT", "Pega-ProCom", "Yes"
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
