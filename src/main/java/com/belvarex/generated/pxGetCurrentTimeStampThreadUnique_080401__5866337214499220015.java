/*
 * Returns a formatted timestamp that strictly increases across calls on the same thread. It
 * compares the clock with the last value stored in the thread page's .pzLastRecordedTime property.
 * It uses the clock when that is later, and otherwise one millisecond past the stored value, then
 * stores the chosen value back. It throws PRAppRuntimeException when no thread context is bound.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.util.Date;

/**
 * <p>Rule definition: RULE-UTILITY-FUNCTION:DATETIME:PXGETCURRENTTIMESTAMPTHREADUNIQUE--() (#20190606T094046.678 GMT)</p>
 * <p>This returns a timestamp unique for the current thread since there
 * is no hope for uniqueness between two different threads in an application
 * server environment.</p>
 *
 */
public class pxGetCurrentTimeStampThreadUnique_080401__5866337214499220015 extends pega_rules_datetime implements Function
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
        String pzReturnValue = pxGetCurrentTimeStampThreadUnique08_04_01();

        return pzReturnValue;
    }

  /**
   * <p>Default implementation of function.</p>
   *
   */
  public static final String pxGetCurrentTimeStampThreadUnique08_04_01()
  {
    PublicAPI tools = null;


    PRThread thisThread = ThreadContainer.get();

    if (thisThread != null) {
      tools = thisThread.getPublicAPI();


      // The return value of this call is discarded.
      thisThread.getDateTimeUtils();

      long lRetTime = 0;
      long gTimeValue = 0;

      long curTime = System.currentTimeMillis();

      // get the ".pzlastrecordedtime" property
      ClipboardProperty cpLastRecordedTime = tools.findPage("pxThread").getProperty(".pzLastRecordedTime");
      Date dLastRecorderedDate = cpLastRecordedTime.toDate();
      Long dLastRecordedTime = dLastRecorderedDate.getTime(); // time in milliseconds


      // Example: if the stored value is 1000 and the clock reads 1000, the result is 1001 and 1001
      // is stored. A second call at clock 1000 then gives 1002, while a clock of 1005 gives 1005.
      if (curTime > dLastRecordedTime) {



        gTimeValue = curTime;



      }
      else // curTime <= dLastRecordedTime
      {
        dLastRecordedTime += 1;


        gTimeValue = dLastRecordedTime;


      }


      // Storing the value before returning is what stops the next call on this thread from giving
      // the same time.
      cpLastRecordedTime.setValue(new Date(gTimeValue));





      lRetTime = gTimeValue;


      return PRDateFormat.formatIDT(lRetTime);


    }
    else {
      // Without a bound thread context there is no page to keep the last time, so the call fails
      // instead of returning a value that may not be unique.
      throw new PRAppRuntimeException("Pega-RULES", 0, "Unable to obtain current thread");
    }

  }


  private static final String[] pzMetadataString = {
    "pxGetCurrentTimeStampThreadUnique",
    "RULE-UTILITY-FUNCTION DATETIME PXGETCURRENTTIMESTAMPTHREADUNIQUE--() #20190606T094046.678 GMT",
    "08-04-01",
    "20190606T094046.678 GMT",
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
