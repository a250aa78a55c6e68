/*
 * Produces timestamps that differ from call to call, formatted by PRDateFormat.formatIDT. A shared
 * base time and counter, guarded by sSyncControl, hand out consecutive millisecond values. When
 * the clock has moved past the last value handed out, the base resets to now and the counter to
 * zero; otherwise the counter pushes each result forward by one millisecond.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class getCurrentTimeStampUnique_080101__3211557742331667062 extends pega_rules_datetime implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_datetime.class);

  // Function entry point

  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = getCurrentTimeStampUnique08_01_01();
    return pzReturnValue;
  }

  // Java implementation of getCurrentTimeStampUnique

  public static final String getCurrentTimeStampUnique08_01_01()
   {
	com.lanritec.belvarex.pub.context.ThreadContainer.get().getDateTimeUtils();
	long lRetTime = 0;

	long curTime = System.currentTimeMillis();

	synchronized (sSyncControl)
	{
	  // Example: with base 1000, counter 2 and now 1001, 1001 is not greater than 1002, so the
	  // call returns 1002 and the counter becomes 3; a later now of 1005 resets the base to 1005
	  // and the counter to 0.
	  if (curTime > (gTimeValue+ gCounter))
	  {
		gCounter = 0;
		gTimeValue = curTime;
	  }
	  // The post-increment yields the sum before bumping the counter, so the next caller in the
	  // same millisecond gets one millisecond more.
	  lRetTime = (gTimeValue + gCounter++);
	}
	return com.lanritec.belvarex.pub.util.PRDateFormat.formatIDT(lRetTime);

 }

  private static final String[] pzMetadataString = {"getCurrentTimeStampUnique","RULE-UTILITY-FUNCTION DATETIME GETCURRENTTIMESTAMPUNIQUE #20180713T131433.071 GMT","08-01-01","20180713T131433.071 GMT","Pega-RULES","Yes"};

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
