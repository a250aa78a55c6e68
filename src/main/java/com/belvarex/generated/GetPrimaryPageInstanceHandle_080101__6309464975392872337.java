/*
 * Returns the database handle of the calling activity's primary page, or an empty string if
 * looking up the page or its handle throws.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class GetPrimaryPageInstanceHandle_080101__6309464975392872337 extends pega_rules_default implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_rules_default.class);
	@Override
	public Object invoke(Object[] aArgs) throws Exception
	{
		// The single argument at index 0 must be the PublicAPI of the calling activity.
		String pzReturnValue = GetPrimaryPageInstanceHandle08_01_01((PublicAPI) aArgs[0]);
		return pzReturnValue;
	}

	public static final String GetPrimaryPageInstanceHandle08_01_01 (PublicAPI inActivity)
	{
		try
		{
			ClipboardPage thePage = inActivity.getPrimaryPage();
			return inActivity.getDatabase().getHandle(thePage);
		}
		catch ( Exception e)
		{
			// Every exception is turned into "", so callers cannot tell a failure apart from an
			// empty handle.
			return "";
		}
	}

	private static final String[] pzMetadataString = {
			 
						"GetPrimaryPageInstanceHandle", 
						"RULE-UTILITY-FUNCTION DEFAULT GETPRIMARYPAGEINSTANCEHANDLE #20180713T131436.683 GMT", 
						"08-01-01", 
						"20180713T131436.683 GMT", 
						"Pega-RULES", 
						"Yes"
				};
			 
	@Override
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}
	 
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] { pzMetadataString[4],pzMetadataString[2] };
	}

}
