/*
 * Extracts the seconds field from a time of day given as a fraction of a day: the fraction is
 * turned into milliseconds since the epoch, placed in a GMT calendar, and the calendar's SECOND
 * field is returned.
 */
package com.belvarex.generated;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class second_080101__8023003524495854099 extends pega_rules_datetime implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_datetime.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    int pzReturnValue = second08_01_01((BigDecimal)aArgs[0]);
    return pzReturnValue;
  }
  public final static int second08_01_01(BigDecimal timeOfDay)
  {
    GregorianCalendar inputDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    // timeOfDay is a fraction of a day; 8.64E07 is the number of milliseconds per day
    inputDate.setTimeInMillis(Math.round(timeOfDay.doubleValue() * 8.64E07));
    // Only the seconds within the minute come back, 0 to 59; 0.000125 of a day is 10,800 ms, so
    // the result is 10, and whole days in the input have no effect.
    return inputDate.get(Calendar.SECOND);
  }
  private final static String [] pzMetadataString = { "second","RULE-UTILITY-FUNCTION DATETIME SECOND--(BIGDECIMAL) #20180713T131433.177 GMT","08-01-01", "20180713T131433.177 GMT", "Pega-RULES","Yes",};
  public final String [] pzGetMetaData() { return pzMetadataString; }
  public static String [] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString [4], pzMetadataString [2] };
  }
}
