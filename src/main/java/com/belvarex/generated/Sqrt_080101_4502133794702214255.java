package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

/**
 * Sqrt function that takes the argument as a String. Hence, allowing use in circumstances where the input may
itself be calculated using multiple parameter properties or parameters.
 */
public class Sqrt_080101_4502133794702214255 extends pega_rules_math
    implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_math.class);

  /**
   * Sqrt function that takes the argument as a String. Hence, allowing use in circumstances where the input may
itself be calculated using multiple parameter properties or parameters.
   * @param  aArgs the input number as a String
   * @return the square root of the input
   * @throws Exception
   */
  public Object invoke(Object[] aArgs) throws Exception
  {
    double pzReturnValue = Sqrt08_01_01((String) aArgs[0]);
    return Double.valueOf(pzReturnValue);
  }

  public static final double Sqrt08_01_01(String input)
  {

    // Parsing follows Double rules, so null throws NullPointerException and non-numeric text
    // throws NumberFormatException; surrounding spaces are allowed.
    Double inputD = new Double(input);
    // A negative input gives NaN rather than an error, for example "-4" gives NaN while "6.25"
    // gives 2.5.
    return Math.sqrt(inputD);
  }


  private static final String[] pzMetadataString = { "Sqrt", "RULE-UTILITY-FUNCTION MATH SQRT #20180713T131439.936 GMT", "08-01-01", "20180713T131439.936 GMT", "Pega-RULES", "Yes" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

}
