/*
 * Reads the first User-Agent header and returns false only when it carries an "MSIE" token with a
 * version below 9. A missing header, or any other agent string, returns true.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.List;

public class pzIsBrowserIE9orAbove_080101_1522810828442678548 extends pega_gadgets_pxdatamanipulate implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_gadgets_pxdatamanipulate.class);

  public Object invoke(Object[] aArgs) throws Exception
  {
    boolean pzReturnValue = pzIsBrowserIE9orAbove08_01_01();
    return Boolean.valueOf(pzReturnValue);
  }

  public static final boolean pzIsBrowserIE9orAbove08_01_01()
  {
    PegaAPI tools = (PegaAPI)ThreadContainer.get().getPublicAPI();
    boolean result = true;
    String mUAHeader = "";

    List uaHeaders = tools.getHTTPHeaders("User-Agent");

    if (uaHeaders != null) {
      // Only the first value of the header is examined.
      mUAHeader = (String)uaHeaders.get(0);
    }

    // Only Internet Explorer reports "MSIE <version>;" in its user agent
    int versionIndex = mUAHeader.indexOf("MSIE");
    if (versionIndex > 0) {
      // The version starts five characters after "MSIE", past the token and one space, and ends at
      // the next ';'. For example, "A (B; MSIE 8.0; C)" yields "8.0".
      String mBrowserVersion = mUAHeader.substring(versionIndex + 5, mUAHeader.indexOf(";", versionIndex + 5));
      if (mBrowserVersion != null) {
        float version = Float.parseFloat(mBrowserVersion);
        // 8.0 is below 9 and returns false; "10.0" parses to 10 and falls through to true.
        if (version < 9.0F) {
          return false;
        }
      }
    }
    return result;
  }

  private static final String[] pzMetadataString = { "pzIsBrowserIE9orAbove", "RULE-UTILITY-FUNCTION PXDATAMANIPULATE PZISBROWSERIE9ORABOVE #20180713T133533.608 GMT", "08-01-01", "20180713T133533.608 GMT", "Pega-Gadgets", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
