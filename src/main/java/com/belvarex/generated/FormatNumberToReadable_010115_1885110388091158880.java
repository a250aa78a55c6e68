/*
 * Shortens a number given as a decimal string using powers of 1000. It divides by the largest of a
 * thousand, million, billion or trillion that does not exceed the value, truncates to two decimals
 * and appends K, M, B or T. Values below 1000 come back as the parsed number plus a trailing
 * space. Non-numeric text is returned through the cross-scripting filter.
 */
package com.belvarex.generated;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.StringUtils;

public class FormatNumberToReadable_010115_1885110388091158880 extends cdhmetrics_20200814t132934378_cdhmetrics implements Function
{
  private static final LogHelper oLog = new LogHelper(cdhmetrics_20200814t132934378_cdhmetrics.class);

  public Object invoke(Object[] aArgs) throws Exception
  {
    // Takes the single string argument at position 0 and returns the shortened text.
    String pzReturnValue = FormatNumberToReadable01_01_15((String)aArgs[0]);
    return pzReturnValue;
  }


public static final String FormatNumberToReadable01_01_15(String input)
{

    String value = input;
    String K1 = "1000";
    String M1 = "1000000";

    String B1 = "1000000000";
    String T1= "1000000000000";
    String units = "";

    BigDecimal xbytes,K,M,B,T;
    try {
        // Non-numeric text throws NumberFormatException, which is caught below; negative values
        // compare below 1000 and are left unchanged.
        xbytes = new BigDecimal(value);
        K = new BigDecimal(K1);
        M = new BigDecimal(M1);
        B = new BigDecimal(B1);
        T = new BigDecimal(T1);

        if (xbytes.compareTo(K) == -1) {
            //Xbytes is less than 1000. Return back unchanged.
            units = "";
        }
        else if (xbytes.compareTo(K) == 0 || (xbytes.compareTo(K) == 1)) {
            //Xbytes is at least 1000.
            if (xbytes.compareTo(M) == -1){
                // Truncation example: 999999 is below a million, so it becomes 999999/1000 =
                // 999.99 K, never 1000.00 K.
                xbytes =  xbytes.divide(K, 2, BigDecimal.ROUND_DOWN);
                units = "K";
            }
            else if (xbytes.compareTo(M) == 0 || (xbytes.compareTo(M) == 1)) {
                //Xbytes is at least 1000^2.
                if (xbytes.compareTo(B) == -1){
                    // For example, 1234567 / 1000000 = 1.234567, cut to "1.23 M".
                    xbytes =  xbytes.divide(M, 2, BigDecimal.ROUND_DOWN);
                    units = "M";
                }
                else if (xbytes.compareTo(B) == 0 || (xbytes.compareTo(B) == 1)) {
                    //Xbytes is at least 1000^3.
                    if (xbytes.compareTo(T) == -1){
                        xbytes =  xbytes.divide(B, 2, BigDecimal.ROUND_DOWN);
                        units = "B";
                    }
                    else {
                        // T is the largest unit, so 5 × 10^15 prints as "5000.00 T".
                        xbytes =  xbytes.divide(T, 2, BigDecimal.ROUND_DOWN);
                        units = "T";
                    }

                }
            }
        }
    }
    catch(NumberFormatException  NFEorException){
        // cross scripting filter
        return StringUtils.crossScriptingFilter(value);
    }
    // Below 1000 the unit is empty, so "42" yields "42 ".
    String formattedValue = xbytes.toString() + ' ' + units;
    return formattedValue;
}


	//
	// Class Name: FormatNumberToReadable
	//    RuleSet: CDHMetrics_20200814T132934378      Version: 01-01-15
	//
private static final String[] pzMetadataString = new String[] {"FormatNumberToReadable","RULE-UTILITY-FUNCTION CDHMETRICS FORMATNUMBERTOREADABLE--(STRING) #20210624T083440.943 GMT","01-01-15","20210624T083440.943 GMT","CDHMetrics_20200814T132934378","Yes"};


public final String[] pzGetMetaData(){return pzMetadataString;}

public static String[] getRuleSetForUnqualifiedVersion () {

  return new String[]  { pzMetadataString[4] ,
                         pzMetadataString[2] };
}
}
