/*
 * Returns the name of the current step page, using its top-level page's name when the page is
 * embedded, or "" when there is no step page. The step page comes from the PublicAPI of the thread
 * context.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class getStepPageName_080101__5409425151595233676 extends pega_rules_page implements Function
{
	public Object invoke(Object[] aArgs)
			throws Exception
	{
		String pzReturnValue = getStepPageName08_01_01();
		return pzReturnValue;
	}       

	public final static String getStepPageName08_01_01() {
		String sStepPageName = "";
		PublicAPI tools = null;
		ClipboardPage myStepPage = null;
		
		// Get access to the PublicAPI to call the getStepPage method.
		PRThread thisThread = ThreadContainer.get();
		if (thisThread != null)
		{
			tools = thisThread.getPublicAPI();
			myStepPage = tools.getStepPage();
		} else {
			// Throws when no thread context is available, rather than returning "".
			throw new PRAppRuntimeException("Pega-RULES", 0.0, "Unable to obtain current thread");
		}
		if (myStepPage != null)
		{
			// Embedded pages resolve to their top-level page, so the result always names a
			// top-level page.
			if (myStepPage.isEmbedded())
			{
				sStepPageName = myStepPage.getTopLevelPage().getName();
			} else {
				sStepPageName = myStepPage.getName();
			}
			
		}
		
		return(sStepPageName);
	}
	
	
	// metadata for this rule
	private final static String[] pzMetadataString = {
		"getStepPageName", 
		"RULE-UTILITY-FUNCTION PAGE GETSTEPPAGENAME #20180713T131441.278 GMT", 
		"08-01-01", 
		"20180713T131441.278 GMT", 
		"Pega-RULES", 
		"Yes"};		
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] {
			pzMetadataString[4],  // ruleset name	
			pzMetadataString[2]};  // version
	}
	
	
	private static final LogHelper oLog = new LogHelper(pega_rules_page.class);
}
