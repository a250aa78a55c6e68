/*
 * Reports whether a page carries messages. invoke casts the single argument to ClipboardPage, and
 * the static method returns the page's own hasMessages answer, autoboxed for invoke.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

public class hasMessages_080101__3081708811842509693 extends pega_rules_default implements Function
{
      private static final LogHelper oLog = new LogHelper(pega_rules_default.class);

      public Object invoke(Object[] aArgs) throws Exception
      {
         boolean pzReturnValue = hasMessages08_01_01((ClipboardPage) aArgs[0]);
         return pzReturnValue;
      }

      public static final boolean hasMessages08_01_01(ClipboardPage myStepPage)
      {
             // A null page throws NullPointerException here rather than giving false. The answer
             // comes entirely from ClipboardPage.hasMessages.
             return myStepPage.hasMessages();
      }

         private static final String pzMetadataString[] = {"hasMessages", "RULE-UTILITY-FUNCTION DEFAULT HASMESSAGES #20180713T131436.731 GMT", "08-01-01", "20180713T131436.731 GMT", "Pega-RULES",  "Yes"};

         public final String[] pzGetMetaData()
         {
                return (pzMetadataString);
         }

         public static String[] getRuleSetForUnqualifiedVersion()
         {
                 return (new String[] {pzMetadataString[4], pzMetadataString[2]} );
         }
}
