/*
 * Rounds a date-time stamp string down to the start of its hour in GMT. The thread's DateTimeUtils
 * parses the text into a Date, and a GMT calendar copies its fields and clears the smaller ones.
 * The same utility then formats the result back to text, and invoke adapts the generic Function
 * call by casting its first argument to a String.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class RoundToHour_090101__2343329702443448735 extends pegaaes_pegaaes implements Function
{
	private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);

	/*
	 * Invoke the method for the given arguments.
	 */
	public Object invoke( Object[] aArgs ) throws Exception
	{
		String pzReturnValue = RoundToHour09_01_01( (String) aArgs[0]  );

		return pzReturnValue;
	}

	public static final String RoundToHour09_01_01(String theDate)
	{
		// Leverage DateTimeUtils to parse/format 
		DateTimeUtils dtu = ThreadContainer.get().getDateTimeUtils();
		
		Date aDate = dtu.parseDateTimeStamp(theDate);
		
		GregorianCalendar pastDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		pastDate.setTime(aDate);
		
		GregorianCalendar futureDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// Copies year, month, day, hour of day, minute and second by their Calendar field numbers;
		// milliseconds are not copied, so the new calendar still holds those of the current time
		// until they are cleared below.
		futureDate.set(pastDate.get(1),pastDate.get(2),pastDate.get(5),pastDate.get(11),pastDate.get(12),pastDate.get(13));   
		// Minutes are dropped, not rounded, so 14:59:30 GMT becomes 14:00:00.000.
		futureDate.set(Calendar.MINUTE, 0);
		futureDate.set(Calendar.SECOND, 0);
		futureDate.set(Calendar.MILLISECOND, 0);
		Date myDate = futureDate.getTime();
		
		String retString = dtu.formatDateTimeStamp(myDate);

		return retString;
	}


	/*
	 *  Metadata for this rule, and a method to get it.
	 */

	private static final String[] pzMetadataString =
	{
			"RoundToHour",
			"RULE-UTILITY-FUNCTION PEGAAES ROUNDTOHOUR--(STRING) #20210617T022802.444 GMT",
			"09-01-01",
			"20210617T022802.444 GMT",
			"PegaAES",
			"Yes"
	};


	public final String[] pzGetMetaData() { return pzMetadataString;  };


	public static String[] getRuleSetForUnqualifiedVersion()  { return new String[] { pzMetadataString[4], pzMetadataString[2] } ; }

}
