package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * <p>Rule definition: RULE-UTILITY-FUNCTION:DATETIME:PXGETSPECIFIEDTIMEONDATE (#20180713T131433.140 GMT)</p>
 * <p>This is used to adjust the exact time portion of a date/time stamp while
 * keeping the date value the same. Null timestamps are not acceptable, but
 * any date either in datetime format or date format will return a new datetime.</p>
 * <p>If the timezone is specified, the specified time will be created using the time
 * value and the specified timezone; otherwise the requestor's default time zone is used.</p>
 *
 */
public class pxGetSpecifiedTimeOnDate_080101_8428308894733701897 extends pega_rules_datetime implements Function
{

  private static final LogHelper oLog =
    new LogHelper(pega_rules_datetime.class);

  /**
   *
   *
   * @throws Exception
   */
    public Object invoke(Object[] aArgs) throws Exception
    {
        String pzReturnValue = pxGetSpecifiedTimeOnDate08_01_01((String)aArgs[0],
                                                                (Integer)aArgs[1],
                                                                (Integer)aArgs[2],
                                                                (Integer)aArgs[3],
                                                                (String)aArgs[4]);

        return pzReturnValue;
    }

  /**
   * <p>Default implementation of function.</p>
   *
   * @param inputDateStamp - String, a valid datestamp
   * @param hours - Integer, the hour value 0-23
   * @param minutes - Integer, the minute value 0-59
   * @param seconds - Integer, the seconds value 0-59
   * @param timezone - String, a valid timezone id for a specific location (empty for the requestor's default)

   */
  public static final String pxGetSpecifiedTimeOnDate08_01_01(String inputDateStamp, int hours, int minutes, int seconds, String timezone)
  {
    PublicAPI tools = null;


    PRThread thisThread = ThreadContainer.get();

    if (thisThread != null) {
      tools = thisThread.getPublicAPI();


      // Date/time helper for this thread
      DateTimeUtils dtu = thisThread.getDateTimeUtils();

      // An empty stamp means the current date and time. A null stamp throws here, because nulls
      // are not accepted.
      if (inputDateStamp.equals("")) {
        inputDateStamp = CurrentDateTime();
      }

      Date theInputDate = null;


      // Plain dates such as "20240105" are parsed as dates and get their time set below; stamps
      // that contain "T" are parsed as full date-times.
      if (inputDateStamp.indexOf("T") < 0) {
        // Has no T so is formatted as yyyyMMdd
        theInputDate = new Date(dtu.parseDateString(inputDateStamp));
      }
      else {
        // Has T (value of -1 is "not found") so is formatted as yyyyMMddThhmmss
        theInputDate = dtu.parseDateTimeStamp(inputDateStamp);
      }


      // A stamp that fails to parse as a date-time yields an empty string instead of an exception.
      if (theInputDate == null) {
        return "";
      }


      if (timezone.equals("")) {
        timezone = tools.getProperty("pxRequestor.pyDefaultTimeZone").getStringValue();
      }
      // An unknown zone id falls back to GMT through TimeZone.getTimeZone, without reporting an
      // error.
      Calendar calDate = Calendar.getInstance(TimeZone.getTimeZone(timezone));
      calDate.setTime(theInputDate);

      // The fields are set in the target zone, so the calendar date is the one seen in that zone.
      // Out-of-range values roll over because Calendar is lenient by default; for example,
      // hours=25 moves to 01:00 on the next day.
      calDate.set(Calendar.HOUR_OF_DAY, hours);
      calDate.set(Calendar.MINUTE, minutes);
      calDate.set(Calendar.SECOND, seconds);
      calDate.clear(Calendar.MILLISECOND); // we don't want milliseconds in our formatted datetime


      Date theOutputDate = calDate.getTime();


      return dtu.formatDateTimeStamp(theOutputDate);


    }
    else {
      throw new PRAppRuntimeException("Pega-RULES", 0, "Unable to obtain current thread");
    }

  }


  private static final String[] pzMetadataString = {
    "pxGetSpecifiedTimeOnDate",
    "RULE-UTILITY-FUNCTION DATETIME PXGETSPECIFIEDTIMEONDATE #20180713T131433.140 GMT",
    "08-01-01",
    "20180713T131433.140 GMT",
    "Pega-RULES",
    "Final"
  };

  /* (non-Javadoc)
   * @see Function#pzGetMetaData()
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /* (non-Javadoc)
   * @see Function#getRuleSetForUnqualifiedVersion()
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }
}
