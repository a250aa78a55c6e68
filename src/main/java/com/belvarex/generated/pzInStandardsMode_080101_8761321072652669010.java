/*
 * Tells a harness whether it renders in standards mode by reading the inStandardsMode parameter
 * through the current thread's PublicAPI. invoke ignores its arguments and boxes the result.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzInStandardsMode_080101_8761321072652669010 extends pega_uiengine_harness implements Function
{

  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

  public pzInStandardsMode_080101_8761321072652669010()
  {
  }

  public Object invoke(Object aArgs[]) throws Exception
  {
    boolean pzReturnValue = pzInStandardsMode08_01_01();
    return Boolean.valueOf(pzReturnValue);
  }

    public static final boolean pzInStandardsMode08_01_01()
    {
        PublicAPI tools = null;
        PRThread thisThread = ThreadContainer.get();
        if(null != thisThread)
            tools = thisThread.getPublicAPI();
        // The comparison ignores case, so TRUE or True give true and any other text gives false.
        return tools.getParamValue("inStandardsMode").equalsIgnoreCase("true");
    }

    private static final String pzMetadataString[] = {
        "pzInStandardsMode", "RULE-UTILITY-FUNCTION HARNESS PZINSTANDARDSMODE #20180713T133341.228 GMT", "08-01-01", "20180713T133341.228 GMT", "Pega-UIEngine", "Final"
    };
    
	@Override
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    /**
     * Returns metadata entries 4 and 2, in that order, in a new array on every call. Changes a
     * caller makes to it therefore never reach pzMetadataString.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        String[] temp = {
            pzMetadataString[4], pzMetadataString[2]
        };
        return temp;
    }

}
