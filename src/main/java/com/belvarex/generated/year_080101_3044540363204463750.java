/*
 * Extracts the calendar year, read in GMT, from a date held as a BigDecimal count of days. invoke
 * casts argument 0 to that BigDecimal and boxes the int year.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.runtime.Function;

public class year_080101_3044540363204463750 extends pega_rules_datetime implements Function
{
private static final com.lanritec.belvarex.priv.LogHelper oLog=new com.lanritec.belvarex.priv.LogHelper(pega_rules_datetime.class); public year_080101_3044540363204463750() { }
public Object invoke(Object[] aArgs) throws Exception  {final int pzReturnValue=year08_01_01((com.lanritec.ibm.icu.math.BigDecimal)(aArgs[0]));
return new Integer(pzReturnValue); }



public static final int year08_01_01 (com.lanritec.ibm.icu.math.BigDecimal belvaRexDate) {
// longValue drops any fractional day. The count times 86,400,000 gives epoch milliseconds, so 0
// reads as year 1970, 365 as 1971 and -1 as 1969. Fixing the calendar to GMT keeps the result
// independent of the server's zone.
java.util.GregorianCalendar inputDate = new java.util.GregorianCalendar (java.util.TimeZone.getTimeZone("GMT")); inputDate.setTimeInMillis ((long)(belvaRexDate.longValue()*1000*60*60*24)); return inputDate.get (java.util.GregorianCalendar.YEAR); }




















/**
 * getRuleSetForUnqualifiedVersion returns elements 4 and 2 of the metadata array, in that order.
 * pzGetMetaData hands back the shared static array itself, so a caller that writes to it changes
 * what every later call sees.
 */
private static final String[] pzMetadataString=new String[]{"year","RULE-UTILITY-FUNCTION DATETIME YEAR--(BIGDECIMAL) #20180713T131434.606 GMT","08-01-01","20180713T131434.606 GMT","Pega-RULES","Final"};public final String[] pzGetMetaData(){return pzMetadataString;} public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{pzMetadataString[4],pzMetadataString[2]};} }
