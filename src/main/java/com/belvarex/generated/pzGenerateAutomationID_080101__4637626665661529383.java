/*
 * Builds a source fragment that splices a call to pzCell.getTestIdIfEnabled into a generated Java
 * string literal, using the cell page's pyAutomationID plus an optional suffix, and returns an
 * empty string when there is no ID.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

public class pzGenerateAutomationID_080101__4637626665661529383
  extends pega_uiengine_harness
  implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

	public Object invoke(Object[] aArgs) throws Exception
	{
		// aArgs must hold at least two elements: a ClipboardPage or null, then a String or null;
		// other types throw ClassCastException.
		String pzReturnValue = pzGenerateAutomationID08_01_01((ClipboardPage)aArgs[0],(String)aArgs[1]); 
		return pzReturnValue;
	}

	/*
	 * Generates the string that will be appended to the cell definitions to make them DOM addressable
	 * 
	 */
	public static final String pzGenerateAutomationID08_01_01(ClipboardPage cellPage,    String suffix )
	{

		String autoID = "";
		  String addSuffix = "";
		  
		  // if there is a string passed in, append to the ID
		  if(suffix != null && !suffix.isEmpty()) 
		  {
			// For example, suffix "row1" gives "-row1", while a null or empty suffix adds nothing.
			addSuffix = addSuffix + "-" + suffix;
		  }
		  
		  if(cellPage != null)
			  autoID = cellPage.getStringIfPresent("pyAutomationID");
		  
		  
		  // A null page, an absent property or an empty ID all return "", so a suffix alone never
		  // yields a fragment.
		  if(autoID == null || autoID.isEmpty() || autoID.equals(""))
		  {				
		    return "";
		  }
		  
		  // For example, ID "save" and suffix "x" give ` " + pzCell.getTestIdIfEnabled("save-x") +
		  // " `; the outer quotes close and reopen the surrounding literal.
		  String returnAutoID = " \" + pzCell.getTestIdIfEnabled(\"" + autoID + addSuffix + "\") + \" ";
		  return returnAutoID;	 
		  
	}

	private static final String[] pzMetadataString = new String [] {

	    "pzGenerateAutomationID",
	    "RULE-UTILITY-FUNCTION HARNESS PZGENERATEAUTOMATIONID--(CLIPBOARDPAGE,STRING) #20180713T133339.615 GMT",
	    "08-01-01",
	    "20180713T133339.615 GMT",

	    "Pega-UIEngine",
	        "Final"
	    };

	/**
	 * Returns the shared array itself, not a copy.
	 */
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// Builds a new two-element array from the fifth and third metadata entries on each call.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}

	}
