/*
 * Records hotfix install, commit and rollback events as pages of the hotfix events class, saved
 * through the thread's database. Each public method passes its action to a private helper:
 * logHotfix saves at once, and logDeferred, used only for commits and rollbacks, calls
 * saveDeferred instead. Both helpers build the page with createPage. When the caller gives no
 * user, createPage reads the user identifier and name from the thread's pxRequestor page, and the
 * system ID always comes from the thread's node page. The caller's updateTime becomes the record's
 * creation time.
 */
package com.lanritec.belvarex.deploy.internal.log;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.util.HotfixHistory.HotfixAction;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Date;

public class HotfixLoggerImpl extends HotfixLogBase implements HotfixLogger {
	private static final String VERSION = ModuleVersion.register("$Id: HotfixLoggerImpl.java 122400 2015-01-29 20:54:43Z devuser $");

	/**
	 * Database, requestor page and node page are fetched from this thread at each log call, not
	 * cached.
	 */
	final private PRThread mThread;

	@SuppressWarnings("unused")
	private static final LogHelper oLog = new LogHelper(HotfixLoggerImpl.class);

	public HotfixLoggerImpl(PRThread thread) {
		mThread = thread;
	}

	@Override
	public void logInstalled(String hotfixID, String hotfixDescription, Date updateTime) throws DatabaseException {
		logHotfix(hotfixID, hotfixDescription, updateTime, HotfixAction.INSTALLED);
	}

	@Override
	public void logInstalled(String hotfixID, String hotfixDescription, Date updateTime, String userID, String userName)
		throws DatabaseException {
		// The caller's user ID and name are stored instead of those of the current requestor.
		logHotfix(hotfixID, hotfixDescription, updateTime, userID, userName, HotfixAction.INSTALLED);
	}

	@Override
	public void logCommitted(String hotfixID, String hotfixDescription, Date updateTime) throws DatabaseException {
		logHotfix(hotfixID, hotfixDescription, updateTime, HotfixAction.COMMITTED);
	}

	@Override
	public void logRolledBack(String hotfixID, String hotfixDescription, Date updateTime) throws DatabaseException {
		logHotfix(hotfixID, hotfixDescription, updateTime, HotfixAction.ROLLEDBACK);
	}

	// ******************************************/
	// Deferred logging of commits and rollbacks
	// ******************************************//

	@Override
	public void logCommittedDeferred(String hotfixID, String hotfixDescription, Date updateTime)
		throws DatabaseException {
		// Same page as logCommitted; only the save call differs.
		logDeferred(hotfixID, hotfixDescription, updateTime, HotfixAction.COMMITTED);
	}

	@Override
	public void logRolledBackDeferred(String hotfixID, String hotfixDescription, Date updateTime)
		throws DatabaseException {
		logDeferred(hotfixID, hotfixDescription, updateTime, HotfixAction.ROLLEDBACK);
	}

	// ******************************************/
	// Common implementation of the logging functions
	// ******************************************//

	private void logHotfix(String hotfixID, String hotfixDescription, Date updateTime, HotfixAction action)
		throws DatabaseException {
		// Page built from the current requestor's identity.
		mThread.getDatabase().save(createPage(hotfixID, hotfixDescription, updateTime, action), false, false);
	}

	private void logHotfix(String hotfixID, String hotfixDescription, Date updateTime, String userID, String userName,
			HotfixAction action) throws DatabaseException {
		mThread.getDatabase().save(createPage(hotfixID, hotfixDescription, updateTime, userID, userName, action), false,
			false);
	}

	private void logDeferred(String hotfixID, String hotfixDescription, Date updateTime, HotfixAction action)
		throws DatabaseException {
		// Uses saveDeferred rather than save; the page contents are identical to the immediate
		// variants.
		mThread.getDatabase().saveDeferred(createPage(hotfixID, hotfixDescription, updateTime, action), false, false);
	}

	/**
	 * Reads pxUserIdentifier and pxUserName from the thread's pxRequestor page, then uses the
	 * shared builder.
	 */
	private ClipboardPage createPage(String hotfixID, String hotfixDescription, Date updateTime, HotfixAction action) {
		return createPage(hotfixID, hotfixDescription, updateTime,
			mThread.getPage("pxRequestor").getString("pxUserIdentifier"),
			mThread.getPage("pxRequestor").getString("pxUserName"), action);
	}

	private ClipboardPage createPage(String hotfixID, String hotfixDescription, Date updateTime, String userID, String userName,
			HotfixAction action) {
		ClipboardPage page = ClipboardPageFactory.acquire();
		// The object class ties the record to the class that HotfixLogReaderImpl queries.
		page.putString("pxObjClass", LOGGING_CLASS);
		page.putString(HOTFIX_ID, hotfixID);
		page.putString(HOTFIX_DESCRIPTION, hotfixDescription);
		page.putString(CREATE_USER, userName);
		page.putString(CREATE_USER_ID, userID);
		// The system ID comes from the thread's node page, even when the user was supplied by the
		// caller.
		page.putString(CREATE_SYSTEM, mThread.getNodePage().getString(".pxSystemNodeID"));
		// Creation time is the caller's updateTime set as a Date value, not the current time; the
		// save time is not set on this page.
		page.getProperty(CREATE_TIME).setValue(updateTime);
		// The action is stored as the enum's toString text, which is what the reader later gets
		// back as pyAction.
		page.putString(HOTFIX_ACTION, action.toString());
		return page;
	}
}
