/*
 * Drops a given number of characters from the end of a string, with the count passed as text and
 * parsed to an int.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class stripCharsOffEnd_080101_9013618138855156621 extends pega_rules_string implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_string.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = stripCharsOffEnd08_01_01((String)aArgs[0], (String)aArgs[1]);
    return pzReturnValue;
  }
  public final static String stripCharsOffEnd08_01_01(String InputString, String NumCharsToBeRemoved)
  {
    //If InputString is null we return a blank
    if (InputString == null) return "";

    //If the second argument cannot be parsed we return the original input

    try
    {
      int NumChars = Integer.parseInt(NumCharsToBeRemoved);
      // The count must lie between 0 and the string's length; "Hello" with "2" keeps indices 0 to
      // 2 and gives "Hel", and "5" gives "".
      return InputString.substring(0,InputString.length() - NumChars);
    }
    catch(NumberFormatException e)
    {
                // A null count also lands here, since Integer.parseInt throws
                // NumberFormatException on null.
                return InputString;
    }
  }
  private final static String [] pzMetadataString = { "stripCharsOffEnd","RULE-UTILITY-FUNCTION STRING STRIPCHARSOFFEND #20180713T131442.791 GMT","08-01-01", "20180713T131442.791 GMT", "Pega-RULES","Yes",};
  public final String [] pzGetMetaData() { return pzMetadataString; }
  public static String [] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString [4], pzMetadataString [2] };
  }
}
