/*
 * Compares two dotted version strings that may carry a dash suffix. It answers true only when they
 * share the first two parts and the first string's third part is numerically lower. Everything
 * from the first dash on is ignored, and any parse failure yields false instead of an exception.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class pzIsHigherMinorVersion_080505__7845313035793223700 extends pega_rules_string implements Function
{

	private static final LogHelper oLog = new LogHelper(pega_rules_string.class);

	public Object invoke(Object[] aArgs) throws Exception
	{
		boolean pzReturnValue;
		pzReturnValue = pzIsHigherMinorVersion08_05_05((String) aArgs[0], (String) aArgs[1]);
		return Boolean.valueOf(pzReturnValue);
	}

	public static final boolean pzIsHigherMinorVersion08_05_05(String firstVersion, String secondVersion)
	{
		// Returns true if the first two parts of both versions match and the third part
		// of firstVersion is strictly lower than that of secondVersion.

		try
		{
			// Only the text before the first dash is kept, then split on literal dots; for
			// 8.5.7-ML this gives 8, 5 and 7.
			String[] firstVersionTab = firstVersion.split("-")[0].split("\\.");
			String[] secondVersionTab = secondVersion.split("-")[0].split("\\.");
			int length = Math.max(firstVersionTab.length, secondVersionTab.length);

			// Both arrays pass through pzFullfillTab with the larger of the two lengths before any
			// part is read.
			firstVersionTab  = pzFullfillTab(firstVersionTab, length);
			secondVersionTab = pzFullfillTab(secondVersionTab, length);

			// Fewer than three parts after that step means there is no third part to compare, so
			// the answer is false.
			if(firstVersionTab.length < 3) //minor version does not exist
			{
				return false;
			}

			// Parts are compared as integers, so 08 equals 8. Example: 8.5.3 against 8.5.7 gives
			// true; 8.5.7 against 8.5.7, or against 8.6.1, gives false.
			if(Integer.parseInt(firstVersionTab[0]) != Integer.parseInt(secondVersionTab[0]) ||
					Integer.parseInt(firstVersionTab[1]) != Integer.parseInt(secondVersionTab[1]) ||
					Integer.parseInt(firstVersionTab[2]) >= Integer.parseInt(secondVersionTab[2]))
			{
				return false;
			}
		}
		catch(Exception e)
		{
			// Covers null arguments and non-numeric parts, which throw before any comparison
			// finishes.
			return false;
		}

		return true;
	}

	// Build information for rule pzIsHigherMinorVersion
	private static final String[] pzMetadataString = {"pzIsHigherMinorVersion", "RULE-UTILITY-FUNCTION STRING PZISHIGHERMINORVERSION--(STRING,STRING) #20210604T020512.343 GMT", "08-05-05", "20210604T020512.343 GMT", "Pega-RULES", "Final"};

	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}

}
