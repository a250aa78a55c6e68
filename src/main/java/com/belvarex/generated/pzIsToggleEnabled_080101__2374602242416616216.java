/*
 * Checks whether a release toggle, given by its type and identifier, is enabled. It passes both
 * strings to the current thread's PublicAPI viewed as PegaAPI.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzIsToggleEnabled_080101__2374602242416616216
        extends com.belvarex.generated.pega_wb_pzreleasetoggleutilities
        implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_wb_pzreleasetoggleutilities.class);

  public Object invoke(Object[] args) throws Exception
  {
    // args must hold the type and identifier strings, in that order, and the boolean result is
    // returned boxed.
    boolean pzReturnValue = pzIsToggleEnabled08_01_01((String)args[0], (String)args[1]);
    return pzReturnValue;
  }
  public static final boolean pzIsToggleEnabled08_01_01 (String ToggleType, String ToggleIdentifier)
  {
    PublicAPI tools = null;
    PRThread thisThread = ThreadContainer.get();
    if(thisThread != null)
    {
      tools = thisThread.getPublicAPI();
    }
    // With no thread context, or with a thread that has no PublicAPI, the call fails with
    // PRRuntimeError instead of returning false.
    if(tools == null) { throw new PRRuntimeError("Can\'t get a PublicAPI reference."); } 
    PegaAPI pega = (PegaAPI)tools;
    return pega.isReleaseToggleEnabled(ToggleType, ToggleIdentifier);
  }
  private static final String[] pzMetadataString = new String[] 
  {"pzIsToggleEnabled","RULE-UTILITY-FUNCTION PZRELEASETOGGLEUTILITIES PZISTOGGLEENABLED--(STRING,STRING) #20180713T131743.686 GMT","08-01-01","20180713T131743.686 GMT","Pega-WB","Final"};
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new array holding element 4 and then element 2 of the metadata.
    return new String[] { pzMetadataString[4], pzMetadataString[2]};
  }
}
