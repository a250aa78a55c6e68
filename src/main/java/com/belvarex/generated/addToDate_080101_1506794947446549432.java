/*
 * Adds days, hours, minutes and seconds, each given as text, to a date given as text and returns
 * the shifted date as text. The parsing and the arithmetic are handed to the date utilities of the
 * current thread. invoke and the static method only pass the five strings through in order.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

public class addToDate_080101_1506794947446549432 extends pega_rules_datetime implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_rules_datetime.class);
  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    java.lang.String pzReturnValue = addToDate08_01_01 ( ((java.lang.String) aArgs[0]), ((java.lang.String) aArgs[1]), ((java.lang.String) aArgs[2]), ((java.lang.String) aArgs[3]), ((java.lang.String) aArgs[4]));
    return pzReturnValue;
  }

  public static final java.lang.String addToDate08_01_01( java.lang.String theDate, java.lang.String days, java.lang.String hours, java.lang.String minutes, java.lang.String seconds)
  {
    // The utilities are fetched from the calling thread's context on each call, not cached in a
    // field.
    DateTimeUtils dtu = ThreadContainer.get().getDateTimeUtils();
    return dtu.addToDate(theDate, days, hours, minutes, seconds);
  }
  private static final String[] pzMetadataString =  { "addToDate","RULE-UTILITY-FUNCTION DATETIME ADDTODATE #20180713T131432.964 GMT","08-01-01","20180713T131432.964 GMT","Pega-RULES","Yes"} ;
  public final String[] pzGetMetaData()  { return pzMetadataString; }
  public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{ "Pega-RULES" , "08-01-01" };}
}
