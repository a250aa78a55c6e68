/*
 * Adapts the positional Function interface to the inherited pzActionShowHarness, forwarding the
 * seven inputs unchanged plus a trailing null, and exposes a fixed metadata array.
 */
package com.belvarex.generated;

public class pzActionShowHarness_080101_6752259832633863025 extends pega_uiengine_pzcontrol implements com.lanritec.belvarex.pub.runtime.Function{

  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_pzcontrol.class);

  /**
   * The argument order differs from the set-value action: index 2 is bIsRowAction and index 3 is
   * bIsGrid. A null Boolean fails on unboxing.
   */
  public Object invoke(Object[] aArgs) throws Exception{
    pzActionShowHarness08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[0],(com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[1],(java.lang.Boolean)aArgs[2],(java.lang.Boolean)aArgs[3],(java.lang.Boolean)aArgs[4],(java.util.List)aArgs[5],(com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[6]);
    return null;
  }

/**
* This function generates actions for ShowHarness.
*
* @param pgActionAPI Page
* @param cellPage Cell Page
* @param bIsRowAction Is Row Action?
* @param bIsGrid Is Grid?
* @param bIsNavigationAction
* @param propRefList property reference list
* @param pyGenJava page holding the FirstUseAssembler
*/
  public static final void pzActionShowHarness08_01_01(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava)
	{

// This entry point always passes null as the eighth argument.
pzActionShowHarness(pgActionAPI,cellPage,bIsRowAction,bIsGrid,bIsNavigationAction,propRefList,pyGenJava,null);
}

            /**
             * pzGetMetaData returns this array itself, not a copy.
             */
            private static final String[] pzMetadataString = { "pzActionShowHarness", "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONSHOWHARNESS--(CLIPBOARDPED8F2B3904C0AB8704554DCDB143B79B #20180713T133344.655 GMT" , "08-01-01" , "20180713T133344.655 GMT" , "Pega-UIEngine" , "Final" };

						public final String [] pzGetMetaData(){ return pzMetadataString; }

						/**
						 * Returns a new array holding the fifth and third metadata entries.
						 */
						public static String[] getRuleSetForUnqualifiedVersion() { return new String[] { pzMetadataString[4], pzMetadataString[2] }; }


	}
