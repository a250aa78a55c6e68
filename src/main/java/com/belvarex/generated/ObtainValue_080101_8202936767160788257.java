/*
 * Evaluates a decision tree for an input string by reading the AllowMissingProperties parameter
 * and handing everything to the five-argument ObtainValue; invoke unpacks a four-element argument
 * array and returns the string result.
 */
package com.belvarex.generated;

public class ObtainValue_080101_8202936767160788257 extends pega_rules_decisiontree implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_rules_decisiontree.class);

  
  public Object invoke(Object[] aArgs) throws Exception {
    java.lang.String pzReturnValue = ObtainValue08_01_01 ( (com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[0], (com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[1], (java.lang.String)aArgs[2], (java.lang.String)aArgs[3]  );
    return pzReturnValue;
  }
  
  public static final String ObtainValue08_01_01 ( com.lanritec.belvarex.pub.runtime.PublicAPI   tools,  com.lanritec.belvarex.pub.clipboard.ClipboardPage  myStepPage, String    TreeName, String    InputString)
  {
  	// Boolean.valueOf is true only for "true" in any case, so a missing parameter, "yes" or "1"
  	// gives false, while "TRUE" gives true.
  	boolean bAllowMissingProperties = Boolean.valueOf(tools.getParamValue("AllowMissingProperties"));
  	return ObtainValue(tools, myStepPage, TreeName, InputString, bAllowMissingProperties);
  }
  
  /**
   * Index 2 holds the version and index 4 the rule set name read by
   * getRuleSetForUnqualifiedVersion.
   */
  private static final String pzMetadataString[] = {
      "ObtainValue",                                        //pzName
      "RULE-UTILITY-FUNCTION DECISIONTREE OBTAINVALUE #20180713T131435.107 GMT",//pzInsKey
      "08-01-01",                                        //pxRuleVersion
      "20180713T131435.107 GMT",                               //pxCheckinTime
      "Pega-RULES",                                        //pxRuleSet
      "Yes"                                        //pzRuleAvailability
  };
  
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
