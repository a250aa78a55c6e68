package com.belvarex.generated;

@SuppressWarnings({"unused","null","unchecked"})
public class pzEncryptURLActionString_080101_2880928558478108766 extends pega_rules_utilities implements com.lanritec.belvarex.pub.runtime.Function
{

  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_rules_utilities.class);

  @Override
  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    java.lang.String pzReturnValue = pzEncryptURLActionString08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[0],(java.lang.String)aArgs[1],(java.lang.String)aArgs[2]);
    return pzReturnValue;
  }

  // Prefixes the encrypted action string with "pzuiactionzzz=". An input that already contains
  // pzuiactionzzz is returned unchanged, so it is never encrypted twice. A null scope or string
  // gives an empty result.
  public static final java.lang.String pzEncryptURLActionString08_01_01(com.lanritec.belvarex.pub.runtime.PublicAPI tools, java.lang.String scope, java.lang.String urlActionString)
  {
// begin Java code block

    if (scope != null && urlActionString != null)
    {
      if (urlActionString.contains("pzuiactionzzz"))
      {
        return urlActionString;
      }
      else
      {
        return "pzuiactionzzz=" + tools.getPRCrypto().encryptURLActionString(tools, scope, urlActionString);
      }
    }
    return "";

// end Java code block

   } // static

  private static final String[] pzMetadataString = {"pzEncryptURLActionString","RULE-UTILITY-FUNCTION UTILITIES PZENCRYPTURLACTIONSTRING--(PUBLICAPI,STRING,STRING) #20180713T131444.691 GMT","08-01-01","20180713T131444.691 GMT","Pega-RULES","Final"};

  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[]{ pzMetadataString[4], pzMetadataString[2] };
  }
}
