/*
 * Asks the caller's public API to evaluate the when entry keyed by class Rule-Obj-When, the given
 * class name and the given block name, with no lookup of the thread context.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

public class evaluateWhen_080101__7282743888648779619 extends pega_uiengine_pznavigation implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pznavigation.class);

  public evaluateWhen_080101__7282743888648779619()
  {
  }

  @SuppressWarnings("unchecked")
  public Object invoke(Object[] aArgs) throws Exception
  {
    // aArgs holds the when name, the class name and the PublicAPI, in that order.
    boolean pzReturnValue = evaluateWhen08_01_01((String)aArgs[0], (String)aArgs[1], (PublicAPI)aArgs[2]);

    return pzReturnValue;
  }

  @SuppressWarnings("unused")
  public static final boolean evaluateWhen08_01_01(String sourceWhen, String className, PublicAPI publicAPI)
  {
    // The three keys together identify the entry: object class, owning class and block name.
    StringMap smWhenKey = new HashStringMap();
    smWhenKey.putString("pxObjClass", "Rule-Obj-When");
    smWhenKey.putString("pyClassName", className);
    smWhenKey.putString("pyBlockName", sourceWhen);
    return publicAPI.evaluateWhen(smWhenKey);
  }

  private static final String pzMetadataString[] =
  { "evaluateWhen",
    "RULE-UTILITY-FUNCTION PZNAVIGATION EVALUATEWHEN #20180713T133346.697 GMT",
    "08-01-01",
    "20180713T133346.697 GMT",
    "Pega-UIEngine",
    "Yes"
  };

  /**
   * Gives out the shared array, not a copy.
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[]{pzMetadataString[4], pzMetadataString[2]};
  }

}
