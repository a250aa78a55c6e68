/*
 * Finds a page by name through the supplied API and returns its database handle. It returns an
 * empty string when the page is missing, has an empty pxObjClass, or the handle lookup throws
 * DatabaseException.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class GetInstanceHandle_080101_4469815420571657767 extends pega_rules_default
implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_default.class);

  public Object invoke(Object[] aArgs)
    throws Exception
  {
    String pzReturnValue = GetInstanceHandle08_01_01((String)aArgs[0], (PublicAPI)aArgs[1]);

    return pzReturnValue;
  }

  public static final String GetInstanceHandle08_01_01(String strPageName, PublicAPI inActivity)
  {
    try
    {
      ClipboardPage thePage = inActivity.findPage(strPageName);

      if (thePage == null)
      {
        return "";
      }

      String strClass = thePage.getString("pxObjClass");

      // Only pages with a non-empty class reach the database call; the rest fall through to the
      // empty result.
      if (strClass.length() > 0)
      {
        return inActivity.getDatabase().getHandle(thePage);
      }
    } catch (DatabaseException e) {
      // DatabaseException is swallowed and reported as an empty handle, the same result a missing
      // page gives.
      return "";
    }
    return "";
  }

  private static final String[] pzMetadataString = { "GetInstanceHandle", "RULE-UTILITY-FUNCTION DEFAULT GETINSTANCEHANDLE #20180713T131436.665 GMT", "08-01-01", "20180713T131436.665 GMT", "Pega-RULES", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
