/*
 * Decides whether an engine output page records a failed operation. invoke unpacks one String
 * argument, the page name, and hands it to the static check. The check gets the PublicAPI from the
 * current thread's context, looks up the page and reads its pyStatus. A missing page, a null
 * status or an empty status counts as not failed, so only a non-empty status that differs from the
 * inherited Success value yields true.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class OperationFail_080101_1067841016658368615 extends pega_procom_processenginestatus implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_procom_processenginestatus.class);

  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    boolean pzReturnValue = com.belvarex.generated.OperationFail_080101_1067841016658368615.OperationFail08_01_01((java.lang.String) aArgs[0]);

    return pzReturnValue;
  }

  public static final boolean OperationFail08_01_01(java.lang.String OutputPageName)
  {
    PublicAPI tools = null;
    // The page lookup needs the PublicAPI of a thread bound to the current context, so with no
    // such thread the call throws rather than returning false.
    PRThread thisThread = com.lanritec.belvarex.pub.context.ThreadContainer.get();
    if (thisThread != null)
    {
      tools = thisThread.getPublicAPI();
    }
    else
    {
      throw new PRAppRuntimeException("Pega-RULES", 0.0D, "Unable to obtain current thread");
    }
    ClipboardPage engOutput = tools.findPage(OutputPageName);
    if (engOutput == null)
    {
      return false;
    }
    String status = engOutput.getString("pyStatus");
    if (status == null || status.equals(""))
    {
      return false;
    }

    // Any non-empty status other than Success, such as an error code, returns true.
    return status.equals(Success) ? false : true;
  }

  private static final String[] pzMetadataString = { "OperationFail", "RULE-UTILITY-FUNCTION PROCESSENGINESTATUS OPERATIONFAIL--(STRING) #20180713T132453.085 GMT", "08-01-01", "20180713T132453.085 GMT", "Pega-ProCom", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /**
   * Builds a new two-element array of metadata entries 4 and 2, in that order, each time it is
   * called.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

}
