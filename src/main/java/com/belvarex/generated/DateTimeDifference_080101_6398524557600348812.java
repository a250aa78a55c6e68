/*
 * Computes the difference between two timestamp strings at a requested precision, delegating to
 * the thread context's date-time utilities. invoke passes aArgs[0], [1] and [2] as begin, end and
 * precision and boxes the double result.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

public class DateTimeDifference_080101_6398524557600348812 extends pega_rules_datetime implements Function
{

	private static final LogHelper oLog = new LogHelper(pega_rules_datetime.class);

	public DateTimeDifference_080101_6398524557600348812()
	{
	}

	public Object invoke(Object[] aArgs) throws Exception
	{
		double pzReturnValue = DateTimeDifference08_01_01 ( (String) aArgs[0], (String) aArgs[1], (String) aArgs[2] );

		return pzReturnValue;
	}

	// .DateTimeDifference(String strBeginTime, String strEndTime, String strPrecision) <--
	public static final double DateTimeDifference08_01_01(String strBeginTime, String strEndTime, String strPrecision)
	{

		DateTimeUtils dtu = ThreadContainer.get().getDateTimeUtils();

		// Only the empty string selects the current time. strEndTime must not be null, since
		// equals is called on it, and strBeginTime gets no default at all.
		if (strEndTime.equals("")) {
			/* 
			 * Use Current Timestamp as the default value of the second parameter if
			 * it is not passed 
			 */
			strEndTime = dtu.getCurrentTimeStamp();
		}
		// With an empty end time, this measures from strBeginTime up to the timestamp fetched just
		// above.
		return dtu.dateTimeDifference(strBeginTime, strEndTime, strPrecision);
	}

	private static final String[] pzMetadataString = new String[]{
		/* 0 */		"DateTimeDifference",
		/* 1 */		"RULE-UTILITY-FUNCTION DATETIME DATETIMEDIFFERENCE #20180713T131433.011 GMT",
		/* 2 */		"08-01-01",
		/* 3 */		"20180713T131433.011 GMT",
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
