/*
 * Extracts the hour of day from a time of day given as a fraction of a day. The static method
 * scales the fraction to milliseconds, places it on a GMT calendar and reads HOUR_OF_DAY, which
 * invoke then boxes.
 */
package com.belvarex.generated;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Calendar;

public class hour_080101__5340291440149275237 extends pega_rules_datetime implements Function
{
      private static final LogHelper oLog = new LogHelper(pega_rules_datetime.class);

      public Object invoke(Object[] aArgs) throws Exception
      {
         int pzReturnValue = hour08_01_01((BigDecimal) aArgs[0]);
         return pzReturnValue;
      }

      public static final int hour08_01_01(BigDecimal timeOfDay)
      {
            // A fixed GMT zone means no local offset or daylight shift can move the hour.
            java.util.GregorianCalendar inputDate = new java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("GMT"));
            // The fraction is multiplied by 86,400,000 milliseconds per day and rounded. For
            // example, 0.75 gives 64,800,000 ms, which is 18:00.
            inputDate.setTimeInMillis(java.lang.Math.round(timeOfDay.doubleValue() * (60L*60*24*1000)));
            // The result is 0 to 23. A value of 1.0 wraps to 0 on the next day, and -0.25 falls on
            // the previous day at 18.
            return inputDate.get(Calendar.HOUR_OF_DAY);
      }

         private static final String pzMetadataString[] = {"hour", "RULE-UTILITY-FUNCTION DATETIME HOUR--(BIGDECIMAL) #20180713T131433.090 GMT", "08-01-01", "20180713T131433.090 GMT", "Pega-RULES",  "Yes"};

         public final String[] pzGetMetaData()
         {
                return (pzMetadataString);
         }

         public static String[] getRuleSetForUnqualifiedVersion()
         {
                 return (new String[] {pzMetadataString[4], pzMetadataString[2]} );
         }
}
