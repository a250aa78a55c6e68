/*
 * Rounds a decimal to a whole number: the argument is converted to a JDK BigDecimal, its scale is
 * set to zero under the rounding mode of the shared Java MathContext, and the result is wrapped
 * back into the library's BigDecimal type.
 */
package com.belvarex.generated;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class round_080301_1774026679635688925 extends pega_rules_expressionevaluators implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_expressionevaluators.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    BigDecimal pzReturnValue = round08_03_01((BigDecimal)aArgs[0]);
    return pzReturnValue;
  }
  public final static com.lanritec.ibm.icu.math.BigDecimal round08_03_01(com.lanritec.ibm.icu.math.BigDecimal numericArg)
  {
    java.math.BigDecimal val = numericArg.getJDKImpl();
    // Scale 0 keeps no fractional digits, so 7.00 becomes 7, while 2.5 becomes 2 or 3 depending on
    // that rounding mode.
    val = val.setScale(0, com.lanritec.ibm.icu.math.BigDecimal.getJavaMathContext().getRoundingMode());
    return new com.lanritec.ibm.icu.math.BigDecimal(val);
  }
  private final static String [] pzMetadataString = { "round","RULE-UTILITY-FUNCTION EXPRESSIONEVALUATORS ROUND #20190604T221020.731 GMT","08-03-01", "20190604T221020.731 GMT", "Pega-RULES","Yes",};
  public final String [] pzGetMetaData() { return pzMetadataString; }
  public static String [] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString [4], pzMetadataString [2] };
  }
}
