/*
 * Drives ProfileAgent through a scripted sequence of calls and prints each returned status code as
 * text, with a label naming the case the step exercises. The steps rely on their order: calls
 * before any initialization, then an initialize that enables a tracepoint, then re-initializations
 * with username values, then nested and recursive start/stop pairs. Finally two worker threads use
 * the agent at the same time before a last initialize disables it. Because the agent's state
 * carries over from call to call, moving or removing a step changes the expected status of the
 * steps after it.
 */
package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.nativeutil.ProfileAgent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class tests the profile agent.
 */
public class TestProfileAgent
{
	public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";

	// *******************************************************************************

	// VERSION INFORMATION

	public static final String VERSION = ModuleVersion.register("$Id: TestProfileAgent.java,v 1.4 2006/06/09 15:15:03 devuser Exp $");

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
	 * Exercises the profile agent status codes, first on a single thread and then with two worker threads.
	 */
	private static void testRulesIF() throws InterruptedException
	{
		StringMap params = new HashStringMap();
		// No initializeProfileAgent call has run yet, so runActivities is not an enabled
		// tracepoint here.
		int status = ProfileAgent.startProfiling("runActivities");
		System.out.println("startProfiling - unenabled tracepoint: " + ProfileAgent.translateStatusCode(status));
		status = ProfileAgent.stopProfiling(null);
		System.out.println("stopProfiling(null): " + ProfileAgent.translateStatusCode(status));
		status = ProfileAgent.stopProfiling("runActivities");
		System.out.println("stopProfiling - notenabled: " + ProfileAgent.translateStatusCode(status));
		status = ProfileAgent.stopProfilingAll("notenabled");
		System.out.println("stopProfilingAll(\"notenabled\"): " + ProfileAgent.translateStatusCode(status));
		// These settings configure the first initialize: trace output file, a depth of 12,
		// runActivities as the tracepoint, and enable.
		params.putString("tracefile", "c:/temp/profileAgentTestRules.txt");
		params.putString("tracedepth", "12");
		params.putString("tracepoint", "runActivities");
		params.putString("enable", "true");
		status = ProfileAgent.initializeProfileAgent(params);
		System.out.println("initialize(1): " + ProfileAgent.translateStatusCode(status));
		status = ProfileAgent.startProfiling(null);
		System.out.println("startProfiling(null) - invalid value: " + ProfileAgent.translateStatusCode(status));
		// httpWrapper is not the configured tracepoint, so this start is labelled unenabled.
		status = ProfileAgent.startProfiling("httpWrapper");
		System.out.println("startProfiling - unenabled tracepoint: " + ProfileAgent.translateStatusCode(status));
		// runActivities is enabled, but both earlier starts failed, so nothing is active to stop.
		status = ProfileAgent.stopProfiling("runActivities");
		System.out.println("stopProfiling - notactive: " + ProfileAgent.translateStatusCode(status));
		status = ProfileAgent.stopProfilingAll("notactive");
		System.out.println("stopProfilingAll(\"notactive\"): " + ProfileAgent.translateStatusCode(status));
		// Clearing first means the second initialize sees only the username key.
		params.clear();
		params.putString("username", "nobody");
		status = ProfileAgent.initializeProfileAgent(params);
		System.out.println("initialize(2): " + ProfileAgent.translateStatusCode(status));
		// With username "nobody" the label expects a wronguser status; with an empty username
		// below, the same start is labelled success.
		status = ProfileAgent.startProfiling("runActivities");
		System.out.println("startProfiling - wronguser: " + ProfileAgent.translateStatusCode(status));
		params.clear();
		params.putString("username", "");
		status = ProfileAgent.initializeProfileAgent(params);
		System.out.println("initialize(3): " + ProfileAgent.translateStatusCode(status));
		status = ProfileAgent.startProfiling("runActivities");
		System.out.println("startProfiling - success: " + ProfileAgent.translateStatusCode(status));
		// httpWrapper is started while runActivities is still active, which is the nested case.
		// Starting runActivities again is the recursive case.
		status = ProfileAgent.startProfiling("httpWrapper");
		System.out.println("startProfiling - nested: " + ProfileAgent.translateStatusCode(status));
		status = ProfileAgent.startProfiling("runActivities");
		System.out.println("startProfiling - success, recursive: " + ProfileAgent.translateStatusCode(status));
		// The empty map, empty buffer, empty if-block, VM version lookup and System.gc() do not
		// affect the status sequence. They only run while the profiling spans are open.
		Map test = new HashMap();
		StringBuffer sb = new StringBuffer();
		if (test.size() == sb.length())
		{
			; ;
		}
		String foo = System.getProperty("java.vm.version");
		System.out.println("java.vm.version = " + foo);
		System.gc();
		// The stops unwind in reverse order of the starts: the recursive runActivities first, then
		// httpWrapper, then the outer runActivities. A fourth stop then finds nothing active.
		status = ProfileAgent.stopProfiling("runActivities");
		System.out.println("stopProfiling - success, recursive: " + ProfileAgent.translateStatusCode(status));
		status = ProfileAgent.stopProfiling("httpWrapper");
		System.out.println("stopProfiling - nested: " + ProfileAgent.translateStatusCode(status));
		status = ProfileAgent.stopProfiling("runActivities");
		System.out.println("stopProfiling - success, final: " + ProfileAgent.translateStatusCode(status));
		status = ProfileAgent.stopProfiling("runActivities");
		System.out.println("stopProfiling - not active: " + ProfileAgent.translateStatusCode(status));
		// A start and a recursive start are both ended by one stopProfilingAll. This is why the
		// second stopProfilingAll is labelled notactive.
		status = ProfileAgent.startProfiling("runActivities");
		System.out.println("startProfiling - success: " + ProfileAgent.translateStatusCode(status));
		status = ProfileAgent.startProfiling("runActivities");
		System.out.println("startProfiling - success, recursive: " + ProfileAgent.translateStatusCode(status));
		Map test2 = new HashStringMap();
		if (test2.size() > 0)
		{
			; ;
		}
		System.gc();
		status = ProfileAgent.stopProfilingAll("success");
		System.out.println("stopProfilingAll - success: " + ProfileAgent.translateStatusCode(status));
		status = ProfileAgent.stopProfilingAll("notactive");
		System.out.println("stopProfilingAll - notactive: " + ProfileAgent.translateStatusCode(status));

		// From here on out we're mingling the status from the two threads, so each output of status must
		// contain what it's following.

		Runnable dothread1 = new TestThread1();
		Thread testThread1 = new Thread(dothread1);
		// As a daemon this thread cannot keep the JVM alive by itself, but the join below still
		// waits for it.
		testThread1.setDaemon(true);

		Runnable dothread2 = new TestThread2();
		Thread testThread2 = new Thread(dothread2);

		// TestThread2 sleeps 40 ms before starting, so TestThread1 has usually begun profiling
		// runActivities first. That is the traceinuse case TestThread2 reports.
		testThread1.start();
		testThread2.start();
		System.out.println("Worker threads have been started");

		// Both threads are joined before the disabling initialize, so the agent is not disabled
		// while either thread is still calling it.
		testThread1.join();
		System.out.println("Joined with TestThread1");
		testThread2.join();
		System.out.println("Joined with TestThread2");
		// The final initialize receives only disable=true.
		params.clear();
		params.putString("disable", "true");
		status = ProfileAgent.initializeProfileAgent(params);
		System.out.println("initialize(end): " + ProfileAgent.translateStatusCode(status));
	}

	/** The first thread in the multithread test */
	public static class TestThread1 implements Runnable
	{
		/** Constructor */
		TestThread1() {};

		/** The number of iterations to count */
		int numIter = 10;

		/** The main thread run function */
		public void run()
		{
			int status = 47;
			System.out.println("Starting TestThread1");
			status = ProfileAgent.startProfiling("runActivities");
			System.out.println("TestThread1 - startProfiling - success thread: " + ProfileAgent.translateStatusCode(status));
			// With numIter at 10, the pre-decrement runs the body 9 times (10→9 down to 1→0, which
			// exits). At about 20 ms per pass, this keeps the thread alive well past TestThread2's
			// 40 ms wake-up. TestThread1 never stops its own profiling.
			while ( --numIter > 0)
			{
				Map test2 = new HashMap();
				test2.put("me", "you");
				System.gc();
				// An interruption only cuts that sleep short; the loop carries on.
				try { Thread.sleep(20);} catch (InterruptedException ie) {}
			}
			System.out.println("TestThread1 - complete");
		}
	}

	/** The second thread in the multithread test */
	public static class TestThread2 implements Runnable
	{
		/** Constructor */
		TestThread2() {};

		/** The number of iterations to count */
		int numIter = 10;

		/** The main thread run function */
		public void run()
		{
			int status = -45;
			System.out.println("Starting TestThread2");
			// This delay lets TestThread1 reach its startProfiling call before this thread makes
			// its own.
			try { Thread.sleep(40); } catch (InterruptedException ie) {}
			System.out.println("TestThread2 awakens");
			status = ProfileAgent.startProfiling("runActivities");
			System.out.println("TestThread2 - startProfiling - traceinuse: " + ProfileAgent.translateStatusCode(status));
			List test3 = new ArrayList();
			if (test3.size() > 0)
			{
				; ;
			}
			System.gc();
			// The first stopProfilingAll(null) is labelled as ending the other thread's session.
			// The repeat then finds nothing active.
			status = ProfileAgent.stopProfilingAll(null);
			System.out.println("TestThread2 - stopProfilingAll(null): - other thread: " + ProfileAgent.translateStatusCode(status));
			status = ProfileAgent.stopProfilingAll(null);
			System.out.println("TestThread2 - stopProfilingAll(null) - notactive: " + ProfileAgent.translateStatusCode(status));
			System.out.println("TestThread2 - complete");
		}
	}
}
