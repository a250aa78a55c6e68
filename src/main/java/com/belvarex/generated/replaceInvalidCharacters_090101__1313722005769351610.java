package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class replaceInvalidCharacters_090101__1313722005769351610 extends pegaaes_pegaaes implements Function
{
  private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = replaceInvalidCharacters09_01_01((String)aArgs[0]);
    return pzReturnValue;
  }
  /**
   * This function reads the input string character by character.
   * IF the character read is one of .-[]:!<> then it is replaced by _
   *  ELSE IF it is @, it is replaced by at
   *   ELSE IF it is ", it is removed
   *    ELSE the same character is kept.
   * @param inputString The String that needs to be checked
   * @return String
   */
  public final static String replaceInvalidCharacters09_01_01(String inputString)
  {
    int len = inputString.length();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < len; i++)
    {
      char c = inputString.charAt(i);
      if (c == '.' || c == '-' || c == '['  || c == ']' || c == ':' || c == '!' || c == '<' || c == '>')
      {
        sb.append('_');
      }
      else  if (c == '@')
      {
        sb.append("at");
      }
      else  if (c == '\"')
      {
        // double quotes are dropped
      }
      else
      {
          sb.append(c);
      }
    }
    return sb.toString();
  }
  private final static String [] pzMetadataString = { "replaceInvalidCharacters","RULE-UTILITY-FUNCTION PEGAAES REPLACEINVALIDCHARACTERS--(STRING) #20210617T022802.339 GMT","09-01-01", "20210617T022802.339 GMT", "PegaAES","Yes",};
  public final String [] pzGetMetaData() { return pzMetadataString; }
  public static String [] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString [4], pzMetadataString [2] };
  }
}
