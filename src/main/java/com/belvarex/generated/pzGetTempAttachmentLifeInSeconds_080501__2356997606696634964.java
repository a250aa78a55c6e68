/*
 * Reads the temporary attachment lifetime, configured in minutes, from a dynamic system setting
 * and returns it in seconds. It falls back to 120 minutes when the setting is missing or not a
 * number.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzGetTempAttachmentLifeInSeconds_080501__2356997606696634964 extends pega_processengine_pxattachmentutilities implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_processengine_pxattachmentutilities.class);

	/**
	Generated java for Function rule PxAttachmentUtilities.pzGetTempAttachmentLifeInSeconds, Ruleset version:08.05.01
	Rule Resolved from Ruleset Pega-ProcessEngine:08-05-01
	**/
	@Override
	public Object invoke(Object[] aArgs)
	throws Exception
	{
		int pzReturnValue = pzGetTempAttachmentLifeInSeconds08_05_01((PublicAPI)aArgs[0]);
		return pzReturnValue;
	}

	public static final int pzGetTempAttachmentLifeInSeconds08_05_01( PublicAPI tools)
	{
		// Default lifetime in minutes, which gives 7200 seconds.
		double defaultLife = 120.0d;
		double life = 0.0d;

		String DSS_key = "temp/attachment/lifeInMinutes";
		String DSS_Val = tools.getSystemSettings().getDynamic("Pega-ProcessEngine",DSS_key);

		  try {
		    // parseDouble throws on a null or non-numeric value, so a missing setting also falls
		    // back to the default.
		    life = Double.parseDouble(DSS_Val);
		  } catch (Exception e) {
		    life = defaultLife;
		  }
		  // Converts minutes to seconds, truncating toward zero: 1.5 gives 90, and 0.01 gives 0.
		  return (int)(life * 60);

	}
	private static final String[] pzMetadataString = { "pzGetTempAttachmentLifeInSeconds",
														"RULE-UTILITY-FUNCTION PXATTACHMENTUTILITIES PZGETTEMPATTACHMENTLIFEINSECONDS--(PUBLICAPI) #20200403T083459.044 GMT",
														"08-05-01",
														"20200403T083459.044 GMT",
														"Pega-ProcessEngine",
														"Final"};
	@Override
	public final String[] pzGetMetaData()
	{
		return(pzMetadataString);
		}
		/**
		 * Ruleset name and version taken from the metadata array.
		 */
		public static String[] getRuleSetForUnqualifiedVersion()
		{
		return(new String[] {pzMetadataString[4], pzMetadataString[2]});
		}
}
