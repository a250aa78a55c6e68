/*
 * URL-encodes a string as UTF-8 form data through URLEncoder.encode.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;

public class pzURLEncodeString_080101_8894209025802836527 extends pega_uiengine_pzcontrol implements com.lanritec.belvarex.pub.runtime.Function {
  private static final LogHelper oLog =
      new LogHelper(pega_uiengine_pzcontrol.class);

  public pzURLEncodeString_080101_8894209025802836527() {
  }

  public Object invoke(Object[] args) throws Exception {
    String pzReturnValue = pzURLEncodeString08_01_01(
      (String) args[0]);
    return pzReturnValue;
  }

  /**
   * Spaces become "+" and other unsafe characters become percent-encoded UTF-8 bytes; for example,
   * "a b&c" gives "a+b%26c". On an unsupported-encoding error the failure is logged and "" is
   * returned.
   */
  public static final String pzURLEncodeString08_01_01(String inputString) {
    String encodedString = "";
    try {
      encodedString =
          java.net.URLEncoder.encode(inputString, "UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      oLog.error(new StringBuilder("Encoding format not supported : ").append(e.getMessage()).
        toString());
    }
    return encodedString;
  }

  private static final String[] pzMetadataString =
  { "pzURLEncodeString",
    "RULE-UTILITY-FUNCTION PZCONTROL PZURLENCODESTRING #20180713T133346.602 GMT",
    "08-01-01", "20180713T133346.602 GMT", "Pega-UIEngine", "Final"};

  public final String[] pzGetMetaData() {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[]{pzMetadataString[ 4], pzMetadataString[2]};
  }
}
