package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class IsParam_080101__7803475548538841216 extends pega_procom_harness implements Function {

	private static final LogHelper oLog = new LogHelper(pega_procom_harness.class);

	public IsParam_080101__7803475548538841216() {
	}

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		boolean pzReturnValue = IsParam08_01_01((String) aArgs[0]);
		return pzReturnValue;
	}

	/**
	 * This is the implementation for rule
	 * @rule_ref 08-01-01 RULE-UTILITY-FUNCTION HARNESS ISPARAM #20180713T132451.145 GMT
	 * IsParam
	 *
	 * Function to determine if string value starts with Param.
	 * @param String strValue - string value passed to this funciton.
	 * @return boolean
	 */
	public static final boolean IsParam08_01_01(String strValue) {
		// Leading and trailing whitespace is ignored. A null strValue throws here.
		strValue = strValue.trim();
		int indexOfDot = strValue.indexOf(".");
		// Only the text before the first dot is compared, ignoring case. For example, "Param.x"
		// and " PARAM.a.b" give true, while "param" with no dot, or "params.x", give false.
		if (indexOfDot != -1 && strValue.substring(0, indexOfDot).equalsIgnoreCase("param"))
			return true;
		else
			return false;
	}

	private static final String pzMetadataString[] = {
		"IsParam", "RULE-UTILITY-FUNCTION HARNESS ISPARAM #20180713T132451.145 GMT", "08-01-01", "20180713T132451.145 GMT", "Pega-ProCom", "Final"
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
