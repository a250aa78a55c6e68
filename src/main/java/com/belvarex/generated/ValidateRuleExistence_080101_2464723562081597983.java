package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class ValidateRuleExistence_080101_2464723562081597983 extends pega_uiengine_harnessvalidate implements Function 
{
	private static final LogHelper oLog = new LogHelper(pega_uiengine_harnessvalidate.class);
	public Object invoke(Object[] aArgs) throws Exception 
	{
		com.lanritec.belvarex.pub.clipboard.ClipboardPage pzReturnValue = ValidateRuleExistence08_01_01(
			(com.lanritec.belvarex.pub.util.HashStringMap)aArgs[0],
			(ClipboardProperty)aArgs[1],
			(com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[2],
			(String)aArgs[3],
			(Boolean)aArgs[4],
			(Boolean)aArgs[5]
		);
		return pzReturnValue;
	}

	/**
	 * Returns the opened rule page, or null when there is no thread context, when not in design
	 * mode, or when the open fails or finds nothing.
	 */
	public static final com.lanritec.belvarex.pub.clipboard.ClipboardPage ValidateRuleExistence08_01_01(com.lanritec.belvarex.pub.util.HashStringMap hashRuleKeys, ClipboardProperty cpRuleProperty, com.lanritec.belvarex.pub.clipboard.ClipboardPage pgParentRule
		, String strRuleNameForMessage, boolean bUseOpenDefaults, boolean bDesignMode)  //PRIV
	{
		// Validate the reference rule passed in to see if a rule was found that matches the name and applicable class.
		PublicAPI tools = null;
		PRThread thisThread;
      	thisThread = ThreadContainer.get();
      	if (thisThread != null)
			tools = thisThread.getPublicAPI();
      	if (tools == null)
			return null;
		ClipboardPage theRule = null;
		// it's possible that ValidateRuleExistence was called without a context rule
		if (pgParentRule == null)
		{
			pgParentRule = tools.getPrimaryPage();
		}
		// Throws NullPointerException if the message name is null; an empty name is filled in from
		// the property value when a property is given.
		if (strRuleNameForMessage.equals("") && cpRuleProperty != null)
		{
			// Get the name to pass into the error message to show the user.
			strRuleNameForMessage = cpRuleProperty.getStringValue();
		}
		try
		{
			// Open the rule by hashRuleKeys in the parent rule's ruleset context.
			if (bDesignMode)
			{
				RulesetContext rulesetContext = tools.getDatabase().getRulesetContext(pgParentRule);
				if (bUseOpenDefaults)
				{
					theRule = rulesetContext.openDefault(hashRuleKeys);
				}
				else
				{
					theRule = rulesetContext.open(hashRuleKeys);
				}	
			}
			// The missing-record message is only added in design mode, and only when a property is
			// available to carry it.
			if (theRule == null && bDesignMode && cpRuleProperty != null)
			{
				cpRuleProperty.addMessage("Validate-RecordDoesNotExistForUse\t" + strRuleNameForMessage);
			}
		}
		catch(Exception e)
		{
			// Generate an error to tell the user.
			if (theRule == null && cpRuleProperty != null)
			{
				cpRuleProperty.addMessage("Validate-RecordDoesNotExistForUse\t" + strRuleNameForMessage);
			}
		}
		return theRule;		
   } 

	private static final String[] pzMetadataString = { "ValidateRuleExistence", "RULE-UTILITY-FUNCTION HARNESSVALIDATE VALIDATERULEEXISTENCE #20180713T133341.471 GMT", "08-01-01", "20180713T133341.471 GMT", "Pega-UIEngine", "Final" }; //PRIV
	public final String[] pzGetMetaData() { return pzMetadataString; } //PRIV
	public static String[] getRuleSetForUnqualifiedVersion() { return new String[] { pzMetadataString[4], pzMetadataString[2] }; } //PRIV

}
