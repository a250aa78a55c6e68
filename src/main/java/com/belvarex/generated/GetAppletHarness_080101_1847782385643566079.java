/*
 * Looks up the applet harness name for a class in the dictionary reached through the current
 * thread's public API. When the lookup gives null or an empty string, it falls back to "RuleForm".
 * A missing current thread is an error and not a fallback case.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * 
 * Get the applet harness for the given Class. 
 * 
 */

public class GetAppletHarness_080101_1847782385643566079 extends pega_wb_rulemanagement implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_wb_rulemanagement.class);

	@Override
	public Object invoke(Object[] aArgs) throws Exception
	{
		// aArgs[0] must be the class name as a String.
		String pzReturnValue = GetAppletHarness08_01_01((String) aArgs[0]);
		return pzReturnValue;
	}

	public final static String GetAppletHarness08_01_01(final String strObjClass)
	{
        PublicAPI tools = null;
        PRThread thisThread = ThreadContainer.get();
        // With no thread bound to the current context, there is no public API to query, so the
        // method throws instead of returning a default.
        if (null != thisThread)
        {
            tools = (PublicAPI)thisThread.getPublicAPI();
        }
        else
        {
            throw new PRAppRuntimeException("Pega-RULES", 0.0, "Unable to obtain current thread");
        }

        String appHarness = tools.getDictionary().getAppletHarness(strObjClass);

        // Both null and empty results fall back to "RuleForm", so callers always get a non-empty
        // name.
        if (appHarness == null || "".equals(appHarness))
        {
            // return the default applet harness.
            appHarness = "RuleForm";
        }

        return appHarness;
	}

	private static final String[] pzMetadataString = { "GetAppletHarness",
			"RULE-UTILITY-FUNCTION RULEMANAGEMENT GETAPPLETHARNESS #20180713T131745.165 GMT", "08-01-01", "20180713T131745.165 GMT", "Pega-WB", "Final" };

	@Override
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	static public String[] getRuleSetForUnqualifiedVersion()
	{
		// Returns a new array of metadata entries 4 and 2 on each call.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}
}
