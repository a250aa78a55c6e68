/*
 * Computes the current moment shifted by days, hours, minutes and seconds given as text, and
 * returns it formatted as a timestamp. A GMT calendar starts at now, and each offset is parsed and
 * added in turn. The current thread's date utilities then format the resulting instant.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class addToNow_080101_4511654509945020142 extends pega_procom_default implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_procom_default.class);
  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    java.lang.String pzReturnValue = addToNow08_01_01 ( ((java.lang.String) aArgs[0]), ((java.lang.String) aArgs[1]), ((java.lang.String) aArgs[2]), ((java.lang.String) aArgs[3]));
    return pzReturnValue;
  }

  public static final java.lang.String addToNow08_01_01( java.lang.String days, java.lang.String hours, java.lang.String minutes, java.lang.String seconds)
  {
    GregorianCalendar myCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    // An empty string counts as zero. A null argument throws NullPointerException, and non-numeric
    // text throws NumberFormatException. Negative values move the time backwards.
    if (days.length() == 0) days = "0";
    myCalendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(days));
    if (hours.length() == 0) hours = "0";
    // The calendar carries overflow into larger fields, so hours 1 and minutes 90 give a shift of
    // 2 hours 30 minutes.
    myCalendar.add(Calendar.HOUR, Integer.parseInt(hours));
    if (minutes.length() == 0) minutes = "0";
    myCalendar.add(Calendar.MINUTE, Integer.parseInt(minutes));
    if (seconds.length() == 0) seconds = "0";
    myCalendar.add(Calendar.SECOND, Integer.parseInt(seconds));
    Date myDate = myCalendar.getTime();
    DateTimeUtils dtu = ThreadContainer.get().getDateTimeUtils();
    String retString = dtu.formatDateTimeStamp(myDate);
    return retString;
  }
  private static final String[] pzMetadataString =  { "addToNow","RULE-UTILITY-FUNCTION DEFAULT ADDTONOW #20180713T132447.509 GMT","08-01-01","20180713T132447.509 GMT","Pega-ProCom","Final"} ;
  public final String[] pzGetMetaData()  { return pzMetadataString; }
  public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{ "Pega-ProCom" , "08-01-01" };}
}
