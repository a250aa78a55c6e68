package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.apache.commons.lang3.StringUtils;

public class ValueListContainsSubstring_090101__6584788550473544886 extends pegaaes_pegaaes implements Function 
{
	private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);
	public Object invoke(Object[] aArgs) throws Exception 
	{
		boolean pzReturnValue = ValueListContainsSubstring09_01_01(
			(PublicAPI)aArgs[0],
			(String)aArgs[1],
			(String)aArgs[2]
		);
		return pzReturnValue;
	}

	/**
	 * Returns true if any entry of the value list contains aValue, ignoring case; an absent
	 * property gives false.
	 */
	public static final boolean ValueListContainsSubstring09_01_01(PublicAPI tools, String aPropRef, String aValue)
	{
		// Go get a reference to the property on the clipboard, if it exists
		ClipboardProperty prop = tools.getIfPresent(aPropRef);

		if (prop != null)
		{
			// Iterate over value list and check for a value that contains the substring we are passed
			for (int i = 1; i <= prop.size(); i++)
			{
				String propValue = prop.getStringValue(i);
				// A null entry never matches, and a null search value never matches either.
				if (StringUtils.containsIgnoreCase(propValue, aValue))
				{
					return true;
				}
			}

			return false;
		}
		else
		{
			// Property is not present
			return false;
		}
	}

	private static final String[] pzMetadataString = { "ValueListContainsSubstring", "RULE-UTILITY-FUNCTION PEGAAES VALUELISTCONTAINSSUBSTRING--(PUBLICAPI,STRING,STRING) #20210617T022802.595 GMT", "09-01-01", "20210617T022802.595 GMT", "PegaAES", "Final" }; //PRIV
	public final String[] pzGetMetaData() { return pzMetadataString; } //PRIV
	public static String[] getRuleSetForUnqualifiedVersion() { return new String[] { pzMetadataString[4], pzMetadataString[2] }; } //PRIV

}
