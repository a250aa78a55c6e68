package com.lanritec.platform.executionengine;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Date;

public class Utils {
	private static final String VERSION = "$Id:$";
	private static final LogHelper oLog = new LogHelper(Utils.class);

	private static final String ACTIVITY_CLASS = "@baseclass";

	private static final String ACTIVITY_CLEANUPPAGES_NAME = "pzRemoveOutputPages";

	// Thread properties
	private static final String PROP_THREAD_OUTPUTPAGES = "pyOutputPages";
	private static final String PROP_THREAD_ALREADYREMOVEDPAGES = "pyAlreadyRemovedOutputPages";

	private static final String PROP_THREAD_DISABLECLEANUP = "pyDisableCleanUpActivity";

	private static final StringMap ACTIVITY_CLEANUPPAGES_KEYS;

	public static final int AUTOMATION_OUTPUT_PAGE_POSTFIX_LENGTH = 10;
	public static final char AUTOMATION_OUTPUT_PAGE_NAME_SEPERATOR = '_';

	static
	{
		ACTIVITY_CLEANUPPAGES_KEYS = new HashStringMap();
		ACTIVITY_CLEANUPPAGES_KEYS.putString("pxObjClass", "Rule-Obj-Activity");
		ACTIVITY_CLEANUPPAGES_KEYS.putString("pyClassName", ACTIVITY_CLASS);
		ACTIVITY_CLEANUPPAGES_KEYS.putString("pyActivityName", ACTIVITY_CLEANUPPAGES_NAME);
	}

	/**
	 * Create a new output page and add it to the list of output pages on the Thread Page to clean up when the thread
	 * completes.
	 * 
	 * The new page's name will start with <code>pagePrefix</code> (followed by a random value to create some uniqueness)
	 * and the page will be of class <code>pageClass</code>.
	 * 
	 * @param oTools
	 *            The public API
	 * @param pagePrefix
	 *            The prefix name for the new page
	 * @param pageClass
	 *            The class of the new page
	 * @return The name of the new page
	 */
	public static String generateOutputPages(PublicAPI oTools, String pagePrefix, String pageClass) {
		return generateOutputPages(oTools.getThread(), pagePrefix, pageClass);
	}

	/**
	 * Create a new output page and add it to the list of output pages on the Thread Page to clean up when the thread
	 * completes.
	 * 
	 * The new page's name will start with <code>pagePrefix</code> (followed by a random value to create some uniqueness)
	 * and the page will be of class <code>pageClass</code>.
	 * 
	 * @param oThread
	 *            The current thread
	 * @param pagePrefix
	 *            The prefix name for the new page
	 * @param pageClass
	 *            The class of the new page
	 * @return The name of the new page
	 */
	public static String generateOutputPages(PRThread oThread, String pagePrefix, String pageClass)
	{
		// The page is created before its name is recorded, so the cleanup list only names pages
		// that exist.
		String pageName = createOutputPage(oThread, pagePrefix, pageClass);

		ClipboardProperty oProp = oThread.getThreadPage().getProperty(PROP_THREAD_OUTPUTPAGES);
		// Names are appended comma-terminated, e.g. "Out_A1B2C3D4E5,"; readers of pyOutputPages
		// split on commas, so a prefix containing a comma would corrupt the list.
		oProp.setValue(oProp.getStringValue() + pageName + ",");
		return pageName;
	}

	/**
	 * Create a new automation page on the thread clipboard with a unique name.
	 * 
	 * The new page's name will start with <code>pagePrefix</code> (followed by a random value to create some uniqueness)
	 * and the page will be of class <code>pageClass</code>.
	 * 
	 * @param oTools
	 *            The public API
	 * @param pagePrefix
	 *            The prefix name for the new page
	 * @param pageClass
	 *            The class of the new page
	 * @return The name of the new page
	 */
	public static String createOutputPage(PublicAPI oTools, String pagePrefix, String pageClass) {
		return createOutputPage(oTools.getThread(), pagePrefix, pageClass);
	}

	/**
	 * Create a new automation page on the thread clipboard with a unique name.
	 * 
	 * The new page's name will start with <code>pagePrefix</code> (followed by a random value to create some uniqueness)
	 * and the page will be of class <code>pageClass</code>.
	 * 
	 * @param oThread
	 *            The current Thread
	 * @param pagePrefix
	 *            The prefix name for the new page
	 * @param pageClass
	 *            The class of the new page
	 * @return The name of the new page
	 */
	public static String createOutputPage(PRThread oThread, String pagePrefix, String pageClass) {
		// With the separator and a 10-character suffix, prefix "Out" yields names like
		// "Out_7K2Q9ZP0AB".
		String pageName = getRandomName(oThread, pagePrefix + AUTOMATION_OUTPUT_PAGE_NAME_SEPERATOR, AUTOMATION_OUTPUT_PAGE_POSTFIX_LENGTH);
		// Retries until no existing thread page has the name, so an existing page is never
		// overwritten.
		while (oThread.getPage(pageName, null, false) != null) {
			pageName = getRandomName(oThread, pagePrefix + AUTOMATION_OUTPUT_PAGE_NAME_SEPERATOR, AUTOMATION_OUTPUT_PAGE_POSTFIX_LENGTH);
		}
		oThread.createPage(pageClass, pageName);
		return pageName;
	}

	/**
	 * Generates a random name with a given prefix and suffixLength
	 */
	public static String getRandomName(PublicAPI oTools, String prefix, int suffixLength)
	{
		return getRandomName(oTools.getThread(), prefix, suffixLength);
	}

	/**
	 * Generates a random name with a given prefix and suffixLength
	 */
	public static String getRandomName(PRThread oThread, String prefix, int suffixLength)
	{
		// 36 symbols over 10 positions gives 36^10 possible suffixes, so a retry loop seldom runs
		// more than once.
		final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// Uses the thread's system random source rather than a new generator per call.
		Random rnd = oThread.getSystemRandom();
		StringBuilder sb = new StringBuilder(suffixLength);
		for (int i = 0; i < suffixLength; i++)
			sb.append(AB.charAt(rnd.nextInt(AB.length())));

		String uniqueID = sb.toString();
		return prefix + uniqueID;
	}

	public static void setDisableCleanUpActivityOnThread(PRThread oThread, boolean bEnabled) {
		ClipboardPage oThreadPage = oThread.getThreadPage();
		ClipboardProperty oPropDisableCleanUpActivity = oThreadPage.getProperty(PROP_THREAD_DISABLECLEANUP);
		boolean bCurrentlyDisabled = oPropDisableCleanUpActivity.toBoolean();
		boolean bAlreadyRemovedPages = oThreadPage.getBoolean(PROP_THREAD_ALREADYREMOVEDPAGES);

		// Returns without change when the requested state already holds.
		if (bEnabled == bCurrentlyDisabled) {
			return;
		}

		// Once the cleanup activity has been queued it cannot be withdrawn, so disabling after
		// that point is refused with a warning.
		if (bEnabled && bAlreadyRemovedPages) {
			oLog.warn("Can't disable clean up activity, it's already been added to the activity list");
			return;
		}

		// Re-enabling after the queuing point would otherwise leave the pages behind, so cleanup
		// runs now: through the public API if present, else by queuing and running thread
		// activities directly.
		if (!bEnabled && bAlreadyRemovedPages) {
			PublicAPI oTools = oThread.getPublicAPI();
			if (oTools != null) {
				oTools.doActivity(ACTIVITY_CLEANUPPAGES_KEYS, oThreadPage, new ParameterPage());
			} else {
				addCleanUpActivityToThread(oThread);
				oThread.runActivities();
			}
		}

		oPropDisableCleanUpActivity.setValue(bEnabled);
	}

	public static void addPageCleanupToActivityList(PublicAPI oTools) {
		addPageCleanupToActivityList(oTools.getThread());
	}

	/**
	 * Adds the clean up activity to the list of activities on the Thread.
	 *
	 * Should only be called once. If it has already been called, this method will not do anything.
	 */
	public static void addPageCleanupToActivityList(PRThread oThread)
	{
		ClipboardPage oThreadPage = oThread.getThreadPage();
		ClipboardProperty oPropAlreadyRemovePages = oThreadPage.getProperty(PROP_THREAD_ALREADYREMOVEDPAGES);
		// The already-removed flag makes this idempotent; it is set even when cleanup is disabled,
		// so later calls stay no-ops.
		if (oPropAlreadyRemovePages.toBoolean())
			return;
		if (!oThreadPage.getProperty(PROP_THREAD_DISABLECLEANUP).toBoolean()) {
			addCleanUpActivityToThread(oThread);
		}
		oPropAlreadyRemovePages.setValue(true);
	}

	private static void addCleanUpActivityToThread(PRThread oThread) {
		ParameterPage activityParameters = new ParameterPage();
		ClipboardPage thePrimaryPage = oThread.getThreadPage();
		// The activity runs against the thread page, where pyOutputPages lists the pages to
		// remove.
		oThread.appendActivity(1, ACTIVITY_CLASS, ACTIVITY_CLEANUPPAGES_NAME, thePrimaryPage, activityParameters);
	}

	/**
	 * Set Property value for all known types
	 * @param prop Property to set value for
	 * @param value New value for Property
	 */
	public static void setPropValueAccordingToType(ClipboardProperty prop, Object value)
	{
		if (value instanceof Date)
		{
			prop.setValue((Date)value);
		}
		else if (value instanceof Integer)
		{
			prop.setValue(((Integer)value).intValue());
		}
		else if (value instanceof BigDecimal)
		{
			// BigDecimal is stored as a double, so precision beyond a double's range is lost.
			prop.setValue(((BigDecimal)value).doubleValue());
		}
		else if (value instanceof Boolean)
		{
			prop.setValue(((Boolean)value).booleanValue());
		}
		else if (value instanceof ClipboardProperty)
		{
			prop.setValue((ClipboardProperty)value);
		}
		else
		{
			// Any other type, including null, goes to the generic Object setter.
			prop.setValue(value);
		}
	}
	
}
