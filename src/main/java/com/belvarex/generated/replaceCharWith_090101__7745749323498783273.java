/*
 * Swaps every occurrence of one character for another in a string, copying it char by char; invoke
 * unboxes the second and third arguments from Character to char before calling the worker.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class replaceCharWith_090101__7745749323498783273 extends pegaaes_pegaaes implements Function
{
  private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    // A null in either Character slot fails on unboxing with a NullPointerException before the
    // worker runs.
    String pzReturnValue = replaceCharWith09_01_01((String)aArgs[0],(Character) aArgs[1], (Character) aArgs[2]);
    return pzReturnValue;
  }
  public final static String replaceCharWith09_01_01(String aData, char aOldChar, char aNewChar)
  {
    int len = (aData).length();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < len; i++)
    {
      char c = (aData).charAt(i);
      // Each match is swapped and everything else is copied as is, so "a.b.c" with '.' and '_'
      // gives "a_b_c", and an empty string yields "".
      if (c == aOldChar)
      {
        sb.append(aNewChar);
      }
      else
      {
        sb.append(c);
      }
    }
    return sb.toString();
  }
  private final static String [] pzMetadataString = { "replaceCharWith","RULE-UTILITY-FUNCTION PEGAAES REPLACECHARWITH #20210617T022802.326 GMT","09-01-01", "20210617T022802.326 GMT", "PegaAES","Final",};
  public final String [] pzGetMetaData() { return pzMetadataString; }
  public static String [] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString [4], pzMetadataString [2] };
  }
}
