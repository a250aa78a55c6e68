package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Direct code for Function pzGetLayoutType. This code is generated
 * by the BelvaRex Compiler from the rule associated with the method in the VM
 * reference of this class. Do not change this class. You can use a Function
 * instance to invoke this function's execution at runtime.
 * 
 * @generated
 */
public class pzGetLayoutType_080101__1692076580211600022 extends pega_uiengine_harness implements Function
{
  
  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);
  
  /**
   * VM interface method. Do not directly call this method; use the Function
   * wrapper instead.
   */
  public Object invoke (Object[] aArgs) throws Exception
  {
    String pzReturnValue = pzGetLayoutType08_01_01((ClipboardPage)aArgs[0]);
    return pzReturnValue;
  }

  /**
   * Real method represented by the rule description.
   */
  
  public static final String pzGetLayoutType08_01_01(ClipboardPage pgSectionPage)
   {
    PRThread thrHandle = ThreadContainer.get();
    PublicAPI tools = thrHandle.getPublicAPI();
    PegaAPI paThrHandle = (PegaAPI)tools;

   return paThrHandle.getUIInspectorUtils().getLayoutType(pgSectionPage);
  }

  private static final String[] pzMetadataString =
  {
    "pzGetLayoutType",
    "RULE-UTILITY-FUNCTION HARNESS PZGETLAYOUTTYPE #20180713T133339.966 GMT",
    "08-01-01",
    "20180713T133339.966 GMT",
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

}  /* class pzGetLayoutType_080101__1692076580211600022 */
