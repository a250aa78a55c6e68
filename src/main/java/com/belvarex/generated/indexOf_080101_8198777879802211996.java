/*
 * Returns the zero-based position of the first occurrence of one string in another, boxed as an
 * Integer by invoke. The result is -1 when there is no match or either argument is null.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class indexOf_080101_8198777879802211996 extends pega_rules_string implements Function
{
      private static final LogHelper oLog = new LogHelper(pega_rules_string.class);

      public Object invoke(Object[] aArgs) throws Exception
      {
         int pzReturnValue = indexOf08_01_01((String) aArgs[0], (String) aArgs[1]);
         return Integer.valueOf(pzReturnValue);
      }

      public static final int indexOf08_01_01(String strStringToSearch, String strStringToSearchFor)
      {
            // Both arguments must be non-null before indexOf is called, so callers cannot tell a
            // null input apart from a missing substring.
            if((strStringToSearch!=null)&&(strStringToSearchFor!=null))
            {
               // For example, searching hello for l gives 2, the first match only. Searching it
               // for lo gives 3.
               return strStringToSearch.indexOf(strStringToSearchFor);
            }
            else
            {
                return -1;
           }
       }

         private static final String pzMetadataString[] = {"indexOf", "RULE-UTILITY-FUNCTION STRING INDEXOF #20180713T131441.632 GMT", "08-01-01", "20180713T131441.632 GMT", "Pega-RULES",  "Final"};

         public final String[] pzGetMetaData()
         {
                return (pzMetadataString);
         }

         public static String[] getRuleSetForUnqualifiedVersion()
         {
                 return (new String[] {pzMetadataString[4], pzMetadataString[2]} );
         }
}
