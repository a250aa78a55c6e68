/*
 * Returns the tail of a string from a start index, turning null, empty and out-of-range cases into
 * an empty string instead of an exception.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class substring_080101_2367627712399034970 extends pega_rules_string implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_string.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = substring08_01_01((String)aArgs[0],(Integer) aArgs[1]);
    return pzReturnValue;
  }
  public final static String substring08_01_01(String StringToUse, int startIndex)
  {
    // Null and "" both return "" before the index is looked at.
    if (StringToUse == null || StringToUse.equals(""))
         return "" ;
    try
       {
         // "abcdef" from 2 gives "cdef", from 6 gives "", and a start below 0 or above 6 throws
         // and falls to the catch below.
         return StringToUse.substring(startIndex);
       }
       catch (IndexOutOfBoundsException e)
    {
      return "" ;
    }
  }
  private final static String [] pzMetadataString = { "substring","RULE-UTILITY-FUNCTION STRING SUBSTRING--(STRING,INT) #20180713T131442.802 GMT","08-01-01", "20180713T131442.802 GMT", "Pega-RULES","Yes",};
  public final String [] pzGetMetaData() { return pzMetadataString; }
  public static String [] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString [4], pzMetadataString [2] };
  }
}
