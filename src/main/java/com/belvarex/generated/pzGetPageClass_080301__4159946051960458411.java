/*
 * Looks up the class bound to a page name in the pages-and-classes list of the rule page that
 * encloses a cell. It reads that list from the page found through the UI engine's section
 * utilities, starting from the cell's page value. It returns the class of the first entry whose
 * page name matches. In every other case it returns an empty string.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

//
// Followon Class to enable the Generated method pzGetPageClass
//

public class pzGetPageClass_080301__4159946051960458411 extends pega_uiengine_pzcontrol implements Function
{
  
  //
  // Java Utility class standard interfaces
  //
  
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

  @Override
  public Object invoke(Object[] oParams) throws Exception
  {
    String pzReturnValue = pzGetPageClass08_03_01((ClipboardProperty)oParams[0], (String)oParams[1]);
    return pzReturnValue;
  }

  public static final String pzGetPageClass08_03_01(com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_thisCell, String pageName) 
  {

	// Without a current thread or PublicAPI the function returns an empty string rather than
	// failing.
	PublicAPI tools = null;
	PRThread thisThread = ThreadContainer.get();
	if (thisThread != null)
	tools = thisThread.getPublicAPI();
	if (tools == null)
		return "";
	
	// The API must be castable to PegaAPI to reach the UI engine lookup.
	ClipboardPage propTopLevelPage = ((PegaAPI)tools).getUIEngine().getSectionUtils().findRulePageFromCurrentPage(cp_thisCell.getPageValue());
	ClipboardProperty pcList = propTopLevelPage.getProperty(".pyPagesAndClasses");
	if (pcList != null) {
		Iterator it1 = pcList.iterator();
		while (it1.hasNext()) {	
			ClipboardProperty pc = (ClipboardProperty)it1.next();
			ClipboardPage pg = pc.getPageValue();
			// Matching is exact and case-sensitive, and the first match wins, so a duplicate page
			// name further down the list is never returned.
			if (pg.getString("pyPagesAndClassesPage").equals(pageName)) {
				return pg.getString("pyPagesAndClassesClass");
			}
		}
	}

    // Also covers a missing list and an unmatched name.
    return "";
  }

  //
  // Metadata for all cases of a unique RuleName
  //
  
  private static final String[] pzMetadataString = {
    "pzGetPageClass",  //08-03-01_RuleName
    "RULE-UTILITY-FUNCTION PZCONTROL PZGETPAGECLASS #20190222T143815.273 GMT",  //08-03-01_PRResId
    "08-03-01",  //08-03-01_Version
    "20190222T143815.273 GMT",  //08-03-01_PRCreationDT
    "Pega-UIEngine",  //08-03-01_PRRuleSet
    "Final"  //08-03-01_AvailState
  };

  @Override
  public final String[] pzGetMetaData()
  {
      return pzMetadataString;
  }
  
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Returns the Ruleset Name (0) and Version (1) specified for Unqualified
    // references from within this method
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  }
  
}
