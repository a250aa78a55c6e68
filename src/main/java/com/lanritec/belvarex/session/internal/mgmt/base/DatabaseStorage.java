/*
 * Stores passivated requestor contexts, whole thread contexts and single clipboard pages as
 * database rows of the requestor-context class and the saved-pages class, and later reads and
 * removes them. Each passivate method fills a page of the matching class with key and audit
 * properties and saves it through the passivation thread's database. Each activate method builds a
 * page with the same key values and opens it, so a row is found only when requestor ID, thread
 * name and page name match what was written. Deletes skip the page layer and run prepared SQL; the
 * SQL text and resolved table names are built on first use and kept in static fields shared by
 * every instance. Page names longer than the pyName column allows are replaced by the thread's
 * hash on every write, open, delete and listing path, so all paths must keep applying the same
 * length check.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.context.PRSessionContext;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.CodesetMismatchException;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRNodeSettings;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PassivationException;
import com.lanritec.belvarex.session.external.mgmt.PassivationStorage;
import com.lanritec.belvarex.session.external.mgmt.QuiesceStrategy;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.QuiesceManager;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Persistence of pages and requestors related to passivation.
 * 
 */
public class DatabaseStorage extends AbstractPassivationStorage implements PassivationStorage {
	/**
	 * Holds the value returned by ModuleVersion.register for this class's revision identifier,
	 * which runs once when the class loads.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: DatabaseStorage.java 164636 2015-11-20 15:15:18Z DevUser $");

	static final LogHelper oLog = new LogHelper(DatabaseStorage.class);

	/**
	 * Read once at class load from the engine settings under the persistrequestor initialization
	 * path; 100 is used when the setting is absent.
	 */
	public static final int gCommitOnDeleteThreshold = PREngineProvider.getExec().getSettings().getAsInt("/initialization/persistrequestor/commitOnDeleteThreshold", 100);

	/**
	 * Picks the cleanup mode. When true, which is the default, the expiry query lists old contexts
	 * from every node and deleteDownedNodes returns at once. When false, the expiry query also
	 * filters on pxCreateSystemID and stopped nodes get their own passes. The field is public and
	 * not final, so any code can change it at run time.
	 */
	public static boolean gSystemCleanerCanProcessDatabaseObjectsFromAllNodes = PREngineProvider.getExec().getSettings().getAsBoolean("/initialization/persistrequestor/SystemCleanerCanProcessDatabaseObjectsFromAllNodes", true);

	/**
	 * Reserved pyName for the row that holds a whole thread context, so that row stays apart from
	 * the ordinary page rows of the same requestor and thread in the saved-pages table.
	 */
	static String CONTEXT_LITERAL = "<context>";
	/**
	 * Thread name under which saved-work pages are stored. For associate requestors an underscore
	 * and the main requestor's thread name are added when writing and when reading.
	 */
	public static String SAVEDWORK_LITERAL = "<savedwork>";
	static String CONTEXT_TABLE_CLASS =  "System-Requestor-Context";
	/**
	 * The resolved names start as null and are set by whichever method first needs them. Later
	 * lookups overwrite them with the value for that method's thread database, and every instance
	 * sees the result.
	 */
	static String CONTEXT_TABLE_NAME = null;
	static String CONTEXT_TABLE_DB_NAME = null;
	static String PAGE_TABLE_CLASS =  "System-SavedPages";
	static String PAGE_TABLE_NAME = null;
	static String PAGE_TABLE_DB_NAME = null;
	/**
	 * Its resolved table name is passed to the orphan cleaner only in per-node mode.
	 */
	static String NODE_STATUS_TABLE_CLASS =  "System-Status-Nodes";
	static String NODE_STATUS_TABLE_NAME = null;


	// Query specifications
	static String DELETE_CONTEXT_BY_REQUESTOR = null;
	/**
	 * Each SQL string stays null until first needed; a null value tells the using method to
	 * resolve the table names and build the text.
	 */
	static String DELETE_PAGE_BY_REQUESTOR = null;
	static String QUERY_REQUESTOR = null;
	static String DELETE_PAGE_BY_REQUESTOR_AND_THREAD = null;
	static String DELETE_PAGE = null;
	static String DELETE_CONTEXT_BY_DATE = null;
	static String DELETE_CONTEXT_BY_DATE_ALL_NODES = null;																												
	static String DELETE_PAGE_BY_DATE = null;
	static String DELETE_PAGE_BY_DATE_ALL_NODES = null;	

	/**
	 * Listing queries used by deleteExpiredRequestors. The per-node form has a second placeholder
	 * for the node ID, which is bound only in that mode.
	 */
	static String LIST_REQUESTORS_BY_DATE_ALL_NODES = null;																												
	static String LIST_REQUESTORS_BY_DATE_PER_NODE = null;

	/**
	 * Writes one requestor-context row. It holds a label taken from the passivation setting, an
	 * expiry exactly 24 hours after now, the creation time, operator, node, quiesce flags and the
	 * current codeset version map. activateRequestor later reads those quiesce flags and the
	 * version map to decide whether to refuse a restore. A failed save is rethrown as
	 * PassivationException naming the requestor.
	 */
	public void passivateRequestor(String theName, 
			String userId,
			String tenantName, 
			String nodeId,
			boolean isQuiesceAdmin, 
			Object aPassivatedContext,
			long now, 
			IPRThread aPassivationThread
			) throws PassivationException {
		String label = null;
		// Any setting value other than atInteractionEnd, compared case-insensitively, gets the
		// timeout label.
		if (IPRNodeSettings.oPassivationSetting.equalsIgnoreCase("atInteractionEnd")) {
			label = "at interaction end";
		} else {
			// default - timeout for inactivity
			label = "saved at timeout";
		}

		if (oLog.isDebugEnabled()) {
			oLog.debug("passivateRequestor(): " + theName + " " + userId + ": " + label);
		}
		ClipboardPage persistedInstance = aPassivationThread.createPage(CONTEXT_TABLE_CLASS, "");
		persistedInstance.putString("pxRequestorId", theName);
		Date nowAsDate = new Date(now);
		// 24*60*60*1000 is 86,400,000 ms and fits in an int before it is added to the long. For
		// example, now = 1,000 gives an expiry of 86,401,000.
		long expires = now + (24 * 60 * 60 * 1000); //24 hours
		persistedInstance.putString("pxContextExpires", PRStringFormat.dateToPega('M', new Date(expires)));
		persistedInstance.putString("pxCreateDateTime", PRStringFormat.dateToPega('M', nowAsDate));
		persistedInstance.putString("pxLabel", label);
		persistedInstance.putString("pxOperator", userId);
		persistedInstance.putString("pxUpdateDateTime", "");
		persistedInstance.putObject("pxContextData", aPassivatedContext);
		persistedInstance.putString("pxCreateSystemID", nodeId);

		// The tenant column is filled only in multi-tenant environments; otherwise it is left
		// unset.
		if (PREngineProvider.getData().isMultiTenantEnvironment()) {
			persistedInstance.putString("pzTenantID", tenantName);
		}
		// Records whether this node was quiescing at the moment the context was written.
		persistedInstance.getProperty("pxFromQuiescedNode").setValue(PRNodeImpl.getInstance().isInQuiesceState());

		persistedInstance.getProperty("pxIsQuiesceAdmin").setValue(isQuiesceAdmin);

		// Snapshot of the codeset versions in force at passivation. activateRequestor compares it
		// with the versions in force at restore time and refuses to restore when they differ.
		persistedInstance.getProperty("pxCodesetVersionMap").setValue(mCodesetVersionMapProvider.getCodesetVersionMap());

		try {

			// Initialize the Open time of this page to now.
			((ClipboardPageAPI) persistedInstance).setDBOpenTime(nowAsDate);

			// Every passivate method here saves with these same two false flags.
			aPassivationThread.getDatabase().save(persistedInstance, false, false);

		} catch (DatabaseException de) {
			// Database serialization failed - wrap up exception for caller(s)
			throw new PassivationException(theName, de);
		}
	}

	/**
	 * Gathers the requestor ID, user name, tenant and node ID from the live objects and delegates
	 * to the explicit overload, passing the current wall-clock time.
	 */
	@Override
	public void passivateRequestor(
			final IPRRequestor aRequestor, 
			final Object aPassivatedContext,
			final IPRThread aPassivationThread) throws PassivationException {

		String tenantId = "";
		String userId = "";
		String id = "";

		// A null requestor leaves tenant, user and requestor ID empty
		if (aRequestor != null) {
			id = aRequestor.getId();
			userId = aRequestor.getAuthentication().getUserName();
			if (PREngineProvider.getData().isMultiTenantEnvironment()) {
				tenantId = aRequestor.getTenantName();
			}
		}
		// The node ID is read from the passivation thread's node page, not from the requestor.
		String nodeId = aPassivationThread.getNodePage().getString("pxSystemNodeID");

		// The quiesce-admin flag is worked out from the requestor here, so that it is stored on
		// the row and available to activateRequestor.
		passivateRequestor(id, userId,tenantId,nodeId,QuiesceManager.isQuiesceAdmin(aRequestor),
				aPassivatedContext,System.currentTimeMillis(), aPassivationThread);

	}

	/**
	 * Activate requestor
	 */
	@Override
	public ClipboardPage activateRequestor(String aRequestorId, IPRThread aActivationThread) throws CodesetMismatchException {
		// Opens the context row and checks two things: quiesce rules and that the codeset versions
		// match. Only when both pass does it delete the row, so a refused activation leaves the
		// context in the table.
		if (oLog.isDebugEnabled()) {
			oLog.debug("activateRequestor(): " + aRequestorId);
		}

		ClipboardPage instance = null;
		try {
			// The handle is the class name in upper case, a space, then the requestor ID. For
			// example, requestor ABC opens "SYSTEM-REQUESTOR-CONTEXT ABC".
			String theHandle = "SYSTEM-REQUESTOR-CONTEXT " + aRequestorId;
			instance = aActivationThread.getDatabase().open(theHandle, false);

			if (instance != null) {

				boolean isNodeQuiescing = PRNodeImpl.getInstance().isInQuiesceState();
				boolean isImmediateDrain = PRNodeImpl.getInstance().getQuiesceDrainStrategyMode() == QuiesceStrategy.immediateDrain;
				boolean isQuiesceAdmin = instance.getBoolean("pxIsQuiesceAdmin");

				// Activation is refused only when all three conditions hold: the node is
				// quiescing, the drain strategy is not immediateDrain, and the saved requestor was
				// not a quiesce admin. For example, a non-admin is exiled under any other
				// strategy, but is still restored under immediateDrain.
				if (isNodeQuiescing && !isImmediateDrain && !isQuiesceAdmin) {

					// Mark the requestor as exiled and refuse activation on this quiescing node
					PRNodeImpl.getQuiesceManager().exileRequestor(aRequestorId);

					// Thrown before indicateRequestorHasBeenActivated runs, so the context row
					// stays in place.
					throw new ExiledRequestorActivationException();
				}

				// Verify we can activate this requestor-that the database of rules matches what was saved.
				Map<String,String> codesetVersions = (Map<String,String>) instance.getObject("pxCodesetVersionMap");
				// On a mismatch the exception carries both maps, the saved one first and the
				// current one second, and the row is kept.
				if (!compareCodesetVersionMaps(mCodesetVersionMapProvider.getCodesetVersionMap(),codesetVersions)) {
					throw new CodesetMismatchException(codesetVersions, mCodesetVersionMapProvider.getCodesetVersionMap());
				}

				// Reached only after both checks pass. It deletes only the context row; saved
				// thread and page rows for the requestor stay.
				indicateRequestorHasBeenActivated(aRequestorId, aActivationThread);
			} else if (oLog.isDebugEnabled()) {
				oLog.debug("Error while restoring (" + aRequestorId + "): Instance not found in DB");
			}
		} catch (DatabaseException de) {
			// Just log the error
			oLog.error("Error while restoring (" + aRequestorId + ")", de);
		}
		// Null covers both a missing row and a failed open, because the open failure is only
		// logged.
		return instance;
	}

	/**
	 * Delete from database that this requestor has been activated.
	 */
	private void indicateRequestorHasBeenActivated(String aReqId, IPRThread aActivationThread) {
		// Deletes the requestor-context row with direct SQL on a pooled connection. Every SQL or
		// database error is logged and swallowed, so activation goes ahead even if the row
		// survives.
		ConnectionManager connMgr = null;
		DatabaseConnection conn = null;
		try {
			// This only happens at most once in the life of this object
			if (DELETE_CONTEXT_BY_REQUESTOR == null) {
				DatabaseTable contextTable =
						PREngineProvider.getData().getClassMap().getTableName(CONTEXT_TABLE_CLASS, (EngineDatabase)aActivationThread.getDatabase());
				CONTEXT_TABLE_NAME = contextTable.getFullyQualifiedTableName();
				CONTEXT_TABLE_DB_NAME = getDBNameForClass(CONTEXT_TABLE_CLASS);

				// Same SQL text that deleteRequestor builds. Whichever method runs first fills the
				// shared fields, and the other reuses them.
				DELETE_CONTEXT_BY_REQUESTOR = 
						"delete from " +
								CONTEXT_TABLE_NAME +
								" where pxRequestorID = ?";
			}

			/* Perform the update directly on the connection */
			connMgr = getConnectionManager();
			// The connection comes from the database named for the context class, or from the base
			// data database when that name cannot be resolved (see getDBNameForClass).
			conn = connMgr.getConnection(CONTEXT_TABLE_DB_NAME, aActivationThread, false);

			DatabasePreparedStatement stmt = conn.prepareStatement(DELETE_CONTEXT_BY_REQUESTOR,CONTEXT_TABLE_CLASS,null,CONTEXT_TABLE_NAME);

			// The inner catch keeps a failed delete from escaping, and its finally still closes
			// the statement.
			try {
				stmt.setString(1, aReqId);
				stmt.executeUpdate();
			} catch (SQLException de) {
				oLog.error(
						"indicateRequestorHasBeenActivated(): Error while deleting requestor context (" +
								aReqId + ")",
								de);
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (SQLException de) {
			oLog.error(
					"indicateRequestorHasBeenActivated(): Error while deleting requestor context (" +
							aReqId + ")", 
							de);
		} catch (DatabaseException de) {
			oLog.error(
					"indicateRequestorHasBeenActivated(): Error while deleting requestor context (" +
							aReqId + ")", 
							de);
		} finally {
			// connMgr is always set whenever conn is, because conn is obtained from it; the
			// connection goes back to the pool on every path.
			if (conn != null) {
				connMgr.returnConnection(conn);
			}
		}
	}

	/**
	 * Writes a whole thread context as one saved-pages row keyed by requestor ID, thread name and
	 * the reserved page name, plus creator and node audit fields. activateThread rebuilds the same
	 * three key values to find the row.
	 */
	public void passivateThread(String theThread, 
			String requestorID,
			String userId,
			String userName, 
			String nodeId, 
			Object aPassivatedContext, 
			long now, 
			IPRThread aPassivationThread
			) throws PassivationException {

		if (oLog.isDebugEnabled()) {
			oLog.debug("passivateThread(): " + theThread + " in " + requestorID);
		}
		ClipboardPage persistedInstance = aPassivationThread.createPage(PAGE_TABLE_CLASS, "");
		persistedInstance.putString("pyRequestorID", requestorID);
		persistedInstance.putString("pyThreadName", theThread);
		// The reserved name keeps this context row apart from the page rows that passivatePage
		// writes for the same thread.
		persistedInstance.putString("pyName", CONTEXT_LITERAL);
		Date nowAsDate = new Date(now);
		persistedInstance.putString("pxCreateDateTime", PRStringFormat.dateToPega('M', nowAsDate));
		persistedInstance.putString("pxCreateOperator", userId);
		persistedInstance.putString("pxCreateOpName", userName);
		persistedInstance.putString("pxCreateSystemID", nodeId);

		persistedInstance.putObject("pxContextData", aPassivatedContext);

		try {

			// Initialize the Open time of this page to now.
			((ClipboardPageAPI) persistedInstance).setDBOpenTime(nowAsDate);

			aPassivationThread.getDatabase().save(persistedInstance, false, false);

		} catch (DatabaseException de) {
			// Database serialization failed - wrap and rethrow
			throw new PassivationException("Database serialization failed for requestor: " + requestorID
					+ ", thread: " + theThread + " " + de.getMessage(), de);
		}
	}

	/**
	 * Passivate thread with context
	 */
	@Override
	public void passivateThread(
			final IPRThread aThreadToPassivate,
			final Object aPassivatedContext,
			final IPRThread aPassivationThread) throws PassivationException {

		// Parms for method
		String theThread = aThreadToPassivate.getName();
		// The thread must have a requestor here; its ID becomes the pyRequestorID key of the row.
		IPRRequestor requestor = aThreadToPassivate.getRequestor();
		String requestorID = requestor.getId();
		ClipboardPage requestorPage = aThreadToPassivate.getRequestorPage();
		// The user identifier and name come from the requestor page, and the node ID from the
		// thread's node page; the timestamp is taken now.
		passivateThread(theThread, 
				requestorID,
				requestorPage.getString("pxUserIdentifier"), 
				requestorPage.getString("pxUserName"),
				aThreadToPassivate.getNodePage().getString("pxSystemNodeID"),
				aPassivatedContext, 
				System.currentTimeMillis(), 
				aPassivationThread);
	}

	/**
	 * Builds a key page with the same three values that passivateThread wrote and opens the row.
	 * Unlike activateRequestor, it does not check codesets and does not delete the row. Errors are
	 * logged and the method returns null.
	 */
	@Override
	public ClipboardPage activateThread(String aRequestorName, String aThreadName, IPRThread aActivationThread) {
		if (oLog.isDebugEnabled()) {
			oLog.debug("activateThread(): " + aThreadName + " in " + aRequestorName);
		}
		ClipboardPage persistedInstance = aActivationThread.createPage(PAGE_TABLE_CLASS, "");
		persistedInstance.putString("pyRequestorID", aRequestorName);
		persistedInstance.putString("pyThreadName", aThreadName);
		persistedInstance.putString("pyName", CONTEXT_LITERAL);

		ClipboardPage instance = null;
		try {
			instance = aActivationThread.getDatabase().open(persistedInstance, false);
		} catch (DatabaseException de) {
			// Just log the error
			oLog.error("Error while restoring (" + aRequestorName + "/" + aThreadName + ")", de);
		}
		return instance;
	}

	/**
	 * Writes one page row with optional metadata. The open time, shortcut flag, tenant and cache
	 * key are stored only when present. The page-level open time is always set to now, while the
	 * caller's dbOpenTime goes only into the pxDBOpenTime string property.
	 */
	public void passivatePage(String aName, 
			String theThread, 
			String requestorID,
			String userId,
			String userName, 
			String nodeId,
			Date dbOpenTime, 
			Boolean isShortcut, 
			String tenantID, 
			String fromCacheKey,
			byte[] bytes,
			long now, 
			IPRThread aPassivationThread
			) throws PassivationException {

		if (oLog.isDebugEnabled()) {
			oLog.debug("passivatePage(): " + aName + " in " + theThread + " in " + requestorID);
		}

		// Same length test that activatePage, deletePage, openSavedWorkPage and the page listing
		// apply, so the stored pyName matches the key those methods rebuild. For a name that is
		// not too long, the key is the name unchanged.
		String pageNameToUse = pageNameIsTooLong(aName, aPassivationThread)
				? aPassivationThread.hashPassivatedPageName(aName)
						: aName;
				
		ClipboardPage persistedInstance = aPassivationThread.createPage(PAGE_TABLE_CLASS, "");
		persistedInstance.putString("pyRequestorID", requestorID);
		persistedInstance.putString("pyThreadName", theThread);
		persistedInstance.putString("pyName", pageNameToUse);
		Date nowAsDate = new Date(now);
		persistedInstance.putString("pxCreateDateTime", PRStringFormat.dateToPega('M', nowAsDate));
		persistedInstance.putString("pxCreateOperator", userId);
		persistedInstance.putString("pxCreateOpName", userName);
		persistedInstance.putString("pxCreateSystemID", nodeId);

		// A null open time leaves pxDBOpenTime unset instead of writing an empty date.
		if (dbOpenTime != null) {
			persistedInstance.putString("pxDBOpenTime", PRStringFormat.dateToPega('M', dbOpenTime));
		}

		if (isShortcut != null) {
			// Stored as the string form of the boolean; a null isShortcut leaves the property
			// unset.
			persistedInstance.putString("pxIsShortcut", PRStringFormat.booleanToPega('S', isShortcut.booleanValue()));
		}

		// Skipped when StringUtils.isBlank reports the tenant ID as blank.
		if (!StringUtils.isBlank(tenantID)) {
			persistedInstance.putString("pzTenantID", tenantID);
		}

		if (!StringUtils.isBlank(fromCacheKey)) {
			// Store the from cache key with the saved page
			persistedInstance.putString("pxRuleReloadInfo", fromCacheKey);
		}

		// The serialized page bytes go into the same pxContextData column that thread rows use for
		// their context object.
		persistedInstance.putObject("pxContextData", bytes);

		try {

			// Initialize the Open time of this page to now.
			((ClipboardPageAPI) persistedInstance).setDBOpenTime(nowAsDate);

			aPassivationThread.getDatabase().save(persistedInstance, false, false);

		} catch (DatabaseException de) {
			// Database serialization failed - Wrap
			// and rethrow.
			throw new PassivationException(requestorID, theThread, aName, de);
		}
	}

	/**
	 * Collects the requestor, user and node identity from the live thread and the open time,
	 * shortcut flag and tenant from the clipboard page of that name, then delegates with the
	 * current time.
	 */
	@Override
	public void passivatePage(IPRThread aThread, 
			String aName, 
			IPRThread aPassivationThread, 
			byte[] aData,
			String fromCacheKey
			) throws PassivationException {

		// Parms for method
		String theThread = aThread.getName();
		IPRRequestor requestor = aThread.getRequestor();
		String requestorID = requestor.getId();
		ClipboardPage requestorPage = aThread.getRequestorPage();
		String userId = requestorPage.getString("pxUserIdentifier");
		String userName = requestorPage.getString("pxUserName");
		String nodeId = aThread.getNodePage().getString("pxSystemNodeID");

		Date dbOpenTime = null;
		Boolean isShortcut = null;
		String tenantID = null;


		// Get metadata from clip board for this page/instance
		ClipboardPageAPI pageInstance = (ClipboardPageAPI) aThread.getPage(aName);
		// A page that cannot be found on the thread's clipboard is still passivated, but without
		// open time, shortcut flag or tenant.
		if (pageInstance != null) {
			dbOpenTime = pageInstance.getDBOpenTime();
			isShortcut = pageInstance.isShortcut();
			tenantID = pageInstance.getTenantId();
		}

		// aName is passed as given; the explicit overload does the length check and hashing.
		passivatePage(aName, theThread, requestorID, userId, userName,
				nodeId, dbOpenTime, isShortcut, tenantID, fromCacheKey,
				aData, System.currentTimeMillis(), aPassivationThread);
	}

	/**
	 * Opens one saved page row by requestor, thread and the possibly hashed page name, and copies
	 * the stored tenant ID onto the returned page. The row is not deleted, and errors are logged,
	 * giving null.
	 */
	@Override
	public ClipboardPage activatePage(String aRequestorName, String aThreadName, String aPageName, IPRThread actThread) {
		if (oLog.isDebugEnabled()) {
			oLog.debug("activatePage(): " + aPageName + " in " + aThreadName + " in " + aRequestorName);
		}

		String pageNameToUse = pageNameIsTooLong(aPageName, actThread)
				? actThread.hashPassivatedPageName(aPageName)
						: aPageName;

				ClipboardPage persistedInstance = actThread.createPage(PAGE_TABLE_CLASS, "");
				persistedInstance.putString("pyRequestorID", aRequestorName);
				persistedInstance.putString("pyThreadName", aThreadName);
				persistedInstance.putString("pyName", pageNameToUse);

				ClipboardPageAPI instance = null;
				try {
					instance = (ClipboardPageAPI) actThread.getDatabase().open(persistedInstance, false);
				} catch (DatabaseException de) {
					// Just log the error
					oLog.error(
							"Error while restoring page from database (" +
									aRequestorName + "/" + aThreadName + " " + aPageName + ")", de);
				}


				if (instance != null) {
					// A null result leaves the page's tenant as it was loaded; passivatePage
					// writes pzTenantID only for non-blank tenants.
					String tenantID = instance.getStringIfPresent("pzTenantID", true);
					if (tenantID != null) {
						instance.setTenantId(tenantID);
					}

				} else if (oLog.isDebugEnabled()) {
					oLog.debug(
							"Error while restoring page from database (" +
									aRequestorName + "/" + aThreadName + " " + aPageName + "): Instance not found in DB");
				}
				return instance;
	}



	/**
	 * Looked up on every call instead of being cached, so each delete uses the engine's current
	 * connection manager.
	 */
	private ConnectionManager getConnectionManager() throws DatabaseException {
		return PREngineProvider.getData().getConnectionManager();
	}

	/**
	 * Delete all page and requestor context data corresponding to the
	 * given requestor (if there is any)
	 */
	@Override
	public void deleteRequestor(String aReqId, IPRThread aThread,
			boolean aMightHaveSavedThreads) {
		if (oLog.isDebugEnabled()) {
			oLog.debug("deleteRequestor(): " + aReqId);
		}
		// Deletes the context row and all saved-pages rows of one requestor on a single
		// connection. Outside a container transaction both deletes commit together or roll back
		// together; every error is logged and never thrown.
		ConnectionManager connMgr = null;
		DatabaseConnection conn = null;
		boolean deleteThreads = true;

		PRSessionContext prContext = ThreadInEtier.getSession();
	    // When the container provides the transaction, this method leaves auto-commit alone and
	    // never commits or rolls back; the container decides the outcome of both deletes.
	    boolean isCMT = prContext != null && prContext.isContainerProvidingOurTransaction();

		try {
			// This only happens at most once in the life of this object
			if (DELETE_CONTEXT_BY_REQUESTOR == null) {
				// The class-map lookup needs a database. When no thread is passed, the thread held
				// by ThreadContainer supplies it.
				IPRThread threadToUse = aThread != null ? aThread : (IPRThread) ThreadContainer.get();
				DatabaseTable contextTable =
						PREngineProvider.getData().getClassMap().getTableName(CONTEXT_TABLE_CLASS, (EngineDatabase)threadToUse.getDatabase());
				CONTEXT_TABLE_NAME = contextTable.getFullyQualifiedTableName();
				CONTEXT_TABLE_DB_NAME = getDBNameForClass(CONTEXT_TABLE_CLASS);

				DELETE_CONTEXT_BY_REQUESTOR = 
						"delete from " +
								CONTEXT_TABLE_NAME +
								" where pxRequestorID = ?";
			}

			if (deleteThreads) { // Set up deleting pages also - no harm if they aren't there...
				if (DELETE_PAGE_BY_REQUESTOR == null) {
					IPRThread threadToUse = aThread != null ? aThread : (IPRThread) ThreadContainer.get();
					DatabaseTable pageTable =
							PREngineProvider.getData().getClassMap().getTableName(PAGE_TABLE_CLASS, (EngineDatabase)threadToUse.getDatabase());
					PAGE_TABLE_NAME = pageTable.getFullyQualifiedTableName();
					PAGE_TABLE_DB_NAME = getDBNameForClass(PAGE_TABLE_CLASS);

					DELETE_PAGE_BY_REQUESTOR = 
							"delete from " +
									PAGE_TABLE_NAME + 
									" where pyRequestorID = ?";
				}
			}


			/* Perform the update directly on the connection */
			connMgr = getConnectionManager();
			// The page delete below also runs on this connection to the context class's database.
			conn = connMgr.getConnection(CONTEXT_TABLE_DB_NAME, aThread, false);

			

			if(!isCMT) {

	            /*
	             *	set autoCommit to false so that
	             *	completion of statement execute
	             *	will reflect all operations on X... class/tables
	             *	Explicit commit will be issued to ensure the
	             *	statement execution binary result.
	             */
	             conn.setAutoCommit(false);

	        } // else: allow container to provide/mandate TXN


			// Prepared outside the inner try. If preparing fails, both deletes are skipped, the
			// outer catch logs the error, and the outer finally still restores auto-commit.
			DatabasePreparedStatement stmt = conn.prepareStatement(DELETE_CONTEXT_BY_REQUESTOR,CONTEXT_TABLE_CLASS,null,CONTEXT_TABLE_NAME);
			
			DatabasePreparedStatement stmt2 = null;
			if (deleteThreads) {
			stmt2 = 
					conn.prepareStatement(DELETE_PAGE_BY_REQUESTOR,PAGE_TABLE_CLASS,null,PAGE_TABLE_NAME);
			}
			// The context row is deleted first, then the page rows, and both use the same
			// requestor ID as the only parameter.
			try {
				stmt.setString(1, aReqId);
				stmt.executeUpdate();
				if (stmt2 != null) {
					stmt2.setString(1, aReqId);
					stmt2.executeUpdate();
				}
				// The commit makes the two deletes take effect together; skipping it while
				// auto-commit is off would leave both uncommitted when the connection returns to
				// the pool.
				if(!isCMT) { conn.commit(); }	      
			} catch (SQLException de) {
				oLog.error(
						"deleteRequestor(): Error while deleting saved context (" +
								aReqId + ")",
								de);
				// Only the SQL errors from the deletes reach this rollback; errors from preparing
				// either statement are handled in the outer catch instead.
				if(!isCMT) { conn.rollback(); }
			} finally {
				if (stmt != null) {
					stmt.close();
				}
				if (stmt2 != null) {
					stmt2.close();
				}
			}
		} catch (SQLException de) {
			oLog.error(
					"deleteRequestor(): Error while deleting saved context (" +
							aReqId + ")", 
							de);
		} catch (DatabaseException de) {
			oLog.error(
					"deleteRequestor(): Error while deleting saved context (" +
							aReqId + ")", 
							de);
		} finally {

			// Reset the autocommit flag to true, before returning the connection
			try {
				// Auto-commit is restored only where it was turned off, outside container
				// transactions, and before the connection is returned.
				if (conn != null && !isCMT) {
					conn.setAutoCommit(true);
				}
			} catch (SQLException e) {
				oLog.error("Could not reset autocommit to true for connection in DatabaseStorage"+e.getMessage());
			}

			if (conn != null) {
				connMgr.returnConnection(conn);
			}
		}

		// Runs after the connection has been returned and even when the deletes failed. It is the
		// inherited step for any other content tied to the requestor.
		this.deleteAssociatedRequestorContents(aThread);
	}

	/**
	 * Deletes every saved-pages row of one requestor and thread with a single statement, covering
	 * the thread-context row and all page rows. Errors are only logged.
	 */
	@Override
	public void deleteThread(String aRequestorId, String aThreadName, IPRThread actThread) {
		if (oLog.isDebugEnabled()) {
			oLog.debug("deleteThread(): " + aRequestorId + " " + aThreadName);
		}
		ConnectionManager connMgr = null;
		DatabaseConnection conn = null;
		try {
			// This only happens at most once in the life of this object
			if (DELETE_PAGE_BY_REQUESTOR_AND_THREAD == null) {
				DatabaseTable pageTable =
						PREngineProvider.getData().getClassMap().getTableName(PAGE_TABLE_CLASS, (EngineDatabase)actThread.getDatabase());
				PAGE_TABLE_NAME = pageTable.getFullyQualifiedTableName();
				PAGE_TABLE_DB_NAME = getDBNameForClass(PAGE_TABLE_CLASS);

				// No page-name condition here, which is why the thread-context row and the page
				// rows go together.
				DELETE_PAGE_BY_REQUESTOR_AND_THREAD = 
						"delete from " +
								PAGE_TABLE_NAME + 
								" where pyRequestorID = ? and pyThreadName = ?";
			}

			/* Perform the update directly on the connection */
			connMgr = getConnectionManager();
			conn = connMgr.getConnection(PAGE_TABLE_DB_NAME, actThread, false);
			DatabasePreparedStatement stmt = 
					conn.prepareStatement(DELETE_PAGE_BY_REQUESTOR_AND_THREAD,PAGE_TABLE_CLASS,null,PAGE_TABLE_NAME);

			try {
				stmt.setString(1, aRequestorId);
				stmt.setString(2, aThreadName);
				stmt.executeUpdate();
			} catch (SQLException de) {
				oLog.error(
						"deleteThread(): Error while deleting saved context (" +
								aRequestorId + "/" + aThreadName + ")",
								de);
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (SQLException de) {
			oLog.error(
					"deleteThread(): Error while deleting saved context (" +
							aRequestorId + "/" + aThreadName + ")", 
							de);
		} catch (DatabaseException de) {
			oLog.error(
					"deleteThread(): Error while deleting saved context (" +
							aRequestorId + "/" + aThreadName + ")", 
							de);
		} finally {
			if (conn != null) {
				connMgr.returnConnection(conn);
			}
		}
	}

	/**
	 * Removes one saved-pages row by requestor, thread and page name, hashing long names exactly
	 * as passivatePage does. Errors are logged, never thrown.
	 */
	public void deletePage(String aRequestorID, String aThreadName, String aPageName, IPRThread actThread) {
		if (oLog.isDebugEnabled()) {
			oLog.debug("deletePage(): " + aRequestorID + " " + aThreadName + " " + aPageName);
		}
		ConnectionManager connMgr = null;
		DatabaseConnection conn = null;
		try {
			// This only happens at most once in the life of this object
			if (DELETE_PAGE == null) {
				DatabaseTable pageTable =
						PREngineProvider.getData().getClassMap().getTableName(PAGE_TABLE_CLASS, (EngineDatabase)actThread.getDatabase());
				PAGE_TABLE_NAME = pageTable.getFullyQualifiedTableName();
				PAGE_TABLE_DB_NAME = getDBNameForClass(PAGE_TABLE_CLASS);

				DELETE_PAGE = 
						"delete from " +
								PAGE_TABLE_NAME + 
								" where pyRequestorID = ? and pyThreadName = ? and pyName = ?";
			}

			/* Perform the update directly on the connection */
			connMgr = getConnectionManager();
			conn = connMgr.getConnection(PAGE_TABLE_DB_NAME, actThread, false);
			DatabasePreparedStatement stmt = conn.prepareStatement(DELETE_PAGE,PAGE_TABLE_CLASS,null,PAGE_TABLE_NAME);

			// The length check runs after the statement is prepared. Its own DatabaseException is
			// handled inside pageNameIsTooLong, which then treats the name as too long and hashes
			// it.
			String pageNameToUse = pageNameIsTooLong(aPageName, actThread)
					? actThread.hashPassivatedPageName(aPageName)
							: aPageName;

					try {
						stmt.setString(1, aRequestorID);
						stmt.setString(2, aThreadName);
						stmt.setString(3, pageNameToUse);
						stmt.executeUpdate();
					} catch (SQLException de) {
						oLog.error(
								"deletePage(): Error while deleting saved page (" +
										aRequestorID + "/" + aThreadName + "/" + aPageName + ")",
										de);
					} finally {
						if (stmt != null) {
							stmt.close();
						}
					}
		} catch (SQLException de) {
			oLog.error(
					"deletePage(): Error while deleting saved page (" +
							aRequestorID + "/" + aThreadName + "/" + aPageName + ")", 
							de);
		} catch (DatabaseException de) {
			oLog.error(
					"deletePage(): Error while deleting saved page (" +
							aRequestorID + "/" + aThreadName + "/" + aPageName + ")", 
							de);
		} finally {
			if (conn != null) {
				connMgr.returnConnection(conn);
			}
		}
	}

	/**
	 * Delete requestors older than given date on this node
	 */
	public List<String> deleteExpiredRequestors(
			IPRThread aThread,
			String nodeId,
			long contextExpires,
			long pageExpires){

		if (oLog.isDebugEnabled()) {
			oLog.debug("deleteExpiredRequestors(): Examining database");
		}
		// Without a thread no database can be reached, so the method logs an error and returns
		// null instead of a list.
		if (aThread != null) {

			String currentNodeId = nodeId;

			ConnectionManager connMgr = null;
			DatabaseConnection conn = null;

			List<String> requestorIds = null;

			try {

				String sqlListRequestorIds = null;

				// In all-nodes mode every context row older than the cutoff is listed; per-node
				// mode adds the condition pxCreateSystemID = nodeId.
				if(gSystemCleanerCanProcessDatabaseObjectsFromAllNodes){			
					if (DELETE_CONTEXT_BY_DATE_ALL_NODES == null) {
						DatabaseTable contextTable =
								PREngineProvider.getData().getClassMap().getTableName(CONTEXT_TABLE_CLASS, (EngineDatabase)aThread.getDatabase());
						CONTEXT_TABLE_NAME = contextTable.getFullyQualifiedTableName();
						CONTEXT_TABLE_DB_NAME = getDBNameForClass(CONTEXT_TABLE_CLASS);
						
					}

					if (DELETE_PAGE_BY_DATE_ALL_NODES == null) {
						DatabaseTable pageTable =
								PREngineProvider.getData().getClassMap().getTableName(PAGE_TABLE_CLASS, (EngineDatabase)aThread.getDatabase());
						PAGE_TABLE_NAME = pageTable.getFullyQualifiedTableName();
						PAGE_TABLE_DB_NAME = getDBNameForClass(PAGE_TABLE_CLASS);
						LIST_REQUESTORS_BY_DATE_ALL_NODES =
								"select pxrequestorid from "+CONTEXT_TABLE_NAME+" where pxCreateDateTime < ? ";
					}
					sqlListRequestorIds= LIST_REQUESTORS_BY_DATE_ALL_NODES;

				}
				else{
					if (DELETE_CONTEXT_BY_DATE == null) {
						DatabaseTable contextTable =
								PREngineProvider.getData().getClassMap().getTableName(CONTEXT_TABLE_CLASS, (EngineDatabase)aThread.getDatabase());
						CONTEXT_TABLE_NAME = contextTable.getFullyQualifiedTableName();
						CONTEXT_TABLE_DB_NAME = getDBNameForClass(CONTEXT_TABLE_CLASS);
						
					}

					if (DELETE_PAGE_BY_DATE == null) {
						DatabaseTable pageTable =
								PREngineProvider.getData().getClassMap().getTableName(PAGE_TABLE_CLASS, (EngineDatabase)aThread.getDatabase());
						PAGE_TABLE_NAME = pageTable.getFullyQualifiedTableName();
						PAGE_TABLE_DB_NAME = getDBNameForClass(PAGE_TABLE_CLASS);
						// For example, with cutoff T and node N this selects the requestor IDs of
						// rows created before T on N only.
						LIST_REQUESTORS_BY_DATE_PER_NODE =
								"select pxrequestorid from "+CONTEXT_TABLE_NAME+" where pxCreateDateTime < ? and pxCreateSystemID = ?";
					}
					sqlListRequestorIds= LIST_REQUESTORS_BY_DATE_PER_NODE;

				}

				connMgr = getConnectionManager();

				/*
		         * Establish connection to context table DB
		         */
				conn = connMgr.getConnection(CONTEXT_TABLE_DB_NAME, aThread, false);   
				// Auto-commit is turned off even for this read. The commit or rollback below ends
				// that transaction, and the outer finally turns auto-commit back on.
				conn.setAutoCommit(false);

				// contextExpires is an epoch-millisecond cutoff; rows whose pxCreateDateTime is
				// earlier than it qualify.
				Timestamp cutoffDateForContextCreate =
						new Timestamp(contextExpires);

				DatabasePreparedStatement stmtListRequestorids = 
						conn.prepareStatement(sqlListRequestorIds,CONTEXT_TABLE_CLASS,null,CONTEXT_TABLE_NAME);



				try {

					stmtListRequestorids.setTimestamp(1, cutoffDateForContextCreate);

					// The node ID is bound only in per-node mode, matching the second placeholder
					// that exists only in that query.
					if(!gSystemCleanerCanProcessDatabaseObjectsFromAllNodes){

						stmtListRequestorids.setString(2, currentNodeId);

					}

					// getExpiredRequestorIDs never returns null. After an SQL error during the
					// read it returns the IDs gathered so far, so the commit still runs.
					requestorIds = getExpiredRequestorIDs(stmtListRequestorids);

					conn.commit(); 

				} catch (SQLException de) {
					oLog.error(
							"deleteExpiredRequestors(): Error while deleting expired requestors (" +
									currentNodeId + ")", 
									de);
					// If the rollback itself throws SQLException, the outer catch logs it.
					conn.rollback();

				} finally {
					if (stmtListRequestorids != null) {
						stmtListRequestorids.close();
					}

				} 
			} catch (SQLException de) {
				oLog.error(
						"deleteExpiredRequestors(): Error while deleting expired requestors (" +
								currentNodeId + ")", 
								de);
			} catch (DatabaseException de) {
				oLog.error(
						"deleteExpiredRequestors(): Error while deleting expired requestors (" +
								currentNodeId + ")", 
								de);
			}
			finally {

				try {
					// Reset the autocommit flag to true, before returning the connection
					if (conn != null) {
						conn.setAutoCommit(true);
					}
				} catch (SQLException e) {
					oLog.error("Could not reset autocommit to true for connection in DatabaseStorage"+e.getMessage());
				}

				if (conn != null) {
					connMgr.returnConnection(conn);
				}
			}

			// The actual deletion is done by the batch cleaner using the resolved class and table
			// names. Its result is what this method returns.
			ExpiredRequestorBatchCleaner cleaner = new ExpiredRequestorBatchCleaner(CONTEXT_TABLE_DB_NAME, CONTEXT_TABLE_CLASS, CONTEXT_TABLE_NAME, PAGE_TABLE_CLASS, PAGE_TABLE_NAME);
			return cleaner.deleteExpiredRequestorsByBatch(requestorIds,aThread);

		} else {
			oLog.error(
					"deleteExpiredRequestors(): Failed to delete expired passivation content for requestors - no PRThread available.");
		}

		return null;
	}

	/**
	 * Reads the first column of each row into a list and closes the result set in the inner
	 * finally. An SQL error is logged and the partial list is returned instead of throwing.
	 */
	private List<String> getExpiredRequestorIDs(
			DatabasePreparedStatement stmtListRequestorids) {

		DatabaseResultSetAPI resultSet = null;

		List<String> values = new ArrayList<String>();
		try
		{
			try{

				resultSet = stmtListRequestorids.executeQuery();


				while(resultSet.next()){

					values.add(resultSet.getString(1));

				}
			}
			finally{
				if(resultSet!=null){
					resultSet.close();
				}
			}
		}
		catch(SQLException e)
		{
			oLog.error("Error while fetching list of requestors to be deleted.Presence may be out of sync.", e);
		}


		return values;
	}

	@Override
	public List<String> deleteExpiredRequestors(IPRThread aThread) {
		/**
		 * Delete requestors which are older than the configured expiry threshold
		 */

		List<String> requestorsAttemptedForDeletion = null;

		// The node ID is read from the thread's node page, both for this log line and for the
		// calls below.
		if(oLog.isInfoEnabled()){
			
				oLog.info("DatabaseStorage deleteExpiredRequestors (SystemCleaner) called for node " + aThread.getNodePage().getString("pxSystemNodeID"));
		}

		// Three cleanups run in order: expired contexts, orphan pages for this node, then stopped
		// nodes in per-node mode only; only the first step's list is returned. For example, with a
		// threshold of 3,600,000 ms and now = 10,000,000, contexts created before 6,400,000 are
		// expired.
		requestorsAttemptedForDeletion = this.deleteExpiredRequestors(aThread,aThread.getNodePage().getString("pxSystemNodeID"),
				System.currentTimeMillis() - NodeRequestorMgt.gContentExpiryThreshold,0);

		// Delete pages which have no associated context 
		deleteOrphanPages(aThread, aThread.getNodePage().getString("pxSystemNodeID"));

		// Delete requestors and associated pages
		// if the node which was master for that requestor and passivated the requestor
		// has now been downed.
		deleteDownedNodes(aThread, 
				System.currentTimeMillis() - NodeRequestorMgt.gContentExpiryThreshold);
		
		return requestorsAttemptedForDeletion;
	}

	/**
	 * Delete:
	 *  1. Contexts which have not been OK for active requestors for
	 * some length of time on any of the nodes which have been downed.
	 * and
	 * 2. Pages for the same.
	 * 
	 */
	public void deleteDownedNodes(IPRThread aThread, long contextExpires) {
		// In all-nodes mode the main expiry pass already lists old rows from every node, so there
		// is nothing extra to do.
		if(gSystemCleanerCanProcessDatabaseObjectsFromAllNodes)
			return;

		if (oLog.isDebugEnabled()) {
			oLog.debug("deleteDownedNodes()");
		}
		// Stopped nodes come from the node container's run states. Each one gets an expiry pass
		// and an orphan pass under its own node ID.
		ArrayList<String> nodeNames =  getDownedNodeList();

		for (String node: nodeNames) {
			deleteExpiredRequestors(aThread, node, contextExpires,0);
			deleteOrphanPages(aThread, node);
		}
	}

	/**
	 * Delete Page rowas for which there is no associated summary
	 * context row for any passivated inactive requestor.
	 * 
	 */
	public void deleteOrphanPages(IPRThread aThread, String nodeId){

		if (oLog.isDebugEnabled()) {
			oLog.debug("deleteOrphanPages()");
		}
		try {
			// All-nodes mode needs only the page table and asks the cleaner for orphan page keys
			// without naming a node. Per-node mode also resolves the context and node-status
			// tables and removes orphan contexts as well as orphan pages.
			if(gSystemCleanerCanProcessDatabaseObjectsFromAllNodes){

				// Table names are resolved again on every call, which refreshes the shared static
				// fields that other methods read.
				DatabaseTable pageTable = PREngineProvider.getData().getClassMap().getTableName(PAGE_TABLE_CLASS, (EngineDatabase)aThread.getDatabase());
				PAGE_TABLE_NAME = pageTable.getFullyQualifiedTableName();
				PAGE_TABLE_DB_NAME = getDBNameForClass(PAGE_TABLE_CLASS);
				OrphanPagesBatchCleaner cleaner = new OrphanPagesBatchCleaner(PAGE_TABLE_DB_NAME,null,null,PAGE_TABLE_CLASS,PAGE_TABLE_NAME,null);
				List<String> orphanPagePzinskeys = cleaner.getPagePzinskeysAttemptedtoDelete(aThread);
				cleaner.deletePageOrphansByBatch(orphanPagePzinskeys,aThread);
			}
			else{
				DatabaseTable pageTable = PREngineProvider.getData().getClassMap().getTableName(PAGE_TABLE_CLASS, (EngineDatabase)aThread.getDatabase());
				PAGE_TABLE_NAME = pageTable.getFullyQualifiedTableName();
				PAGE_TABLE_DB_NAME = getDBNameForClass(PAGE_TABLE_CLASS);
				DatabaseTable nodeStatusTable = PREngineProvider.getData().getClassMap().getTableName(NODE_STATUS_TABLE_CLASS, (EngineDatabase)aThread.getDatabase());
				DatabaseTable contextTable = PREngineProvider.getData().getClassMap().getTableName(CONTEXT_TABLE_CLASS, (EngineDatabase)aThread.getDatabase());
				CONTEXT_TABLE_NAME = contextTable.getFullyQualifiedTableName();
				CONTEXT_TABLE_DB_NAME = getDBNameForClass(CONTEXT_TABLE_CLASS);
				NODE_STATUS_TABLE_NAME = nodeStatusTable.getFullyQualifiedTableName();
				OrphanPagesBatchCleaner cleaner = new OrphanPagesBatchCleaner(PAGE_TABLE_DB_NAME,
						CONTEXT_TABLE_CLASS, CONTEXT_TABLE_NAME, PAGE_TABLE_CLASS, PAGE_TABLE_NAME, NODE_STATUS_TABLE_NAME);
				List<String> orphanPagePzinskeys = cleaner.getPagePzinskeysAttemptedtoDelete(aThread,nodeId);
				List<String> orphanContextPzinskeys = cleaner.getContextPzinskeysAttemptedtoDelete(aThread);
				// Both key lists are gathered before either batch delete runs, so deleting pages
				// cannot change which contexts were picked.
				cleaner.deletePageOrphansByBatch(orphanPagePzinskeys,aThread);
				cleaner.deleteContextOrphansByBatch(orphanContextPzinskeys,aThread);
			}

		} catch (DatabaseException de) {
			oLog.error(
					"deleteOrphanPages(): Error while deleting orphan pages", 
					de);
		}
	}

	/**
	 * Required by the interface; it only writes a debug message and deletes nothing.
	 */
	@Override
	@Deprecated
	public void deleteExpiredThreads(IPRThread aThread) {
		if (oLog.isDebugEnabled()) {
			oLog.debug("deleteExpiredThreads is deprecated");
		}
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.session.external.mgmt.PassivationStorage#getListOfPassivatedRequestors(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, com.lanritec.belvarex.session.external.mgmt.IPRThread)
	 */
	@Override
	public ClipboardPage getListOfPassivatedRequestors(String aOperator, 
			String aRequestor, 
			String aThread, 
			String aPage, 
			String aMaxRecords,
			IPRThread theThread) {

		// Get Database object from the thread
		Database database = theThread.getDatabase();
		// With no database the caller gets null, the same as when the query fails.
		if (database == null) {
			return null;
		}

		// Create "return" page (list entry)
		ClipboardPage resultsPage = theThread.createPage("Code-Pega-List", "passivatedRequestors");

		// 100 is kept when aMaxRecords does not parse, and values of zero or less become 0. For
		// example, "abc" gives 100, "-5" gives 0 and "1" gives 1.
		int maxRecords = 100;
		try {
			maxRecords = Integer.parseInt(aMaxRecords);
		}
		catch (NumberFormatException e) {
		}

		if (maxRecords <= 0) {
			maxRecords = 0;
		}

		// The limit is passed on the result page as pyMaxRecords, not in the SQL text.
		resultsPage.putString("pyMaxRecords", String.valueOf(maxRecords));

		// aOperator and aRequestor must not be null; an empty string means no filter. A filter
		// value is stored on the result page and referenced by property in the query, so user text
		// never enters the SQL string.
		if (!aOperator.equals("")) {
			resultsPage.putString("filterOperatorID", aOperator);
		}

		if (!aRequestor.equals("")) {
			resultsPage.putString("filterRequestor", aRequestor);
		}



		// These are exact-match filters, unlike the LIKE filters of the thread and page listings.
		// The {passivatedRequestors...} references match the result page's name.
		String query = "SELECT pxOperator AS \"pxOperator\", pxRequestorId AS \"pxRequestorId\", pxLabel AS \"pxLabel\", pxCreateDateTime AS \"pxCreateDateTime\", pxContextExpires AS \"pxContextExpires\" FROM {Class: System-Requestor-Context} WHERE pxObjClass='System-Requestor-Context' " + 
				(aOperator.equals("") ? "" : "AND pxOperator = {passivatedRequestors.filterOperatorID} ") + 
				(aRequestor.equals("") ? "" : "AND pxRequestorId = {passivatedRequestors.filterRequestor} ") +
				"ORDER BY pxCreateDateTime DESC";

		try {
			database.executeRDB(query,resultsPage);
		}
		catch (DatabaseException dbe) {
			// Logged even when info logging is off; the caller then gets null.
			oLog.infoForced("Failed to build list of passivated requestors",dbe);
			return null;
		}

		return resultsPage;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.session.external.mgmt.PassivationStorage#getListOfPassivatedThreads(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, com.lanritec.belvarex.session.external.mgmt.IPRThread)
	 */
	@Override
	public ClipboardPage getListOfPassivatedThreads(String aOperator, 
			String aRequestor, 
			String aThread, 
			String page, 
			String aMaxRecords,
			IPRThread theThread) {

		// Get Database object from the thread
		Database database = theThread.getDatabase();
		if (database == null) {
			return null;
		}

		// Create "return" page (list entry)
		ClipboardPage resultsPage = theThread.createPage("Code-Pega-List", "passivatedThreads");

		// Same parsing and clamping rules as the requestor listing.
		int maxRecords = 100;
		try {
			maxRecords = Integer.parseInt(aMaxRecords);
		}
		catch (NumberFormatException e) {
		}

		if (maxRecords <= 0) {
			maxRecords = 0;
		}

		resultsPage.putString("pyMaxRecords", String.valueOf(maxRecords));

		if (!aOperator.equals("")) {
			// The operator is matched as a substring; for example, "jo" becomes %jo%.
			resultsPage.putString("filterOperatorID", "%" + aOperator + "%");
		}

		String filterInsName = "";

		// Builds a LIKE pattern over instance names of the form requestor!thread!name. For
		// example, requestor R1 and thread T give R1!%T%!<CONTEXT>, and both empty give
		// %!%!<CONTEXT>. The requestor must fill the first segment, while the thread text may
		// appear anywhere in the second, and the fixed last segment limits matches to
		// thread-context rows.
		if (aRequestor.length() > 0) {
			filterInsName = aRequestor;
		} else {
			filterInsName = "%";
		}

		filterInsName += "!";

		if (aThread.length() > 0) {
			filterInsName += "%" + aThread + "%";
		} else {
			filterInsName += "%";
		}

		filterInsName += "!<CONTEXT>";

		resultsPage.putString("filterInsName", filterInsName);

		String query = "SELECT pxCreateOpName AS \"pxCreateOpName\", pxCreateOperator AS \"pxCreateOperator\", pxCreateSystemID AS \"pxCreateSystemID\", pxInsName AS \"pxInsName\", pxCreateDateTime AS \"pxCreateDateTime\" FROM {Class: System-SavedPages} WHERE pxObjClass = 'System-SavedPages' " +
				(aOperator.equals("") ? "" : "AND pxCreateOperator LIKE {passivatedThreads.filterOperatorID} ") +
				"AND pxInsName LIKE {passivatedThreads.filterInsName} ORDER BY pxCreateDateTime DESC";

		try {
			database.executeRDB(query,resultsPage);
		}
		catch (DatabaseException dbe) {
			oLog.infoForced("Failed to build list of passivated threads",dbe);
			return null;
		}

		return resultsPage;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.session.external.mgmt.PassivationStorage#getListOfPassivatedPages(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, com.lanritec.belvarex.session.external.mgmt.IPRThread)
	 */
	@Override
	public ClipboardPage getListOfPassivatedPages(
			String aOperator, 
			String aRequestor, 
			String aThread, 
			String aPage, 
			String aMaxRecords,
			IPRThread theThread) {

		Database database = theThread.getDatabase();
		if (database == null) {
			return null;
		}

		ClipboardPage resultsPage = theThread.createPage("Code-Pega-List", "passivatedPages");

		// Unlike the other listings, an empty string gives 100 and any other text is parsed
		// directly. Non-numeric text therefore raises NumberFormatException, and a negative value
		// is kept as it is.
		int maxRecords = aMaxRecords.length() > 0 ? Integer.parseInt(aMaxRecords) : 100;
		resultsPage.putString("pyMaxRecords", String.valueOf(maxRecords));

		if (!aOperator.equals("")) {
			resultsPage.putString("filterOperatorID", "%" + aOperator + "%");
		}

		String filterInsName = "";

		if (aRequestor.length() > 0) {
			filterInsName = aRequestor;
		} else {
			filterInsName = "%";
		}

		filterInsName += "!";

		if (aThread.length() > 0) {
			filterInsName += "%" + aThread + "%";
		} else {
			filterInsName += "%";
		}

		filterInsName += "!";

		// The page segment uses the hashed name when the name is too long, and upper-cases it. For
		// example, page MyPage under requestor R with an empty thread gives R!%!%MYPAGE%.
		if (aPage.length() > 0) {
			
			String pageNameToUse = pageNameIsTooLong(aPage, theThread)
					? theThread.hashPassivatedPageName(aPage)
							: aPage;
			
			filterInsName += "%" + pageNameToUse.toUpperCase() + "%";
		} else {
			filterInsName += "%";
		}

		resultsPage.putString("filterInsName", filterInsName);

		String query = "SELECT pxCreateOpName AS \"pxCreateOpName\", pxCreateOperator AS \"pxCreateOperator\", pxCreateSystemID AS \"pxCreateSystemID\", pxInsName AS \"pxInsName\", pxCreateDateTime AS \"pxCreateDateTime\" FROM {Class: System-SavedPages} WHERE pxObjClass = 'System-SavedPages' " +
				(aOperator.equals("") ? "" : "AND pxCreateOperator LIKE {passivatedPages.filterOperatorID} ") +
				"AND pxInsName LIKE {passivatedPages.filterInsName} ORDER BY pxCreateDateTime DESC";

		try {
			database.executeRDB(query,resultsPage);
		}
		catch (DatabaseException dbe) {
			oLog.infoForced("Failed to build list of passivated pages",dbe);
			return null;
		}

		return resultsPage;
	}

	//Functions for "Save to SavedWork"

	/**
	 * Writes page to the saved work entries of the saved pages table
	 * @param aPage page to be saved
	 * @throws PassivationException 
	 */
	@Override
	public void writePageToSavedWorkDir(
			IPRRequestor aRequestor, 
			ClipboardPage aPage,
			String aNameToUse, 
			byte[] aPageBytes 
			) throws PassivationException {
		// A null page fails at once with NullPointerException, before anything is read or written.
		Preconditions.checkNotNull(aPage, "Cannot save a null page");

		ClipboardPage requestorPage = aRequestor.getRequestorPage();
		String requestorID = aRequestor.getId();
		String threadName = SAVEDWORK_LITERAL;

		// If the requestor is an associate requestor, write under the main
		// requestor with threadName = "<savedwork>_" + <main requestor thread name>
		if (aRequestor.isAssociateRequestor()) {
			requestorID = aRequestor.getMainRequestorId();
			threadName += "_" + aRequestor.getMainRequestorThreadName();
		}

		// The passivation thread is whichever thread ThreadContainer holds at the moment, not one
		// passed in.
		IPRThread passivationThread = (IPRThread) ThreadContainer.get();

		// The name is hashed here if too long, and passivatePage then applies the same length
		// check again to the result.
		String pageNameToUse = pageNameIsTooLong(aNameToUse, passivationThread)
				? passivationThread.hashPassivatedPageName(aNameToUse)
						: aNameToUse;


				// Saved-work rows reuse passivatePage with no cache key, the current node's unique
				// ID, and the page's own open time, shortcut flag and tenant.
				passivatePage(pageNameToUse,
						threadName,
						requestorID,
						requestorPage.getString("pxUserIdentifier"),
						requestorPage.getString("pxUserName"),
						// Use the nodeID of the node from which we are saving this page
						mNodeIdProvider.getNodeUniqueID(),
						((ClipboardPageAPI)aPage).getDBOpenTime(),
						new Boolean(((ClipboardPageAPI)aPage).isShortcut()),
						((ClipboardPageAPI)aPage).getTenantId(), 
						null,
						aPageBytes,
						System.currentTimeMillis(), 
						passivationThread);
	}

	/**
	 * Opens page in memory from the saved work entries
	 * @param aPageName
	 */
	@Override
	public ClipboardPage openSavedWorkPage(
			String aRequestorID,
			String aPageName,
			IPRThread aActivationThread)  {

		// Shortcut for the four-argument form that keeps the row after opening it.
		return openSavedWorkPage(aRequestorID, aPageName, aActivationThread, false);

	}

	/**
	 * Opens page in memory from the saved work entries; if specified,
	 * it then deletes the page from the saved pages table
	 * @param aPageName
	 * @param deleteOpenedPage
	 */
	@Override
	public ClipboardPage openSavedWorkPage(
			String aRequestorID,
			String aPageName,
			IPRThread aActivationThread,
			boolean deleteOpenedPage
			) {

		ClipboardPageAPI pageToReturn = null;

		if (oLog.isDebugEnabled()) {
			oLog.debug("openSavedWorkPage(): " + aPageName + " in " + SAVEDWORK_LITERAL + " in " + aRequestorID);
		}

		// The thread name is rebuilt the same way writePageToSavedWorkDir built it. For an
		// associate requestor the row was stored under the main requestor's ID, so aRequestorID
		// must be that ID for the row to be found.
		String threadName = SAVEDWORK_LITERAL;
		// If the requestor is an associate requestor, read with
		// threadName = "<savedwork>_" + <main requestor thread name>
		if (aActivationThread.getRequestor().isAssociateRequestor()) {
			threadName += "_" + aActivationThread.getRequestor().getMainRequestorThreadName();
		} 

		String pageNameToUse = pageNameIsTooLong(aPageName, aActivationThread)
				? aActivationThread.hashPassivatedPageName(aPageName)
						: aPageName;

				// Key page with the same three values that writePageToSavedWorkDir stored through
				// passivatePage.
				ClipboardPage persistedInstance = aActivationThread.createPage(PAGE_TABLE_CLASS, "");
				persistedInstance.putString("pyRequestorID", aRequestorID);
				persistedInstance.putString("pyThreadName", threadName);
				persistedInstance.putString("pyName", pageNameToUse);

				ClipboardPageAPI instance = null;
				try {
					instance = (ClipboardPageAPI) aActivationThread.getDatabase().open(persistedInstance, false);
				} catch (DatabaseException de) {
					// Just log the error
					oLog.error(
							"Error while restoring page from database (" +
									aRequestorID + "/" + threadName + " " + aPageName + ")", de);
				}

				if (instance != null) {
					String tenantID = instance.getStringIfPresent("pzTenantID", true);
					if (tenantID != null) {
						instance.setTenantId(tenantID);
					}

				} else if (oLog.isDebugEnabled()) {
					oLog.debug(
							"Error while restoring page from database (" +
									aRequestorID + "/" + threadName + " " + aPageName + "): Instance not found in DB");
				}



				// A found row is flagged pyHANotify = true both on the opened row and on the new
				// page returned to the caller.
				if (instance != null) {
					boolean crashDetected = true; 
					instance.getProperty("pyHANotify").setValue(crashDetected);
					if (oLog.isInfoEnabled()) {
						oLog.info("Opened saved work page: " + aPageName + 
								" from " + aRequestorID + ". This page is being returned with " + 
								"pyHANotify" + "=" + Boolean.toString(crashDetected));
					}

					// The caller receives a new page from the factory, filled from the stored
					// bytes, not the database row itself. If the stream cannot be read, the error
					// is logged and the page is still returned.
					pageToReturn = (ClipboardPageAPI) ClipboardPageFactory.acquire();
					byte[] bytes = (byte[])instance.getObject("pxContextData");
					try {
						pageToReturn.adoptStreamForm(bytes, aRequestorID);
					} catch (InvalidStreamError e) {
						oLog.error(e.getMessage(),e);
					}
					pageToReturn.getProperty("pyHANotify").setValue(crashDetected);

					// deletePage is given the original name and repeats the length check, so it
					// builds the same hashed key used to open the row.
					if (deleteOpenedPage) {
						// delete this saved work page from the SavedPages table
						deletePage(aRequestorID, threadName, aPageName, aActivationThread);
					}
				}

				return pageToReturn;

	}

	/**
	 * Checks if passivation data exists for this requestor
	 */
	@Override
	public boolean isPassivationContextDataForRequestorExists(String aReqId) {

		// Runs up to three listings, each limited to one record, and stops at the first one that
		// reports results. The thread comes from ThreadContainer.
		IPRThread thread = (IPRThread) ThreadContainer.get();

		// The requestor ID is an exact filter in the first listing and the leading segment of the
		// LIKE pattern in the other two.
		return listHasResults(this.getListOfPassivatedRequestors("", aReqId, "", "", "1", thread))
				|| listHasResults(this.getListOfPassivatedThreads("", aReqId, "", "", "1", thread))
				|| listHasResults(this.getListOfPassivatedPages("", aReqId, "", "", "1", thread));

	}

	/**
	 * Reads pxResultCount from the list page, so a listing that returned null cannot be passed
	 * here.
	 */
	private boolean listHasResults(ClipboardPage list) {
		return (list.getInteger("pxResultCount") > 0);
	}

	/**
	 * Cached per instance; 0 means the column length has not been read yet.
	 */
	private int maxPageNameLength = 0;
	/**
	 * Get the max page name length
	 * @return the pyName column length minus the reserved 65 characters
	 * @throws DatabaseException
	 */
	private int getMaxPageNameLength(IPRThread aThread) throws DatabaseException {
		if (maxPageNameLength == 0) {

			DatabaseTableKey key = new DatabaseTableKey((EngineDatabaseTable)aThread.getDatabase().getClassDef(PAGE_TABLE_CLASS).getTable());
			TableInformation info = PREngineProvider.getData().getTableMap().get(key,(EngineDatabase)aThread.getDatabase());

			// Keeps 65 characters of the pyName column in reserve. For example, a 128-character
			// column allows 63, so a 64-character name is hashed.
			maxPageNameLength = info.getColumn("pyName").getLength() - 65;

		}
		return maxPageNameLength;
	}

	private boolean pageNameIsTooLong(String aPageName, IPRThread aThread) {
		boolean isTooLong = false;
		try {
			// If the column length cannot be read, every name counts as too long, so callers hash
			// consistently instead of failing.
			isTooLong =  (aPageName.length() > getMaxPageNameLength(aThread));
		} catch (DatabaseException e) {
			oLog.error("Could not get column length for page name",e);
			isTooLong = true;
		}
		return  isTooLong;
	}

	/**
	 * Uses the database of the class's table when it can be resolved. A missing class definition,
	 * or an error while reading the table, falls back to the connection manager's base data
	 * database name.
	 */
	private String getDBNameForClass(String className) throws DatabaseException {
		String dbName = null;
		ClassDefinition ctxtDef = PREngineProvider.getData().getClassMap().getDefOrNull(className);
		if (ctxtDef != null) {
			try {
				dbName = ctxtDef.getTable().getDBName();
			} catch (DatabaseException e) {
				oLog.error("Unable to resolve database name for passivation, using default", e);
			}
		}
		if (dbName == null) {
			dbName = PREngineProvider.getData().getConnectionManager().getBaseDataDBName();
		}
		return dbName;
	}

	/**
	 * Collects the IDs of nodes whose run-state string equals the name of the stopped state; nodes
	 * in any other state are skipped.
	 */
	private ArrayList<String> getDownedNodeList(){

		ArrayList<String> nodeNames = new ArrayList<String>();

		IPRNode prnode = (IPRNode)PREngineProvider.getSession().getNodeContainer();
		Map<String, String> nodeQuiesceMap = prnode.getRunStates();

		for (Map.Entry<String, String> entry : nodeQuiesceMap.entrySet()) 
		{
			if(PegaNode.RunState.stopped.toString().equals(entry.getValue()))
			{
				nodeNames.add(entry.getKey());
			}

		}

		return nodeNames;
	}

	/**
	 * Gives the inherited base-class logic the thread name used for saved-work rows.
	 */
	@Override
	protected String getSavedWorkPageLiteral() {
		return SAVEDWORK_LITERAL;
	}
}
