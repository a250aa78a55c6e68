package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

import org.apache.commons.codec.binary.Base64;

/******************************************

        Pega generated utility function rule

        ******************************************/
public class IsArrayByteBase64_090101__3319658739275517878 extends pegaaes_pegaaes implements Function
{
	private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);


	public Object invoke(Object[] aArgs) throws Exception
	{
		boolean pzReturnValue = IsArrayByteBase6409_01_01((String) aArgs[0]);
		return pzReturnValue;
	}
/**
 * Returns whether the bytes of the string are all valid Base64 characters.
 */
public static final boolean IsArrayByteBase6409_01_01(String inputStr)
{
	// getBytes uses the platform charset. A null input throws NullPointerException. An empty
	// string yields an empty array, which is checked as is.
	return Base64.isArrayByteBase64(inputStr.getBytes());
}

	private static final String[] pzMetadataString =
	{
		"IsArrayByteBase64",
		"RULE-UTILITY-FUNCTION PEGAAES ISARRAYBYTEBASE64--(STRING) #20210617T022802.084 GMT",
		"09-01-01",
		"20210617T022802.084 GMT",
		"PegaAES",
		"Yes"
	};
	public final String[] pzGetMetaData()	{
		return pzMetadataString;
	}

	/*
	 *    The method below is invoked by the system to determine what Rule Set this rule should be considered a part of if it is loaded into a
	 *     Product Ruleset.  It is only ever invoked on unassembled Rules instances.  Does not affect any behavior when rule connects to an instance of RuleJavaObject.
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// The ruleset name and the version string are returned, taken from index 4 and index 2 of
		// the metadata array.
		return new String[]	{ pzMetadataString[4],	pzMetadataString[2]	};
	}
}
