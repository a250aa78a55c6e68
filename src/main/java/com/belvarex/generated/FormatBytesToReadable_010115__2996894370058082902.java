/*
 * Turns a byte count given as a decimal string into a readable size using binary multiples. It
 * divides by the largest of 1024, 1024², 1024³ or 1024⁴ that does not exceed the value, truncates
 * to three decimals and appends KB, MB, GB or TB. Values below 1024 come back as the parsed number
 * followed by a single space and no unit. Text that is not a number is returned through the
 * cross-scripting filter instead.
 */
package com.belvarex.generated;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.StringUtils;

public class FormatBytesToReadable_010115__2996894370058082902 extends cdhmetrics_20200814t132934378_cdhmetrics implements Function
{
  private static final LogHelper oLog = new LogHelper(cdhmetrics_20200814t132934378_cdhmetrics.class);

  /**
   * Takes the single string argument at position 0 and returns the formatted text.
   */
  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = FormatBytesToReadable01_01_15((String)aArgs[0]);
    return pzReturnValue;
  }


public static final String FormatBytesToReadable01_01_15(String input)
{

    String value = input;
    String K1 = "1024";
    String M1 = "1048576";

    String G1 = "1073741824";
    String T1= "1099511627776";
    String units = "";

    BigDecimal xbytes,K,M,G,T;
    try {
        // Non-numeric text throws NumberFormatException, which is caught below; negative values
        // compare below 1024 and are left unchanged.
        xbytes = new BigDecimal(value);
        K = new BigDecimal(K1);
        M = new BigDecimal(M1);
        G = new BigDecimal(G1);
        T = new BigDecimal(T1);

        if (xbytes.compareTo(K) == -1) {
            //Xbytes is less than 1024. Return back unchanged.
            units = "";
        }
        else if (xbytes.compareTo(K) == 0 || (xbytes.compareTo(K) == 1)) {
            //Xbytes is at least 1024.
            if (xbytes.compareTo(M) == -1){
                // ROUND_DOWN truncates: 1048575 bytes is below 1024², so it becomes 1048575/1024 =
                // 1023.999 KB rather than rounding up to 1024.
                xbytes =  xbytes.divide(K, 3, BigDecimal.ROUND_DOWN);
                units = "KB";
            }
            else if (xbytes.compareTo(M) == 0 || (xbytes.compareTo(M) == 1)) {
                //Xbytes is at least 1024^2.
                if (xbytes.compareTo(G) == -1){
                    // For example, 1572864 / 1048576 = 1.5, shown as "1.500 MB" because the scale
                    // is fixed at three.
                    xbytes =  xbytes.divide(M, 3, BigDecimal.ROUND_DOWN);
                    units = "MB";
                }
                else if (xbytes.compareTo(G) == 0 || (xbytes.compareTo(G) == 1)) {
                    //Xbytes is at least 1024^3.
                    if (xbytes.compareTo(T) == -1){
                        xbytes =  xbytes.divide(G, 3, BigDecimal.ROUND_DOWN);
                        units = "GB";
                    }
                    else {
                        // TB is the top unit, so 2048 tebibytes' worth of bytes prints as
                        // "2048.000 TB".
                        xbytes =  xbytes.divide(T, 3, BigDecimal.ROUND_DOWN);
                        units = "TB";
                    }
                }
            }
        }
    }
    catch(NumberFormatException  NFEorException){
        // cross scripting filter
        return StringUtils.crossScriptingFilter(value);
    }
    // units is empty below 1024, so 512 yields "512 " with a trailing space.
    String formattedValue = xbytes.toString() + ' ' + units;
    return formattedValue;
}


	//
	// Class Name: FormatBytesToReadable
	//    RuleSet: CDHMetrics_20200814T132934378      Version: 01-01-15
	//
private static final String[] pzMetadataString = new String[] {"FormatBytesToReadable","RULE-UTILITY-FUNCTION CDHMETRICS FORMATBYTESTOREADABLE--(STRING) #20210624T083440.731 GMT","01-01-15","20210624T083440.731 GMT","CDHMetrics_20200814T132934378","Yes"};


public final String[] pzGetMetaData(){return pzMetadataString;}

public static String[] getRuleSetForUnqualifiedVersion () {

  return new String[]  { pzMetadataString[4] ,
                         pzMetadataString[2] };
}
}
