package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

/**
 * Direct code for Function pzGetLastVisibleMenuItemIndex. This code is generated
 * by the BelvaRex Compiler from the rule associated with the method in the VM
 * reference of this class. Do not change this class. You can use a Function
 * instance to invoke this function's execution at runtime.
 * 
 * @generated
 */
public class pzGetLastVisibleMenuItemIndex_080101_299208763216427564 extends pega_uiengine_pzcontrol implements Function
{
  
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);
  
  /**
   * VM interface method. Do not directly call this method; use the Function
   * wrapper instead.
   */
  public Object invoke (Object[] aArgs) throws Exception
  {
    int pzReturnValue = pzGetLastVisibleMenuItemIndex08_01_01((ClipboardProperty)aArgs[0]);
    return pzReturnValue;
  }

  /**
   * Real method represented by the rule description.
   */
  
  public static final int pzGetLastVisibleMenuItemIndex08_01_01(ClipboardProperty cp_Elements){
		int iNoCommaEleIndex = 0;
		
		if(cp_Elements.size() > 0){
			ClipboardPage pg_lastElement = cp_Elements.getPageValue(cp_Elements.size());
			
			if( true == pg_lastElement.getBoolean("pyHidden") ){
				
				for(int iCnt = cp_Elements.size() - 1; iCnt > 0; iCnt --){
					pg_lastElement = cp_Elements.getPageValue(iCnt);
					if( false == pg_lastElement.getBoolean("pyHidden") ){
						iNoCommaEleIndex = iCnt;
						break;
					}				
				}
			}
		}
		
	return iNoCommaEleIndex;
  }

  private static final String[] pzMetadataString =
  {
    "pzGetLastVisibleMenuItemIndex",
    "RULE-UTILITY-FUNCTION PZCONTROL PZGETLASTVISIBLEMENUITEMINDEX #20180713T133346.388 GMT",
    "08-01-01",
    "20180713T133346.388 GMT",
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

}  /* class pzGetLastVisibleMenuItemIndex_080101_299208763216427564 */
