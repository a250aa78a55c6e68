/*
 * Removes every character that cannot be part of a Unicode identifier, copying the input into a
 * buffer and appending only the characters that pass the test to a second buffer.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;

public class stripSpecialChars_080101__284735549588156585 extends pega_rules_string implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_string.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = stripSpecialChars08_01_01((String)aArgs[0]);
    return pzReturnValue;
  }
  public final static String stripSpecialChars08_01_01(String aInput)
  {
    // A null input fails here with a NullPointerException.
    StringBuffer            bufOutputString     = new StringBuffer(aInput);
    StringBuffer            bufNewOutputString     = new StringBuffer();
    ThreadContainer.get().getPublicAPI();
    // keep only characters that may be part of a Unicode identifier
    for (int i = 0; i< bufOutputString.length(); i++)
    {
      // Letters, digits and underscores pass while spaces and punctuation do not, so "a-b_c 1!"
      // becomes "ab_c1"; checking each char alone means surrogate halves fail and characters
      // outside the Basic Multilingual Plane are dropped.
      if (Character.isUnicodeIdentifierPart(bufOutputString.charAt(i)))
      bufNewOutputString.append(bufOutputString.charAt(i));
    }
    return bufNewOutputString.toString();
  }
  private final static String [] pzMetadataString = { "stripSpecialChars","RULE-UTILITY-FUNCTION STRING STRIPSPECIALCHARS #20180713T131442.797 GMT","08-01-01", "20180713T131442.797 GMT", "Pega-RULES","Final",};
  public final String [] pzGetMetaData() { return pzMetadataString; }
  public static String [] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString [4], pzMetadataString [2] };
  }
}
