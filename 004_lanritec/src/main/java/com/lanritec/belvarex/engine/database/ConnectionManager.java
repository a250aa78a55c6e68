package com.lanritec.belvarex.engine.database;

import com.lanritec.oswego.concurrent.Semaphore;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.jdbcURL.JdbcURLParser;
import com.lanritec.belvarex.engine.database.jdbcURL.ParseException;
import com.lanritec.belvarex.engine.dictionary.DictionaryCache;
import com.lanritec.belvarex.engine.infengine.DeclarativeCache;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.priv.IRegisteredInstance;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.database.DatabaseStateToken;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Provides access to database connections and maintains certain database environment information
 * such as listing class groups and installed database drivers.
 * 
 */
public final class ConnectionManager implements IRegisteredInstance {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

	/**
	 * CVS revision.
	 */
	public static final String VERSION =
		ModuleVersion.register("$Id: ConnectionManager.java,v 1.87 2007/04/17 10:24:51 devuser Exp $");

	private static final LogHelper oLog;
	private static ConnectionManager oConnMgr = null;
	static boolean RUN_UNDER_SCHEMA_ID = false; // will be reset by pzInitializeSelf
	static final String sBaseDBName = "BelvaRex";

	private static final String sDefaultBaseTableName = "pr_base";

	private static final String sOtherDBName = "BelvaRex";

	static final String sOtherTableName = "pr_other";

	private final Collection mDBDrivers;

	private int mManagedConnectionCount = 0;

	private Hashtable mConnectionTable = new Hashtable();

	private final Map mDBNameMap = new HashMap();

	private final ArrayList mDBNamesInPrefs = new ArrayList();
	
	private final Map mDBStateTokens = new HashMap();

	private final String mBaseTable;
	private final String mBaseTableCatalog;
	private final String mBaseTableSchema;
	private final boolean mBaseTableRequiresRunUnderSchema;

	private static boolean gFailoverSupportEnabled = false;
	private static int gConnectionCreateTryCount = 2;
	private static int gConnectionCreateTryDelay = 5;
	private static boolean gAppServerManagesDataSourceConnections = true;
	private static boolean gCacheDataSourceObjects = true;
	
	private final HashMap mFailoverCauses = new HashMap();
	private static int gIdleConnectionTimeout = 0;

	static {
		oLog = new LogHelper(ConnectionManager.class);
		pzInitializeSelf();
	}

	public static void pzInitializeSelf() {
		RUN_UNDER_SCHEMA_ID = Settings.getAsBoolean("database/basetable/rununderschemaid", false);
	}

	private static final class ConnectionList {
		public static final int OK = 0;
		public static final int FAILED = 1;
		public static final int IN_FAILBACK = 2;

		protected ConnectionList() {
		}

		int mCurrentStatus = OK;
		LinkedList mCommonConnections = new LinkedList();
		LinkedList mReservedConnections = new LinkedList();
		Map mOutstandingCommonInfo = new HashMap();
		Map mOutstandingReservedInfo = new HashMap();
	}

	private static final class DatabaseConnections {
		int mMaxConnectionCount = 0;
		int mReservedCount = 0;
		Semaphore mCommonConnections = null;
		Semaphore mReservedConnections = null;

		private DatabaseConnections() {
		}

		protected DatabaseConnections(int aMaxConnectionCount, int aReservedCount) {
			if (aMaxConnectionCount != 0) {
				mMaxConnectionCount = aMaxConnectionCount;
				mReservedCount = aReservedCount;

				// The maximum is split into two pools of permits: reserved ones for critical
				// requests and common ones for the rest. For example, a maximum of 10 with 2
				// reserved gives 8 common and 2 reserved permits. A maximum of 0 means unlimited;
				// both semaphores then stay null, which is why every acquire and release elsewhere
				// first checks mMaxConnectionCount != 0.
				mCommonConnections = new Semaphore(mMaxConnectionCount - mReservedCount);
				mReservedConnections = new Semaphore(mReservedCount);
			}
		}

		ConnectionList mConnectionList = new ConnectionList();
	}

	private ConnectionManager(final PRThread aThread, final boolean aFailWhenBaseDatabaseEmpty)
		throws DatabaseException {

		mBaseTable = Settings.getSetting("database/basetable/name", sDefaultBaseTableName);
		mBaseTableCatalog = Settings.getSetting("database/basetable/catalog", null);
		mBaseTableSchema = Settings.getSetting("database/basetable/schema", null);
		mBaseTableRequiresRunUnderSchema = Settings.getAsBoolean("database/baseTable/rununderschemaid", false);

		gFailoverSupportEnabled =
			Settings.getAsBoolean("/database/failoversupportenabled", gFailoverSupportEnabled);
		gConnectionCreateTryCount =
			Settings.getAsInt("/database/connectioncreatetrycount", gConnectionCreateTryCount);
		gConnectionCreateTryDelay =
			Settings.getAsInt("/database/connectioncreatetrydelay", gConnectionCreateTryDelay);
		gAppServerManagesDataSourceConnections =
			Settings.getAsBoolean("/database/appservermanagesconnection", true);
		gCacheDataSourceObjects = Settings.getAsBoolean("/database/cachedatasources", true);
		
		boolean bCloseIdleConnections = false;
		bCloseIdleConnections = Settings.getAsBoolean("/database/closeidleconnections", true);
		if(bCloseIdleConnections) {
			gIdleConnectionTimeout = Settings.getAsInt("/database/idleconnectiontimeout", 300);
			if(gIdleConnectionTimeout < 1) {
				oLog.error("Invalid Idle Database Connection Timeout - reset to 300 seconds.");
				gIdleConnectionTimeout = 300;
			}
			// The setting is in seconds; 300 becomes 300000 ms. A value below 1 is reset to 300,
			// and -1 marks idle closing as disabled.
			gIdleConnectionTimeout = gIdleConnectionTimeout*1000;	
		} else
			gIdleConnectionTimeout = -1; 			
		
		if (gFailoverSupportEnabled) {
			oLog.infoForced("Database Failover Support enabled.");

			if (gConnectionCreateTryCount < 1) {
				// TODO NLS
				gConnectionCreateTryCount = 2;
				oLog.error("Invalid value for connection creation try count; setting to 2");
			}

			if (gConnectionCreateTryDelay < 0) {
				// TODO NLS
				gConnectionCreateTryDelay = 5;
				oLog.error("Invalid value for connection creation delay; setting to 5");
			}
		}

		if (oLog.isDebugEnabled()) {
			oLog.debug("RunUnderSchema = " + mBaseTableRequiresRunUnderSchema);
			oLog.debug("Base table is named " + getFullyQualifiedBaseTableName());
		}

		// Verify that there is no reference to an old setting that has been removed.
		String specifiedIsolationLevel = Settings.getSetting("database/transactionisolationlevel");

		if (specifiedIsolationLevel != null && specifiedIsolationLevel.length() > 0) {

			oLog.warn("The configuration specifies value \"" + specifiedIsolationLevel +
					  "\" for the setting database/transactionisolationlevel");
			oLog.warn("\tthis setting is no longer used");
		}

		// Load any installed database drivers.

		final List dbDrivers = new ArrayList();
		final String driverList = Settings.getSetting("database/drivers");

		if (driverList == null) {

			oLog.warn("No database drivers configured.");
		}

		else {
			final StringTokenizer tokenizer = new StringTokenizer(driverList, ";");

			while (tokenizer.hasMoreTokens()) {

				// Validate that each driver spec is a class that exists.
				String driverClass = tokenizer.nextToken().trim();

				try {
					oLog.debug("Registering database driver " + driverClass);

					@SuppressWarnings("unused")
					Class oClass = Class.forName(driverClass);
					dbDrivers.add(driverClass);
				}

				catch (ClassNotFoundException classNotFound) {

					oLog.warn("Database driver class \"" + driverClass + "\" cannot be found.");
				}
			}
		}

		mDBDrivers = Collections.unmodifiableList(dbDrivers);

		Set prefDatabases = Settings.getNextLevelKeys("database/databases/");
		if (prefDatabases.size() > 0) {
			Iterator itr = prefDatabases.iterator();
			while (itr.hasNext()) {
				String sDatabaseName = (String) itr.next();
				DatabaseConfiguration dcEntry = new DatabaseConfiguration(sDatabaseName);
				setDBConfig(dcEntry);
				reportBaseDBInfo(dcEntry);
				if (oLog.isDebugEnabled()) {
					oLog.debug("Added preference entry database definition: " + sDatabaseName);
				}
				mDBNamesInPrefs.add(sDatabaseName);
			}
		}

		// Check for problems in failover setup for the base database.
		try {
			// Walks the base database's failover chain. A missing link disables failover for the
			// base database instead of failing startup.
			DatabaseConfiguration dcBaseDB = getDBConfig(sBaseDBName);
			String sFailoverDBName = dcBaseDB.getFailoverDBName();
			ArrayList alVisited = new ArrayList();
			alVisited.add(StringUtils.toLowerCase(null, sBaseDBName));
			while (sFailoverDBName != null) {
				String sVisitKey = StringUtils.toLowerCase(null, sFailoverDBName);
				if (alVisited.contains(sVisitKey)) {
					oLog.warn("The failover chain for " + sBaseDBName + " loops back to " +
							  sFailoverDBName + ".");
					break;
				}
				alVisited.add(sVisitKey);
				try {
					DatabaseConfiguration dbConfig = getDBConfig(sFailoverDBName);
					sFailoverDBName = dbConfig.getFailoverDBName();
				} catch (BadDatabaseDefinitionException bddEx) {
					// ERROR situation
					dcBaseDB.disableFailover();
					oLog.error("The failover definition for " + sFailoverDBName +
							   " cannot be found in the configuration file; failover for " + sBaseDBName +
							   " is now DISABLED!");
					sFailoverDBName = null;
				}
			}
		} catch (BadDatabaseDefinitionException bddEx) {
			oLog.warn("The base database " + sBaseDBName + " could not be located.");
		}

		oConnMgr = this;
		int nDefinitionCount = 0;
		try {
			// The singleton is published before definitions are read, so getInstance calls made
			// during loading return this instance instead of constructing another.
			nDefinitionCount = rebuildDBNameDefinitions((PRThreadImpl) aThread);
		} catch (DatabaseException dbEx) {
			oLog.warn("Failed to read Data-Admin-DB-Name Definitions: " + dbEx.getMessage());
			if (aFailWhenBaseDatabaseEmpty)
				throw dbEx;
		}
		
		// Only a base table that yields no definition rows fails construction, and only when the
		// caller asked for that.
		if (nDefinitionCount == 0 && aFailWhenBaseDatabaseEmpty) {
			throw new ConfigurationException("Base table is empty");
		}

		ShutdownHandlerRegistry.registerSingleton(this);
	}

	private void reportBaseDBInfo(DatabaseConfiguration aConfig) {

		oLog.infoForced("Base database information:");
		StringBuffer reportLine;

		if (aConfig.getConnectionMechanism() == DatabaseConfiguration.ConnectionMechanism.oDataSource) {

			oLog.infoForced("\tDefined by:\t" + "JNDI name");
			reportLine = StringBufferFactory.acquire(512);
			reportLine.append("\tData source name:\t").append(aConfig.getJNDIName());
			oLog.infoForced(StringBufferFactory.exchangeForString(reportLine));

		} else {

			oLog.infoForced("\tDefined by:\t" + "JDBC URL");
			reportLine = StringBufferFactory.acquire(512);
			reportLine.append("\tJDBC URL:\t").append(aConfig.getURL());
			oLog.infoForced(StringBufferFactory.exchangeForString(reportLine));
		}
		reportLine = StringBufferFactory.acquire(512);
		reportLine.append("\tMinimum connection count:\t").append(aConfig.getMinimumConnectionCount());
		oLog.infoForced(StringBufferFactory.exchangeForString(reportLine));

		int maxConnectionCount = aConfig.getMaximumConnectionCount();
		if (maxConnectionCount == 0) {

			oLog.infoForced("\tMaximum connection count:\tunlimited");
		} else {

			reportLine = StringBufferFactory.acquire(512);
			reportLine.append("\tMaximum connection count:\t").append(maxConnectionCount);
			oLog.infoForced(StringBufferFactory.exchangeForString(reportLine));
		}

		String failoverDB = aConfig.getFailoverDBName();
		if (failoverDB == null) {

			oLog.infoForced("\tFailover database:\tnone");
		} else {

			reportLine = StringBufferFactory.acquire(512);
			reportLine.append("\tFailover database:\t").append(failoverDB);
			oLog.infoForced(StringBufferFactory.exchangeForString(reportLine));
		}
	}

	/**
	 * Gets the pool -- requesting initialization if necessary.
	 * 
	 * @return the active connection pool
	 * @throws DatabaseException
	 *             if the base table is empty, is inaccessible, or does not define one or more
	 *             database definitions
	 */
	public static ConnectionManager getInstance() throws DatabaseException {
		return getInstance(true, true, null);
	}

	/**
	 * Gets the pool -- requesting initialization if necessary.
	 * 
	 * @param aThread
	 *            A given thread to use if initialization (reading class group definitions) is
	 *            required.
	 * @return the active connection pool
	 * @throws DatabaseException
	 *             if the base table is empty, is inaccessible, or does not define one or more
	 *             database definitions
	 */
	public static ConnectionManager getInstance(final PRThread aThread) throws DatabaseException {
		return getInstance(true, true, aThread);
	}

	/**
	 * Gets the pool
	 * 
	 * @param aInitialize
	 *            Flag to indicate whether the manager should be initialized, or just returned.
	 * @param aFailWhenEmpty
	 *            Flag to indicate whether you want an error when the base table is empty.
	 * @param aThread
	 *            A given thread to use if initialization (reading class group definitions) is
	 *            required.
	 * @return the active connection pool
	 * @throws DatabaseException
	 *             if the base table is empty, is inaccessible, or does not define one or more
	 *             database definitions
	 */
	public static ConnectionManager getInstance(final boolean aInitialize,
												final boolean aFailWhenEmpty, final PRThread aThread)
		throws DatabaseException {

		// The manager is created only on first demand with aInitialize true; with false this may
		// return null.
		if (oConnMgr == null && aInitialize)
			oConnMgr = new ConnectionManager(aThread, aFailWhenEmpty);

		return oConnMgr;
	}

	/**
	 * Gets a value indicating whether failover support is enabled.
	 */
	public static boolean isFailoverSupportEnabled() {
		return gFailoverSupportEnabled;
	}

	/**
	 * Gets the database driver list.
	 * 
	 */
	public Collection getDBDrivers() {
		return mDBDrivers;
	}

	/**
	 * Gets information on the number of managed connections.
	 * 
	 * @return count of connections in use by <em>all</em> databases
	 */
	public int getManagedConnectionCount() {
		int nTotalConnectionCount = 0;
		synchronized (this) {
			nTotalConnectionCount = mManagedConnectionCount;
		}
		return nTotalConnectionCount;
	}

	/**
	 * Gets the count of managed connections for the named database in this pool.
	 */
	public int getManagedConnectionCountForDB(String aDBName) {
		aDBName = StringUtils.toLowerCase(null, aDBName);

		DatabaseConnections dbConnections = (DatabaseConnections) mConnectionTable.get(aDBName);
		if (dbConnections == null)
			return 0;
		int nIdleConnections = 0;
		int nActiveConnections = 0;
		synchronized (dbConnections.mConnectionList) {
			nIdleConnections =
				dbConnections.mConnectionList.mCommonConnections.size() +
				dbConnections.mConnectionList.mReservedConnections.size();
			nActiveConnections =
				dbConnections.mConnectionList.mOutstandingCommonInfo.size() +
				dbConnections.mConnectionList.mOutstandingReservedInfo.size();
		}
		// Counts idle and outstanding connections together.
		return nIdleConnections + nActiveConnections;
	}

	/**
	 * Gets a set of the managed connections for the named database in this pool.
	 */
	public Collection getManagedConnectionsForDB(String aDBName) {
		aDBName = StringUtils.toLowerCase(null, aDBName);

		DatabaseConnections dbConnections = (DatabaseConnections) mConnectionTable.get(aDBName);
		if (dbConnections == null)
			return Collections.EMPTY_SET;
		// Idle entries and outstanding entries are merged into one sorted set; their ordering
		// comes from the element types.
		SortedSet connections = new TreeSet();
		Iterator connectionIter = null;
		synchronized (dbConnections.mConnectionList) {
			connectionIter = dbConnections.mConnectionList.mCommonConnections.iterator();
			while(connectionIter.hasNext()) {
				DatabaseConnection connection = (DatabaseConnection) connectionIter.next();
				connections.add(connection);
			}
			connectionIter = dbConnections.mConnectionList.mReservedConnections.iterator();
			while(connectionIter.hasNext()) {
				DatabaseConnection connection = (DatabaseConnection) connectionIter.next();
				connections.add(connection);
			}
			connectionIter = dbConnections.mConnectionList.mOutstandingCommonInfo.values().iterator();
			while (connectionIter.hasNext()) {
				ConnectionInformation connectionInfo = (ConnectionInformation) connectionIter.next();
				connections.add(connectionInfo);
			}
			connectionIter = dbConnections.mConnectionList.mOutstandingReservedInfo.values().iterator();
			while (connectionIter.hasNext()) {
				ConnectionInformation connectionInfo = (ConnectionInformation) connectionIter.next();
				connections.add(connectionInfo);
			}
		}
		return connections;
	}

	public ConnectionInformation findConnection(String aDBName, String aConnectionID) {
		aDBName = StringUtils.toLowerCase(null, aDBName);
		DatabaseConnections dbConnections = (DatabaseConnections) mConnectionTable.get(aDBName);
		if (dbConnections == null) return null;
		
		// A non-numeric ID makes Long.parseLong throw NumberFormatException.
		long lConnID = Long.parseLong(aConnectionID);
		Long lIDHandle = null;
		ConnectionInformation ciHandle = null;
		synchronized (dbConnections.mConnectionList) {
			Iterator connectionIter = dbConnections.mConnectionList.mCommonConnections.iterator();
			while (connectionIter.hasNext() && ciHandle == null) {
				DatabaseConnection connection = (DatabaseConnection) connectionIter.next();
				if (connection.getID().longValue() == lConnID) {
					ciHandle = connection;
					lIDHandle = connection.getID();
				}
			}
			if (ciHandle != null) return ciHandle;
			
			connectionIter = dbConnections.mConnectionList.mReservedConnections.iterator();
			while (connectionIter.hasNext() && ciHandle == null) {
				DatabaseConnection connection = (DatabaseConnection) connectionIter.next();
				if (connection.getID().longValue() == lConnID) {
					ciHandle = connection;
					lIDHandle = connection.getID();
				}
			}
			if (ciHandle != null) return ciHandle;

			// Idle lists are searched by value, while the outstanding maps are keyed by the Long
			// ID.
			if (lIDHandle == null) lIDHandle = new Long(lConnID);
			ciHandle = (ConnectionInformation) dbConnections.mConnectionList.mOutstandingCommonInfo.get(lIDHandle);
			if (ciHandle == null)
				ciHandle = (ConnectionInformation) dbConnections.mConnectionList.mOutstandingReservedInfo.get(lIDHandle);
			return ciHandle;
		}
	}

	private void growPoolToMinimum(DatabaseConfiguration aConfig) throws DatabaseException {

		if (aConfig == null)
			return;

		int nMinSize = aConfig.getMinimumConnectionCount();

		if (nMinSize == 0)
			return;

		String sDBName = aConfig.getName();

		// For example, a minimum of 5 with 2 already managed creates 3.
		int nSize = nMinSize - getManagedConnectionCountForDB(sDBName);

		if (nSize <= 0)
			return;

		ArrayList alConnections = new ArrayList(nSize);

		// All connections are held before any is returned; returning one early would let the next
		// request reuse it instead of creating another.
		for (int i = 0; i < nSize; i++) {

			alConnections.add(getConnection(sDBName, null, false));
		}

		// Once the connections have been secured, return them all to the pool

		for (int i = 0; i < nSize; i++) {

			DatabaseConnection dcHandle = (DatabaseConnection) alConnections.remove(0);
			returnConnection(dcHandle, sDBName);
		}
	}

	/**
	 * Gets a JDBC Connection to the named database. The connection uses the user ID and password
	 * for <em>BOTH</em> login and specifying current schema and/or catalog.
	 * 
	 * @param aDBName
	 *            the identifying name of the database. No effort is made to ensure that the name is
	 *            not null or empty string.
	 * @param aThread
	 *            the thread to use to determine the user ID for the connection
	 * @param aIsCritical
	 *            whether this is a critical connection request -- i.e. one that must be satisifed
	 *            immediately
	 * @return A connection to the given database
	 * @throws DatabaseException
	 *             if the database name is not recognized, or if there was an error getting the
	 *             connection
	 */
	protected DatabaseConnection getConnection(String aDBName, final PRThreadImpl aThread,
											   final boolean aIsCritical) throws DatabaseException {
		return getConnection(aDBName, aThread, null, false, aIsCritical);
	}

	/**
	 * Gets a JDBC Connection to the named database. The connection uses the user ID and password
	 * for <em>BOTH</em> login and specifying current schema and/or catalog.
	 * 
	 * @param aDBName
	 *            The identifying name of the database. No effort is made to ensure that the name is
	 *            not null or empty string.
	 * @param aThread
	 *            The thread to use to determine the user ID for the connection
	 * @param aCheckedDatabases
	 *            If failing over, the list of databases traversed (including the database whose
	 *            name = aDBName) so far as part of this failover attempt.
	 * @param aIgnoreStatus
	 *            Indicates whether database status should be considered. Typically used by failover
	 *            logic to determine whether a failover database connection request may proceed, or
	 *            whether a failover is appropriate.
	 * @param aIsCritical
	 *            whether this is a critical connection request -- i.e. one that must be satisifed
	 *            immediately
	 * @return A connection to the given database
	 * @throws DatabaseException
	 *             If the database name is not recognized, or if there was an error getting the
	 *             connection
	 */
	private DatabaseConnection getConnection(String aDBName, final PRThreadImpl aThread,
											 ArrayList aCheckedDatabases, final boolean aIgnoreStatus,
											 boolean aIsCritical) throws DatabaseException {

		DatabaseConnection connection = null;

		aDBName = StringUtils.toLowerCase(null, aDBName);

		final DatabaseConfiguration dbConfig = getDBConfig(aDBName);

		DatabaseConnections dbcsContainer = (DatabaseConnections) mConnectionTable.get(aDBName);
		if (dbcsContainer == null) {

			dbcsContainer =
				new DatabaseConnections(dbConfig.getMaximumConnectionCount(),
										dbConfig.getReservedConnectionCount());

			mConnectionTable.put(aDBName, dbcsContainer);

			if (oLog.isDebugEnabled()) {

				oLog.debug("<Connection definition> " + dbConfig.toString());
			}
		}

		try {

			try {

				int nCreateRetryCount = gConnectionCreateTryCount;
				int nCreateSleepDelay = gConnectionCreateTryDelay * 1000;
				SQLException seHandle = null;
				boolean bResetDatabaseEnvironment = false;
				boolean bGetReservedConnection = false;
				boolean bPermitHeld = false;

				// With failover support off, this loop runs exactly once. With it on, the loop
				// repeats until a connection with bound state exists, so a failed creation attempt
				// goes round again after the retry sleep.
				do {

					if (dbcsContainer.mMaxConnectionCount != 0 && !bPermitHeld) {

						if (aIsCritical) {

							boolean bAcquired = false;

							try {
								// Critical requests never wait. A reserved permit is tried first
								// with a zero timeout, then a common one, and only then is the
								// request refused.
								bAcquired = dbcsContainer.mReservedConnections.attempt(0);
							}

							catch (InterruptedException iEx) {

								if (oLog.isDebugEnabled()) {
									oLog.debug("Interrupted while acquiring reserved sempahore: " +
											   iEx.getMessage());
								}
							}

							if (bAcquired) {

								bGetReservedConnection = true;
							} else {

								try {
									bAcquired = dbcsContainer.mCommonConnections.attempt(0);
								}

								catch (InterruptedException iEx) {

									if (oLog.isDebugEnabled()) {
										oLog.debug("Interrupted while acquiring common sempahore (critical): " +
												   iEx.getMessage());
									}
								}

								if (bAcquired) {

									// The request now holds a common permit, so it is treated from
									// here on as non-critical. Together with
									// bGetReservedConnection staying false, this keeps the
									// connection out of the reserved lists and makes it release a
									// common permit.
									aIsCritical = false;
								} else {
									throw new DatabaseException(
													  "Unable to secure connection for critical operation");
								}
							}
						} else {

							boolean bAcquired = false;

							try {
								oLog.debug("Thread entering sleep state on maximum connection check");
								// The configured timeout is in seconds and attempt() takes
								// milliseconds. For example, 30 becomes 30000.
								bAcquired = dbcsContainer.mCommonConnections.attempt(dbConfig.getMaximumConnectionTimeout() *
																					 1000);
								oLog.debug("Thread leaving sleep state on maximum connection check");

							} catch (InterruptedException iEx) {

								if (oLog.isDebugEnabled()) {
									oLog.debug("Interrupted while acquiring common sempahore (non-critical): " +
											   iEx.getMessage());
								}
							}

							if (!bAcquired) {
								throw new DatabaseException("Unable to obtain connection for database \"" +
															aDBName +
															"\"; timeout exceeded while waiting for a connection");
							}
						}
						bPermitHeld = true;
					}

					boolean bLookupFailoverDB = false;
					boolean bPreviouslyFailed = false;

					synchronized (dbcsContainer.mConnectionList) {

						// A database marked FAILED hands the request on to its failover database.
						// The exception is aIgnoreStatus, which failback sets so it can reach the
						// failed primary directly.
						if (dbcsContainer.mConnectionList.mCurrentStatus == ConnectionList.FAILED &&
							!aIgnoreStatus) {

							bLookupFailoverDB = true;
							bPreviouslyFailed = true;
						}

						else if (bGetReservedConnection &&
								 dbcsContainer.mConnectionList.mReservedConnections.size() > 0) {

							connection =
								(DatabaseConnection) dbcsContainer.mConnectionList.mReservedConnections.removeFirst();

							dbcsContainer.mConnectionList.mOutstandingReservedInfo.put(connection.getID(),
																					   connection);
						}

						else if (dbcsContainer.mConnectionList.mCommonConnections.size() > 0) {

							connection =
								(DatabaseConnection) dbcsContainer.mConnectionList.mCommonConnections.removeFirst();
							dbcsContainer.mConnectionList.mOutstandingCommonInfo.put(connection.getID(),
																					 connection);
						}

						else {

							String sUserName = dbConfig.getUserName();
							String sPassword = dbConfig.getPassword();
							Connection connObject = null;

							// On a retry pass the object acquired earlier is reused, so its ID,
							// which is also passed to the URL parser, stays the same across
							// attempts.
							if (connection == null) {
								connection = DatabaseConnectionObjectFactory.acquire();
							}

							try {
								if (dbConfig.getConnectionMechanism() == DatabaseConfiguration.ConnectionMechanism.oURL) {
									String sURL = dbConfig.getURL();
									Properties propConfig = dbConfig.getJDBCProperties();

									if (sURL == null)
										throw new BadDatabaseDefinitionException(aDBName,
																	 "The JDBC URL is not configured");

									// An empty URL skips directive parsing and goes straight to
									// the driver as is.
									if (sURL.length() > 0) {

										PRNodeImpl node = null;
										if (aThread != null)
											node = (PRNodeImpl) aThread.getRequestor().getNode();
										JdbcURLParser urlParser =
											new JdbcURLParser(sURL, node, aDBName, connection.getID());
										try {
											if (oLog.isDebugEnabled())
												oLog.debug("JDBC URL for database " + aDBName +
														   " before resolving directives:" + sURL);
											// If parsing fails, sURL keeps its raw value and the
											// connection is still attempted with it.
											sURL = urlParser.parse();
											if (oLog.isDebugEnabled())
												oLog.debug("JDBC URL for database " + aDBName +
														   " after resolving directives:" + sURL);
										}

										catch (ParseException ex) {
											final String msg =
												"Could not parse the JDBC URL for database " +
												aDBName +
												": " +
												sURL +
												"; assuming the URL does not contain any directives.";
											oLog.error(msg, ex);
											// do nothing -- assume that the error is part of the URL
										}
									}

									// A JDBC property set takes precedence over the separate user
									// name and password. Without either, the bare URL is used.
									if (propConfig != null) {
										connObject = DriverManager.getConnection(sURL, propConfig);
									} else if (sUserName != null) {
										connObject = DriverManager.getConnection(sURL, sUserName, sPassword);
									} else {
										connObject = DriverManager.getConnection(sURL);
									}

									// A successful URL connection is the point where this
									// database's list is marked OK.
									dbcsContainer.mConnectionList.mCurrentStatus = ConnectionList.OK;
								} else if (dbConfig.getConnectionMechanism() == DatabaseConfiguration.ConnectionMechanism.oDataSource &&
										   !gAppServerManagesDataSourceConnections) {

									connObject = DataSourceManager.getInstance().getConnection(aDBName, false);
								}

							} catch (SQLException sqlEx) {

								// Without failover, or with no failover database configured, the
								// SQLException goes straight to the outer handler, which turns it
								// into a DatabaseException.
								if (!gFailoverSupportEnabled || dbConfig.getFailoverDBName() == null) {
									throw sqlEx;
								}

								// Each failed creation uses up one try. With the defaults of 2
								// tries and 5 seconds, the first failure sleeps 5000 ms and the
								// second switches to the failover database.
								nCreateRetryCount--;
								oLog.debug("Exception creating new connection", sqlEx);

								if (nCreateRetryCount != 0) {

									if (nCreateSleepDelay != 0) {

										oLog.warnForced("Unable to create new connection to database " +
														dbConfig.getName() + "; sleeping for " +
														gConnectionCreateTryDelay + " seconds before trying again.");
										try {

											Thread.sleep(nCreateSleepDelay);
										} catch (InterruptedException intEx) {

											oLog.debug("Connection creation sleep interrupted.", intEx);
										}
									}

								} else {

									// Retries exhausted -- look up the failover database.
									bLookupFailoverDB = true;
									// Kept so that the failover path can attach the original cause
									// if the failover database also cannot be used.
									seHandle = sqlEx;
								}
							}

							// A data source whose connections the application server manages is
							// bound with a null JDBC connection. The connObject == null flag
							// passed to bindState marks it to obtain its connection when
							// activated.
							if (connObject != null ||
								(dbConfig.getConnectionMechanism() == DatabaseConfiguration.ConnectionMechanism.oDataSource &&
								 gAppServerManagesDataSourceConnections)) {

								String sPrimaryDatabase = dbConfig.getName();

								if (aCheckedDatabases != null) {
									// During failover the checked list is [original, first
									// failover, ...]. The state token is then taken from element 1
									// rather than from this database's own name.
									sPrimaryDatabase = (String) aCheckedDatabases.get(1);
								}

								DatabaseStateToken dstHandle = getDatabaseStateToken(sPrimaryDatabase);

								// The reserved flag is true only for a critical request that
								// really holds a reserved permit. That flag decides which
								// outstanding map and which semaphore the connection is returned
								// to.
								connection.bindState(aDBName, connObject, sUserName, aThread, dstHandle,
													 connObject == null, aIsCritical & bGetReservedConnection);
								connection.updateBelvaRexStateToken(getDatabaseStateToken(sBaseDBName));

								if (aDBName.equalsIgnoreCase(sBaseDBName) &&
									mBaseTableRequiresRunUnderSchema) {

									oLog.debug("RUNNING CURRENT NAME CHANGE! - 1");

									connection.setCurrentOperatingName(mBaseTableSchema);
								}

								// The manager-wide count is guarded by the manager's own monitor.
								// This nests inside the per-database list lock, the same order
								// used everywhere else.
								synchronized (this) {
									mManagedConnectionCount++;

									if (oLog.isDebugEnabled()) {

										oLog.debug("Connection added, total connection count now " +
												   mManagedConnectionCount);
									}
								}

								if (connection.isReservedConnection()) {

									dbcsContainer.mConnectionList.mOutstandingReservedInfo.put(connection.getID(),
																							   connection);
								} else {

									dbcsContainer.mConnectionList.mOutstandingCommonInfo.put(connection.getID(),
																							 connection);
								}
							}
						}

						if (bLookupFailoverDB) {

							// The permit for this database is given back before failing over. The
							// failover database takes a permit from its own container instead.
							if (dbcsContainer.mMaxConnectionCount != 0) {
								if (bGetReservedConnection) {

									dbcsContainer.mReservedConnections.release();
								} else {

									dbcsContainer.mCommonConnections.release();
								}
							}

							boolean bResetEnv = false;

							// The environment is reset only when the primary request itself
							// failed. A nested failover call, which has a checked list, leaves the
							// reset to the outermost call.
							if (aCheckedDatabases == null && seHandle != null) {

								bResetEnv = true; // connection failed and this is the primary db
							}

							String sFailoverDBName = dbConfig.getFailoverDBName();
							if (sFailoverDBName != null) {

								// The returned connection belongs to the failover database. It
								// ends the loop because it has state, and it is what the caller
								// receives.
								connection =
									performFailover(sFailoverDBName, bPreviouslyFailed, dbcsContainer,
													dbConfig.getName(), seHandle, aCheckedDatabases, aThread);
								if (bResetEnv) {
									bResetDatabaseEnvironment = true;
								}
							}
						} else if (connection != null && connection.hasState()) {

							connection.updateBelvaRexStateToken(getDatabaseStateToken(sBaseDBName));
						}
					}
				} while (gFailoverSupportEnabled && (connection == null || !connection.hasState()));

				if (aThread != null)
					connection.assignToThread(aThread);

				// Pooled idle connections, and connections that obtain their JDBC connection on
				// activation, get their physical connection here.
				if (!connection.hasConnection())
					connection.activate(false);

				// If using JDBC transaction control, make sure the connection has auto commit on.
				if (DatabaseImpl.isUsingJDBCTransaction()) {
					// Under JDBC transaction control every handed-out connection starts in
					// auto-commit mode. returnConnection enforces the same rule when the
					// connection comes back.
					connection.setAutoCommit(true);
				}

				// Looks up database information for this name and connection; the thread's
				// database is passed only when a thread is given.
				DatabaseInformationMap.getDBInfoMap().get(aDBName,
														  connection,
														  aThread == null ?
																  null :
																  (DatabaseImpl) aThread.getDatabase());

				// Runs after the connection is fully set up. When the base database changed, the
				// reset re-reads definitions and may itself request connections.
				if (bResetDatabaseEnvironment) {
					connection.updateBelvaRexStateToken(getDatabaseStateToken(sBaseDBName));
					resetDatabaseEnvironment(dbConfig.getName());
				}

				if (oLog.isDebugEnabled()) {
					oLog.debug("Acquired connection:\t" + connection.getID(), new Throwable());
				}

				return connection;

			}
			// any SQL exceptions get turned into Database exceptions.
			catch (SQLException ex) {

				boolean bMessagesDisabled = false;
				if (aThread != null) {  // to disable rule messages

					// Rule messages are switched off while the failure exception is built, and the
					// previous setting is restored in finally, even though the throw always leaves
					// this block.
					bMessagesDisabled = aThread.getMessageEvaluator().isRuleMessageDisabled();
					aThread.getMessageEvaluator().setDisableRuleMessage(true);
				}
				
				try {

					throw ExceptionInformation.createExceptionDueToDBFailure(ex,
						30,
						"Problem encountered when getting connection for database " + aDBName, aDBName, null, null);
					
				} finally {
					// reset message disablement so it does not get in the way.
					if (aThread != null) {
						aThread.getMessageEvaluator().setDisableRuleMessage(bMessagesDisabled);
					}
				}
			}
		}

		// On failure, clean up and release the connection before rethrowing.
		catch (DatabaseException dbEx) {

			// Undoes whatever was done before the failure. A connection with state is closed, and
			// its entry is removed from the outstanding map. The manager count is decremented only
			// if that entry existed, the permit is released, and the object goes back to the
			// factory.
			if (connection != null) {

				if (connection.hasState()) {

					try {

						if (connection.hasConnection())
							connection.deactivate();

						connection.close();
					} catch (SQLException sqlEx) {

						oLog.error("Error cleaning up connection after connection failure", sqlEx);

					}
				}

				if (dbcsContainer != null) {

					boolean bDecrementCount = false;

					synchronized (dbcsContainer.mConnectionList) {

						bDecrementCount =
							connection.isReservedConnection() ?
									dbcsContainer.mConnectionList.mOutstandingReservedInfo.remove(connection.getID()) !=
									null :
									dbcsContainer.mConnectionList.mOutstandingCommonInfo.remove(connection.getID()) !=
									null;

						if (bDecrementCount) {

							synchronized (this) {
								mManagedConnectionCount--;
							}
						}
					}

					// The permit is released whenever a connection object exists, including the
					// case where the failure happened before the connection was tracked.
					if (dbcsContainer.mMaxConnectionCount != 0) {
						if (connection.isReservedConnection()) {
							dbcsContainer.mReservedConnections.release();
						} else {
							dbcsContainer.mCommonConnections.release();
						}
					}
				}

				// The object is returned to the factory whether or not it ever had state bound.
				DatabaseConnectionObjectFactory.release(connection);
			}

			throw dbEx;
		}
	}

	/**
	 * Gets a JDBC Connection to the named database. The connection uses the user ID and password
	 * for <em>BOTH</em> login and specifying current schema and/or catalog.
	 * 
	 * @param aURL
	 *            the URL to use for the connection; may contain pre-processing or post-connection
	 *            directives
	 * @param aUserName
	 *            User ID for authenticating against database server.
	 * @param aPassword
	 *            The password to supply for the username. If the password parameter is null or
	 *            empty string, the stored encrypted password for the database is used.
	 * @param aDBName
	 *            the identifying name of the database. No effort is made to ensure that the name is
	 *            not null or empty string, or that it matches any actual value.
	 * @param aThread
	 *            the thread to use to determine the user ID for the connection
	 * @return a connection to the given URL
	 * @throws DatabaseException
	 *             if there was an error getting the connection
	 */
	protected DatabaseConnection getJDBCUrlConnection(String aURL, final String aUserName,
													  final String aPassword, final String aDBName,
													  final PRThreadImpl aThread)
		throws DatabaseException {

		// Connections made here are bound with a null database name. When returned they are
		// therefore closed as belonging to an unknown database, rather than pooled.
		DatabaseConnection dcHandle = DatabaseConnectionObjectFactory.acquire();

		try {

			// Parse out directives and adjust the URL for the connection if needed.
			if (aURL.length() > 0) {
				PRNodeImpl node = null;
				if (aThread != null)
					node = (PRNodeImpl) aThread.getRequestor().getNode();
				JdbcURLParser urlParser = new JdbcURLParser(aURL, node, aDBName, dcHandle.getID());
				try {
					if (oLog.isDebugEnabled())
						oLog.debug("JDBC URL before resolving directives:" + aURL);
					aURL = urlParser.parse();
					if (oLog.isDebugEnabled())
						oLog.debug("JDBC URL after resolving directives:" + aURL);
				}

				catch (ParseException ex) {
					final String msg =
						"Could not parse the JDBC URL \"" +
						aURL +
						"\"; assuming the URL does not contain any directives.";
					oLog.error(msg, ex);
					// do nothing -- assume that the error is part of the URL
				}
			}

			String sPassword = aPassword;
			// A null or empty password falls back to the stored encrypted password for aDBName.
			if (sPassword == null || sPassword.equals("")) {

				sPassword = DatabaseConfiguration.retrieveEncryptedPassword(aDBName, null);
			}

			dcHandle.bindState(null, DriverManager.getConnection(aURL, aUserName, sPassword),
							   aUserName, aThread, null, false, false);

			synchronized (this) {
				mManagedConnectionCount++;

				if (oLog.isDebugEnabled()) {

					oLog.debug("Connection added, total connection count now " +
							   mManagedConnectionCount);
				}
			}

			if (aDBName.equalsIgnoreCase(sBaseDBName) &&
				mBaseTableRequiresRunUnderSchema) {

				oLog.debug("Setting operating name for connection");

				dcHandle.setCurrentOperatingName(mBaseTableSchema);
			}

			// If using JDBC transaction control, make sure it has auto commit ON.
			if (DatabaseImpl.isUsingJDBCTransaction()) {
				dcHandle.setAutoCommit(true);
			}

			return dcHandle;

		} catch (SQLException ex) {

			DatabaseConnectionObjectFactory.release(dcHandle);

			throw ExceptionInformation.createExceptionDueToDBFailure(ex,
				30,
				"Problem encountered when getting a database connection", aDBName, null, null);
		}
	}

	/**
	 * Gets a data source connection.
	 * 
	 * @param aDBName
	 *            identifying name for the database
	 * @param aJNDIName
	 *            the name used to refer to the data source in the JNDI context
	 * @param aUserName
	 *            The user name to use for aquiring the connection; may be null
	 * @param aPassword
	 *            The password to supply for the username. If a user name is given and the password
	 *            is null or empty string, the stored encrypted password for the database is used.
	 * @return a connection from the given data source
	 * @throws DatabaseException
	 *             if there was a problem getting the data source or creating the connection
	 */
	protected DatabaseConnection getDataSourceNameConnection(String aDBName,
															 final String aJNDIName,
															 final String aUserName,
															 final String aPassword)
		throws DatabaseException {

		DatabaseConnection connection = null;

		try {
			connection = DatabaseConnectionObjectFactory.acquire();

			String sPassword = aPassword;
			// The stored password is used only when a non-empty user name is given with no
			// password. A null user name is passed through as is.
			if (aUserName != null && !aUserName.equals("") &&
				(sPassword == null || sPassword.equals(""))) {

				sPassword = DatabaseConfiguration.retrieveEncryptedPassword(aDBName, null);
			}

			// These connections are not counted in mManagedConnectionCount, unlike the URL
			// variant.
			connection.bindState(null,
								 DataSourceManager.getInstance().getConnection(aJNDIName, aUserName,
																			   sPassword),
								 aUserName, null, null, false, false);

			if (DatabaseImpl.isUsingJDBCTransaction()) {
				connection.setAutoCommit(true);
			}

			return connection;

		} catch (SQLException ex) {

			if (connection != null) {

				DatabaseConnectionObjectFactory.release(connection);
			}

			throw new DatabaseException(ex, "Problem encountered when getting a database connection");
		}

	}

	/**
	 * Gets a JDBC Connection to the named database. The connection uses the user ID and password
	 * for <em>BOTH</em> login and specifying current schema and/or catalog.
	 * 
	 * @param aUserName
	 *            User ID for authenticating against database server.
	 * @param aDBName
	 *            identifying name for the database
	 * @param aThread
	 *            the thread to use to determine the user ID for the connection
	 * @return A connection to the given database
	 * @throws DatabaseException
	 *             if there was an error getting the connection
	 */
	protected DatabaseConnection getConnectionWithPreferenceConfig(final String aDBName,
																   final String aUserName,
																   final PRThreadImpl aThread)
		throws DatabaseException {

		DatabaseConnection connection = null;

		try {

			connection = DatabaseConnectionObjectFactory.acquire();
			// URL settings in preferences win. The data source name is consulted only when no URL
			// is configured.
			String url = DatabaseConfiguration.getURLFromPreferences(aDBName);

			// If there is an URL, Use it to get the connection.
			if (url == null) {

				String name = DatabaseConfiguration.getDataSourceNameFromPreferences(aDBName);

				if (name == null) {

					throw new BadDatabaseDefinitionException(aDBName,
						"Neither a URL nor a JNDI name are configured in the preferences for this database",
						"Problem testing a database connection");

				} else {

					// Bind without a connection; it is obtained on activation.
					connection.bindState(aDBName, null, aUserName, null, null, true, false);
				}
			} else {

				PRNodeImpl node = null;
				if (aThread != null) {
					node = (PRNodeImpl) aThread.getRequestor().getNode();
				}

				if (url.length() > 0) {
					JdbcURLParser urlParser = new JdbcURLParser(url, node, aDBName, connection.getID());
					try {
						if (oLog.isDebugEnabled())
							oLog.debug("JDBC URL before resolving directives:" + url);
						url = urlParser.parse();

						if (oLog.isDebugEnabled())
							oLog.debug("JDBC URL after resolving directives:" + url);
					}

					catch (ParseException ex) {

						final String msg = "Could not parse the JDBC URL \"" + url + "\"; assuming " +
										   "the URL does not contain any directives.";

						oLog.error(msg, ex);

						// do nothing -- assume that the error is part of the URL
					}
				}

				String sPassword = DatabaseConfiguration.getPasswordFromPreferences(aDBName);
				// Only a null preference password falls back to the stored one; an empty string is
				// passed to the driver as it is.
				if (sPassword == null)
					sPassword = DatabaseConfiguration.retrieveEncryptedPassword(aDBName, null);

				// Logs in with the user name from preferences but records aUserName on the
				// connection.
				connection.bindState(aDBName, DriverManager.getConnection(url, DatabaseConfiguration.getUserNameFromPreferences(aDBName), sPassword),
						aUserName, aThread, null, false, false);

				if (aDBName.equalsIgnoreCase(sBaseDBName) &&
					mBaseTableRequiresRunUnderSchema) {

					oLog.debug("RUNNING CURRENT NAME CHANGE! - 2");

					connection.setCurrentOperatingName(mBaseTableSchema);
				}

				synchronized (this) {
					mManagedConnectionCount++;

					if (oLog.isDebugEnabled()) {

						oLog.debug("Connection added, total connection count now " +
								   mManagedConnectionCount);
					}
				}
			}

			// Unlike the other creation methods, auto-commit is forced on here regardless of the
			// transaction mode.
			connection.activate(false);
			// Make sure auto commit is ON.
			connection.setAutoCommit(true);
			return connection;

		} catch (SQLException ex) {

			if (connection != null) {

				DatabaseConnectionObjectFactory.release(connection);

			}

			throw ExceptionInformation.createExceptionDueToDBFailure(ex,
				30,
				"Problem encountered when getting a database connection", aDBName, null, null);
		}
	}

	/**
	 * Returns a connection to the pool for the named database.
	 * 
	 * @param aConnection
	 *            The managed DatabaseConnection or a native JDBC connection.
	 * @param aDBName
	 *            identifying name for the database
	 */
	protected void returnConnection(final Object aConnection, final String aDBName) {

		if (oLog.isDebugEnabled()) {
			final String id =
				(aConnection instanceof DatabaseConnection) ?
						String.valueOf(((DatabaseConnection) aConnection).getID()) :
						"native";
			oLog.debug("Returned connection:\t" + id, new Throwable());
		}

		try {
			// Support returning Connection objects as well.
			if (!(aConnection instanceof DatabaseConnection)) {
				((Connection) aConnection).close();
			} else {

				DatabaseConnection connection = (DatabaseConnection) aConnection;

				// This restricted to JDBC transaction control.
				if (DatabaseImpl.isUsingJDBCTransaction()) {
					try {
						// A connection returned mid-transaction has its work rolled back, so the
						// next borrower never inherits uncommitted changes.
						if(!connection.getAutoCommit()) {
							oLog.error("Connection returned to manager with auto commit off; rolling back transactions", new Exception());
                            connection.rollback();
                            connection.setAutoCommit(true);
						}

					} catch (SQLException e) {
						throw new PRRuntimeException("caught exception during autocommit check", e);
					}
				}
				final String sDatabaseName = StringUtils.toLowerCase(null, connection.getDBName());
				DatabaseConnections dbConnections = null;
				if (sDatabaseName != null) {
					dbConnections = (DatabaseConnections) mConnectionTable.get(sDatabaseName);
				}
				// A connection with no database name or no pool container is closed and uncounted
				// instead of being pooled.
				if (dbConnections == null) {
					// The database is not known to the connection manager; just close the
					// connection so that it does not leak.

					connection.close();
					DatabaseConnectionObjectFactory.release(connection);

					synchronized (this) {
						mManagedConnectionCount--;

						if (oLog.isDebugEnabled()) {

							oLog.debug("Connection destroyed, total connection count now " +
									   mManagedConnectionCount);
						}
					}
				} else {
					Object oConHandle = null;
					boolean bCloseSuspect = false;

					List history = null;
					Reporter.Action lastAction = null;
					Exception lastException = null;

					boolean bAttemptToGrowPool = false;

					DatabaseConfiguration dcInfo = null;
					try {
						dcInfo = getDBConfig(connection.getDBName());
					} catch (BadDatabaseDefinitionException bddEx) {
						// dcInfo stays null
					}
					
					// A suspect connection is discarded only if its most recent history entry
					// carries an exception. Otherwise the flag is cleared and the connection goes
					// back to the pool.
					if (connection.isSuspect()) {
						history = connection.getHistory();
						// Entry 0 of the history is read as the last action.
						lastAction = (history == null ? null : (Reporter.Action) history.get(0));
						if (lastAction != null)
							lastException = lastAction.getException();

						if (lastException != null) {
							bCloseSuspect = true;
							history = connection.getHistory();
							lastAction = (history == null ? null : (Reporter.Action) history.get(0));
							// Log all of the information about the failed connection.
							String lastSQL = null;
							String userID = null;

							if (lastAction != null) {

								lastException = lastAction.getException();

								lastSQL = lastAction.getSQL();
								if (lastSQL == null)
									lastSQL = "(unknown)";

								userID = lastAction.getUserIdentifier();
								if (userID == null)
									userID = "(unknown)";
							}

							oLog.warn("Discarding suspect or closed connection for database " +
									  aDBName + "\nUser ID: " + userID + " Last SQL:\n" + lastSQL,
									  lastException);
						} else {

							// No exception recorded -- clear the suspect flag.
							connection.setSuspect(false);
						}
					}

					connection.unassignToThread();

					try {
						// If deactivation fails, the connection is treated as suspect so that it
						// is closed rather than pooled.
						connection.deactivate();
					} catch (SQLException sqlEx) {
						oLog.warn("Unable to deactivate connection; closing shadow copy as suspect",
								  sqlEx);
						bCloseSuspect = true;
					}

					synchronized (dbConnections.mConnectionList) {
						// The reserved flag is read before the connection object can be released
						// to the factory below. The permit release further down relies on this
						// saved value.
						oConHandle =
							connection.isReservedConnection() ?
									dbConnections.mConnectionList.mOutstandingReservedInfo.remove(connection.getID()) :
									dbConnections.mConnectionList.mOutstandingCommonInfo.remove(connection.getID());

						boolean bIsReserved = connection.isReservedConnection();

						// This may have been a one-off thing, or perhaps there was a
						// state
						// reset somewhere.
						if (oConHandle == null) {
							try {

								// Not tracked as outstanding: close it and let the pool regrow
								// to its minimum if necessary.

								synchronized (this) {
									mManagedConnectionCount--;

									if (oLog.isDebugEnabled()) {

										oLog.debug("Connection destroyed, total connection count now " +
												   mManagedConnectionCount);
									}
								}

								bAttemptToGrowPool = true;

								connection.close();

							} catch (SQLException sqlEx) {

								oLog.debug("Error closing (what appears to be) a one time connection",
										   sqlEx);
							}

							finally {

								DatabaseConnectionObjectFactory.release(connection);
							}
						} else if (dbConnections.mConnectionList.mCurrentStatus == ConnectionList.OK) {

							// The count is decremented before close, so a failing close still
							// leaves the count matching the pool.
							if (bCloseSuspect) {
								try {
									// Reduce our connection count,
									// THEN try to close the connection.
									synchronized (this) {
										mManagedConnectionCount--;

										if (oLog.isDebugEnabled()) {

											oLog.debug("Connection destroyed, total connection count now " +
													   mManagedConnectionCount);
										}
									}

									connection.close();
								} catch (SQLException sqlEx) {

									oLog.debug("Error closing a suspect connection", sqlEx);

								} finally {

									DatabaseConnectionObjectFactory.release(connection);
								}
							} else {

								// A closed connection is dropped without being pooled unless it
								// obtains a new physical connection on activation.
								if (connection.willObtainOnActivation() || !connection.isClosed()) {
									if (connection.isReservedConnection()) {

										// Returned connections go to the tail and getConnection
										// takes from the head, so the head is the connection that
										// has been idle longest.
										dbConnections.mConnectionList.mReservedConnections.add(connection);

									} else {

										dbConnections.mConnectionList.mCommonConnections.add(connection);
										
									}
								}
							}
							// Close the oldest idle common connection if it has been idle too long
							// and the pool is above its minimum size.
							if(gIdleConnectionTimeout != -1) {
								int nCurrentSize = getManagedConnectionCountForDB(aDBName);
								// The floor excludes reserved connections. For example, a minimum
								// of 5 with 2 reserved lets idle common connections be closed
								// while the pool holds more than 3.
								int nMinimumSize = dcInfo.getMinimumConnectionCount() - dcInfo.getReservedConnectionCount();
								if (nCurrentSize > 0 && nCurrentSize > nMinimumSize) {
									if (dbConnections.mConnectionList.mCommonConnections.size() > 0) {
										DatabaseConnection dcHandle =
											(DatabaseConnection) dbConnections.mConnectionList.mCommonConnections.get(0);

										if (System.currentTimeMillis() - dcHandle.getLastUseDate() > gIdleConnectionTimeout) {
											dbConnections.mConnectionList.mCommonConnections.remove(0);
											try {

												synchronized (this) {
													mManagedConnectionCount--;

													if (oLog.isDebugEnabled()) {
														oLog.debug("Idle Connection destroyed," +
															"total connection count now " +
															mManagedConnectionCount);
													}
												}

												if (oLog.isDebugEnabled()) {
													oLog.infoForced(
														"Idle connection CLOSED! (#" + dcHandle.getID() + ")");
												}
												// A connection that obtains its physical connection
												// on activation has nothing open to close while
												// idle.
												if (!dcHandle.willObtainOnActivation())
													dcHandle.close();

											} catch (SQLException sqlEx) {

												oLog.debug("Error close idle connection", sqlEx);
											}

											finally {

												DatabaseConnectionObjectFactory.release(dcHandle);
											}
										}
									}
								}
							}

							if (dbConnections.mMaxConnectionCount != 0) {
								if (bIsReserved) {

									dbConnections.mReservedConnections.release();

								} else {

									dbConnections.mCommonConnections.release();
								}
							}
						} else {
							try {
								// The database is failed or in failback: reduce our connection
								// count, THEN try to close the connection.
								synchronized (this) {
									mManagedConnectionCount--;

									if (oLog.isDebugEnabled()) {

										oLog.debug("Connection destroyed, total connection count now " +
												   mManagedConnectionCount);
									}
								}

								// If we're returning a connection to a failed db or a db in
								// failback,
								// check to see if we're in failback and whether we've reached
								// a safe state
								if (dbConnections.mConnectionList.mCurrentStatus == ConnectionList.IN_FAILBACK &&
									dbConnections.mConnectionList.mOutstandingCommonInfo.size() == 0 &&
									dbConnections.mConnectionList.mOutstandingReservedInfo.size() == 0) {

									dbConnections.mConnectionList.mCurrentStatus =
										ConnectionList.OK;
								}

								connection.close();
							} catch (SQLException sqlEx) {

								oLog.debug("Error closing a a failback database connection", sqlEx);

							} finally {

								DatabaseConnectionObjectFactory.release(connection);

							}

							// The permit is released even though the connection is closed, so the
							// semaphore keeps matching the number of connections in use.
							if (dbConnections.mMaxConnectionCount != 0) {

								if (bIsReserved) {

									dbConnections.mReservedConnections.release();

								} else {

									dbConnections.mCommonConnections.release();
								}

							}
						}
					} // synchronized(dbConnections.mConnectionList)

					// Runs outside the list lock because growPoolToMinimum requests and returns
					// connections, which take that lock again.
					if (bAttemptToGrowPool) {

						try {

							growPoolToMinimum(dcInfo);
						} catch (DatabaseException dbEx) {

							oLog.error("Unable to grow connection pool for " + aDBName +
									   " to its minimum level", dbEx);
						}
					}
				}
			}
		} catch (SQLException se) {

			oLog.error("Cannot return connection to pool: " + se.toString());

			if (aConnection instanceof DatabaseConnection)
				((DatabaseConnection) aConnection).getThread().getActivityStatus().add(20,
					"Database-General",
					"Cannot close a connection to database " +
					aDBName);
		}
	}

	/**
	 * Called by ShutdownHandlerRegistry.
	 * 
	 */
	public void pzShutdown() {
		// First loop through and clean up the connections
		Iterator dbIter = mConnectionTable.keySet().iterator();
		// Every pool is emptied before the singleton is dropped, so a later getInstance builds a
		// fresh manager.
		while (dbIter.hasNext()) {
			String dbName = (String) dbIter.next();
			removeConnectionsForDB(dbName);
		}

		// Then drop the singleton
		oConnMgr = null;
	}

	/**
	 * Called by ShutdownHandlerRegistry.
	 * 
	 */
	public void pzRemoveSelf() {
		// Only drops the singleton, with no connection cleanup.
		oConnMgr = null;
	}

	/**
	 * Clears a database name mapping and any connection pool definition for the named database.
	 * 
	 */
	protected void unregisterDB(final String aDBName) {
		// Removing the configuration first stops new requests from recreating a pool under the old
		// definition.
		removeDBConfig(aDBName);
		removeConnectionsForDB(aDBName);
	}

	/**
	 * Closes the idle connections of the named database and stops tracking its outstanding
	 * connections.
	 */
	public void removeConnectionsForDB(final String aDBName) {

		// The name is lower-cased to match the table keys.
		DatabaseConnections dbConnections =
			(DatabaseConnections) mConnectionTable.get(StringUtils.toLowerCase(null, aDBName));
		if (dbConnections != null) {
			synchronized (dbConnections.mConnectionList) {
				Iterator connectionIter = dbConnections.mConnectionList.mCommonConnections.iterator();
				while (connectionIter.hasNext()) {
					DatabaseConnection connection = (DatabaseConnection) connectionIter.next();
					try {
						connection.close();
						if (oLog.isDebugEnabled())
							oLog.debug("Removed common connection for database " + aDBName);
					} catch (SQLException ex) {
						oLog.warn("There was a problem closing a common connection for database " +
								  aDBName, ex);
					}
					connectionIter.remove();

					synchronized (this) {
						mManagedConnectionCount--;

						if (oLog.isDebugEnabled()) {

							oLog.debug("Common connection destroyed, total connection count now " +
									   mManagedConnectionCount);
						}
					}
				}
				connectionIter =
					dbConnections.mConnectionList.mReservedConnections.iterator();
				while (connectionIter.hasNext()) {
					DatabaseConnection connection = (DatabaseConnection) connectionIter.next();
					try {
						connection.close();
						if (oLog.isDebugEnabled())
							oLog.debug("Removed reserved connection for database " + aDBName);
					} catch (SQLException ex) {
						oLog.warn("There was a problem closing a reserved connection for database " +
								  aDBName, ex);
					}
					connectionIter.remove();

					synchronized (this) {
						mManagedConnectionCount--;

						if (oLog.isDebugEnabled()) {

							oLog.debug("Reserved connection destroyed, total connection count now " +
									   mManagedConnectionCount);
						}
					}
				}
			}
			// Outstanding connections are not closed here; they stop being tracked and are
			// uncounted now. When one is returned later, it takes the untracked path in
			// returnConnection.
			int outstandingConnectionCount = -1;
			synchronized (dbConnections.mConnectionList) {
				outstandingConnectionCount = dbConnections.mConnectionList.mOutstandingCommonInfo.size();
				dbConnections.mConnectionList.mOutstandingCommonInfo.clear();
				outstandingConnectionCount += dbConnections.mConnectionList.mOutstandingReservedInfo.size();
				dbConnections.mConnectionList.mOutstandingReservedInfo.clear();
			}
			synchronized (this) {
				mManagedConnectionCount -= outstandingConnectionCount;
				if (oLog.isDebugEnabled()) {
					oLog
						.debug("Reserved connections marked for destruction, total connection count now " +
							   mManagedConnectionCount);
				}
			}
		}
	}

	/**
	 * Defines the connection pool for the database. The pool is immediately removed (and any
	 * existing connections dumped).
	 */
	protected void registerDB(final DatabaseConfiguration aDB) {
		setDBConfig(aDB);

		// Any pooled connections are discarded so that later requests connect with the new
		// definition.
		removeConnectionsForDB(aDB.getName());
	}

	/**
	 * Gets the table name of the base table.
	 */
	String getBaseTableName() {
		return mBaseTable;
	}

	/**
	 * Gets the table name of the base table, fully qualified with schema and catalog names if
	 * available. Use this to get the base table name for use in static SQL.
	 */
	String getFullyQualifiedBaseTableName() {
		// Without a schema the bare table name is used, whether or not a catalog is set. For
		// example, schema "s" and table "pr_base" give "s.pr_base".
		if (mBaseTableSchema == null) {
			return mBaseTable;
		}
		StringBuffer name = StringBufferFactory.acquire(256);
		if (mBaseTableCatalog == null) {
			name.append(mBaseTableSchema).append(".").append(mBaseTable);
		} else {
			// The catalog text is placed directly before the schema.
			name.append(mBaseTableCatalog).append(mBaseTableSchema).append(".").append(mBaseTable);
		}
		return StringBufferFactory.exchangeForString(name);
	}

	/**
	 * Gets the base table's catalog name
	 */
	String getBaseTableCatalog() {
		return mBaseTableCatalog;
	}

	/**
	 * Gets the base table's schema name
	 */
	String getBaseTableSchema() {
		return mBaseTableSchema;
	}

	/**
	 * Gets the name of the base database
	 * 
	 */
	static String getBaseDBName() {
		return sBaseDBName;
	}

	/**
	 * Gets the name of a database to use when a class group has not been mapped to a database.
	 * 
	 */
	String getOtherDBName() {
		return sOtherDBName;
	}

	/**
	 * Gets the table name to use when a class group has not been mapped to a database/table.
	 * 
	 */
	String getOtherTableName() {
		return sOtherTableName;
	}

	/**
	 * Gets the database entry for a given database name.
	 * 
	 * @throws BadDatabaseDefinitionException
	 *             if the database name has no entry in the map.
	 */
	public DatabaseConfiguration getDBConfig(final String aDBName)
		throws BadDatabaseDefinitionException {

		DatabaseConfiguration config = null;

		// All names are kept in lower case, so lookups ignore case.
		final String useName = StringUtils.toLowerCase(null, aDBName);

		synchronized (mDBNameMap) {

			config = (DatabaseConfiguration) mDBNameMap.get(useName);
		}

		if (config == null) {

			throw new BadDatabaseDefinitionException(aDBName,
                "Encountered a problem with database configuration");
		}

		return config;
	}

	/**
	 * Sets the database entry for a given database name. No effort is made to unset any existing
	 * connections.
	 * 
	 */
	private void setDBConfig(final DatabaseConfiguration aConfig) {

		if (aConfig == null)
			return;

		final String useName = StringUtils.toLowerCase(null, aConfig.getName());

		synchronized (mDBNameMap) {

			mDBNameMap.put(useName, aConfig);
		}
	}

	/**
	 * Removes the database name entry.
	 */
	private void removeDBConfig(final String aDBName) {

		if (aDBName == null)
			return;

		final String useName = StringUtils.toLowerCase(null, aDBName);

		synchronized (mDBNameMap) {

			mDBNameMap.remove(useName);
		}
	}

	/**
	 * Returns a copy of the registered DB definitions.
	 */
	protected Collection getDBDefs() {

		Collection colDBNames = null;

		synchronized (mDBNameMap) {

			// Copied under the lock so callers can iterate without holding mDBNameMap.
			colDBNames = mDBNameMap.values();
		}

		return new ArrayList(colDBNames);
	}

	/**
	 * Reads database definitions from the base database and populates the database name mapper.
	 * Resets and removes connection information as needed to deal with changes.
	 * 
	 * @return the number of database definitions
	 * @throws DatabaseException
	 *             if there is a problem reading the base table or classgroup definitions
	 */
	private int rebuildDBNameDefinitions(final PRThreadImpl aThread)
		throws DatabaseException {

		DatabaseConnection connection = null;
		DatabasePreparedStatement stmt = null;
		DatabaseResultSet resultSet = null;
		String queryString = null;
		StringBuffer query = null;
		ClipboardPage dbPage = null;
		DatabaseConfiguration dbNewConfig = null;
		DatabaseConfiguration dbCurrentDef = null;
		int nDefinitionCount = 0;
		int streamType;

		query = StringBufferFactory.acquire(2048);
		// Reads the stream column of every Data-Admin-DB-Name row in the base table.
		query.append("select pzPVStream from ").append(getFullyQualifiedBaseTableName());
		query.append(" where pxObjClass = 'Data-Admin-DB-Name'");

		queryString = query.substring(0, query.length());
		StringBufferFactory.release(query);
		query = null;

		try {
			// Requested as critical so that reading definitions does not wait on a full pool.
			connection = getConnection(sBaseDBName, aThread, true);
			try {
				stmt =
					connection.prepareStatement(queryString, "Data-Admin-DB-Name", "select",
												getFullyQualifiedBaseTableName());
				try {
					resultSet = stmt.executeQuery();
					try {
						streamType = resultSet.getMetaData().getColumnType(1);
						// Starts as every known name. Each name found in the base table is crossed
						// off, and whatever remains afterwards is unregistered unless preferences
						// define it.
						ArrayList alNames = getDatabaseNames();
						while (resultSet.next()) {
							try {
								dbPage =
									(ClipboardPage) PageDatabaseMapper.populatePageOrStringMapFromStreamColumn(resultSet,
																												1,
																												streamType,
																												false,
																												true,
																												false,
																												"Data-Admin-DB-Name");
								dbNewConfig = new DatabaseConfiguration((ClipboardPageAPI) dbPage, null);
								dbCurrentDef = null;
								try {
									dbCurrentDef = getDBConfig(dbNewConfig.getName());
								} catch (BadDatabaseDefinitionException bddEx) {
									// Do nothing
									dbCurrentDef = null;
								}
								if (dbCurrentDef == null) {
									if (oLog.isDebugEnabled()) {
										oLog.debug("Added new database definition: " +
												   dbNewConfig.getName());
									}
									setDBConfig(dbNewConfig);
								}

								// Validate data.
								else {
									// Names are lower-cased to match the list of lower-case keys.
									alNames.remove(StringUtils.toLowerCase(null, dbNewConfig.getName()));
									// First, check the bootstrap bit, as that is preferred...
									if (mDBNamesInPrefs.contains(StringUtils.toLowerCase(null, dbNewConfig.getName()))) {
										if(!dbNewConfig.isPreferenceDefinition())
											oLog.error("Definition mismatch detected for database " + dbCurrentDef.getName() + "; the entry in the preferences will be preferred.");
									} else if (dbCurrentDef.equals(dbNewConfig)) {
										if (oLog.isDebugEnabled()) {
											oLog.debug("Definition of " + dbNewConfig.getName() +
													   " is unchanged.");
										}
									} else {
										if (oLog.isDebugEnabled()) {
											oLog.debug("Updating database definition: " +
													   dbNewConfig.getName());
										}
										// Unregister tosses the old connection data.
										unregisterDB(dbCurrentDef.getName());
										setDBConfig(dbNewConfig);
									}
								}
							} catch (SQLException sqlEx) {
								oLog
									.warn("There was a problem reading a class group definition--the defintion will be ignored: " +
										  sqlEx.getMessage(), sqlEx);
							} catch (BadInstanceDataException invalidStream) {
								oLog
									.warn("There was a problem reading a class group definition--the defintion will be ignored: " +
										  invalidStream.getMessage(), invalidStream);
							} catch (BadDatabaseDefinitionException ex) {
								// A poorly defined definition; it is ignored.
							} // end of try..catch
							// Rows that failed to parse are counted too, so the constructor's
							// empty check reacts only to a table with no matching rows at all.
							nDefinitionCount++;
						} // end of stmt loop

						// Now take care of any database names that were not found in the base table.
						if (alNames.size() != 0) {
							while (alNames.size() != 0) {
								String sName = (String) alNames.remove(0);
								// Make sure that we don't get rid of any database
								// definition in the Preferences.
								if (mDBNamesInPrefs.contains(StringUtils.toLowerCase(null, sName))) {
									// TODO NLS
									oLog.warnForced("The database " + sName +
													" is only defined in the bootstrap configuration; " +
													"create a Data-Admin-DB-Name definition");
								} else {
									if (oLog.isDebugEnabled())
										oLog.debug("Removing database definition: " + sName);
									// Unregister tosses the old connection data.
									unregisterDB(sName);
								}
							}
						}

					} // end of result set try
					finally {

						try {
							resultSet.close();
						} catch (SQLException ex) {
							oLog.warn("Problem closing a result set: " + ex.getMessage(), ex);
						}
					}
				} // end of statement try
				finally {

					try {
						stmt.close();
					} catch (SQLException ex) {
						oLog
							.warn("Problem closing a statement after reading class groups: " +
								  ex.getMessage(), ex);
					}
				}
			} // end of connection try
			finally {

				// The connection goes back even if reading fails. A failure to get it at all skips
				// this block, because the call is outside the inner try.
				returnConnection(connection, sBaseDBName);

			}
		} catch (SQLException ex) {
			throw ExceptionInformation.createExceptionDueToDBFailure(ex,
				30,
				"Problem getting connection to read database definitions", sBaseDBName,
				queryString, null);
		}

		return nDefinitionCount;
	}

	/**
	 * Returns an ArrayList of the names of the databases in the DBName Map.
	 * 
	 */
	public ArrayList getDatabaseNames() {
		ArrayList alNames = new ArrayList();
		synchronized (mDBNameMap) {
			Iterator iterKeys = mDBNameMap.keySet().iterator();
			while (iterKeys.hasNext()) {
				alNames.add(iterKeys.next());
			}
		}
		return alNames;
	}

	public DatabaseInformationImpl getDBMetaInfo(String aDBName)
		throws DatabaseException {

		return DatabaseInformationMap.getDBInfoMap().get(aDBName, null, null);
	}

	/**
	 * Performs a failover (if the database is defined as having a failover database). If
	 * aIgnoreDBStatus is set, the failover takes place even if the failover database does not
	 * indicate that failover is required.
	 * 
	 * @return <code>false</code> if the database has no failover database, <code>true</code>
	 *         otherwise
	 * @throws DatabaseException
	 *             if the database is unknown or the failover could not be performed
	 */
	public boolean doFailover(String aDBName, boolean aIgnoreDBStatus)
		throws DatabaseException {

		// Failover keys are lower case, as in doFailback.
		aDBName = StringUtils.toLowerCase(null, aDBName);

		DatabaseConnection dbConn = null;
		DatabaseConnections dbcsContainer = null;
		DatabaseConfiguration dbConfig = null;
		boolean bReturnValue = true;

		dbConfig = getDBConfig(aDBName);

		final String sFailoverDBName = dbConfig.getFailoverDBName();

		// No failover database configured.
		if (sFailoverDBName == null) {

			return false;
		}

		dbcsContainer = (DatabaseConnections) mConnectionTable.get(aDBName);
		if (dbcsContainer == null) {

			dbcsContainer =
				new DatabaseConnections(dbConfig.getMaximumConnectionCount(),
										dbConfig.getReservedConnectionCount());
			mConnectionTable.put(aDBName, dbcsContainer);
		}
		// Failover runs under this database's list lock, so status changes and the closing of idle
		// connections do not interleave with connection requests.
		synchronized (dbcsContainer.mConnectionList) {

			dbConn =
				performFailover(sFailoverDBName, aIgnoreDBStatus, dbcsContainer, dbConfig.getName(),
								null, null, null);
		}
		// The token value is increased so that connections bound to the older value can tell the
		// database has changed.
		updateDatabaseStateToken(aDBName);
		resetDatabaseEnvironment(dbConfig.getName());
		// The failover connection was needed only to perform the switch; it is handed straight
		// back.
		returnConnection(dbConn, aDBName);
		// Once a failover database is configured, the result is always true; failures come as
		// exceptions.
		return bReturnValue;
	}

	/**
	 * Performs internal steps for failover
	 * 
	 * @param aFailoverDB
	 *            name of the configured failover database to use
	 * @param aIgnoreStatus
	 *            whether the status of the primary database should be ignored and failover
	 *            performed even if it appears to not be needed
	 * @param aContainer
	 *            the connection container for the current database context
	 * @param aCurrentDB
	 *            the name of the current database (the one that the connection requestor came
	 *            in with)
	 * @param aException
	 *            an exception (if one exists) that will be thrown if the primary database cannot be
	 *            accessed and no failover database is available
	 * @param aCheckedDatabases
	 *            the databases traversed so far in this failover attempt, or null
	 * @param aThread
	 *            the thread requesting the connection
	 * @throws DatabaseException
	 *             if an exception is called for
	 */
	private DatabaseConnection performFailover(String aFailoverDB, boolean aIgnoreStatus,
											   final DatabaseConnections aContainer,
											   String aCurrentDB, final SQLException aException,
											   ArrayList aCheckedDatabases, PRThreadImpl aThread)
		throws DatabaseException {

		if (aFailoverDB != null) {
			try {

				// Only checks that the failover database is defined; the configuration itself is
				// not used here.
				getDBConfig(aFailoverDB);
			}

			catch (BadDatabaseDefinitionException bddEx) {
				// did we need a connection here and couldn't get one due to an exception
				if (aException != null) {

					throw new DatabaseException(aException, "Unable to create connection to database " +
														   aCurrentDB +
														   "; the failover database " +
														   aFailoverDB +
														   " could not be resolved.");
				}

				throw new DatabaseException("The failover database " + aFailoverDB +
											" could not be resolved.");
			}

			ArrayList alCheckedList;

			// The first call starts the chain with the current database, so element 0 is always
			// the original primary.
			if (aCheckedDatabases == null) {

				alCheckedList = new ArrayList();
				alCheckedList.add(aCurrentDB);
			} else {

				alCheckedList = aCheckedDatabases;
			}

			String sPrimaryDatabase = (String) alCheckedList.get(0);
			DatabaseStateToken dstHandle = getDatabaseStateToken(sPrimaryDatabase);

			// A database already in the chain means the failover definitions form a cycle. For
			// example, a -> b -> a is reported as a loop instead of recursing forever.
			if (alCheckedList.contains(aFailoverDB)) {

				if (aException != null) {

					throw new DatabaseException(aException, "Unable to create connection to database " +
														   aCurrentDB +
														   "; the failover database " +
														   aFailoverDB +
														   " has been referenced already.");
				}

				String sFailoverList = "";
				ArrayList alCopy = (ArrayList) alCheckedList.clone();

				while (alCopy.size() != 0) {

					String sInstance = (String) alCopy.remove(0);
					sFailoverList += sInstance;

					if (alCopy.size() != 0) {

						sFailoverList += " -> ";
					}
				}

				throw new DatabaseException("Detected loop in failover setup: " + sFailoverList);
			}

			alCheckedList.add(aFailoverDB);

			// Get a connection to the failover database; if that fails, pass the exception up
			// the chain.
			DatabaseConnection connection = null;

			try {

				// This recurses into getConnection for the failover database as a critical
				// request. A failed failover database there may fail over further along the chain.
				connection = getConnection(aFailoverDB, aThread, alCheckedList, false, true);
			} catch (DatabaseException dbEx) {
				// NLS Message
				throw new DatabaseException(dbEx, "Database " + aCurrentDB +
												  " is unavailable; unable to failover to " +
												  aFailoverDB);
			}

			if (connection != null) {
				// Reject the failover unless the status is ignored or the failover database
				// declares that failover is required.
				if (!aIgnoreStatus &&
					!connection.validateFailoverRequired(true)) {

					returnConnection(connection, aFailoverDB);

					if (aException != null) {
						throw new DatabaseException(aException, "Unable to create connection to database " +
																aCurrentDB + "; the failover database " +
																aFailoverDB +
																" indicates failover is not requried.");
					}

					throw new DatabaseException("Database failover for " + aCurrentDB +
												" has been rejected; the primary database appears to be up");
				}

				// If our current status is OK, then we have just now realized that our current
				// db is unavailable.
				if (aContainer.mConnectionList.mCurrentStatus == ConnectionList.OK) {

					aContainer.mConnectionList.mCurrentStatus = ConnectionList.FAILED;
					// TODO NLS
					oLog.error("The database " + aCurrentDB +
							   " has failed; connection requests for it are now being routed to " +
							   aFailoverDB);
					// Save the cause of the failover
					mFailoverCauses.put(aCurrentDB, aException);

					// Close the idle connections of the failed database
					Iterator iterIdleConns;
					// Idle connections are closed and uncounted; outstanding ones are closed when
					// they are returned while the status is not OK.
					int nSize = aContainer.mConnectionList.mCommonConnections.size();

					iterIdleConns = aContainer.mConnectionList.mCommonConnections.iterator();
					while (iterIdleConns.hasNext()) {
						try {
							DatabaseConnection connTmp =
								(DatabaseConnection) iterIdleConns.next();
							connTmp.close();
						} catch (SQLException sqlEx) {
							oLog.debug("Exception closing conneciton from failed database",
									   sqlEx);
						}
					}

					nSize += aContainer.mConnectionList.mReservedConnections.size();
					iterIdleConns = aContainer.mConnectionList.mReservedConnections.iterator();
					while (iterIdleConns.hasNext()) {
						try {
							DatabaseConnection connTmp =
								(DatabaseConnection) iterIdleConns.next();
							connTmp.close();
						} catch (SQLException sqlEx) {
							oLog.debug("Exception closing conneciton from failed database",
									   sqlEx);
						}
					}
					aContainer.mConnectionList.mCommonConnections.clear();
					aContainer.mConnectionList.mReservedConnections.clear();

					synchronized (this) {
						this.mManagedConnectionCount -= nSize;

						if (oLog.isDebugEnabled()) {

							oLog.debug("Connection destroyed, total connection count now " +
									   mManagedConnectionCount);
						}
					}

					// The primary token is increased only if this connection still carries its
					// current value, so concurrent failovers do not increase it twice.
					if (connection.getStateToken().getStateValue() == dstHandle.getStateValue()) {

						dstHandle = updateDatabaseStateToken(sPrimaryDatabase);
						connection.updateStateToken(dstHandle);
					}

				}
			}
			return connection;
		} else {
			if (aException != null) {
				throw new DatabaseException(aException, "Unable to create connection to database " +
														aCurrentDB + "; no failover options available");
			}
			// Failover was requested when there was no failover database available.
			throw new DatabaseException("No failover datbase defined for " + aCurrentDB);
		}
	}

	/**
	 * Performs a failback (if the database is defined as having failed over to a failover
	 * database). Note that the failback will not take place if no failover is active on the current
	 * primary database.
	 * 
	 * @return <code>true</code> if failback was performed, <code>false</code> if no failback
	 *         was needed because the database is not in a failed state.
	 * @throws DatabaseException
	 *             if there is no connection information available for the original database named
	 *             in this call or the failover one.
	 */
	public boolean doFailback(String aDBName)
		throws DatabaseException {

		if (aDBName == null) {
			throw new BadDatabaseDefinitionException(null, "No database name provided");
		}

		DatabaseConfiguration dbConfig = null;

		DatabaseConnections dbcsContainer = null;

		dbConfig = getDBConfig(aDBName);

		// Pool keys are lower case, matching the case-insensitive configuration lookup.
		aDBName = StringUtils.toLowerCase(null, aDBName);
		dbcsContainer = (DatabaseConnections) mConnectionTable.get(aDBName);
		if (dbcsContainer == null) {

			dbcsContainer =
				new DatabaseConnections(dbConfig.getMaximumConnectionCount(),
										dbConfig.getReservedConnectionCount());
			mConnectionTable.put(aDBName, dbcsContainer);
		}

		// Only a database in the FAILED state can fail back; OK and IN_FAILBACK return false.
		synchronized (dbcsContainer.mConnectionList) {
			if (dbcsContainer.mConnectionList.mCurrentStatus != ConnectionList.FAILED)
				return false;
		}

		String sCurrentDatabase = aDBName;
		String sFailoverDB = dbConfig.getFailoverDBName();

		// Walk the failover chain to the first failover database whose status is OK.
		boolean bFoundGoodDatabase = false;

		// Follows the failover chain past databases that are themselves FAILED until one is OK.
		// sCurrentDatabase ends up as the database that failed over to it.
		while (!bFoundGoodDatabase) {
			if (sFailoverDB == null) {
				throw new BadDatabaseDefinitionException(aDBName, "No failover database defined.");
			}

			DatabaseConfiguration dbFailover = getDBConfig(sFailoverDB);

			DatabaseConnections dbcsFailover = (DatabaseConnections) mConnectionTable.get(sFailoverDB);

			if (dbcsFailover == null) {

				dbcsFailover =
					new DatabaseConnections(dbFailover.getMaximumConnectionCount(),
											dbFailover.getReservedConnectionCount());
				mConnectionTable.put(sFailoverDB, dbcsFailover);
			}

			synchronized (dbcsFailover.mConnectionList) {
				if (dbcsFailover.mConnectionList.mCurrentStatus == ConnectionList.OK)
					bFoundGoodDatabase = true;
				else if (dbcsFailover.mConnectionList.mCurrentStatus == ConnectionList.IN_FAILBACK)
					throw new DatabaseException("Unable to failback - failover database " + sFailoverDB +
												" is attempting to transition back to " + sCurrentDatabase +
												", which is in a FAILED state.");
			}

			if (!bFoundGoodDatabase) {
				sCurrentDatabase = sFailoverDB;
				sFailoverDB = dbFailover.getFailoverDBName();
			}
		}

		// The logic is roughly as follows:
		// 1) Get a connection to the failover database and make sure it indicates that the
		// primary database is available.
		// 2) Get a connection to the primary database; if that fails, connection requests stay
		// routed to the failover database.
		// 3) Set the primary database back to OK and the failover database to IN_FAILBACK, which
		// lets its outstanding connections be returned and closed. Once no connections are
		// outstanding, the failover database goes back to OK.

		DatabaseConnection dbConn = getConnection(sFailoverDB, null, true);

		// If the failover database does NOT indicate that the primary is available, then we don't
		// want to use this database for failback.
		try {

			// Failback is refused while the failover database still reports failover as required.
			if (dbConn.validateFailoverRequired()) {
				throw new DatabaseException("Failover database " + sFailoverDB +
											" does not indicate that " + sCurrentDatabase +
											" is available.");
			}
			try {
				// Get a connection to the primary database that we're failing back to, ignoring
				// its current status.
				DatabaseConnection dbConnPrimary = getConnection(sCurrentDatabase, null, null, true, true);

				// We have a valid connection to the primary database; change its state to OK.
				DatabaseConnections dbcsCurrent =
					(DatabaseConnections) mConnectionTable.get(sCurrentDatabase);

				synchronized (dbcsCurrent.mConnectionList) {

					dbcsCurrent.mConnectionList.mCurrentStatus = ConnectionList.OK;
				}

				// Now, we indicate that we are in failback and will no longer be issuing new
				// connections
				// from this database
				DatabaseConnections dbcsFailover =
					(DatabaseConnections) mConnectionTable.get(sFailoverDB);

				synchronized (dbcsFailover.mConnectionList) {

					// IN_FAILBACK stops new requests from being served by the failover database's
					// pool. Outstanding connections are closed as they come back.
					dbcsFailover.mConnectionList.mCurrentStatus = ConnectionList.IN_FAILBACK;

					// Close the idle connections; outstanding ones are closed when they are
					// returned in returnConnection.
					while (dbcsFailover.mConnectionList.mCommonConnections.size() > 0) {

						DatabaseConnection dbClose;
						dbClose = (DatabaseConnection) dbcsFailover.mConnectionList.mCommonConnections.removeFirst();

						try {
							dbClose.close();
						}

						catch (SQLException sqlEx) {

							oLog.debug("Error while closing connection: " + sqlEx.getMessage(),
									   sqlEx);
						}

						synchronized (this) {
							this.mManagedConnectionCount--;

							if (oLog.isDebugEnabled()) {

								oLog.debug("Connection destroyed, total connection count now " +
										   mManagedConnectionCount);
							}
						}
					}

					while (dbcsFailover.mConnectionList.mReservedConnections.size() > 0) {

						DatabaseConnection dbClose;
						dbClose = (DatabaseConnection) dbcsFailover.mConnectionList.mReservedConnections.removeFirst();

						try {
							dbClose.close();
						}

						catch (SQLException sqlEx) {

							oLog.debug("Error while closing reserved connection: " +
									   sqlEx.getMessage(), sqlEx);
						}

						synchronized (this) {

							this.mManagedConnectionCount--;

							if (oLog.isDebugEnabled()) {

								oLog.debug("Reserved connection destroyed, total connection count now " +
										   mManagedConnectionCount);
							}
						}
					}

					// With no outstanding connections, the failover database can go back to OK
					// right away.
					if (dbcsFailover.mConnectionList.mOutstandingCommonInfo.size() == 0 &&
						dbcsFailover.mConnectionList.mOutstandingReservedInfo.size() == 0) {

						dbcsFailover.mConnectionList.mCurrentStatus = ConnectionList.OK;
					}
				}

				oLog.infoForced("Failback from " + sFailoverDB + " to " + sCurrentDatabase +
								" has been initiated.");
				updateDatabaseStateToken(aDBName);
				returnConnection(dbConnPrimary, dbConnPrimary.getDBName());

			}

			catch (DatabaseException dbEx) {

				oLog.error("Unable to establish connection to " + sCurrentDatabase +
						   "; not performing failback", dbEx);

				throw dbEx;
			}
		}

		finally {

			// The failover connection is returned on every path; it was acquired before this try.
			returnConnection(dbConn, dbConn.getDBName());
		}

		// Runs only after a successful failback, because every failure above ends in an exception.
		resetDatabaseEnvironment(aDBName);

		return true;
	}

	/**
	 * Performs the parts of database change reset that are needed by both failover and failback.
	 * 
	 */
	private void resetDatabaseEnvironment(final String aDatabaseChanged)
		throws DatabaseException {

		TableInformationMap.getDBTableMap().noteDBChange(aDatabaseChanged);

		// A change to the base database re-reads the definitions. When the class map is already
		// loaded, it is rebuilt under the requestor lock through rebuildClassMap.
		if (aDatabaseChanged.equalsIgnoreCase(sBaseDBName)) {
			rebuildDBNameDefinitions(null);
			if (ClassMap.getClassMap().isLoaded()) {
				final Object possibleException =
					PREnvironment.doWithRequestorLocked(null,
											 0, 0L, this, null,
											 null, null,
											 PREnvironment.getRunnableMethod(ConnectionManager.class,
																			 "rebuildClassMap"));

				if (possibleException != null) {
					// rebuildClassMap returns its DatabaseException instead of throwing it, so it
					// is rethrown here.
					throw (DatabaseException) possibleException;
				}
			}
		}

		// Kill all casheable cache objects
		CacheContainer.getInstance().clear();
		// Kill the decalrative rule dictionary cace
		DictionaryCache.clear();
		// Also kill private declarative caches
		DeclarativeCache.clear();

		// Clear out the inference engine chache
		InferenceEngine.clear();

	}

	/**
	 * Rebuilds the class index for this application.
	 * 
	 */
	public Object rebuildClassMap(final Object aBase1, final Object aBase2,
								  final Object[] aInputs, final Map aInfo) {

		DatabaseException theException = null;

		final PRThreadImpl theThread = (PRThreadImpl) ThreadContainer.get();
		try {
			ClassMap.getClassMap().init(theThread);
		} catch (DatabaseException e) {
			theException = e;
		}
		// The exception is returned rather than thrown, so it crosses the requestor-locked call;
		// null means success.
		return theException;
	}

	/**
	 * Gets a DatabaseStateToken for the given database
	 * 
	 */
	public DatabaseStateToken getDatabaseStateToken(final String aDatabaseName) {
		DatabaseStateToken dstHandle = null;
		synchronized (mDBStateTokens) {
			dstHandle = (DatabaseStateToken) mDBStateTokens.get(aDatabaseName);

			if (dstHandle == null) {
				// A database never seen before starts at value 0.
				dstHandle = new DatabaseStateToken(aDatabaseName, 0);
				mDBStateTokens.put(aDatabaseName, dstHandle);
			}
		}
		return dstHandle;
	}

	/**
	 * Increases the value of the current DatabaseStateToken by one.
	 * 
	 */
	private DatabaseStateToken updateDatabaseStateToken(final String aDatabaseName) {
		DatabaseStateToken dstHandle = null;
		synchronized (mDBStateTokens) {
			dstHandle = (DatabaseStateToken) mDBStateTokens.get(aDatabaseName);

			if (dstHandle == null) {
				dstHandle = new DatabaseStateToken(aDatabaseName, 1);
				mDBStateTokens.put(aDatabaseName, dstHandle);
			} else {
				// A new token object replaces the old one instead of the old one being changed.
				// For example, value 3 becomes a new token with value 4, and holders of the old
				// token still see 3.
				dstHandle =
					new DatabaseStateToken(aDatabaseName, dstHandle.getStateValue() + 1);
				mDBStateTokens.put(aDatabaseName, dstHandle);
			}
		}
		return dstHandle;
	}

	/**
	 * Returns the current failover status for a given database.
	 * 
	 */
	public boolean hasDatabaseFailed(String aDBName)
		throws BadDatabaseDefinitionException {
		DatabaseConfiguration dbConfig = getDBConfig(aDBName);
		DatabaseConnections dbcsContainer =
			(DatabaseConnections) mConnectionTable.get(dbConfig.getName());

		if (dbcsContainer == null) {
			return false;
		}

		boolean bHasFailed;
		synchronized (dbcsContainer.mConnectionList) {
			bHasFailed = dbcsContainer.mConnectionList.mCurrentStatus == ConnectionList.FAILED;
		}

		return bHasFailed;
	}

	/**
	 * Gets the exception that caused failover of the named database, if any.
	 */
	public java.sql.SQLException getFailoverCause(final String aDBName) {
		if (aDBName == null)
			return null;

		// Holds the exception recorded at the first failover. It is null when the switch was not
		// caused by an exception.
		return (SQLException) mFailoverCauses.get(aDBName);
	}

	static boolean isFailoverEnabledForDB(final String aDBName) {
		try {
			if (!isFailoverSupportEnabled()) {
				return false;
			}
			// Any lookup failure, including an unknown name, becomes an unchecked
			// PRRuntimeException.
			DatabaseConfiguration failedDB = getInstance().getDBConfig(aDBName);
			if (failedDB.getFailoverDBName() != null)
				return true;
			else
				return false;
		} catch (DatabaseException ex) {
			throw new PRRuntimeException("Database-General\tEncountered an error trying to get the Connection Manager",
									 ex);
		}
	}

	/**
	 * Returns the value of the data sources cache flag.
	 */
	protected static boolean areDataSourcesCached() {
		// Read from settings in the constructor; true until then.
		return gCacheDataSourceObjects;
	}
}
