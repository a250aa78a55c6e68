package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.engine.generator.FUAManager;
import com.lanritec.belvarex.engine.pal.PALFormatStatistics;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.search.RuleScanner;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.lang.reflect.Method;

/**
 * This class is used to test the direct FUA (edit-in-place) code against all
 * Rules in a system. It uses the RuleScanner to load a step page with the
 * properties appropriate for each record, and executes an edit-in-place op.
 * Each record's key is printed, followed by any messages the edit produced;
 * exceptions are logged.
 *
 */
public class FUATestAllRules {

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: FUATestAllRules.java,v 1.9 2007/01/26 21:05:57 jdoe Exp $");
	private static final LogHelper oLog = new LogHelper(FUATestAllRules.class);

	// Maximum number of records extracted per scan.
	private static final String sMaxExtract = "-1";
	
	/**
	 * The main handler which ignores the command-line arguments and calls
	 * the scanner using our local handler as the activity to execute. The
	 * instructions given to the engine is to walk through Rule-Obj-Model
	 * and when/activity rules, and for each one, try to pull it up in
	 * edit-in-place mode.
	 */
	public static void main(String[] args) {
		try {
			// Establish the scanning environment...
			RuleScanner.establishEnvironment(null);

			// Next, we set up our activity handler. We do this by getting
			// a reference to this class (which is why the handler is a
			// static method), and getting a reference to the 'handleOne'
			// entry point. Note that the local handler needs to use the
			// same parameter type that the calling scanner mechanism will
			// use, which is a public interface here.
			Method useMethod = null;
			try {
				// The parameter type must match the type the scanner passes, or getMethod throws
				// NoSuchMethodException; the class is loaded once and cached in publicApiClass.
				Class[] parameterTypes = {publicApiClass != null ? publicApiClass
						: (publicApiClass = loadClass("com.lanritec.belvarex.pub.runtime.PublicAPI"))};
				// handleOne must stay public and static, since getMethod only finds public members
				// and the scanner invokes it with no instance.
				useMethod = (selfClass != null ? selfClass : (selfClass = loadClass(
						"com.lanritec.belvarex.interim.FUATestAllRules")))
						.getMethod("handleOne",
								parameterTypes);
			} catch (NoSuchMethodException ex) {
				// Without a handler no scan can run, so the whole session stops here; the finally
				// block still prints timing and shuts the log down.
				oLog.error("Invalid method...", ex);
				return;
			}

			// Set up the parameters for the iteration we want:
			StringMap params = new HashStringMap();
			// "-1" is passed as the extract limit for every scan in this session.
			params.put("pega.maxextract", sMaxExtract);
			params.put("pega.class", "Rule-Obj-Model");

			// We want THOSE rules in each of these rulesets
			params.put("pega.ruleset", "Pega-" + "RULES");
			// newParameters must follow every put, because the scanner only sees the map as of
			// that call; changing params alone does not affect the next scan.
			RuleScanner.newParameters(params);
			RuleScanner.performScan(useMethod);
			params.put("pega.ruleset", "Pega-" + "WB");
			RuleScanner.newParameters(params);
			RuleScanner.performScan(useMethod);
			params.put("pega.ruleset", "Pega-" + "ProCom");
			RuleScanner.newParameters(params);
			RuleScanner.performScan(useMethod);
			params.put("pega.ruleset", "Pega-" + "IntSvcs");
			RuleScanner.newParameters(params);
			RuleScanner.performScan(useMethod);
			params.put("pega.ruleset", "PegaWB-Test");
			RuleScanner.newParameters(params);
			RuleScanner.performScan(useMethod);
			params.put("pega.ruleset", "PegaProCom-Test");
			RuleScanner.newParameters(params);
			RuleScanner.performScan(useMethod);
		
			// Now, reset the rule type and run again for rules like those.	
			// Rule-Obj-When...
			params.put("pega.class", "Rule-Obj-When");
			params.put("pega.ruleset", "Pega-" + "RULES");
			RuleScanner.newParameters(params);
			RuleScanner.performScan(useMethod);
			params.put("pega.ruleset", "Pega-" + "WB");
			RuleScanner.newParameters(params);
			RuleScanner.performScan(useMethod);
			params.put("pega.ruleset", "Pega-" + "ProCom");
			RuleScanner.newParameters(params);
			RuleScanner.performScan(useMethod);
			params.put("pega.ruleset", "Pega-" + "IntSvcs");
			RuleScanner.newParameters(params);
			RuleScanner.performScan(useMethod);
			params.put("pega.ruleset", "PegaWB-Test");
			RuleScanner.newParameters(params);
			RuleScanner.performScan(useMethod);
			params.put("pega.ruleset", "PegaProCom-Test");
			RuleScanner.newParameters(params);
			RuleScanner.performScan(useMethod);

			// Our last test is activity rules...
			params.put("pega.class", "Rule-Obj-Activity");
			params.put("pega.ruleset", "Pega-" + "RULES");
			RuleScanner.newParameters(params);
			RuleScanner.performScan(useMethod);
			params.put("pega.ruleset", "Pega-" + "WB");
			RuleScanner.newParameters(params);
			RuleScanner.performScan(useMethod);
			params.put("pega.ruleset", "Pega-" + "ProCom");
			RuleScanner.newParameters(params);
			RuleScanner.performScan(useMethod);
			params.put("pega.ruleset", "Pega-" + "IntSvcs");
			RuleScanner.newParameters(params);
			RuleScanner.performScan(useMethod);
			params.put("pega.ruleset", "PegaWB-Test");
			RuleScanner.newParameters(params);
			RuleScanner.performScan(useMethod);
			params.put("pega.ruleset", "PegaProCom-Test");
			RuleScanner.newParameters(params);
			RuleScanner.performScan(useMethod);
                        
		} finally {
			// Cleanup code...
			System.out.println("End of scaning session");
			// The finally block runs even if a scan throws, so partial timing and PAL statistics
			// are still printed before the log is shut down.
			System.out.println(RuleScanner.getTimingMessage(true));
			System.out.println(PALFormatStatistics.formatForPrint(
					PALFormatStatistics.getPALValueList(null)));
			oLog.shutdown();
		}
	}

	/**
	 * The handler which gets passed activity context as the RuleScanner walks
	 * through records in the RSB. The return value is passed back to the
	 * scanner.
	 */
	public static int handleOne(PublicAPI aTools) {
		// The scanner loads each record's properties onto the step page before calling this
		// handler.
		ClipboardPage thePage = aTools.getStepPage();
		// Messages left from an earlier record would otherwise be reported against this one.
		thePage.clearMessages();
		
		System.out.println(thePage.getString("pzInsKey"));

		// This is the call to do the FUA behavior.
		try {
			// The scanner's context object is cast to Executable; a context that is not Executable
			// fails here and is logged by the catch below.
			FUAManager.edit(null, (Executable) aTools, false, false, false);

			// If any messages are present, we'll note them.
			String msgs = thePage.getMessagesAll();
			if (msgs.length() > 0) {
				System.out.println(msgs);
			}
		} catch (Exception ex) {
			// Any failure is logged and the scan goes on to the next record, because 1 is still
			// returned.
			oLog.error("Exception caught", ex);
		}
		return 1;
	}

	/**
	 * A missing class is rethrown as an Error, so main's NoSuchMethodException handler does not
	 * catch it.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException notFound) {
			throw new NoClassDefFoundError(notFound.getMessage());
		}
	}
	/**
	 * Cached results of loadClass, filled on first use in main.
	 */
	static Class selfClass;
	static Class publicApiClass;
}
