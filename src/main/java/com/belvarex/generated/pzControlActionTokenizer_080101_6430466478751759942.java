/*
 * Three-argument form of the action tokenizer: invoke unpacks a property name, a reference list
 * and a grid flag, and the static method forwards them to the four-argument
 * pzControlActionTokenizer with the last argument fixed to false.
 */
package com.belvarex.generated;

public class pzControlActionTokenizer_080101_6430466478751759942 extends com.belvarex.generated.pega_uiengine_pzcontrol implements com.lanritec.belvarex.pub.runtime.Function
{
private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_pzcontrol.class);

public pzControlActionTokenizer_080101_6430466478751759942 ()
{
}

public Object invoke (Object[] aArgs) throws Exception
{
  // aArgs[2] must be a non-null Boolean, because it is unboxed to boolean when the call is made
  // and a null there throws NullPointerException.
  String pzReturnValue = pzControlActionTokenizer08_01_01((String) aArgs[0], (java.util.List) aArgs[1], (Boolean) aArgs[2]);
  return pzReturnValue;
}

public static final String pzControlActionTokenizer08_01_01 (String propertyName, java.util.List propRefList, boolean isGridRrepeat)
{
    return pzControlActionTokenizer(propertyName, propRefList, isGridRrepeat, false);
}

  private static final String[] pzMetadataString = new String[] {"pzControlActionTokenizer","RULE-UTILITY-FUNCTION PZCONTROL PZCONTROLACTIONTOKENIZER--(STRING,JAVA.UTIL.LIST,BOOLEAN) #20180713T133344.806 GMT","08-01-01","20180713T133344.806 GMT","Pega-UIEngine","Final"};
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }
}
