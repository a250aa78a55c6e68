/*
 * Implements Function with a target method whose body is empty, so a call only unpacks the
 * arguments and returns null.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class flowMethodInit_080101__233446914912311411
  extends pega_processengine_flowfua
  implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);
  
  public Object invoke(Object[] paramArrayOfObject)
    throws Exception
  {
    // The casts still run, so a wrongly typed first or second element throws ClassCastException
    // even though neither value is used.
    flowMethodInit08_01_01((PublicAPI)paramArrayOfObject[0], (ClipboardPage)paramArrayOfObject[1]);
    return null;
  }
  

  
  public static final void flowMethodInit08_01_01(PublicAPI param, ClipboardPage aAssemblerContext)
  {
  } 

  /**
   * getRuleSetForUnqualifiedVersion returns entries 4 and 2 of this array.
   */
  private static final String[] pzMetadataString = { "flowMethodInit", "RULE-UTILITY-FUNCTION FLOWFUA FLOWMETHODINIT #20180713T133137.711 GMT", "08-01-01", "20180713T133137.711 GMT", "Pega-ProcessEngine", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  
}
