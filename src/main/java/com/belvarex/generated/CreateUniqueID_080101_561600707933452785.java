/*
 * Turns the system clock into a numeric string by shifting the milliseconds by a fixed offset and
 * reducing them to whole seconds; invoke returns that string.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class CreateUniqueID_080101_561600707933452785 extends pega_rules_default implements Function
{

	private static final LogHelper oLog = new LogHelper(pega_rules_default.class);

	public CreateUniqueID_080101_561600707933452785()
	{
	}

	/**
	 * aArgs is ignored; the function takes no inputs.
	 */
	public Object invoke(Object[] aArgs) throws Exception
	{
		String pzReturnValue = CreateUniqueID08_01_01 ( );

		return pzReturnValue;
	}

	// .CreateUniqueID() <--
	public static final String CreateUniqueID08_01_01()
	{
		long startOfTime = -113576192;				
		// Subtracting the negative offset adds 113576192 ms to the current time.
		long currentTime = System.currentTimeMillis() - startOfTime;
		
		// Integer division drops the remainder: 1,234,999 ms gives "1234", so every call within
		// the same second returns the same string.
		return String.valueOf(currentTime / 1000);
	}

	private static final String[] pzMetadataString = new String[]{
		/* 0 */		"CreateUniqueID",
		/* 1 */		"RULE-UTILITY-FUNCTION DEFAULT CREATEUNIQUEID #20180713T131436.554 GMT",
		/* 2 */		"08-01-01",
		/* 3 */		"20180713T131436.554 GMT",
		/* 4 */		"Pega-RULES",
		/* 5 */		"Yes"};

	public final String[] pzGetMetaData(){return pzMetadataString;}

	/**
	 * @return String[] { ruleSetName, ruleSetVersion }
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}
}
