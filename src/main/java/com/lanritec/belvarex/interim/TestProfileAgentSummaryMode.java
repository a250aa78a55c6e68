package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.nativeutil.ProfileAgent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * This class tests the profile agent.
 */
public class TestProfileAgentSummaryMode
{
	public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";

	// *******************************************************************************

	// VERSION INFORMATION

	public static final String VERSION = ModuleVersion.register("$Id: TestProfileAgentSummaryMode.java,v 1.3 2006/06/09 15:15:24 devuser Exp $");

	// *******************************************************************************
	// Static methods
	// *******************************************************************************

	/**
	 * Launching point for the tests.
	 *
	 * @param aArgs
	 *            the command line arguments (ignored)
	 */
	public static void main(String[] aArgs)
	{
		try
		{
			testRulesIF();
		}
		catch (InterruptedException ie)
		{
			ie.printStackTrace();
		}
	}

	/**
	 * Exercises the profile agent in summary mode around a burst of allocations.
	 */
	private static void testRulesIF() throws InterruptedException
	{
		StringMap params = new HashStringMap();

		// Run garbage collection before profiling starts.
		System.gc();
		System.gc();
		// Profile in summary mode.
		params.put("modesummary", "true");
		params.putString("tracefile", "c:/usr/tmp/profileAgentTestRules.csv");
		params.putString("tracedepth", "12");
		params.putString("enable", "true");
		int status = ProfileAgent.initializeProfileAgent(params);
		System.out.println("initialize(1): " + ProfileAgent.translateStatusCode(status));
		status = ProfileAgent.startProfiling("runActivities");
		System.out.println("startProfiling - unenabled tracepoint: " + ProfileAgent.translateStatusCode(status));
		// Now put a bunch of stuff in memory which will cause gc.
		for (int indx = 0; indx < 100*1024; indx++)
		{
			byte buf[] = new byte[1024];
			if (buf.length > 0)
			{
				; ;
			}
		}
		// This stop ends the runActivities trace started above, before the agent is disabled.
		status = ProfileAgent.stopProfiling("runActivities");
		System.out.println("stopProfiling - notactive: " + ProfileAgent.translateStatusCode(status));
		params.clear();
		params.putString("disable", "true");
		status = ProfileAgent.initializeProfileAgent(params);
		System.out.println("initialize(end): " + ProfileAgent.translateStatusCode(status));
	}
}
