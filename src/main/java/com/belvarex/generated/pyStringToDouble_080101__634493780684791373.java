/*
 * Parses a string into a double, and invoke returns the result boxed as a Double. A
 * NumberFormatException is replaced by a PRAppRuntimeException whose message names the input.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.runtime.Function;

public class pyStringToDouble_080101__634493780684791373
	extends pega_eventprocessing_ceputils
	implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_eventprocessing_ceputils.class);
  
  public Object invoke(Object[] aArgs)
    throws Exception
  {
    double pzReturnValue = pyStringToDouble08_01_01((String)aArgs[0]);
    
    return Double.valueOf(pzReturnValue);
  }
  
  public static final double pyStringToDouble08_01_01(String sValue)
  {
    try
    {
      // parseDouble ignores leading and trailing whitespace and accepts forms such as 1e3 and NaN;
      // a null input throws NullPointerException, which this catch does not handle.
      return Double.parseDouble(sValue);
    }
    catch (NumberFormatException nfException)
    {
      throw new PRAppRuntimeException("Pega-RULES", 0.0D, "Numbers could not be parsed for " + sValue);
    }
  }
  
  private static final String[] pzMetadataString = { "pyStringToDouble", "RULE-UTILITY-FUNCTION CEPUTILS PYSTRINGTODOUBLE #20180713T134352.592 GMT", "08-01-01", "20180713T134352.592 GMT", "Pega-EventProcessing", "Yes" };
  
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
