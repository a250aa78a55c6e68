/*
 * Formats the current date as a string, passing a caller-given format and time zone to the
 * date-time utilities of the calling thread's context.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

public class CurrentDate_080101_8052490628282230658 extends pega_rules_datetime implements Function
{

	private static final LogHelper oLog = new LogHelper(pega_rules_datetime.class);

	public CurrentDate_080101_8052490628282230658()
	{
	}

	public Object invoke(Object[] aArgs) throws Exception
	{
		// aArgs must hold at least two elements, the format first and the time zone second; a
		// non-String element fails the cast.
		String pzReturnValue = CurrentDate08_01_01 ( (String) aArgs[0], (String) aArgs[1] );

		return pzReturnValue;
	}

	// .CurrentDate(String strDateFormat, String strTimeZone) <--
	public static final String CurrentDate08_01_01(String strDateFormat, String strTimeZone)
	{

		DateTimeUtils dtu = ThreadContainer.get().getDateTimeUtils();

		// Both arguments reach the utilities unchanged; empty or null values get no default here.
		return dtu.currentDate(strDateFormat, strTimeZone);
	}

	private static final String[] pzMetadataString = new String[]{
		/* 0 */		"CurrentDate",
		/* 1 */		"RULE-UTILITY-FUNCTION DATETIME CURRENTDATE #20180713T131432.990 GMT",
		/* 2 */		"08-01-01",
		/* 3 */		"20180713T131432.990 GMT",
		/* 4 */		"Pega-RULES",
		/* 5 */		"Yes"};

	public final String[] pzGetMetaData(){return pzMetadataString;}

	/**
	 * @return String[] { ruleSetName, ruleSetVersion }
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// Rule-set name from index 4, then version from index 2.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}
}
