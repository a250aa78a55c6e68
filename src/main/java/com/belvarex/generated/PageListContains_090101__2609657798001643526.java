/*
 * Searches a page list for an entry whose named property matches a value, ignoring case. The
 * caller passes the PublicAPI, a reference to the list, a property name, the value, and a flag
 * that chooses prefix matching over whole-value matching. The scan stops at the first matching
 * entry and returns true, and returns false when no entry matches.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class PageListContains_090101__2609657798001643526 extends pegaaes_pegaaes implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pegaaes_pegaaes.class);

  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    boolean pzReturnValue = com.belvarex.generated.PageListContains_090101__2609657798001643526.PageListContains09_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI) aArgs[0], (java.lang.String) aArgs[1], (java.lang.String) aArgs[2], (java.lang.String) aArgs[3], (java.lang.Boolean) aArgs[4]);

    return pzReturnValue;
  }

  public static final boolean PageListContains09_01_01(PublicAPI tools, java.lang.String aPageListRef, java.lang.String aPropName, java.lang.String aValue, boolean aMatchStart)
  {
    // A list reference that does not resolve returns false rather than being treated as an error.
    ClipboardProperty listProp = tools.getIfPresent(aPageListRef);
    if (listProp == null)
    {
      return false;
    }
    // The value is lowercased once, before the loop, for the prefix comparisons; whole-value
    // matching uses equalsIgnoreCase on the original value instead.
    java.lang.String valueLC = aValue.toLowerCase();
    // List positions start at 1 and the bound is inclusive, so a list of three entries reads pages
    // 1, 2 and 3, and an empty list returns false.
    for (int i = 1; i <= listProp.size(); i++)
    {
      ClipboardPage page = listProp.getPageValue(i);
      ClipboardProperty prop = page.getIfPresent(aPropName);
      // An entry without the property is skipped, not treated as a mismatch that ends the search.
      if (prop != null)
      {
        java.lang.String temp = prop.getStringValue();
        // With prefix matching, the value "ord" matches "Order". Without it, only a whole value
        // such as "ORDER" matches.
        if (aMatchStart)
        {
          if (temp.toLowerCase().startsWith(valueLC))
          {
            return true;
          }
        }
        else
        {
          if (temp.equalsIgnoreCase(aValue))
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static final String[] pzMetadataString = { "PageListContains", "RULE-UTILITY-FUNCTION PEGAAES PAGELISTCONTAINS #20210617T022802.139 GMT", "09-01-01", "20210617T022802.139 GMT", "PegaAES", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

}
