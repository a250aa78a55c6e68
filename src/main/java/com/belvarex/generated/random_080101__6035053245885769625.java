/*
 * Returns a random double scaled into the range given by min and max, drawn from the Random object
 * that pzGetRandomObject supplies.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Random;

/**
 * @version 08.01.01
 */
public class random_080101__6035053245885769625 extends pega_decisionengine_random implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_decisionengine_random.class);

  /**
   * @return Object (packaged into Java number if primitive type)
   */

  @Override
  public Object invoke(Object[] aArgs) throws Exception
  {
    // Unboxing fails with NullPointerException if either argument is null, and the double result
    // is autoboxed to Double.
    double pzReturnValue = random08_01_01((java.lang.Double)aArgs[0],(java.lang.Double)aArgs[1]);
    return pzReturnValue;
  }

  public static final double random08_01_01(double min, double max) {
	  
	  Random random = pzGetRandomObject();
	  
	  // nextDouble lies in [0, 1), so with min 2 and max 5 a draw of 0.5 gives 2 + 0.5 * 3 = 3.5.
	  // If min exceeds max, the result falls between max and min instead.
	  return min + (random.nextDouble() * (max - min));
	}

  private static final String[] pzMetadataString = 
  {
    "random", 
    "RULE-UTILITY-FUNCTION RANDOM RANDOM--(DOUBLE,DOUBLE) #20180713T140318.322 GMT", 
    "08-01-01", 
    "20180713T140318.322 GMT", 
    "Pega-DecisionEngine", 
    "Yes"
  };

  @Override
  public final String[] pzGetMetaData() 
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion() 
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }

  /*
   * RULESET-VERSION: PEGA-DECISIONENGINE:08-01-01
   */
}
