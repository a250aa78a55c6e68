/*
 * Returns the current timestamp as a string, taken from the date-time utilities of the calling
 * thread's context; invoke ignores its arguments and passes the string back.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

public class CurrentDateTime_080101_5135418417747450990 extends pega_rules_datetime implements Function
{

	private static final LogHelper oLog = new LogHelper(pega_rules_datetime.class);

	public CurrentDateTime_080101_5135418417747450990()
	{
	}

	public Object invoke(Object[] aArgs) throws Exception
	{
		String pzReturnValue = CurrentDateTime08_01_01 ( );

		return pzReturnValue;
	}

	// .CurrentDateTime() <--
	public static final String CurrentDateTime08_01_01()
	{

		// ThreadContainer.get() is dereferenced directly, so this must run on a thread that has a
		// context.
		DateTimeUtils dtu = ThreadContainer.get().getDateTimeUtils();

		return dtu.getCurrentTimeStamp();
	}

	/**
	 * getRuleSetForUnqualifiedVersion reads the version at index 2 and the rule-set name at index
	 * 4.
	 */
	private static final String[] pzMetadataString = new String[]{
		/* 0 */		"CurrentDateTime",
		/* 1 */		"RULE-UTILITY-FUNCTION DATETIME CURRENTDATETIME #20180713T131432.995 GMT",
		/* 2 */		"08-01-01",
		/* 3 */		"20180713T131432.995 GMT",
		/* 4 */		"Pega-RULES",
		/* 5 */		"Yes"};

	/**
	 * Hands out the shared array, not a copy.
	 */
	public final String[] pzGetMetaData(){return pzMetadataString;}

	/**
	 * @return String[] { ruleSetName, ruleSetVersion }
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}
}
