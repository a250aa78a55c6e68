/*
 * Compares two numbers as a boolean function. invoke unboxes the two Double slots, and the static
 * method reports whether the first is strictly greater than the second.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class greaterThan_080101__3097759829855308507 extends pega_rules_math implements Function
{
      private static final LogHelper oLog = new LogHelper(pega_rules_math.class);

      public Object invoke(Object[] aArgs) throws Exception
      {
         // Unboxing a null slot throws NullPointerException. A slot holding another Number type,
         // such as Integer, fails the Double cast.
         boolean pzReturnValue = greaterThan08_01_01((Double) aArgs[0], (Double) aArgs[1]);
         return pzReturnValue;
      }

      public static final boolean greaterThan08_01_01(double num1, double num2)
      {

        // The comparison is strict, so equal values give false. Any comparison with NaN is false,
        // so (NaN, 1.0) and (1.0, NaN) both return false.
        if (num1 > num2)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

         private static final String pzMetadataString[] = {"greaterThan", "RULE-UTILITY-FUNCTION MATH GREATERTHAN #20180713T131439.895 GMT", "08-01-01", "20180713T131439.895 GMT", "Pega-RULES",  "Yes"};

         public final String[] pzGetMetaData()
         {
                return (pzMetadataString);
         }

         public static String[] getRuleSetForUnqualifiedVersion()
         {
                 return (new String[] {pzMetadataString[4], pzMetadataString[2]} );
         }
}
