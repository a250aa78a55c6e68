package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.NotSupportedException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public final class DatabaseImpl implements PegaDatabase {

	/**
	 * This holds the {@link ConnectionManager ConnectionManager} shared by all
	 * instances of this class.
	 */
	private static ConnectionManager gConnectionManager;

	/**
	 * The thread this object works for; node-state changes and table lookups use it.
	 */
	private final PRThreadImpl mThread;

	/**
	 * Set and read only through validateInstances and areInstancesValidated.
	 */
	private boolean mValidateInstances;

	/**
	 * This holds the database connections used by this thread.
	 */
	private ThreadConnectionStore mConnectionStore;

	/**
	 * This holds a stack of reporters for the database operations in progress.
	 */
	private final Reporter.Stack mReporterStack = new Reporter.Stack(this);

	public RulesetContext getRulesetContext(ClipboardPage aRule) throws DatabaseException {
		try {
			// Each exception is logged with its own message and then rethrown unchanged. The
			// specific types are caught before the general DatabaseException so that each keeps
			// its own message.
			return ((ClipboardPageAPI) aRule).getRulesetContext();
		} catch (BadClassDefinitionException ex) {
			oLog.error("Trying to create a ruleset context for a rule with a bad class: " + ex.getMessage(), ex);
			throw ex;
		} catch (BadInputException ex) {
			oLog.error("Trying to create a ruleset for a bad rule: " + ex.getMessage(), ex);
			throw ex;
		} catch (BadInstanceDataException ex) {
			oLog.error("There is a problem with a ruleset version definition instance: " + ex.getMessage(), ex);
			throw ex;
		} catch (DatabaseException ex) {
			oLog.error("There was a database problem when trying to create a new ruleset context: " + ex.getMessage(),
					ex);
			throw ex;
		}
	}

	/**
	 * This calls the page's <code>getRulesetContext</code> method, logging the
	 * exceptions that are thrown if there is a problem.
	 *
	 * @param aRule         The rule for which a ruleset context is being built.
	 * @param aRuleSetNameProperty The property holding the ruleset name.
	 * @param aRuleSetVersionProperty The property holding the ruleset version.
	 * @return the new ruleset context for the rule
	 * @exception DatabaseException if there is a problem with the configuration or
	 *                              the database connection
	 */
	public RulesetContext getRulesetContext(ClipboardPage aRule, String aRuleSetNameProperty,
			String aRuleSetVersionProperty) throws DatabaseException {
		try {
			// Same as the one-argument form, except that the ruleset name and version are read
			// from the named properties.
			return ((ClipboardPageAPI) aRule).getRulesetContext(aRuleSetNameProperty, aRuleSetVersionProperty);
		} catch (BadClassDefinitionException ex) {
			oLog.error("Trying to create a ruleset context for a rule with a bad class: " + ex.getMessage(), ex);
			throw ex;
		} catch (BadInputException ex) {
			oLog.error("Trying to create a ruleset for a bad rule: " + ex.getMessage(), ex);
			throw ex;
		} catch (BadInstanceDataException ex) {
			oLog.error("There is a problem with a ruleset version definition instance: " + ex.getMessage(), ex);
			throw ex;
		} catch (DatabaseException ex) {
			oLog.error("There was a database problem when trying to create a new ruleset context: " + ex.getMessage(),
					ex);
			throw ex;
		}
	}

	/**
	 * Calculate the handle of an instance.
	 *
	 * @param aInstancePage
	 *            the instance to calculate the handle of
	 * @return the handle of the instance
	 * @exception BadClassDefinitionException
	 *                if the class of the instance is not defined
	 * @exception BadInputException
	 *                if the instance has no class, or instances of its class may
	 *                not be written to the database
	 * @exception DatabaseException
	 *                if there is a database problem
	 */
	public String getHandle(StringMap aInstancePage) throws DatabaseException {
		// A class name is required; both a null value and an empty string are rejected before any
		// class lookup.
		String className = aInstancePage.getString("pxObjClass");

		if (className == null || className.equals(""))
			throw new BadInputException(10, "trying to calculate the handle of an instance without a pxObjClass property");

		ClassDefinitionImpl instanceClass = ClassDefinitionImpl.getClass(className);
		if (instanceClass == null)
			throw new BadClassDefinitionException(10, className);

		// Only classes whose instances may be written to the database have handles.
		if (!instanceClass.canWriteInstances())
			throw new BadInputException(10, "trying to calculate the handle of a class whose instances may not be written to the database: " + className);

		return InstanceName.getHandle(aInstancePage, instanceClass, this);
	}

	/**
	 * Find the class which has the given class name.
	 *
	 * @param aClassName
	 *            the class name to look up
	 * @return the class with the given class name, or <code>null</code> if the
	 *         class is not found
	 */
	public ClassDefinition getClassDef(String aClassName) {
		// A null or empty name, or a class that fails to load, gives null instead of an exception.
		if (aClassName == null || aClassName.equals("")) return null;
		try {
			return ClassMap.getClassMap().getDef(aClassName);
		} catch (BadClassDefinitionException ex) {
			return null;
		}
	}

	/**
	 * Return the first real pattern ancestor of the given class.
	 *
	 * @param aClassName
	 *            The class to find the ancestor for.
	 * @return The class definition of the ancestor.
	 */
	public ClassDefinition getFirstRealPatternAncestor(String aClassName) {
		return ClassMap.getClassMap().getFirstRealPatternAncestor(aClassName);
	}

	/**
	 * Convert the filters of a list stored as a page.
	 *
	 * @param aListPage
	 *            The page listing the filter parameters.
	 */
	public void convertListCriteria(ClipboardPage aListPage) throws BadClassDefinitionException, BadInputException,
			DatabaseException {
		Lister.convertListCriteria(this, aListPage);
	}

	/**
	 * Find the classes which are in the given database table.
	 *
	 * @param aDBName
	 *            the database to find the class in
	 * @param aTableName
	 *            the table to find the class in
	 * @return a Collection of {@link ClassDefinition ClassDefinitions} for the
	 *         table
	 */
	public Collection getClassesInTable(String aDBName, String aTableName) throws DatabaseException {
		// The reporter names the operation in progress, and the finally block pops it even when
		// the lookup throws.
		Reporter tReport = mReporterStack.push(StringUtils.concat(0, "finding classes in database ", aDBName,
				", table ", aTableName));
		try {
			return ClassMap.getClassMap().getClassesInTable(
					TableInformationMap.getDBTableMap().getTableWithUnqualifiedName(aDBName, aTableName, gConnectionManager, mThread), mThread);
		} finally {
			mReporterStack.pop(tReport);
		}
	}

	/**
	 * Find the classes which are in the given database table.
	 *
	 * @param aDBName
	 *            the database to find the class in
	 * @param aCatalog
	 *            the catalog of the table
	 * @param aSchema
	 *            the schema of the table
	 * @param aTable
	 *            the table to find the class in
	 * @return a Collection of {@link ClassDefinition ClassDefinitions} for the
	 *         table
	 */
	public Collection getClassesInTable(String aDBName, String aCatalog, String aSchema, String aTable)
			throws DatabaseException {
		// The table is built from the given catalog, schema and name directly, without looking it
		// up in the table information map.
		DatabaseTable tTable = new DatabaseTableImpl(aDBName, aCatalog, aSchema, aTable, null);
		Reporter tReport = mReporterStack.push(StringUtils.concat(0, "finding classes in database ", aDBName,
				", table ", tTable.getFullyQualifiedTableName()));
		try {
			return ClassMap.getClassMap().getClassesInTable((DatabaseTableImpl) tTable, mThread);
		} finally {
			mReporterStack.pop(tReport);
		}
	}

	/**
	 * Return the object which manages DB connections.
	 *
	 * @return The associated ConnectionManager.
	 */
	public static ConnectionManager getConnectionManager() {
		return gConnectionManager;
	}

	/**
	 * Return the collection of DB Definitions from the ConnectionManager.
	 *
	 * @return The Collection of DB Definitions.
	 */
	public static Collection getDBDefs() {
		return gConnectionManager.getDBDefs();
	}

	/**
	 * Given a list of SQL statements which edit table definitions, execute the
	 * statements in one transaction and note the schema change.
	 *
	 * @param aSQL          the sql
	 * @param aDBName       the db name
	 * @param aUserName     the user name
	 * @param aPassword     the password
	 * @exception DatabaseException
	 *                if there is a problem with either the SQL statements or the
	 *                connection to the database
	 */
	public void executeDBSchemaUpdates(List aSQL, String aDBName, String aUserName, String aPassword)
			throws DatabaseException {
		// The reporter pushed here is popped in the outer finally, so the stack stays balanced
		// even when connecting, executing or committing throws.
		Reporter tReport = mReporterStack.push("execute DB schema updates");
		try {
			boolean tSuccessful = false;
			DatabaseConnection tConn = null;
			String tSQL = null;
			try {
				// Default to the BelvaRex database.
				if (aDBName == null || aDBName.equalsIgnoreCase("BelvaRex"))
					aDBName = "BelvaRex";

				DatabaseConfiguration tDBConfig = gConnectionManager.getDBConfig(aDBName);
				// A data source configuration connects through its JNDI name; every other
				// mechanism connects through the configured JDBC URL. Both use the caller's user
				// name and password rather than the pooled credentials.
				if (tDBConfig.getConnectionMechanism() == DatabaseConfiguration.ConnectionMechanism.oDataSource)
					tConn = gConnectionManager.getDataSourceNameConnection(aDBName, tDBConfig.getJNDIName(), aUserName,
							aPassword);
				else {
					String tJDBCURL = tDBConfig.getURL();
					tConn = gConnectionManager.getJDBCUrlConnection(tJDBCURL, aUserName, aPassword, aDBName, mThread);
				}
				try {
					// Auto-commit is turned off so that all statements in the list form one
					// transaction that the finally block either commits or rolls back.
					tConn.setAutoCommit(false);
				} catch (SQLException ex) {
					throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30,
							"Problem turning off auto-commit for a connection", aDBName, null, null);
				}
				try {
					Statement tDBStmt = tConn.createStatement();
					Iterator tIter = aSQL.iterator();
					while (tIter.hasNext()) {
						// tSQL keeps the statement being executed so that a failure report can
						// name the exact statement.
						tSQL = (String) tIter.next();
						tDBStmt.executeUpdate(tSQL);
						tSuccessful = true;
					}
				} catch (SQLException ex) {
					tSuccessful = false;
					throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30,
							"Problem executing SQL to update database schema", aDBName, tSQL, null);
				}
				// The class map is told of the schema change only after every statement has
				// executed without throwing.
				ClassMap.getClassMap().noteDBSchemaChange(aDBName);
			} finally {
				// Commit, then restore auto-commit, then return the connection: the connection
				// goes back to the thread store in its normal auto-commit state.
				if (tSuccessful) {
					try {
						tConn.commit();
						tConn.setAutoCommit(true);

						mConnectionStore.returnConnection(tConn, aDBName);
					} catch (SQLException ex) {
						throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30,
								"Problem commiting schema updates", aDBName, tSQL, null);
					}
				}

				else
					try {
						// no connection was obtained, so there is nothing to roll back
						if (tConn != null) {
							// Rollback also runs when the list was empty, because tSuccessful is
							// only set after a statement executes.
							tConn.rollback();
							tConn.setAutoCommit(true);
							mConnectionStore.returnConnection(tConn, aDBName);
						}
					} catch (SQLException ex) {
						throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30,
								"Problem rolling back schema updates", aDBName, tSQL, null);
					}
			}
		} finally {
			mReporterStack.pop(tReport);
		}
	}

	/**
	 * Get the instance name of the instance represented by
	 * <code>aInstancePage</code> as an instance of class <code>aClassDef</code>.
	 *
	 * @param aInstancePage
	 *            a representation of the instance
	 * @param aClassDef
	 *            the class of the instance
	 */
	public String getInstanceName(StringMap aInstancePage, ClassDefinition aClassDef) {
		return InstanceName.getInstanceName(aInstancePage, (ClassDefinitionImpl) aClassDef);
	}

	/**
	 * Get the <code>DatabaseInformation</code> known about the database for the
	 * given name.
	 *
	 * @param aDBName
	 *            The database to look up.
	 * @return the information about the database
	 */
	public DatabaseInformation getDBInfo(String aDBName) throws DatabaseException {
		return DatabaseInformationMap.getDBInfoMap().get(aDBName, null, this);
	}

	/**
	 * Gets a Collection, which may be empty, of DatabaseTableImpls for the tables
	 * in the given database. Connection failures are retried when failover is
	 * enabled and no transaction is in progress.
	 *
	 * @param aDBName	The name of the database to use.
	 * @param aCatalogName	The catalog of the tables to be included in the list, or null.
	 * @param aSchemaName	The schema of the tables to be included in the list, or null.
	 * @param aTableTypes	The types of tables to include in the list, or null for all types.
	 * @return A Collection of DatabaseTableImpls for the tables found.
	 */
	public Collection getDBTables(String aDBName, String aCatalogName, String aSchemaName, String[] aTableTypes) throws DatabaseException {
		Reporter tReport = mReporterStack.push(StringUtils.concat(0, "get database table list for ", aDBName));
		try {
			// This loop repeats only after a connection failure that may be retried; every other
			// outcome either returns the table list or throws.
			while (true) {
				try {
					DatabaseConnection tConn = mConnectionStore.getConnection(aDBName);
					try {
						DatabaseMetaData tMetaData = tConn.getMetaData();
						// A null table-name pattern matches every table; null catalog, schema or
						// types leave those filters off.
						ResultSet tRes = tMetaData.getTables(aCatalogName, aSchemaName, null, aTableTypes);
						ArrayList tTableList = new ArrayList();
						while (tRes.next())
							tTableList.add(new DatabaseTableImpl(aDBName, tRes.getString("TABLE_CAT"), tRes
									.getString("TABLE_SCHEM"), tRes.getString("TABLE_NAME"), null, tRes
									.getString("TABLE_TYPE")));
						return tTableList;
					} finally {
						// The connection goes back to the store before any retry, so each pass of
						// the loop takes a fresh connection.
						mConnectionStore.returnConnection(tConn, aDBName);
					}
				} catch (SQLException ex) {
					String tMsg = "Problem encountered when retrieving table information from the database meta data for " + aDBName;
					// The SQLException is mapped to a DatabaseException first; only when that
					// mapping yields a ConnectionException is a retry considered.
					DatabaseException tEx = ExceptionInformation.createExceptionDueToDBFailure(
							ex, 30, tMsg, aDBName, null, null);
					if (tEx instanceof ConnectionException)
						if (getConnectionStore().isInTransaction() || !ConnectionManager.isFailoverEnabledForDB(aDBName))
							throw tEx;
						else {
							oLog.info(tMsg, tEx);
							oLog.info("\tRetrying operation");
						}
					else
						throw tEx;
				} catch (ConnectionException ex) {
					// A ConnectionException thrown while obtaining the connection follows the same
					// retry rule, checked against the database named in the exception.
					if (getConnectionStore().isInTransaction() || !ConnectionManager.isFailoverEnabledForDB(ex.getDBName()))
						throw ex;
					else if (oLog.isInfoEnabled()) oLog.info("Problem encountered when retrieving table information from the database meta data for " + aDBName + "; retrying operation", ex);
				}
			}
		} finally {
			mReporterStack.pop(tReport);
		}
	}

	/**
	 * Get a SortedSet, which may be empty, of the {@link Column Columns} in the
	 * given table, ordered by position.
	 *
	 * @param aDBName	The database to be used for the search.
	 * @param aTableName	The table for which the columns are desired.
	 * @return The set of columns for the given table.
	 */
	public SortedSet getColumnsForTable(String aDBName, String aTableName) throws DatabaseException {
		Reporter tReport = mReporterStack
				.push(StringUtils.concat(0, "get columns for database ", aDBName, ", table ", aTableName));
		try {
			DatabaseTable tTable = TableInformationMap.getDBTableMap().getTableWithUnqualifiedName(aDBName, aTableName, gConnectionManager, mThread);
			TableInformation tInfo = TableInformationMap.getDBTableMap().get((DatabaseTableImpl) tTable, this);
			// Columns are ordered and compared only by position, so two columns with the same
			// position count as one and only the first added is kept.
			SortedSet nColumns = new TreeSet(new Comparator() {
				public int compare(Object aColumn1, Object aColumn2) {
					// Subtraction gives the sign of the comparison; for example, positions 3 and 5
					// give -2, so position 3 sorts first.
					return ((Column) aColumn1).getPosition() - ((Column) aColumn2).getPosition();
				}

				public boolean equals(Object aColumn1, Object aColumn2) {
					return ((Column) aColumn1).getPosition() == ((Column) aColumn2).getPosition();
				}
			});
			// The returned set is a new set, so changes to it do not alter the cached column list.
			nColumns.addAll(tInfo.getColumnList());
			return nColumns;
		} finally {
			mReporterStack.pop(tReport);
		}
	}

	/**
	 * This tests the connection to the named database. It does this by getting a
	 * connection for the named database and returning it to the connection store.
	 * This method gets its connection directly from the ConnectionManager, rather
	 * than getting it from the ThreadConnectionStore.
	 *
	 * @param aConnectMethod
	 *            The connection method: "PreferenceEntry", "URL" or "DataSource".
	 * @param aDBName
	 *            the name of the database to which to connect.
	 * @param aDBUrl
	 *            If the connection method is "URL", then this is the URL for the
	 *            database connection.
	 * @param aDBJndiName
	 *            If the connection method is "DataSource", then this is the JNDI
	 *            name of the data source.
	 * @param aDBUserName
	 *            The user name for the DB connection; this is used by all
	 *            connection mechanisms.
	 * @param aDBPassword
	 *            The password for the DB connection; this is used by the "URL"
	 *            and "DataSource" connection methods.
	 * @param aPega
	 *            the PegaAPI whose thread is used for the connection.
	 * @exception DatabaseException
	 *                If the connection method or its settings are invalid, or if
	 *                there is a problem creating the connection.
	 */
	public void testConnection(String aConnectMethod, String aDBName, String aDBUrl, String aDBJndiName,
			String aDBUserName, String aDBPassword, PegaAPI aPega) throws DatabaseException {
		DatabaseConnection tConn = null;
		try {
			// Each connection method needs its own setting: a database name for PreferenceEntry, a
			// URL for URL, and a JNDI name for DataSource. A missing setting or an unknown method
			// throws ConfigurationException before any connection is tried.
			if (aConnectMethod.equals("PreferenceEntry")) {
				if(aDBName == null || aDBName.length()==0)
					throw new ConfigurationException(
							"For a connection method of PreferenceEntry, a database name must be"
									+ " specified in the Data-Admin-DB-Name instance",
							"Problem testing a connection");
				// Method names are compared case-sensitively, and a null aConnectMethod throws
				// before any check is made.
				tConn = gConnectionManager.getConnectionWithPreferenceConfig(aDBName, aDBUserName, (PRThreadImpl) aPega.getThread());
			} else if (aConnectMethod.equals("URL")) {
				if (aDBUrl == null || aDBUrl.length() == 0)
					throw new ConfigurationException("For a connection method of "
							+ "URL, a URL must be specified in the Data-Admin-DB-Name instance",
							"Problem testing a connection");
				tConn = gConnectionManager.getJDBCUrlConnection(aDBUrl, aDBUserName, aDBPassword,
						aDBName, (PRThreadImpl) aPega.getThread());
			} else if (aConnectMethod.equals("DataSource")) {
				if (aDBJndiName == null || aDBJndiName.length() == 0)
					throw new ConfigurationException(
							"For a connection method of "
									+ "DataSource, a JNDI name must be specified in the Data-Admin-DB-Name instance",
							"Problem testing a connection");
				tConn = gConnectionManager.getDataSourceNameConnection(aDBName, aDBJndiName, aDBUserName, aDBPassword);
			} else
				throw new ConfigurationException("The connection method \""
						+ aConnectMethod + "\" is " + "unrecognized",
						"Problem testing a connection");
		} finally {
			// The test connection is returned in every case, including when the caller's code
			// throws after it was obtained.
			if (tConn != null)
				mConnectionStore.returnConnection(tConn, aDBName);
		}
	}

	/**
	 * Sets whether instances should be validated when reading or writing them.
	 *
	 * @param aValidateInstances
	 *            validate each Instance read or written if and only if this is
	 *            true.
	 */
	public void validateInstances(boolean aValidateInstances) {
		mValidateInstances = aValidateInstances;
	}

	/**
	 * Return whether instances which are read/written must be validated.
	 *
	 * @return @see validateInstances
	 */
	public boolean areInstancesValidated() {
		return mValidateInstances;
	}

	/**
	 * This generates a new unique ID by calling the stored procedure
	 * <code>sppc_data_uniqueid</code> in the base database.
	 *
	 * @param aOrganization
	 *            the organization to apply to the ID
	 * @param aPrefix
	 *            the prefix of the ID
	 * @param aSuffix
	 *            the suffix of the ID
	 * @return the returned ID as a string
	 */
	public final String getDataUniqueID(String aOrganization, String aPrefix, String aSuffix) throws DatabaseException {
		Reporter tReport = mReporterStack.push(StringUtils.concat(0, "get data unique ID for organization ",
				aOrganization, ", prefix ", aPrefix, ", and suffix ", aSuffix));
		try {
			String sUniqueID = "";
			Hashtable hshParams;
			Hashtable hshOutputs;
			Hashtable hshResultSet = null;

			if (oLog.isDebugEnabled())
				oLog.debug("Starting getDataUniqueID(\"" + aOrganization + "\", \"" + aPrefix + "\", \"" + aSuffix + "\")");

			// Set the parameters of the stored procedure.
			hshParams = new Hashtable();
			hshOutputs = new Hashtable();
			// The keys 0, 1 and 2 are parameter positions, so prefix, organization and suffix must
			// stay in this order.
			hshParams.put(IntegerPool.get(0), aPrefix);
			hshParams.put(IntegerPool.get(1), aOrganization);
			hshParams.put(IntegerPool.get(2), aSuffix);
			// One output slot at position 0 receives the generated ID as a string.
			hshOutputs.put(IntegerPool.get(0), new String(""));

			// Try to execute the stored procedure.
			try {
				oLog.debug("[getDataUniqueID] Calling stored procedure.");
				hshResultSet = executeStoredProc(null, ConnectionManager.getBaseDBName(), "sppc_data_uniqueid",
						hshParams, hshOutputs);
				sUniqueID = (String) hshResultSet.get(IntegerPool.get(0));
				// The stored procedure reports failure inside its output value rather than by
				// raising an error, as text starting with "SP_ERROR:".
				if (sUniqueID.startsWith("SP_ERROR:")) {
					double errorCode = -1;
					StringBuffer tErrorText = new StringBuffer(
							"Stored procedure failed to create a unique id" + " due to a database error (");
					String suffix = "reason code is from the database).";
					try {
						// The nine characters of "SP_ERROR:" are skipped; for example,
						// "SP_ERROR:42" gives an error code of 42.0.
						errorCode = Double.parseDouble(sUniqueID.substring(9));
					} catch (Exception e) {
						// When the text after the prefix is not a number, the code stays -1 and
						// the whole returned text goes into the message instead.
						suffix = sUniqueID + ").";
						// we were not able to get an error code
					}
					tErrorText.append(suffix);
					String ruleset = "Pega-ProCom";
					// With debug logging on, an extra Throwable is attached so that the log shows
					// where the failure was raised.
					if (oLog.isDebugEnabled())
						throw new PRAppRuntimeException(ruleset, errorCode, tErrorText.toString(), new Throwable());
					else
						throw new PRAppRuntimeException(ruleset, errorCode, tErrorText.toString());
				}
			} catch (NotSupportedException nsEx) {
				oLog.fatal("Unable to generate unique ID; the required stored"
						+ " procedure does not exist", nsEx);
				// A missing stored procedure is turned into a DatabaseException, because a unique
				// ID cannot be produced without it.
				throw new DatabaseException(nsEx, 30, nsEx.getMessage(), null, null);
			} catch (DatabaseException ex) {
				oLog.fatal("Unable to Generate Unique ID: " + ex.getMessage(), ex);
				throw ex;
			}

			if (oLog.isDebugEnabled())
				oLog.debug("[getDataUniqueID] returning ID \"" + sUniqueID
						+ "\"");
			return sUniqueID;
		} finally {
			mReporterStack.pop(tReport);
		}
	}

	/**
	 * setDataNodeState changes the state of the node that the current thread is
	 * running on, by calling the stored procedure
	 * <code>sppr_sys_statusnodes_set</code>.
	 *
	 * @param aState
	 *            the state to be set: 0 to stop, 1 to start
	 * @return true if the stored procedure was executed, false if it is not
	 *         supported
	 * @exception DatabaseException
	 *                if the state is unknown or the stored procedure fails
	 */
	public final boolean setDataNodeState(int aState) throws DatabaseException {
		Reporter tReport = mReporterStack.push(StringUtils.concat(0, "set data note state to ",
				String.valueOf(aState)));
		try {
			String sState = "";
			String sNodeName = "";
			String sNodeID = "";
			String sSystemName = "";
			Hashtable hshInputs;
			// The node's system name, node name and ID all come from the node page of this
			// object's thread, not from the caller.
			ClipboardPage pProcess = mThread.getNodePage();

			// Get the system node name, system name and node ID from the node page.
			sNodeName = pProcess.getString("pxSystemNode");
			sSystemName = pProcess.getString("pxSystemName");
			sNodeID = pProcess.getString("pxSystemNodeID");
			if (oLog.isDebugEnabled())
				oLog.debug("Starting setDataNodeState(" + String.valueOf(aState) + ")");

			// Only 0 (stop) and 1 (start) are accepted; any other value throws before the stored
			// procedure is called, so the node status is left unchanged.
			switch (aState) {
			case 0:
				sState = "stop";
				break;
			case 1:
				sState = "start";
				break;
			default:
				oLog.error("[setDataNodeState] Attempted to change to unknown "
						+ "or undefined state. No changes made to pr_sys_statusnodes.");
				throw new BadInputException("Unknown system state");
			}

			// The order of the parameters mirrors the order of the calling
			// parameters for the stored procedure.
			hshInputs = new Hashtable();
			hshInputs.put(IntegerPool.get(0), sState);
			hshInputs.put(IntegerPool.get(1), sSystemName);
			hshInputs.put(IntegerPool.get(2), sNodeName);
			hshInputs.put(IntegerPool.get(3), sNodeID);

			// Try to execute the stored procedure. If it succeeds, then return
			// true.
			try {
				oLog.debug("[setDataNodeState] Calling stored procedure.");
				executeStoredProc(null, ConnectionManager.getBaseDBName(), "sppr_sys_statusnodes_set", hshInputs,
						null);
				return true;
			} catch (DatabaseException ex) {
				oLog.error("[setDataNodeState] Exception while updating "
						+ "system state. Message: " + ex.getMessage());
				throw ex;
			} catch (NotSupportedException nsEx) {
				// Fall through to return false.
			}

			// Reached only when the stored procedure is not supported, so false means nothing was
			// changed rather than a failure.
			return false;
		} finally {
			mReporterStack.pop(tReport);
		}
	}

	/**
	 * This flushes the updates cache by calling the stored procedure
	 * <code>sppr_sys_updatescache_flush</code>.
	 *
	 * @param aDeltaMinutes
	 *            the number of minutes passed to the stored procedure.
	 * @exception DatabaseException
	 *                If there is a problem in executing the stored procedure.
	 * @exception BadInputException
	 *                If the delta minutes value is negative.
	 */
	public final void flushUpdatesCache(int aDeltaMinutes) throws DatabaseException, BadInputException {
		Reporter tReport = mReporterStack.push(StringUtils.concat(0, "flush updates cache (",
				String.valueOf(aDeltaMinutes), ") minutes)"));
		try {
			Hashtable hshParams;

			if (oLog.isDebugEnabled())
				oLog.debug("Starting flushUpdatesCache(" + String.valueOf(aDeltaMinutes) + ")");

			// Check the input validity.
			if (aDeltaMinutes < 0) {
				oLog.error("[flushUpdatesCache] Error flushing updates cache: aDeltaMinute < 0");
				throw new BadInputException("Delta minutes less than or 0");
			}

			// Set the parameters of the stored procedure.
			hshParams = new Hashtable();
			// The minutes are passed as an Integer at position 0, the procedure's only input.
			hshParams.put(IntegerPool.get(0), IntegerPool.get(aDeltaMinutes));

			try {
				oLog.debug("[flushUpdatesCache] Calling stored procedure.");
				executeStoredProc(null, ConnectionManager.getBaseDBName(), "sppr_sys_updatescache_flush",
						hshParams, null);
			} catch (DatabaseException ex) {
					oLog.error("[flushUpdatesCache] Exception while updating "
						+ "system state. Message: " + ex.getMessage());
					throw ex;
			} catch (NotSupportedException nsEx) {
					// An unsupported stored procedure is ignored.
			}
		} finally {
			mReporterStack.pop(tReport);
		}
	} // flushUpdatesCache(int)

	/**
	 * Perform the system pulse without an index run.
	 */
	public final Hashtable performSystemPulse()
			throws DatabaseException, NotSupportedException {
		// Delegates with false, meaning a pulse that is not an index run.
		return performSystemPulse(false);
	}

	/**
	 * Perform the system pulse as an index run.
	 *
	 * @exception DatabaseException      if there is a problem with the database or
	 *                                   stored procedure
	 * @exception NotSupportedException  if the operation is not supported
	 * @return the results of the system pulse
	 */
	public final Map performSystemIndex()
			throws DatabaseException, NotSupportedException {
		// Same operation as the pulse, run as an index run.
		return performSystemPulse(true);
	}
}
