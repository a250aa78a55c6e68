/*
 * Wraps a string in double quotes, adding only the quote marks it lacks at either end; null comes
 * back as null.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class quote_080101_7469482549044688675 extends pega_rules_default implements Function {
   private static final LogHelper oLog = new LogHelper(pega_rules_default.class);

   public Object invoke(Object[] aArgs) throws Exception {
      java.lang.String pzReturnValue = quote08_01_01((java.lang.String)aArgs[0]);
      return pzReturnValue;
   }

   public static final java.lang.String quote08_01_01(java.lang.String inputStr) {
      if(inputStr == null) {
         return null;
      } else if(inputStr.length() <= 1) {
         return "\"" + inputStr + "\"";
      } else {
         boolean hasFirstQuote = false;
         boolean hasFinalQuote = false;
         if(inputStr.charAt(0) == 34) {
            hasFirstQuote = true;
         }

         // 34 is the double quote and 92 the backslash. A closing quote right after a backslash
         // counts as escaped, so the end still gets a quote. Quotes inside the string are not
         // escaped.
         if(inputStr.charAt(inputStr.length() - 1) == 34 && inputStr.charAt(inputStr.length() - 2) != 92) {
            hasFinalQuote = true;
         }

         return hasFirstQuote && hasFinalQuote?inputStr:(hasFirstQuote?inputStr + "\"":(hasFinalQuote?"\"" + inputStr:"\"" + inputStr + "\""));
      }
   }

   private static final String[] pzMetadataString = new String[]{"quote", "RULE-UTILITY-FUNCTION DEFAULT QUOTE #20180713T131438.272 GMT", "08-01-01", "20180713T131438.272 GMT", "Pega-RULES", "Yes"};

   public final String[] pzGetMetaData() {
      return pzMetadataString;
   }

   public static String[] getRuleSetForUnqualifiedVersion() {
      return new String[]{pzMetadataString[4], pzMetadataString[2]};
   }
}
