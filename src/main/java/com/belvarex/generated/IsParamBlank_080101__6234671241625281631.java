package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class IsParamBlank_080101__6234671241625281631 extends pega_rules_default implements Function {

	private static final LogHelper oLog = new LogHelper(pega_rules_default.class);

	public IsParamBlank_080101__6234671241625281631() {
	}

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		// The first argument is the activity's PublicAPI whose parameter page is read; the second
		// is the parameter name.
		boolean pzReturnValue = IsParamBlank08_01_01((PublicAPI) aArgs[0], (String) aArgs[1]);
		return pzReturnValue;
	}

	/**
	 * This is the implementation for rule
	 * @rule_ref 08-01-01 RULE-UTILITY-FUNCTION DEFAULT ISPARAMBLANK #20180713T131436.869 GMT
	 * IsParamBlank
	 *
	 * Function for determining if a Parameter is BLANK for a parameter page
	 * If the Parameter page itself is null; or that the parameter does not exist on the parameter page
	 * then it is considered BLANK.
	 * If the value of the parameter is "" then it is considered BLANK.
	 *
	 * @param PublicAPI myActivity - The activity whose parameter page is checked
	 * @param String paramName - The name of the parameter
	 * @return boolean Returns true when the parameter is considered BLANK
	 */
	public static final boolean IsParamBlank08_01_01(PublicAPI myActivity, String paramName) {
		ParameterPage parmPage = myActivity.getParameterPage();
		// A missing parameter page and an undefined parameter are both treated as blank.
		if (parmPage == null || !parmPage.isDefined(paramName))
			return true;

		String paramVal = parmPage.getString(paramName);
		// Only a zero-length value counts as blank, so a value of spaces is not blank. A null
		// myActivity throws before this point.
		if (paramVal.length() == 0)
			return true;
		else
			return false;
	}

	private static final String pzMetadataString[] = {
		"IsParamBlank", "RULE-UTILITY-FUNCTION DEFAULT ISPARAMBLANK #20180713T131436.869 GMT", "08-01-01", "20180713T131436.869 GMT", "Pega-RULES", "Yes"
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
