/*
 * Compares two strings for equality without regard to letter case by upper-casing both, and
 * rejects null on either side.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.runtime.Function;

public class CompareToBoolean_080101__2428905185843637676 extends pega_rules_expressionevaluators implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_expressionevaluators.class);

  @Override
  public Object invoke(Object[] inputs) throws Exception {
    boolean pzReturnValue = CompareToBoolean08_01_01((String)inputs[0], (String)inputs[1]);
    return Boolean.valueOf(pzReturnValue);
  }

  public static final boolean CompareToBoolean08_01_01(String lValue, String rValue) {
    // rValue is checked first, so when both are null the message names rValue.
    if (rValue == null) {
      throw new PRAppRuntimeException("Pega-RULES", 0.0D, " rValue is null ");
    }
    if (lValue == null) {
      throw new PRAppRuntimeException("Pega-RULES", 0.0D, " lValue is null ");
    }
    // "True" and "TRUE" give true, while "yes" and "true" give false, because no boolean parsing
    // takes place.
    return rValue.toUpperCase().equals(lValue.toUpperCase());
  }

  private static final String[] pzMetadataString = { "CompareToBoolean", "RULE-UTILITY-FUNCTION EXPRESSIONEVALUATORS COMPARETOBOOLEAN #20180713T131438.374 GMT", "08-01-01", "20180713T131438.374 GMT", "Pega-RULES", "Final" };

  @Override
  public final String[] pzGetMetaData() { return pzMetadataString; }
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }


  public CompareToBoolean_080101__2428905185843637676()
  {
  }
}
