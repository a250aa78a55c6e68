/*
 * Returns the part of a string between a start and an end index, falling back to the one-index
 * substring when the end runs past the string and to an empty string when the indices are out of
 * order or negative.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class substring_080101_5816323820944288682 extends pega_rules_string implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_string.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = substring08_01_01((String)aArgs[0],(Integer) aArgs[1],(Integer) aArgs[2]);
    return pzReturnValue;
  }
  public final static String substring08_01_01(String StringToUse, int startIndex, int endIndex)
  {
    if (StringToUse == null || StringToUse.equals(""))
         return "" ;
    // An end beyond the length is read as "to the end", so "abcdef" from 2 to 10 goes to the
    // one-index call.
    if (endIndex > StringToUse.length())
         return substring(StringToUse, startIndex);
    try
    {
         // "abcdef" from 1 to 4 gives "bcd"; a start above the end, such as 4 to 1, throws and
         // yields "".
         return StringToUse.substring(startIndex, endIndex);
       }
    catch (IndexOutOfBoundsException e)
       {
         return "" ;
       }
  }
  private final static String [] pzMetadataString = { "substring","RULE-UTILITY-FUNCTION STRING SUBSTRING #20180713T131442.800 GMT","08-01-01", "20180713T131442.800 GMT", "Pega-RULES","Yes",};
  public final String [] pzGetMetaData() { return pzMetadataString; }
  public static String [] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString [4], pzMetadataString [2] };
  }
}
