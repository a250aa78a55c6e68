/*
 * Reports whether a named page can be resolved and carries a non-empty class name. The caller
 * passes the PublicAPI as the second argument rather than having it looked up from the thread. A
 * name containing a dot is treated as a property reference and resolved against the current step
 * page. A plain name is found through findPage.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class PageExistsWithClass_080101_7022439394491501437 extends pega_rules_page implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_rules_page.class);

  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    boolean pzReturnValue = com.belvarex.generated.PageExistsWithClass_080101_7022439394491501437.PageExistsWithClass08_01_01((java.lang.String) aArgs[0], (com.lanritec.belvarex.pub.runtime.PublicAPI) aArgs[1]);

    return pzReturnValue;
  }

  public static final boolean PageExistsWithClass08_01_01(java.lang.String strPageName, PublicAPI tools)
  {
    // A null or empty name returns false before any lookup.
    if (strPageName == null || strPageName.equals(""))
    {
      return false;
    }
    else
    {
      ClipboardPage pg;
      // For example, "Order.Customer" is resolved through the step page, while "Order" is resolved
      // through findPage.
      if (strPageName.indexOf(".") > -1)
      {
        // A dotted reference has nothing to resolve against when there is no step page, so it
        // counts as absent.
        if (tools.getStepPage() == null)
        {
          return false;
        }
        ClipboardProperty prop = tools.getStepPage().getIfPresent(strPageName);
        if (prop == null)
        {
          // A property that is not present on the step page means the page does not exist.
          return false;
        }
        pg = prop.getPageValue();
      }
      else
      {
        pg = tools.findPage(strPageName);
        if (pg == null)
        {
          return false;
        }
      }
      // A page that resolves but has an empty class name is reported as not existing, which
      // separates this check from plain existence.
      if (pg.getClassName().equals(""))
      {
        return false;
      }
      else
      {
        return true;
      }
    }
  }

  private static final String[] pzMetadataString = { "PageExistsWithClass", "RULE-UTILITY-FUNCTION PAGE PAGEEXISTSWITHCLASS #20180713T131441.343 GMT", "08-01-01", "20180713T131441.343 GMT", "Pega-RULES", "Yes" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

}
