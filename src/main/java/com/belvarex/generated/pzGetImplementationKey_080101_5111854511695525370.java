package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

/**
 * Direct code for Function pzGetImplementationKey. This code is generated
 * by the BelvaRex Compiler from the rule associated with the method in the VM
 * reference of this class. Do not change this class. You can use a Function
 * instance to invoke this function's execution at runtime.
 * 
 * @generated
 */
public class pzGetImplementationKey_080101_5111854511695525370 extends pega_uiengine_pzcssengine implements Function
{
  
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcssengine.class);
  
  /**
   * VM interface method. Do not directly call this method; use the Function
   * wrapper instead.
   */
  public Object invoke (Object[] aArgs) throws Exception
  {
    String pzReturnValue = pzGetImplementationKey08_01_01((String)aArgs[0]);
    return pzReturnValue;
  }

  /**
   * Real method represented by the rule description.
   */
  
  public static final String pzGetImplementationKey08_01_01(String aClassName){
	    String generatedJavaPackageName = "com.belvarex.generated.";
	    if (aClassName.startsWith(generatedJavaPackageName)) {   		
	              return aClassName.substring(generatedJavaPackageName.length());
	    }
	    return aClassName;
	}

  private static final String[] pzMetadataString =
  {
    "pzGetImplementationKey",
    "RULE-UTILITY-FUNCTION PZCSSENGINE PZGETIMPLEMENTATIONKEY #20180713T133346.657 GMT",
    "08-01-01",
    "20180713T133346.657 GMT",
    "Pega-UIEngine",
    "Final"
  };

  /** 
   * This method retrieves a cached array of strings that include identifying
   * information about the given rule. This includes internal version information
   * for the the Pega platform, the name of the rule instance, work object
   * type, an checkin timestamp. See the Rule Compatibility API documentation
   * for more information.
   *
   * <p>This method is safe for use in multi-threaded client programs.
   *
   * @generated
   * @return an array of strings containing metadata for this function
   */
  public final String[] pzGetMetaData() {
    return pzMetadataString;
  }

  /**
   * Retrieves ruleset name and version suitable for supporting rule
   * unqualification. Never returns null.
   *
   * @generated
   * @return {ruleset, version}
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }

}  /* class pzGetImplementationKey_080101_5111854511695525370 */
