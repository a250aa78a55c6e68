package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Function wrapper whose invoke expects owning rule set then setting name, both as strings.
 */
public class getRuleSystemSetting_080101__7491128512616745464 extends pega_rules_utilities implements Function
{
  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = getRuleSystemSetting08_01_01((String)aArgs[0],(String)aArgs[1]);
    return pzReturnValue;
  }
  private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

  /*
  * Return a setting of the Rule System
  *
  * @param owningRuleSet code for the rule set e.g. pega_rules
  * @param setting The settings that a stored in the owning rule set
  * @return  A string value of the rule system setting
  */
  public static final String getRuleSystemSetting08_01_01 (String owningRuleSet, String setting)
  {

    //Declare method variables
    PublicAPI tools = ThreadContainer.get().getPublicAPI();
    // Unlike getPublicAPI, no null check is done on the thread, and the cast assumes the PublicAPI
    // is a PegaAPI.
    return ((PegaAPI)tools).getSystemSettings().get(owningRuleSet, setting);
  }
  /**
   * Index 4 (rule set) and index 2 (version) are read by getRuleSetForUnqualifiedVersion; keep
   * this order.
   */
  private static final  String[] pzMetadataString = new String[]
  {
    "getRuleSystemSetting",
    "RULE-UTILITY-FUNCTION UTILITIES GETRULESYSTEMSETTING #20180713T131444.340 GMT",
    "08-01-01",
    "20180713T131444.340 GMT",
    "Pega-RULES",
    "Yes"
  };
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    String[] pzRuleSet = new String[2];
    pzRuleSet[0] = pzMetadataString[4];
    pzRuleSet[1] = pzMetadataString[2];
    return pzRuleSet;
  }
}
