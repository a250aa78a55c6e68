/*
 * Returns the current timestamp as a string, taken from the DateTimeUtils object held by the
 * calling thread's ThreadContainer. invoke ignores its arguments and forwards that result, and the
 * metadata methods return the fixed array or a two-entry copy of it.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class getCurrentTimeStamp_080101_212128454890827077 extends pega_rules_datetime implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_datetime.class);

  // Function entry point

  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = getCurrentTimeStamp08_01_01();
    return pzReturnValue;
  }

  // Java implementation of getCurrentTimeStamp

  public static final String getCurrentTimeStamp08_01_01()
   {
	// The utilities are fetched from the current thread's container on every call, so the thread
	// must have its context set up before this runs.
	com.lanritec.belvarex.pub.util.DateTimeUtils dtu = com.lanritec.belvarex.pub.context.ThreadContainer.get().getDateTimeUtils();
	return dtu.getCurrentTimeStamp();

 }

  private static final String[] pzMetadataString = {"getCurrentTimeStamp","RULE-UTILITY-FUNCTION DATETIME GETCURRENTTIMESTAMP #20180713T131433.065 GMT","08-01-01","20180713T131433.065 GMT","Pega-RULES","Yes"};

  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  }
}
