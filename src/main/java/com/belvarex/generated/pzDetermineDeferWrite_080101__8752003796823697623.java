package com.belvarex.generated;

@SuppressWarnings({"unused","null","unchecked"})
public class pzDetermineDeferWrite_080101__8752003796823697623 extends pega_processengine_workutilities implements com.lanritec.belvarex.pub.runtime.Function
{

  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_processengine_workutilities.class);

  @Override
  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    boolean pzReturnValue = pzDetermineDeferWrite08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[0]);
    return pzReturnValue;
  }

  // Returns whether the work page's write is deferred in a batch save. A null page gives false,
  // and so does a missing .pyBatchSave.
  public static final boolean pzDetermineDeferWrite08_01_01(com.lanritec.belvarex.pub.clipboard.ClipboardPage workPage)
  {
// begin Java code block

 
  if (workPage == null)
  {
      return false;
  }
  com.lanritec.belvarex.pub.context.PRThread thisThread= com.lanritec.belvarex.pub.context.ThreadContainer.get();
  // A current requestor thread is required; without one this throws instead of returning a value.
  if (thisThread != null)
  {
    thisThread.getPublicAPI();
    com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpBatchSave = workPage.getIfPresent(".pyBatchSave");

    // no .pyBatchSave means the page is written, not deferred
    if (cpBatchSave == null)
    {
      return false;
    }
    else
    {
      return cpBatchSave.toBoolean();
    }
  }
  else
  {
    throw new com.lanritec.belvarex.pub.PRAppRuntimeException("Pega-RULES", 0.0, "Unable to obtain current thread");
  }

// end Java code block

   } // static

  private static final String[] pzMetadataString = {"pzDetermineDeferWrite","RULE-UTILITY-FUNCTION WORKUTILITIES PZDETERMINEDEFERWRITE--(CLIPBOARDPAGE) #20180713T133139.528 GMT","08-01-01","20180713T133139.528 GMT","Pega-ProcessEngine","Final"};

  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[]{ pzMetadataString[4], pzMetadataString[2] };
  }
}
