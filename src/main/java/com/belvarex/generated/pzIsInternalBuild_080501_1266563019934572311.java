/*
 * Exposes the flag from BuildInfo.isInternal as a callable function, and invoke returns it boxed
 * as a Boolean; no arguments, clipboard pages or thread state are read.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.BuildInfo;

public class pzIsInternalBuild_080501_1266563019934572311 extends pega_rules_utilities implements Function
{

	private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

	public Object invoke(Object[] aArgs) throws Exception
	{
		boolean pzReturnValue;
		pzReturnValue = pzIsInternalBuild08_05_01();
		return Boolean.valueOf(pzReturnValue);
	}

	public static final boolean pzIsInternalBuild08_05_01()
	{
		return BuildInfo.isInternal();
	}

	// Build information for rule pzIsInternalBuild
	private static final String[] pzMetadataString = {"pzIsInternalBuild", "RULE-UTILITY-FUNCTION UTILITIES PZISINTERNALBUILD #20200326T200103.958 GMT", "08-05-01", "20200326T200103.958 GMT", "Pega-RULES", "Final"};

	/**
	 * Returns the shared static metadata array itself, so callers must not write into it.
	 */
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	/**
	 * Builds a fresh pair from the metadata: the fifth entry, then the third, whose 08-05-01
	 * matches this class's method suffix.
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}

}
