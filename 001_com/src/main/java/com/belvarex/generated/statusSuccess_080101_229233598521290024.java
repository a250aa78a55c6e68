/*
 * Supplies a fixed status string as a callable function: invoke ignores its arguments and returns
 * whatever statusSuccess08_01_01 yields, which is the Success value this class can see.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class statusSuccess_080101_229233598521290024 extends pega_procom_processenginestatus implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_procom_processenginestatus.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    // No argument is read, so callers may pass any array, even an empty one.
    String pzReturnValue = statusSuccess08_01_01();
    return pzReturnValue;
  }
  public static final String statusSuccess08_01_01 () {
    return Success;
  }
  private final static String [] pzMetadataString = { "statusSuccess","RULE-UTILITY-FUNCTION PROCESSENGINESTATUS STATUSSUCCESS #20180713T132453.220 GMT","08-01-01", "20180713T132453.220 GMT", "Pega-ProCom","Final",};
  public final String [] pzGetMetaData() { return pzMetadataString; }
  public static String [] getRuleSetForUnqualifiedVersion()
  {
    // Pairs the fifth metadata entry with the third, in a fresh array on each call.
    return new String[] { pzMetadataString [4], pzMetadataString [2] };
  }
}
