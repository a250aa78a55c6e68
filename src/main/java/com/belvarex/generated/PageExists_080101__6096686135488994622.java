/*
 * Tests whether a page or a dotted property reference exists, using only the page name as an
 * argument. The PublicAPI comes from the thread bound to the current context. A dotted name goes
 * to the one-argument PropertyExists inherited from the base class. A plain name is checked with
 * the thread's pageExists.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class PageExists_080101__6096686135488994622 extends pega_rules_default implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_rules_default.class);

  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    boolean pzReturnValue = com.belvarex.generated.PageExists_080101__6096686135488994622.PageExists08_01_01((java.lang.String) aArgs[0]);

    return pzReturnValue;
  }

  public static final boolean PageExists08_01_01(java.lang.String strPageName)
  {
    PublicAPI tools = null;
    // The thread is fetched before the name is checked, so a call with no bound thread throws even
    // when the name is empty.
    PRThread thisThread = com.lanritec.belvarex.pub.context.ThreadContainer.get();
    if (thisThread != null)
    {
      tools = thisThread.getPublicAPI();
    }
    else
    {
      throw new PRAppRuntimeException("Pega-RULES", 0.0D, "Unable to obtain current thread");
    }
    // An empty name returns false without any lookup.
    if (strPageName.length() == 0 | strPageName.equals(""))
    {
      return false;
    }
    // For example, "Order.Total" is checked as a property through PropertyExists, while "Order" is
    // checked as a page on the thread.
    if (strPageName.indexOf(".") > -1)
    {
      return PropertyExists(strPageName);
    }
    else
    {
      return tools.getThread().pageExists(strPageName);
    }
  }

  private static final String[] pzMetadataString = { "PageExists", "RULE-UTILITY-FUNCTION DEFAULT PAGEEXISTS--(STRING) #20180713T131436.922 GMT", "08-01-01", "20180713T131436.922 GMT", "Pega-RULES", "Yes" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

}
