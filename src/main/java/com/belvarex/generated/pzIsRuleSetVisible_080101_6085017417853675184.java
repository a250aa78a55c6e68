/*
 * Reports whether a ruleset is visible to the access group named by pxCurrentAccessGroup on the
 * current thread page. It does this by delegating to the thread's PublicAPI viewed as PegaAPI.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzIsRuleSetVisible_080101_6085017417853675184
        extends com.belvarex.generated.pega_eventprocessing_ceputils
        implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_eventprocessing_ceputils.class);

  public Object invoke(Object[] args) throws Exception
  {
    boolean pzReturnValue = pzIsRuleSetVisible08_01_01((String)args[0]);
    return pzReturnValue;
  }
  public static final boolean pzIsRuleSetVisible08_01_01 (String ruleset)
  {
    PublicAPI tools = null;
    PRThread thisThread = ThreadContainer.get();
    if(thisThread != null)
    {
      tools = thisThread.getPublicAPI();
    }
    PegaAPI pega = (PegaAPI)tools;
    // The access group is read from the thread page at call time, so the answer follows whichever
    // group is current for this thread; the third argument is passed as null.
    return pega.isRuleSetVisibleByAccessGroup(ruleset, tools.getThread().getThreadPage().getString("pxCurrentAccessGroup"), null);
  }
  private static final String[] pzMetadataString = new String[] 
  {"pzIsRuleSetVisible","RULE-UTILITY-FUNCTION CEPUTILS PZISRULESETVISIBLE #20180713T134352.596 GMT","08-01-01","20180713T134352.596 GMT","Pega-EventProcessing","Final"};
  public final String[] pzGetMetaData()
  {
    // Returns the shared metadata array itself, not a copy.
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new array holding element 4 and then element 2 of the metadata.
    return new String[] { pzMetadataString[4], pzMetadataString[2]};
  }
}
