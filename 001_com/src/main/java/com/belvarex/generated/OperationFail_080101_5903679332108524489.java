/*
 * Decides whether an engine output page records a failed operation, taking the page name from an
 * activity parameter instead of an argument. invoke takes no arguments and delegates to the static
 * check. The check gets the PublicAPI from the current thread's context, resolves the page name,
 * finds the page and compares its pyStatus with the inherited Success value. A missing page, a
 * null status or an empty status yields false.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class OperationFail_080101_5903679332108524489 extends pega_procom_processenginestatus implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_procom_processenginestatus.class);

  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    boolean pzReturnValue = com.belvarex.generated.OperationFail_080101_5903679332108524489.OperationFail08_01_01();

    return pzReturnValue;
  }

  public static final boolean OperationFail08_01_01()
  {
    PublicAPI tools = null;
    // Parameter lookup and page lookup both need the current thread's PublicAPI, so without a
    // bound thread the call throws.
    PRThread thisThread = com.lanritec.belvarex.pub.context.ThreadContainer.get();
    if (thisThread != null)
    {
      tools = thisThread.getPublicAPI();
    }
    else
    {
      throw new PRAppRuntimeException("Pega-RULES", 0.0D, "Unable to obtain current thread");
    }
    String engOutputPageName = tools.getParamValue("OutputPageName");
    // An empty OutputPageName parameter falls back to the page pyOutput, so a caller that sets no
    // parameter checks that page.
    if (engOutputPageName.equals(""))
    {
      engOutputPageName = "pyOutput";
    }
    ClipboardPage engOutput = tools.findPage(engOutputPageName);
    if (engOutput == null)
    {
      return false;
    }
    String status = engOutput.getString("pyStatus");
    if (status == null || status.equals(""))
    {
      return false;
    }

    // Only a non-empty status that is not equal to Success counts as failure.
    return status.equals(Success) ? false : true;
  }

  private static final String[] pzMetadataString = { "OperationFail", "RULE-UTILITY-FUNCTION PROCESSENGINESTATUS OPERATIONFAIL #20180713T132453.081 GMT", "08-01-01", "20180713T132453.081 GMT", "Pega-ProCom", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

}
