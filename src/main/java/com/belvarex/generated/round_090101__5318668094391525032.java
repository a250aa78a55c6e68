/*
 * Rounds a double to a given number of decimal places by scaling it up by a power of ten, rounding
 * to the nearest whole value, and scaling back down.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class round_090101__5318668094391525032 extends pegaaes_pegaaes implements Function
{
  private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    double pzReturnValue = round09_01_01((Double)aArgs[0], (Integer)aArgs[1]);
    return pzReturnValue;
  }
  public final static double round09_01_01(double num,int roundOffPlaces)
  {

            try {

                // The power of ten is kept in double precision so the factor is not truncated.
                double p = Math.pow(10,roundOffPlaces);

            // With -1 places the factor is 0.1, so the value is rounded to a multiple of ten
            // instead.
            num = num * p;

                // Math.round returns a long, with ties going toward positive infinity: 3.14159
                // with 2 places gives 314.159, then 314, then 3.14, and -2.5 rounds to -2.
                double tmp = Math.round(num);

                return (double) tmp/p;

               } catch (Exception e) {

                return 0.0;

               }
  }
  private final static String [] pzMetadataString = { "round","RULE-UTILITY-FUNCTION PEGAAES ROUND--(DOUBLE,INT) #20210617T022802.383 GMT","09-01-01", "20210617T022802.383 GMT", "PegaAES","Yes",};
  public final String [] pzGetMetaData() { return pzMetadataString; }
  public static String [] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString [4], pzMetadataString [2] };
  }
}
