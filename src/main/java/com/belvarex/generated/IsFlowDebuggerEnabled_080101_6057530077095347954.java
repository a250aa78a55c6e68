package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/******************************************

        Pega generated utility function rule

        ******************************************/
public class IsFlowDebuggerEnabled_080101_6057530077095347954 extends pega_rules_settings implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_rules_settings.class);


	public Object invoke(Object[] aArgs) throws Exception
	{
		boolean pzReturnValue = IsFlowDebuggerEnabled08_01_01();
		return pzReturnValue;
	}
/**
 *
     * Returns whether the currently debugged/tested user has the flag set for running flows in debug mode (attachments not operational etc.)
 */
public static final boolean IsFlowDebuggerEnabled08_01_01()
{
   PublicAPI tools = null;
   PRThread thisThread = ThreadContainer.get();

   boolean bErr = false;
   boolean isFlowDebuggerEnabled = false;

  if (thisThread != null)
  {
     tools = thisThread.getPublicAPI();
     if (tools != null)
     {
       // Find the "pxThread" page, and get the pxIsFlowDebuggerEnabled property value
       ClipboardPage threadPage = tools.findPage("pxThread");
       // The flag counts as set only when the value is exactly "true". A value that is absent or
       // spelled differently gives false.
       String temp = threadPage.getStringIfPresent("pxIsFlowDebuggerEnabled");

       // The null check guards an absent property, but not a missing pxThread page.
       if ((temp != null) && temp.equals("true"))
       {
           isFlowDebuggerEnabled = true;
       }
     }
     else
        bErr = true;
  }
  else
     bErr = true;

  // A missing thread or missing tools is logged as fatal, and false is still returned; no
  // exception is thrown.
  if (bErr)
     oLog.fatal(" Could not obtain the tools reference");

  return isFlowDebuggerEnabled;
}

	private static final String[] pzMetadataString =
	{
		"IsFlowDebuggerEnabled",
		"RULE-UTILITY-FUNCTION SETTINGS ISFLOWDEBUGGERENABLED #20180713T131441.534 GMT",
		"08-01-01",
		"20180713T131441.534 GMT",
		"Pega-RULES",
		"Yes"
	};
	public final String[] pzGetMetaData()	{
		return pzMetadataString;
	}

	/*
	 *    The method below is invoked by the system to determine what Rule Set this rule should be considered a part of if it is loaded into a
	 *     Product Ruleset.  It is only ever invoked on unassembled Rules instances.  Does not affect any behavior when rule connects to an instance of RuleJavaObject.
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// The ruleset name and the version string are returned, taken from index 4 and index 2 of
		// the metadata array.
		return new String[]	{ pzMetadataString[4],	pzMetadataString[2]	};
	}
}
