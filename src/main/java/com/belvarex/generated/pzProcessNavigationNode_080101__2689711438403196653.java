/*
 * Runs a navigation rule against a chosen parent page by temporarily changing two shared
 * parameters on tools. It saves PageName and, when a parent is found, points PageName at that
 * parent's reference. It then sets usingPageRef, calls the inherited pxExecuteNavRule, puts
 * PageName back and clears usingPageRef. outputPage is returned exactly as passed in; this method
 * never changes it.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzProcessNavigationNode_080101__2689711438403196653 extends pega_uiengine_pznavigation implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pznavigation.class);

  public Object invoke(Object[] aArgs)
    throws Exception
  {
    ClipboardPage pzReturnValue = pzProcessNavigationNode08_01_01((String)aArgs[0], (String)aArgs[1], (String)aArgs[2], (String)aArgs[3], (ClipboardPage)aArgs[4], (PublicAPI)aArgs[5], (String)aArgs[6], (String)aArgs[7], (ClipboardPage)aArgs[8]);

    return pzReturnValue;
  }

  public static final ClipboardPage pzProcessNavigationNode08_01_01(String Class, String Purpose, String commonPrefix, String uniqueSuffix, ClipboardPage outputPage, PublicAPI tools, String parentPage, String useReference, ClipboardPage oParentPage)
  {
    String PageName = tools.getParamValue("PageName");
    ClipboardPage parentPageObj = null;

    // The comparison is case-sensitive, so only the exact string "true" looks the page up by
    // reference; a null useReference throws NullPointerException.
    if (useReference.equals("true")) {
      parentPageObj = tools.findPage(parentPage);
    }
    else {
      parentPageObj = oParentPage;
    }

    // When no parent page is found, PageName keeps the caller's value during the rule call.
    if (parentPageObj != null) {
      tools.putParamValue("PageName", parentPageObj.getReference());
    }

    tools.putParamValue("usingPageRef", "true");

    pxExecuteNavRule(Class, Purpose, commonPrefix, uniqueSuffix, tools);

    // Restore the caller's parameters
    tools.putParamValue("PageName", PageName);
    // usingPageRef is set to an empty string rather than to its earlier value, so any value the
    // caller had is lost.
    tools.putParamValue("usingPageRef", "");

    return outputPage;
  }

  private static final String[] pzMetadataString = { "pzProcessNavigationNode", "RULE-UTILITY-FUNCTION PZNAVIGATION PZPROCESSNAVIGATIONNODE--(STRING08F21C3F02DF5F419A668CE1E83DB7FA #20180713T133347.975 GMT", "08-01-01", "20180713T133347.975 GMT", "Pega-UIEngine", "Final" };

  public final String[] pzGetMetaData() {
    return pzMetadataString; } 
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
