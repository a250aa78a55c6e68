package com.lanritec.belvarex.priv.parsing;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * This class is a very simple wrapper class that encapsulates routines
 *  used by parsing, including a check whether the JVM is java1.4 or later
 *  (so that java.util.regex is available).<P>
 *
 * The JVM check is only done once at startup time;
 * after that all requests should be immediate.
 *
 */

public class InferHelper {

	private static final LogHelper oLog = new LogHelper(InferHelper.class);
	
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

	public static final String VERSION = ModuleVersion.register("$Id: InferHelper.java,v 1.2 2006/04/26 21:06:02 devtwo Exp $");

	private PegaAPI mTools = null;
	private boolean mDebugEnabled = false;
	private ClipboardPage mDebugPage = null;
	private ClipboardProperty mDebugMessageList = null;
	/**
	 * Computed once in the static initializer; true only when java.util.regex can be used.
	 */
	private static final boolean oJavaVersionCorrect;
	
	static {
		String sJavaVersion = System.getProperty("java.version"); 
		int nFirstBreak = sJavaVersion.indexOf('.');
		int nSecondBreak = -1;
		boolean bPerformClassCheck = false;
		boolean bClassesLoaded = false;
		boolean bIsCorrect = false;
		
		if (nFirstBreak == -1) {
			// there is no ".", so we'll have to do the classloader check
			bPerformClassCheck = true;
		} else {
			// Anything after a comma is cut off first, so that Float.parseFloat sees only the
			// numeric part.
			nSecondBreak = sJavaVersion.indexOf(',', nFirstBreak);
			if (nSecondBreak != -1) {
				// cut off everything from the comma on
				sJavaVersion = sJavaVersion.substring(0, nSecondBreak);
			}
			
			try {
				// Parsed as a float, so "1.4" gives 1.4 and passes; a value with a second dot,
				// such as "1.4.2", fails to parse and falls through to the class check.
				float fJavaVersion = Float.parseFloat(sJavaVersion);
				if (fJavaVersion < 1.4) {
					bIsCorrect = false;
				} else {
					bIsCorrect = true;
				}
			} catch (NumberFormatException nfEx) {
				// if we could not parse it, do the class check
				bPerformClassCheck = true;
			}
		}

		// Reached when there is no dot or the version did not parse; the outcome then depends only
		// on whether the regex classes load.
		if (bPerformClassCheck) {
			oLog.debug("Unable to parse java.version; attempting to check for java.util.regexp classes.");

			try {
				Class.forName("java.util.regex.Pattern");
				Class.forName("java.util.regex.Matcher");
				Class.forName("java.util.regex.PatternSyntaxException");
				bClassesLoaded = true;
			} catch (ClassNotFoundException cnfEx) {
				oLog.debug("Unable to load java.util.regex classes", cnfEx);
				bClassesLoaded = false;
			}
			
			bIsCorrect = bClassesLoaded;
		}
		
		oJavaVersionCorrect = bIsCorrect;
	}
	
	public InferHelper(PublicAPI aTools) {
		mTools = (PegaAPI)aTools;
		
		// Debugging is on only when the requestor page carries a non-empty pyRegExpDebugPageName;
		// that value names the page that collects the messages.
		ClipboardProperty propDebugEnabled = mTools.getRequestor().getRequestorPage().getIfPresent("pyRegExpDebugPageName");
		if ((propDebugEnabled != null) && (!propDebugEnabled.isEmpty())) {
			mDebugEnabled = true;

			// set up the debug page named by the requestor page property
			String sPageName = propDebugEnabled.getStringValue();

			// An existing page with that name is reused, so messages from earlier requests are
			// kept and new ones are appended.
			mDebugPage = mTools.findPage(sPageName, true);
			if (mDebugPage == null) {
				// we need to create the page
				mDebugPage = mTools.createPage("Code-Pega-Parse", sPageName);
			}
			// else
			//   we found the page; the messages will just be added to it
			mDebugMessageList = mDebugPage.getProperty("pxDebugMessages");
		}
	}


	/**
	 * Each debug call below adds one Code-Pega-Parse page to pxDebugMessages and does nothing at
	 * all when debugging is off.
	 */
	public void debugString(String aMessage) {
		if (mDebugEnabled) {
			ClipboardPage cpTemp = mTools.createPage("Code-Pega-Parse", "");
			cpTemp.putString("pxMessage", aMessage);
			cpTemp.putString("pxDebugEventType", "Message");
			mDebugMessageList.add(cpTemp);
		}
	}


	public void debugParseInfoPage(ClipboardPage aPage) {
		if (mDebugEnabled) {
			ClipboardPage cpTemp = mTools.createPage("Code-Pega-Parse", "");
			// The snapshot is a copy, so later changes to aPage do not alter the logged entry.
			cpTemp.putAll(aPage);
			cpTemp.putString("pxMessage", "Parse Info Snapshot");
			cpTemp.putString("pxDebugEventType", "PIPage");
			mDebugMessageList.add(cpTemp);
		}
	}


	public void debugStartMatchAllTest(String aLookFor, String aLookForName, String aNear, String aNearName) {
		if (mDebugEnabled) {
			ClipboardPage cpTemp = mTools.createPage("Code-Pega-Parse", "");

			String sMessage = null;
			
			// A null Near means the LookFor search runs alone, and the Near fields are left off
			// the entry.
			if (aNear == null) {
				sMessage = "Checking for matches to LookFor";
			} else {
				sMessage = "Checking for matches to LookFor with qualifying Near";
				
				cpTemp.putString("pxDebugNearPattern", aNear);
				if (aNearName == null) {
					cpTemp.putString("pxNearTransform", "(n/a)");
				} else {
					cpTemp.putString("pxNearTransform", aNearName);
				}
			}

			cpTemp.putString("pxDebugLookForPattern", aLookFor);
			if (aLookForName == null) {
				cpTemp.putString("pxMatchTransform", "(n/a)");
			} else {
				cpTemp.putString("pxMatchTransform", aLookForName);
			}

			cpTemp.putString("pxMessage", sMessage);
			cpTemp.putString("pxDebugEventType", "StartMatch");
			mDebugMessageList.add(cpTemp);
		}
	}


	public void debugFoundPatternMatch(String aMatchString) {
		if (mDebugEnabled) {
			ClipboardPage cpTemp = mTools.createPage("Code-Pega-Parse", "");
			cpTemp.putString("pxMessage", "Found string match; running through Convert definition.");
			cpTemp.putString("pxMatchString", aMatchString);
			cpTemp.putString("pxDebugEventType", "FoundMatch");
			mDebugMessageList.add(cpTemp);
		}
	}

	public static StringBuffer acquireStringBuffer(int aSize) {
		return StringBufferFactory.acquire(aSize);
	}

	public static String exchangeStringBufferForString(StringBuffer aInput) {
		return StringBufferFactory.exchangeForString(aInput);
	}

	/**
	 * This reflects the startup check only and is never evaluated again.
	 */
	public static boolean isFreeTextAvailable() {
		return oJavaVersionCorrect;
	}

}
