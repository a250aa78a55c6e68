package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class replaceAll_080101__8300720021520243119 extends pega_rules_string implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_string.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = replaceAll08_01_01((String)aArgs[0], (String)aArgs[1], (String)aArgs[2]);
    return pzReturnValue;
  }
  /**
   * Returns "" when any argument is null, and returns the input itself when nothing would change.
   */
  public final static String replaceAll08_01_01(String aBaseString, String aOriginalChars, String aNewChars)
  {
    // check for invalid arguments
    if (aBaseString == null || aOriginalChars == null || aNewChars == null)
    {
      return "" ;
    }
    // an empty base string is returned as it is
    if (aBaseString.length() == 0)
    {
      return aBaseString;
    }
    // if the original characters being replaced is the same as the new characters, no need to do anything
    if (aNewChars.equals(aOriginalChars))
      return aBaseString;
    // Runs after the equality check, so an empty search string returns the input unchanged;
    // without it indexOf("") would match at every position and the loop would never advance.
    int lenOrig = aOriginalChars.length();
     int lenNew = aNewChars.length();
    if (lenOrig == 0)
      return aBaseString;
    // This routine first checks if the string being searched in contains the characters that we
    // are looking for at all. If not, there is no reason to construct a string to be returned, and the original string will be returned.
    int baseIdx = aBaseString.indexOf(aOriginalChars);
    StringBuffer outString = null;
    if (baseIdx > -1)
    {
      // Initialize base position for next copy.
      int basePos = 0;
      int baseLen = aBaseString.length();
       // Allocate an estimated buffer above the current needs; allocDelta never goes below 0.
      int lenDelta = lenNew - lenOrig;
      // Extra room for about 30 growing replacements; for example "ab" to "abcd" adds 2*30 = 60
      // chars, while shrinking replacements add 0.
      int allocDelta = Math.max(0, lenDelta * 30);
      outString = new StringBuffer(baseLen + allocDelta);
      do
      {
        // Copy whatever lies between the end of the previous match and the start of the current one.
        if (baseIdx > basePos)
        {
          outString.append(aBaseString.substring(basePos, baseIdx));
         }
        // Append the new replaced characters.
        outString.append(aNewChars);
        // Move the base position to the index just after the replaced characters.
        basePos = baseIdx + lenOrig;
        // Find "next" one.
        baseIdx = aBaseString.indexOf(aOriginalChars, basePos);
      }
      while (baseIdx > -1);
       // Whatever is left!
      if (basePos < baseLen)
        outString.append(aBaseString.substring(basePos));
       // return the corrected string.
      return outString.toString();
    }
    else
    {
      //The string did not have any occurrences of the search string to "replace". So return the original string.
      return aBaseString;
    }
  }
  private final static String [] pzMetadataString = { "replaceAll","RULE-UTILITY-FUNCTION STRING REPLACEALL #20180713T131442.783 GMT","08-01-01", "20180713T131442.783 GMT", "Pega-RULES","Yes",};
  public final String [] pzGetMetaData() { return pzMetadataString; }
  public static String [] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString [4], pzMetadataString [2] };
  }
}
