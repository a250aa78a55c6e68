/*
 * Truncates a timestamp string to the start of its minute: the thread's DateTimeUtils parses it
 * into a Date, a GMT calendar copies its fields down to the minute with seconds and milliseconds
 * zeroed, and the same DateTimeUtils formats the result back into a string.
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

public class roundDownToMinute_090101__1121172203335562480 extends pegaaes_pegaaes implements Function
{
  private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = roundDownToMinute09_01_01((String)aArgs[0]);
    return pzReturnValue;
  }
  public final static String roundDownToMinute09_01_01(String theDate)
  {
    DateTimeUtils dtu = ThreadContainer.get().getDateTimeUtils();
    Date aDate = dtu.parseDateTimeStamp(theDate);

    // Both calendars use GMT, so the fields are read and written in the same zone and no hour
    // shift creeps in.
    GregorianCalendar pastDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    pastDate.setTime(aDate);

    GregorianCalendar futureDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    futureDate.set(pastDate.get(Calendar.YEAR),pastDate.get(Calendar.MONTH), pastDate.get(Calendar.DATE),pastDate.get(Calendar.HOUR_OF_DAY),pastDate.get(Calendar.MINUTE),0);
    // The six-field set leaves the milliseconds the new calendar took from the current time, so
    // they must be cleared here; 10:37:45.123 thus becomes 10:37:00.000.
    futureDate.set(Calendar.MILLISECOND,0);

    Date myDate = futureDate.getTime();

    String retString = dtu.formatDateTimeStamp(myDate);

    return retString;

  }
  private final static String [] pzMetadataString = { "roundDownToMinute","RULE-UTILITY-FUNCTION PEGAAES ROUNDDOWNTOMINUTE #20210617T022802.396 GMT","09-01-01", "20210617T022802.396 GMT", "PegaAES","Yes",};
  public final String [] pzGetMetaData() { return pzMetadataString; }
  public static String [] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString [4], pzMetadataString [2] };
  }
}
