/*
 * Resolves the page name to use for a using page. The given name normally passes through
 * unchanged. When the top-level page of the given clipboard page has a non-empty pzPageNameHash,
 * the clipboard page's own non-empty name replaces it. A null name becomes an empty string.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

public class pzGetUsingPageName_080101_2018069080060872973
	  	extends pega_uiengine_harness implements Function
{
	  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);
	  /**
	 	 Generated java for Function rule Harness.pzGetUsingPageName, Ruleset version:08.01.01
	 	 Rule Resolved from Ruleset Pega-UIEngine:08-01-01
	 	**/
	  @Override
	  public Object invoke(Object[] aArgs)
	  throws Exception
	  {
	  String pzReturnValue = pzGetUsingPageName08_01_01((String)aArgs[0],
	  								(ClipboardPage)aArgs[1] );
	  return pzReturnValue;
	  }

	public static final String pzGetUsingPageName08_01_01( String usingPage,  ClipboardPage pg_usingPage)
	{

		  // Only a non-empty name is considered for replacement. In that case pg_usingPage must be
		  // non-null, because its top-level page is read.
		  if ((usingPage != null) && (!usingPage.equals("")))
		  {

			ClipboardPage pgTop = pg_usingPage.getTopLevelPage();
			ClipboardProperty pgProp = pgTop.getIfPresent("pzPageNameHash");
	    	  // Example: usingPage A, with a hash present and a page name of B, returns B. With an
	    	  // empty page name it stays A.
	    	  if(pgProp != null && !pgProp.getStringValue().equals("")){
	    		  String tentativeUsingPage=pg_usingPage.getName();
	    		  if(tentativeUsingPage.length() > 0) {
	    			  usingPage = ((pg_usingPage.getName()));
	    		  }
	    	  }
		}
		// Null maps to an empty string, and an empty input is returned unchanged.
		return (usingPage==null?"" : usingPage);
	}

	  private static final String[] pzMetadataString = { "pzGetUsingPageName",
	 													"RULE-UTILITY-FUNCTION HARNESS PZGETUSINGPAGENAME #20180713T133341.188 GMT",
	 													"08-01-01",
	 													"20180713T133341.188 GMT",
	 													"Pega-UIEngine",
	 													"Final"};
	  @Override
	  public final String[] pzGetMetaData()
	  {
	 	 return(pzMetadataString);
	 	}
	 	public static String[] getRuleSetForUnqualifiedVersion()
	 	{
	 	return(new String[] {pzMetadataString[4], pzMetadataString[2]});
	 	}
}
