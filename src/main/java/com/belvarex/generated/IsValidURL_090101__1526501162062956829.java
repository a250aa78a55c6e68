package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

import java.net.MalformedURLException;
import java.net.URL;

public class IsValidURL_090101__1526501162062956829 extends pegaaes_pegaaes implements Function {

	private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);

	public IsValidURL_090101__1526501162062956829() {
	}

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		boolean pzReturnValue = IsValidURL09_01_01((String) aArgs[0]);
		return pzReturnValue;
	}

	/**
	 * This is the implementation for rule
	 * @rule_ref 09-01-01 RULE-UTILITY-FUNCTION PEGAAES ISVALIDURL #20210617T022802.099 GMT
	 * IsValidURL
	 *
	 * Checks if a URL is well formed
	 *
	 * @return boolean Returns true when the URL is well formed, False otherwise
	 */
	public static final boolean IsValidURL09_01_01(String aURL) {
		boolean bValidURL = true;
		try {
			new URL(aURL);
		} catch (MalformedURLException e) {
			bValidURL = false;
		}

		return bValidURL;
	}

	private static final String pzMetadataString[] = {
		"IsValidURL", "RULE-UTILITY-FUNCTION PEGAAES ISVALIDURL #20210617T022802.099 GMT", "09-01-01", "20210617T022802.099 GMT", "PegaAES", "Yes"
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
