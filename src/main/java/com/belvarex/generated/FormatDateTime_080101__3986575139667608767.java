/*
 * Formats a date-time string with the given pattern, time zone and locale by delegating to the
 * date-time utilities of the current thread's container.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

public class FormatDateTime_080101__3986575139667608767 extends pega_rules_datetime implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_datetime.class);

  public Object invoke(Object[] aArgs) throws Exception
  {
    // The arguments are taken by position: date-time, pattern, time zone, then locale.
    String pzReturnValue = FormatDateTime08_01_01((String)aArgs[0],(String)aArgs[1],(String)aArgs[2],(String)aArgs[3]);
    return pzReturnValue;
  }


public static final String FormatDateTime08_01_01(
	String strDateTime, String strPattern, String strTimeZone, String strLocale)
{
	// The utilities are fetched on each call from the calling thread's container rather than held
	// in a field.
	DateTimeUtils dtu = ThreadContainer.get().getDateTimeUtils();
	return dtu.formatDateTime(strDateTime, strPattern, strTimeZone, strLocale);
}


	//
	// Class Name: FormatDateTime
	//    RuleSet: Pega-RULES      Version: 08-01-01
	//
private static final String[] pzMetadataString = new String[] {"FormatDateTime","RULE-UTILITY-FUNCTION DATETIME FORMATDATETIME #20180713T131433.041 GMT","08-01-01","20180713T131433.041 GMT","Pega-RULES","Yes"};


public final String[] pzGetMetaData(){return pzMetadataString;}

public static String[] getRuleSetForUnqualifiedVersion () {

  return new String[]  { pzMetadataString[4] ,
                         pzMetadataString[2] };
}
}
