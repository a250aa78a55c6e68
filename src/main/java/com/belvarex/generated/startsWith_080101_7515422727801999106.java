/*
 * Tests whether a string begins with a given prefix, passing both arguments straight to
 * String.startsWith.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class startsWith_080101_7515422727801999106 extends pega_rules_string implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_string.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    boolean pzReturnValue = startsWith08_01_01((String)aArgs[0],(String) aArgs[1]);
    return pzReturnValue;
  }
  public final static boolean startsWith08_01_01(String baseString, String prefix)
  {
    // An empty prefix always gives true and a null in either argument throws a
    // NullPointerException; "report" with "rep" gives true, with "Rep" false, since case counts.
    return baseString.startsWith(prefix);
  }
  private final static String [] pzMetadataString = { "startsWith","RULE-UTILITY-FUNCTION STRING STARTSWITH #20180713T131442.788 GMT","08-01-01", "20180713T131442.788 GMT", "Pega-RULES","Yes",};
  public final String [] pzGetMetaData() { return pzMetadataString; }
  public static String [] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString [4], pzMetadataString [2] };
  }
}
