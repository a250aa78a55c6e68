/*
 * Tests whether a page or a dotted property reference exists, using a PublicAPI passed in by the
 * caller as the second argument. A name containing a dot is handed to the inherited PropertyExists
 * together with that API. Any other name is checked through the thread's pageExists.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class PageExists_080101__4393567790712643120 extends pega_rules_default implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_rules_default.class);

  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    boolean pzReturnValue = com.belvarex.generated.PageExists_080101__4393567790712643120.PageExists08_01_01((java.lang.String) aArgs[0], (com.lanritec.belvarex.pub.runtime.PublicAPI) aArgs[1]);

    return pzReturnValue;
  }

  public static final boolean PageExists08_01_01(java.lang.String strPageName, PublicAPI inActivity)
  {
    // An empty name returns false before any lookup is tried.
    if (strPageName.length() == 0 | strPageName.equals(""))
    {
      return false;
    }
    // For example, "Order.Total" goes to PropertyExists, while "Order" is checked as a top-level
    // page on the thread.
    if (strPageName.indexOf(".") > -1)
    {
      return PropertyExists(strPageName, inActivity);
    }
    else
    {
      return inActivity.getThread().pageExists(strPageName);
    }
  }

  private static final String[] pzMetadataString = { "PageExists", "RULE-UTILITY-FUNCTION DEFAULT PAGEEXISTS #20180713T131436.919 GMT", "08-01-01", "20180713T131436.919 GMT", "Pega-RULES", "Yes" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

}
