/*
 * Returns the name of the activity's primary page, or an empty string when there is no primary
 * page.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class PrimaryPageName_080101__5277459969948092106 extends pega_rules_default implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_default.class);


  public Object invoke(Object[] aArgs) throws Exception
  {
    // The first argument must be the PublicAPI, and the page name is returned as the function's
    // result.
    String pzReturnValue = PrimaryPageName08_01_01((PublicAPI) aArgs[0]);
    return pzReturnValue;
  }

  public static final String PrimaryPageName08_01_01(PublicAPI inActivity)
  {
    ClipboardPage objPrimary = inActivity.getPrimaryPage();
    // A null primary page gives an empty string, never null, so callers can compare or concatenate
    // the result without a null check.
    if (objPrimary == null)
      return "";
    return objPrimary.getName();
  }

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  private static final String[] pzMetadataString = {"PrimaryPageName", "RULE-UTILITY-FUNCTION DEFAULT PRIMARYPAGENAME #20180713T131438.120 GMT", "08-01-01", "20180713T131438.120 GMT", "Pega-RULES", "Yes"};

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }
}
