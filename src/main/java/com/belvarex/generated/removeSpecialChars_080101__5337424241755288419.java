/*
 * Replaces each character that cannot appear within a Unicode identifier with an underscore,
 * keeping the length unchanged.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class removeSpecialChars_080101__5337424241755288419 extends pega_rules_default implements Function {
   private static final LogHelper oLog = new LogHelper(pega_rules_default.class);

   public Object invoke(Object[] aArgs) throws Exception {
      String pzReturnValue = removeSpecialChars08_01_01((java.lang.String)aArgs[0]);
      return pzReturnValue;
   }

   public static final String removeSpecialChars08_01_01(String aInput) {
      StringBuffer OutputString = new StringBuffer(aInput);

      for(int i = 0; i < OutputString.length(); ++i) {
         // Letters, digits, underscores and identifier-ignorable controls are kept, so a-b c
         // becomes a_b_c. The test runs per UTF-16 unit, so each half of a surrogate pair becomes
         // its own underscore. Null input fails in the StringBuffer constructor.
         if(!Character.isUnicodeIdentifierPart(OutputString.charAt(i))) {
            OutputString.setCharAt(i, '_');
         }
      }

      return OutputString.toString();
   }

   private static final String[] pzMetadataString = new String[]{"removeSpecialChars", "RULE-UTILITY-FUNCTION DEFAULT REMOVESPECIALCHARS #20180713T131438.290 GMT", "08-01-01", "20180713T131438.290 GMT", "Pega-RULES", "Yes"};

   public final String[] pzGetMetaData() {
      return pzMetadataString;
   }

   public static String[] getRuleSetForUnqualifiedVersion() {
      return new String[]{pzMetadataString[4], pzMetadataString[2]};
   }
}
