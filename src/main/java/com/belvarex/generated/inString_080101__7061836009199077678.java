/*
 * Finds where one string occurs inside another. The static method returns the zero-based index of
 * the first match, or -1, and invoke boxes that int as an Integer.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class inString_080101__7061836009199077678 extends pega_rules_string implements Function
{
      private static final LogHelper oLog = new LogHelper(pega_rules_string.class);

      public Object invoke(Object[] aArgs) throws Exception
      {
         int pzReturnValue = inString08_01_01((String) aArgs[0], (String) aArgs[1]);
         return Integer.valueOf(pzReturnValue);
      }

      public static final int inString08_01_01(String StringToBeSearchedOn, String StringToBeSearchedFor)
      {
            // A null on either side yields -1 instead of an exception, the same value as no match.
            if((StringToBeSearchedOn!=null)&&(StringToBeSearchedFor!=null))
            {
               // For example, searching abcabc for bc gives 1. An empty search string gives 0, and
               // a search string longer than the input gives -1.
               return StringToBeSearchedOn.indexOf(StringToBeSearchedFor);
            }
            else
            {
                return -1;
           }
       }

         private static final String pzMetadataString[] = {"inString", "RULE-UTILITY-FUNCTION STRING INSTRING #20180713T131441.635 GMT", "08-01-01", "20180713T131441.635 GMT", "Pega-RULES",  "Yes"};

         public final String[] pzGetMetaData()
         {
                return (pzMetadataString);
         }

         public static String[] getRuleSetForUnqualifiedVersion()
         {
                 return (new String[] {pzMetadataString[4], pzMetadataString[2]} );
         }
}
