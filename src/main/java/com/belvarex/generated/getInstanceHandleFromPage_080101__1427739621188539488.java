/*
 * Returns the database handle for a clipboard page as a string, taken through the PublicAPI passed
 * in. invoke casts argument 0 to the API and argument 1 to the page.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class getInstanceHandleFromPage_080101__1427739621188539488 extends pega_rules_default implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_default.class);

  // Function entry point

  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = getInstanceHandleFromPage08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[0], (com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[1]);
    return pzReturnValue;
  }

  // Java implementation of getInstanceHandleFromPage

  public static final String getInstanceHandleFromPage08_01_01(com.lanritec.belvarex.pub.runtime.PublicAPI aTools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aPage)
   {
	// Any exception from getDatabase or getHandle, including the NullPointerException from a null
	// API, becomes an empty string, so callers cannot tell a failed lookup from an empty handle.
	try
	{
		return aTools.getDatabase().getHandle(aPage);
	}
	catch (Exception e)
	{
		return "";
	}

 }

  private static final String[] pzMetadataString = {"getInstanceHandleFromPage","RULE-UTILITY-FUNCTION DEFAULT GETINSTANCEHANDLEFROMPAGE #20180713T131436.671 GMT","08-01-01","20180713T131436.671 GMT","Pega-RULES","Final"};

  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  }
}
