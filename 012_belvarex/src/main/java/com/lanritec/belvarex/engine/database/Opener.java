package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.MultipleInstancesWithKeyException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * provides static members to open a class instance from the database and return a page with its properties.
 *
 */

/*
 * Implementation notes:
 * Non-external instances are queried by instance handle.  Instances of external classes cannot be opened
 * by instance name, only by key or handle.
 */
final class Opener {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	/**
	 * Revision string
	 */
	public static final String VERSION = ModuleVersion.register("$Id: Opener.java,v 1.46 2006/04/26 21:10:31 devuser Exp $");

	/**
	 * The class is resolved by name on the first use and then stored in openerClass.
	 */
	private static final LogHelper oLog = new LogHelper(Opener.openerClass == null
														? (openerClass = classForName("com.lanritec.belvarex.engine.database.Opener"))
														: Opener.openerClass);
    
    static Class openerClass;
	
	/**
	 * Check to see if there is a conflict with the parameters for opening a class by key.
	 * Parameters:
	 * @param  aClass - the class definition storage for this database instance
	 * @param  aKeys - a clipboard page whose properties are the keys.  NULL if there are no keys to this instance.
	 * @param  aHandle - the handle identifying the instance; NULL if not known
	 * @param  aInstanceName - the formal instance name; NULL if not known
	 * @param  aOnlyIfStale - whether or not the calling routine is comfortable with the instance on the clipboard if there is one and it's not stale
	 * @param  aCheckDeferredList - whether or not the deferred operation list is to be checked
	 * @param  aDB - a database interface; only needs to be non-NULL if we are going to open the instance from the database
	 * @exception IllegalArgumentException - the options for opening this instance are mutally exclusive
	 *						aOnlyIfStale is true but no clipboard page was passed in as keys
	 *						aOnlyIfStale is true but aDB is null (we need to be able to open the instance from the database to see if the clipboard is still accurate)
	 *						aCheckDeferredList is true but aDB is null (we need to be able check the deferred operation list for operations on this instance)
	 *						aInstanceName is not NULL and aClass is an external class - we can't perform a name-based query for an external instance
	 *	 					aDB is null and the class is defined as an external class
	 *						aDB is null and the class's table has no stream (fully exposed storage)
	 * @exception DatabaseException	A problem obtaining the class or table information.
	 *
	 */
	private static void checkOpenParameters(ClassDefinitionImpl aClass, StringMap aKeys, String aHandle, String aInstanceName, boolean aOnlyIfStale, boolean aCheckDeferredList, DatabaseImpl aDB)
	throws DatabaseException {
		// fail conditions
		if (aOnlyIfStale && (aKeys == null || !(aKeys instanceof ClipboardPage))) throw new IllegalArgumentException("Open if stale cannot be used unless a clipboard page is passed in");
		if (aOnlyIfStale && aDB == null) throw new IllegalArgumentException("Cannot open an instance from the database \"only if stale\" if no Database Interface is supplied");
		if (aCheckDeferredList && aDB == null) throw new IllegalArgumentException("Cannot open an instance from the database if the deferred operation list is to be checked, but no Database Interface is supplied");

		ClassSQL sql = ClassMap.getClassMap().getSQL(aClass.getName(), findThread(aDB));

		if (sql.isExternal() && aDB == null) throw new IllegalArgumentException("Cannot open an external instance when no Database Interface is supplied");
		if (sql.isExternal() && aInstanceName != null) throw new IllegalArgumentException("Cannot open an instance of an external class (" + aClass.getName() + ") by instance name (" + aInstanceName + ")");

		TableInformation tableInfo = TableInformationMap.getDBTableMap().get(sql.getTable(), aDB);
		if (!tableInfo.hasStream() && aDB == null) throw new IllegalArgumentException("Cannot open a fully-exposed instance when no Database Interface is supplied");

	}

	/**	Open a class by one of its keys
	 *
	 *	@param aInstanceClass - the class storage of the instance, validated to exist
	 *	@param aKeys the instance keys as a scalar properties page; may be null
	 *	@param aHandle the handle identifying the instance; null if not known
	 *	@param aInstanceName the full instance name of the top-level page; null if not known
	 *	@param aOnlyIfStale - whether or not the calling routine is comfortable with the instance on the clipboard if there is one and it's not stale
	 *	@param aCheckDeferredList - whether or not we should first go to the deferred operations list in a group-save operation
	 *	@param aCheckCache - whether or not we should first try to open the page from the database cache
	 *	@param aDB a database interface object; can be null if there is no database connection scheme implemented
	 *	@return a clipboard page with the instance data or null if the instance is not in the database
	 *  @exception MultipleInstancesWithKeyException multiple instances of an external class were found for the keys passed in.
	 */
	static ClipboardPage openDataByKeys(ClassDefinitionImpl aInstanceClass, StringMap aKeys, String aHandle, String aInstanceName, boolean aOnlyIfStale, boolean aCheckDeferredList, boolean aCheckCache, DatabaseImpl aDB)
	throws DatabaseException { 

		checkOpenParameters(aInstanceClass, aKeys, aHandle, aInstanceName, aOnlyIfStale, aCheckDeferredList, aDB);

		PRThreadImpl thread = findThread(aDB);
		ClassSQL sql = ClassMap.getClassMap().getSQL(aInstanceClass.getName(), thread);
		
		// Get the handle to use in case we have to open the instance straight from the database
		String handle;
		StringMap keys;

		// The handle is taken from the first source present, checked in this order: explicit
		// handle, then key page, then instance name.
		if (aHandle != null) {
			// handle was specified
			handle = aHandle;

			// An external query binds key columns rather than a handle, so the keys are recovered
			// from the handle.
			if(sql.isExternal())
			{
				// For an external instance, have to parse the handle for keys
				keys = InstanceName.getKeysFromExternalHandle(handle);
			}
			else
			{
				// handle can be used without knowing key list
				keys = null;
			}
		} else if (aKeys != null) {
			handle = InstanceName.getHandle(aKeys, aInstanceClass, aDB);
			keys = aKeys;
		} else {
			handle = InstanceName.getHandleFromInstanceName(aInstanceClass, aInstanceName);
			keys = null;
		}

		ClipboardPage result = null;

		// A group-save deferred operation wins over the cache and the database. A pending delete
		// makes the instance absent. An operation that has an error message is ignored, so the
		// open falls through to the normal lookup.
		if (aCheckDeferredList) {
			// group-save: pending deferred operations take precedence
			DeferredOperations deferredOps = aDB.getDeferredOperationsForUpdate();
			DeferredOperations.Operation opForInstance = deferredOps.get(handle);

			if (opForInstance != null) {
				if(opForInstance instanceof DeferredOperations.DeleteInstance) {
					DeferredOperations.DeleteInstance op = (DeferredOperations.DeleteInstance) opForInstance;
					if (op.getErrorMsg() == null) {
						// the instance is being deleted.
						return null;
					}
				}
				else if(opForInstance instanceof DeferredOperations.InsertInstance) {
					DeferredOperations.InsertInstance op = (DeferredOperations.InsertInstance) opForInstance;
					if (op.getErrorMsg() == null) {
						// there is an instance that is going to be inserted which we should open
						result = ((DeferredOperations.InsertInstance) opForInstance).getInstance();
					}
				}
				else if(opForInstance instanceof DeferredOperations.UpdateInstance) {
					DeferredOperations.UpdateInstance op = (DeferredOperations.UpdateInstance) opForInstance;
					if (op.getErrorMsg() == null) {
						// there is an instance that is going to be updated which we should open
						result = ((DeferredOperations.UpdateInstance) opForInstance).getInstance();
					}
				}
			}
		}

		// paranoia - check to make sure the keys are equivalent to the data from the deferred operation
		if (result != null && (keys instanceof ClipboardPageAPI) && aOnlyIfStale) {
			ClipboardPageAPI cpiKeyPage = (ClipboardPageAPI) keys;

			String sInsKey = cpiKeyPage.getString("pzInsKey");
			String sObjClass = cpiKeyPage.getString("pxObjClass");

			// The key page stands in for the pending deferred instance only when its handle
			// matches and its timestamps agree with that pending page.
			if (!sInsKey.equals("") &&
				!sObjClass.equals("") &&
				sInsKey.equals(handle) &&
				doesKeyInstanceHaveSameDateAsDBInstance((ClipboardPage)keys, handle, result, aDB)) {

				// the two instances are equivalent.  Return key page
				return ((ClipboardPageAPI)keys);
			}
		}

		if (result == null) {

			// Lazy open is skipped for external classes. The staleness check reads exposed
			// timestamps by pzInsKey, so it needs a handle-based table.
			if(!sql.isExternal() && keys instanceof ClipboardPageAPI && aOnlyIfStale)
			{
				ClipboardPageAPI cpiKeyPage = (ClipboardPageAPI) keys;
					
				Date dtOpenTime = cpiKeyPage.getDBOpenTime();
				String sInsKey = cpiKeyPage.getString("pzInsKey");
				String sObjClass = cpiKeyPage.getString("pxObjClass");

				// A page with no DB open time was never read from the database, so it cannot be
				// shown to be current.
				if (dtOpenTime != null && !sInsKey.equals("") && !sObjClass.equals("") && sInsKey.equals(handle) )
				{
					if(doesKeyInstanceHaveSameDateAsDBInstance((ClipboardPage)keys, handle, null, aDB))
					{
						return (ClipboardPageAPI)keys;
					}
				}
			}

			// For the look-up statistics, we aren't interested in very many operations, so log all table open requests
			// under the same setting
			PALImpl pal = null;
			if (thread != null) {
				pal = (PALImpl) thread.getPAL();
			}
			if (pal != null) {
				((PALCount) pal.getStatVal(PALStatistic.oOtherCount)).increment();
			}

			CacheContainer theCache = CacheContainer.getInstance();
			boolean foundInCache = false;
			// The cache is used only for non-external classes. External instances are always
			// queried, because duplicate key sets are possible.
			if (aCheckCache && theCache.enabled(thread) && !sql.isExternal()) {
				CachedItem item = theCache.get(aInstanceClass, handle, aDB);
				if (item != null) {
					if (item.isCacheHit()) {
						// We already have it in memory, so return the item from the cache
						if (pal != null) {
							((PALCount) pal.getStatVal(PALStatistic.oOtherFromCacheCount)).increment();
						}
						result = item.getPage();

						// Set the DB open time to now
						((ClipboardPageAPI)result).setDBOpenTime(new Date());

						foundInCache = true;

					} else if (item.isCachedNotFound()) {
						// The instance is cached as not existing under this handle, so skip the database
						foundInCache = true;
					}
				}
			}

			//先读缓存，后读数据库
			// Read from the database if necessary
			if (!foundInCache && result == null) {
				// The loop retries only on a connection failure outside a transaction, when
				// failover is enabled for that database. Every other failure is thrown, and a
				// successful query returns from inside the loop.
				while(true) { // go around again if there is a database failure and we are in hot failover mode
					DatabaseConnection connection = null;
					String openQuery = null;
					DatabasePreparedStatement stmt = null;
					try {
						// the elapsed timer is started recursively so nested queries are only counted once
						PALDuration otherIOElapsedTimer = null;
						if (pal != null) {
							((PALCount) pal.getStatVal(PALStatistic.oOtherIOCount)).increment();

							otherIOElapsedTimer = (PALDuration) pal.getStatVal(PALStatistic.oOtherIOElapsed);
							// Recursive timing keeps nested queries from being counted twice in
							// the elapsed statistic.
							otherIOElapsedTimer.startRecursiveTiming();
						}
						try {
							connection = getConnection(aInstanceClass, aDB);
							try {

								// Build query to open object from database

								openQuery = sql.getOpenStatement();
								stmt = connection.prepareStatement(openQuery, "select", sql.getTableName());
								try {
									if (sql.isExternal()) {
										// set the parameters of the prepared statement
										// for the keys
										List columns = sql.getOpenColumns();

										// fill in the statement parameters
										PageDatabaseMapper.fillInExternalTableSelectStatementFromPageWithoutStream(keys, columns, stmt,
													ClassMap.getClassMap().getTableName(aInstanceClass.getName(), aDB), thread);
									} else 	{
										// This binds the handle, plus the pzDeleted flag when the
										// table has that column, so deleted rows are not returned.
										stmt.setString(1, handle);

										if (sql.usesDeletedColumn()) {
											stmt.setBoolean(2, false);
										}
									}

									if (oLog.isDebugEnabled()) oLog.debug("Submitting a query to open an instance: " + openQuery);

									DatabaseResultSet resultSet = stmt.executeQuery();
									try {

										// The handle is passed only when there is no key page, so
										// a duplicate-key error can still show which instance was
										// meant.
										result = getResultFromResultSet(aInstanceClass, keys,
																		keys == null ? handle : null,
																		sql, stmt, resultSet, aDB);

									} finally {
										try {
											resultSet.close();
										} catch (SQLException ex) {
											oLog.warn("Problem closing a result set: " + ex.getMessage(), ex);
										}
									}

								} finally {
									try {
										stmt.close();
									} catch (SQLException ex) {
										oLog.warn("Problem closing a statement after opening an instance: " + ex.getMessage(), ex);
									}
								}
							} finally {
								// The connection is returned even when preparing or running the
								// query fails.
								returnConnection(connection, aDB);
							}
						} finally
						{
						if(otherIOElapsedTimer != null) {
							otherIOElapsedTimer.stopTiming();
						}
					}
				} catch (SQLException ex) {
					String msg = "There was a problem opening a database instance " + handle;
					DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(
						ex, 30, msg,
						connection == null ? null : connection.getDBName(),
						openQuery, stmt == null ? null : stmt.getInserts());

					oLog.error(msg, dbEx);
					if(dbEx instanceof ConnectionException) {
						ConnectionException connectionEx = (ConnectionException)dbEx;
						// Inside a transaction the connection is not retried, because the
						// transaction will be rolled back.
						if(aDB != null && aDB.getConnectionStore().isInTransaction()) {
							// don't try to handle any connection issues -- the transaction will be rolled back
							throw connectionEx;
						} else if(!ConnectionManager.isFailoverEnabledForDB(connectionEx.getDBName())) {
							throw connectionEx;
						}
						continue;
					} else {
						throw dbEx;
					}
				} catch (BadInstanceDataException badInstance) {
					oLog.error("There was a problem opening a database instance (handle: " + handle + "): " + badInstance.getMessage());
					throw badInstance;
				} catch (ConnectionException ex) {
					if(aDB != null && aDB.getConnectionStore().isInTransaction()) {
						// don't try to handle any connection issues -- the transaction will be rolled back
						throw ex;
					} else if(!ConnectionManager.isFailoverEnabledForDB(ex.getDBName()))
						throw ex;
					continue;
				}

				// record the result, or that the instance was not found, in the cache
				if (aCheckCache && theCache.enabled(thread) && !sql.isExternal()) {
					if (result == null) {
						// A null result is cached as "not found", so repeated opens of a missing
						// instance avoid the database.
						theCache.put(aInstanceClass, handle);
	                    return result;
					} else {
						theCache.put(aInstanceClass, result);
					}
				}
				return result;
			} // end retry around try
			} // end not in the cache --> not found
		}	// end not found in group-save operations
		return result;
	}

	private static ClipboardPage getResultFromResultSet(ClassDefinitionImpl aInstanceClass,
														StringMap aKeys, String aHandle,
														ClassSQL aSQL, DatabasePreparedStatement aStmt, DatabaseResultSet aResultSet,
														DatabaseImpl aDB)
		throws SQLException, BadInstanceDataException, DatabaseException, MultipleInstancesWithKeyException {

		ClipboardPage result = PageDatabaseMapper.createPageFromResultSet(aResultSet, aInstanceClass, false, !aSQL.isExternal(),
								aDB == null ? null : aDB.getDateFormat(), aDB);

		// External rows get a computed pzInsKey. A second row for the same keys is an error,
		// because key sets are not guaranteed unique.
		if (aSQL.isExternal() && result != null ) {
			result.putString("pzInsKey", InstanceName.getHandle(result, aInstanceClass, aDB));

			// for external instances it's easy to have duplicate key sets
			// so check for more instances

			if (aResultSet.next()) {

				String keyString = (aKeys == null ? aHandle : DatabaseImpl.generateKeyListStatic(aKeys));
				throw new MultipleInstancesWithKeyException(null,
									 "Database-MultipleInstancesWithKey-External",
									 new String[] { keyString },
									 30,
									 aStmt.getPreparedStatementSQL(), aStmt.getInserts());
			}
		}

		return result;
	}

	/**	Open selected properties of an instance by its keys
	 *	@param aInstanceClass - the class storage of the instance, validated to exist
	 *	@param aKeyPage the instance keys as a scalar properties page; should not be null
	 *	@param aColumns the names of the columns to retrieve
	 *	@param aDB a database interface object
	 *	@return a clipboard page with just the properties indicated, or null if the instance does not exist
	 *	@exception DatabaseException a problem opening the instance
	 */
	static ClipboardPage openSelectPropertiesFromDataByKeys(ClassDefinitionImpl aInstanceClass, StringMap aKeyPage, String[] aColumns, DatabaseImpl aDB)
	throws DatabaseException {

		String handle = InstanceName.getHandle(aKeyPage, aInstanceClass, aDB);
		ClipboardPage resultPage = null;
		// This requires a non-null aDB, because the deferred list is always consulted here.
		DeferredOperations deferredOps = aDB.getDeferredOperationsForUpdate();
		DeferredOperations.Operation opForInstance = deferredOps.get(handle);

		if (opForInstance != null) {
			if(opForInstance instanceof DeferredOperations.DeleteInstance) {
				DeferredOperations.DeleteInstance op = (DeferredOperations.DeleteInstance) opForInstance;
				if (op.getErrorMsg() == null) {
					// the instance is being deleted.
					return null;
				}
			}
			else if(opForInstance instanceof DeferredOperations.InsertInstance) {
				DeferredOperations.InsertInstance op = (DeferredOperations.InsertInstance) opForInstance;
				if (op.getErrorMsg() == null) {
					// there is an instance that is going to be inserted which we should open
					resultPage = ((DeferredOperations.InsertInstance) opForInstance).getInstance();
				}
			}
			else if(opForInstance instanceof DeferredOperations.UpdateInstance) {
				DeferredOperations.UpdateInstance op = (DeferredOperations.UpdateInstance) opForInstance;
				if (op.getErrorMsg() == null) {
					// there is an instance that is going to be updated which we should open
					resultPage = ((DeferredOperations.UpdateInstance) opForInstance).getInstance();
				}
			}
		}

		if (resultPage == null) {
			resultPage = openSelectPropertiesFromInstanceByHandle(aInstanceClass, handle, aColumns, aDB);
		}

		return resultPage;

	}

	/**	Open selected properties of an instance by its handle, using the cache when it is enabled.
	 *	@param aClass - The instance class
	 *	@param aInstanceHandle - Handle of the instance to open
	 *	@param aColumns the names of the columns to retrieve
	 *	@param aDB database Impl
	 *	@return a clipboard page with just the properties indicated, or null if the instance does not exist
	 *	@exception DatabaseException a problem opening the instance
	 */
	static ClipboardPage openSelectPropertiesFromInstanceByHandle(ClassDefinition aClass, String aInstanceHandle, String[] aColumns, DatabaseImpl aDB)
	throws DatabaseException
	{
		PRThreadImpl thread = null;
		PALImpl pal = null;

		thread = findThread(aDB);

		if (aDB != null) {
			// The PAL is read only when aDB is given. The thread is assumed non-null in that case.
			pal = (PALImpl) thread.getPAL();

			((PALCount) pal.getStatVal(PALStatistic.oOtherCount)).increment();
		}
		try {
			ClipboardPage resultPage = null;
			CacheContainer theCache = CacheContainer.getInstance();

			if (theCache.enabled(thread)) {
				CachedItem item = theCache.get(aClass, aInstanceHandle, aDB);
				if (item != null) {
					if (item.isCacheHit()) {
						if (pal != null) {
							((PALCount) pal.getStatVal(PALStatistic.oOtherFromCacheCount)).increment();
						}
						resultPage = item.getPage();

						((ClipboardPageAPI)resultPage).setDBOpenTime(new Date());
					} else if (item.isCachedNotFound()) {
						// A cached "not found" entry returns null without querying.
						return null;
					}
				}
			}

			ClassDefinitionImpl classDef = (ClassDefinitionImpl) aClass;
			if (resultPage == null) {
				resultPage = openSelectPropertiesFromInstanceByHandleWithoutCache(classDef, aInstanceHandle, aColumns, aDB);
			}

			return resultPage;
		} catch (DatabaseException ex) {
			oLog.error("There was a problem opening a database instance (handle: " + aInstanceHandle + "): " + ex.getMessage(), ex);
			throw ex;
		}

	}

	private static DatabaseConnection getConnection(ClassDefinitionImpl aClass, DatabaseImpl aDB) throws DatabaseException {
		DatabaseTableImpl table = ClassMap.getClassMap().getTableName(aClass.getName(), aDB);
		String dbName = table.getDBName();
		DatabaseConnection connection;

		// open connection to database
		if (aDB == null) {
			// Without a database interface, the shared connection manager is used outside any
			// connection store. returnConnection must mirror this choice.
			connection = DatabaseImpl.getConnectionManager().getConnection(dbName, null, false);
		} else {
			connection = aDB.getConnectionStore().getConnection(dbName);
		}
		return connection;
	}

	private static void returnConnection(DatabaseConnection connection, DatabaseImpl db) {
		if (db == null) {
			DatabaseImpl.getConnectionManager().returnConnection(connection, connection.getDBName());
		} else {
			db.getConnectionStore().returnConnection(connection, connection.getDBName());
		}
	}

	/**
	 * Opens selected properties of an instance straight from the database, bypassing the cache.
	 * The returned page is marked as a shortcut.  A database interface is required.
	 */
	static ClipboardPage openSelectPropertiesFromInstanceByHandleWithoutCache(ClassDefinitionImpl aClass, String aInstanceHandle, String[] aColumns, DatabaseImpl aDB)
	throws DatabaseException {

		DatabaseTableImpl table = null;
		DatabasePreparedStatement stmt = null;

		if (aDB != null) {
			PALImpl pal1 = (PALImpl)aDB.getThread().getPAL();
			((PALCount)pal1.getStatVal(PALStatistic.oOtherIOCount)).increment();
			PALDuration timer1 = (PALDuration)pal1.getStatVal(PALStatistic.oOtherIOElapsed);
			timer1.startRecursiveTiming();
		}
		ClipboardPageAPI api = null;
		try {
			table = ClassMap.getClassMap().getTableName(aClass.getName(), aDB);
			String dbName = table.getDBName();
			// aDB is dereferenced here, so this method needs a database interface even though the
			// timing code checks for null.
			DatabaseConnection connection = aDB.getConnectionStore().getConnection(dbName);
			try {
				TableInformation tableInfo = TableInformationMap.getDBTableMap().get(table, aDB);

				// build a query for this information.
				String query = getQueryForSelectedColumns(aColumns, aClass, aInstanceHandle, table, tableInfo, aDB);

				stmt = connection.prepareStatement(query,
													 "select",
													 table.getFullyQualifiedTableName());
				try {
					stmt.setString(1, aInstanceHandle);
					if (tableInfo.hasDeletedColumn()) {
						stmt.setBoolean(2, false);
					}

					if (oLog.isDebugEnabled()) oLog.debug("Submitting a query to open selecter properties from an instance: " + query);

					DatabaseResultSet resultSet = stmt.executeQuery();

					try {
						ClipboardPageAPI result = (ClipboardPageAPI) PageDatabaseMapper.createPageFromResultSet(resultSet, aClass, false, true, aDB.getDateFormat(), aDB);

						// a null result means the instance was not found
						if (result != null) {
							// The page holds only the selected columns, so it is marked as a
							// shortcut rather than a full instance.
							result.setIsShortcut(true);

						}

						api = result;
					} finally {
						try {
							resultSet.close();
						} catch (SQLException ex) {
							oLog.warn("Problem closing a result set: " + ex.getMessage(), ex);
						}
					}

				} finally {
					try {
						stmt.close();
					} catch (SQLException ex) {
						oLog.warn("Problem closing a statement after opening an instance: " + ex.getMessage(), ex);
					}
				}
			} finally {
				aDB.getConnectionStore().returnConnection(connection, dbName);
			}
		} catch (SQLException sqlEx) {
			throw ExceptionInformation.createExceptionDueToDBFailure(
				sqlEx, 30,
				"Problem opening selected columns for an instance",
				table == null ? null : table.getDBName(),
				stmt == null ? null : stmt.getPreparedStatementSQL(),
				stmt == null ? null : stmt.getInserts());
		} finally {
			// This stops the timer that was started above, on both success and failure.
			if (aDB != null) {
				PALImpl pal = (PALImpl)aDB.getThread().getPAL();
				PALDuration timer = (PALDuration)pal.getStatVal(PALStatistic.oOtherIOElapsed);
				timer.stopTiming();
			}
		}

		return api;

	}

	/**
	 * Internal method for obtaining a pagename's real timestamp value in the DB
	 *
	 *	@param propertyName - The property to obtain the value for (should be pxCreateDateTime or pxUpdateDateTime)
	 *	@param objClass - The ObjClass of the pagename.
	 *  @param insKey - The key of the row to get the exact value from
	 *	@param db - The DatabaseImpl of the current open connections
	 *
	 * @returns The DB value for property
	 *
	 * @exception DatabaseException on error
	 */
	private static Date getExposedTimestamp(String propertyName, String objClass, String insKey, DatabaseImpl db) throws DatabaseException

	{
		// Get SQL information about pagename
		DatabaseTableImpl dbtInfo = ClassMap.getClassMap().getDef(objClass).getDBStorage(db);
		String sDBName = dbtInfo.getDBName();
		String sTableName = dbtInfo.getTableName();
		String sQualifier = dbtInfo.getSchemaName();

		// Create Query
		StringBuffer sbQuery = StringBufferFactory.acquire(512);
		// The property name and table name are concatenated into the SQL text. Only the key is
		// bound as a parameter.
		sbQuery.append("select ").append(propertyName).append(" from ");

		if (sQualifier != null && sQualifier.length() != 0)
		{
			sbQuery.append(sQualifier).append('.');
		}

		sbQuery.append(sTableName);
		sbQuery.append(" where pzInsKey = ?");
		String sQuery = StringBufferFactory.exchangeForString(sbQuery);


		Date dtValue = null;
		Timestamp tsValue = null;

		DatabasePreparedStatement psHandle = null;
		DatabaseResultSet drsData = null;

		ConnectionManager connectionManager = DatabaseImpl.getConnectionManager();

		// The connection comes from the shared manager, not from db's connection store.
		DatabaseConnection dcHandle = connectionManager.getConnection(sDBName, db.getThread(), false);

		try
		{
			// Run query
			psHandle = dcHandle.prepareStatement(sQuery, "select", sTableName);
			psHandle.setString(1, insKey);
			drsData = psHandle.executeQuery();
			if(drsData.next())
			{
				tsValue = drsData.getTimestamp(1);
				// A pzInsKey must match at most one row. More than one row is an error; zero rows
				// gives the fallback date, which never matches a page timestamp.
				if (drsData.next())
				{
					// This should never be hit.  Multiple insKeys = trouble!
					throw new DatabaseException("More than one result for pzInsKey \"" + insKey + "\"; please ensure your database has its pzInsKeys set properly");
				}
			}
			else
			{
				dtValue = ClipboardPropertyAPI.oFallbackDate;
			}

			// If the Timestamp's time carries no milliseconds, add them from the nanoseconds field
			if (tsValue != null)
			{
				// A whole-second millisecond value is treated as missing its fraction. For
				// example, getTime() of 5000 with 123000000 nanos becomes 5123. A non-whole value
				// is kept as it is, because it already carries milliseconds.
				long lTSValue = tsValue.getTime();
				if (lTSValue % 1000 == 0)
				{
					lTSValue += tsValue.getNanos() / 1000000;
					dtValue = new Date(lTSValue);
				}
				else
				{
					dtValue = tsValue;
				}
			}
		}
		catch(SQLException sqlEx2)
		{
			throw new DatabaseException(sqlEx2, "Receieved SQL Exception attemping to obtain exposed " + propertyName + " value");
		}
		finally
		{
			// Clean up time
			try
			{
				if (drsData != null)
				{
					drsData.close();
				}
			}
			catch(SQLException sqlEx)
			{
				// Nested finally blocks make sure the statement is closed and the connection is
				// returned even if an earlier close fails.
				throw new DatabaseException(sqlEx, "Receieved SQL Exception attemping to close result set for exposed " + propertyName + " value");
			}
			finally
			{
				try
				{
					if (psHandle != null)
					{
						psHandle.close();
					}
				}
				catch(SQLException sqlEx)
				{
					throw new DatabaseException(sqlEx, "Receieved SQL Exception attemping to close query for exposed " + propertyName + " value");
				}
				finally
				{
					connectionManager.returnConnection(dcHandle, sDBName);
				}
			}
		}

		return dtValue;
	}

	/**
	 * Takes page and DB timestamps, returns whether they are close enough to be considered the same value
	 *  - For SQL Server, if the Page timestamp is .xx9, the DB timestamp may be the next tenth.
	 *  - If the Page timestamp ends in 5 to 8, the DB timestamp may end in 7 and differ by a few milliseconds.
	 *  - For Oracle DATE columns, the DB timestamp may have lost its milliseconds.
	 *
	 * @param timePage The pxUpdateDateTime (or pxCreateDateTime) obtained from the page
	 * @param timeDB The pxUpdateDateTime (or pxCreateDateTime) obtained from the database
	 *
	 * @return Whether they are close enough to be considered the same value; false if either is null.
	 */
	private static boolean isTimestampDeltaInTolerance(Date timePage, Date timeDB)
	{
		if (timePage != null && timeDB != null)
		{

			// Calculate the delta.
			long lDelta = timeDB.getTime() - timePage.getTime();
			if (oLog.isDebugEnabled())
			{
				oLog.debug("Timestamp Delta: " + lDelta);
				oLog.debug("Page Timestamp: " + timePage.getTime());
				oLog.debug("DB Timestamp: " + timeDB.getTime());
				oLog.debug("Delta: " + lDelta);
			}
			if (lDelta == 0)
			{
				return true;
			}
			else
			{
				// SQL Server rounding rules.
				long lLastPageDigit = timePage.getTime() % 10;
				long lLastDBDigit = timeDB.getTime() % 10;
				if (oLog.isDebugEnabled())
				{
					oLog.debug("Last Page Digit: " + lLastPageDigit);
					oLog.debug("Last DB Digit: " + lLastDBDigit);
					oLog.debug("Attempting to match against SQL Server rounding...");
				}

				// Rule 1: lastPageDigit is 9 and lastDBDigit is 0 (DB rounded up) must have a delta of exactly 1.
				if (lLastPageDigit == 9 && lLastDBDigit == 0 && lDelta == 1)
				{
					return true;
				}

				// Rule 2: lastPageDigit between 5 and 8, lastDBDigit is 7, delta is between -2 and 1 inclusive.
				if ((lLastPageDigit > 4) && (lLastPageDigit < 9) && (lLastDBDigit == 7) && (lDelta < 2) && (lDelta > -3))
				{
					return true;
				}

				//  Rule 3: lastPageDigit between 2 and 4, lastDBDigit is 3, delta is between -1 and 1 inclusive.
				if ((lLastPageDigit > 1) && (lLastPageDigit < 5) && (lLastDBDigit == 3) && (lDelta < 2) && (lDelta > -2))
				{
					return true;
				}

				//  Rule 4: lastPageDigit between 0 and 1, lastDBDigitis 0, delta is exactly -1.
				if ((lLastPageDigit > -1) && (lLastPageDigit < 2) && (lLastDBDigit == 0) && (lDelta == -1))
				{
					return true;
				}

				// This rule only applies when the DB value is earlier by less than one second.
				// Page 12345 ms and DB 12000 ms gives a delta of -345; the DB value is a whole
				// second, and both values divide to second 12, so they match.
				if (lDelta > -1000 && lDelta < 0) {
					// Oracle DATE: the DB value is the page value truncated to whole seconds
					if (oLog.isDebugEnabled()) {
						oLog.debug("Attempting Oracle DATE match...");
						oLog.debug("Mod = " + (timeDB.getTime() % 1000));
						oLog.debug("Div = " + (timePage.getTime() / 1000));
					}
					if ((timeDB.getTime() % 1000) == 0 && timeDB.getTime() / 1000 == timePage.getTime() / 1000) {
						return true;
					}
				}

				// If no rules apply, the timestamps differ.
				return false;
			}
		}
		else
		{
			// a missing timestamp is never considered in tolerance
			return false;
		}

	}

	private static String getQueryForSelectedColumns(String[] aColumns, ClassDefinitionImpl aClass, String aHandle,
													 DatabaseTableImpl aTable, TableInformation aTableInfo, DatabaseImpl aDB)
		throws DatabaseException {
		boolean foundHandle = false;
		boolean foundClass = false;

		DelimitedStrings selectColumns = new DelimitedStrings();
		for (int colIdx = 0; colIdx < aColumns.length; colIdx++) {
			String column = aColumns[colIdx];
			// Each column is aliased to its quoted name, so the result page gets properties with
			// exactly the requested case.
			selectColumns.add(StringUtils.concat(0, column, " as ", "\"", column, "\""));

			if (column.equals("pzInsKey")) {
				foundHandle = true;
			} else if (column.equals("pxObjClass")) {
				foundClass = true;
			}
		}

		// Always add in the key and class name.  We MUST know these to be able to handle the Instance appropriately.
		if(!foundHandle) {
			selectColumns.add("pzInsKey as \"pzInsKey\"");
		}
		if(!foundClass) {
			selectColumns.add("pxObjClass as \"pxObjClass\"");
		}

		StringBuffer query = StringBufferFactory.acquire(2048);
		query.append("select ");
		query.append(selectColumns.toString());
		query.append(" from ");
		query.append(aTable.getFullyQualifiedTableName());
		query.append(" where pzInsKey = ?");
		if (aTableInfo.hasDeletedColumn()) {
			// The parameter order here (handle first, then deleted flag) must match the bindings
			// made by the caller.
			query.append(" and pzDeleted = ?");
		}

		return StringBufferFactory.exchangeForString(query);
	}


	/**
	 * Verify that the list of properties passed in are mapped
	 * @throws BadInputException
	 */
	static void verifyPropertiesAreExposed(ClassDefinition aClass, String aProperties[], DatabaseImpl aDB) throws DatabaseException
	{
		DatabaseTableImpl table = ClassMap.getClassMap().getTableName(aClass.getName(), aDB);
		TableInformation tableInfo = TableInformationMap.getDBTableMap().get(table, aDB);
		for (int propertyIdx = 0; propertyIdx < aProperties.length; propertyIdx++) {
			String property = aProperties[propertyIdx];
			// Every named property must be an exposed column of the class's table. The first one
			// that is not exposed raises an error.
			if(tableInfo.getColumn(property) == null) {
				throw new BadInputException(null, "Database-BadInput-PropertyNotExposed",
							  new String[] { property, aClass.getName() }, 30,
							  null, null);

			}
		}
	}

	/**
	 * A helper method to determine whether the data in the database may differ from the data on the clipboard.
	 * Compares pxUpdateDateTime of the key instance and the database instance; if neither has one, pxCreateDateTime
	 * is compared instead.  When no database instance is passed, the exposed timestamps are read from the database.
	 * Timestamps are compared with the tolerance of isTimestampDeltaInTolerance.
	 */
	static boolean doesKeyInstanceHaveSameDateAsDBInstance(ClipboardPage aKeyInstance, String aHandle, ClipboardPage aDBInstance, DatabaseImpl aDB)
	throws DatabaseException
	{

		// protect against key pages without a class or a handle
		String objClass = aKeyInstance.getString("pxObjClass");
		// Without a class or handle the instance cannot be verified, so it is treated as
		// different.
		if (objClass.length() == 0 || (aHandle.length() == 0)) {
			return false;
		}


		if (oLog.isDebugEnabled()) {
			oLog.debug("Checking to see if lazy open can apply for instance " + aHandle);
		}

		Date keyDate = null;
		// make sure we are not going to fault the instance in if we are lazy and we don't need it.

		ClipboardProperty dateProperty = aKeyInstance.getIfPresent("pxUpdateDateTime");
		boolean fInstanceExists = dateProperty != null;
		if (fInstanceExists) {
			keyDate = dateProperty.toDate();
			// The fallback date means that no real value was set, so it is treated the same as a
			// missing value.
			if (keyDate.equals(ClipboardPropertyAPI.oFallbackDate)) {
				keyDate = null;
			}
		}

		Date dbDate = null;
		if (aDBInstance == null) {
			// With no database instance page, the exposed column is read directly. A missing row
			// gives the fallback date, so the instance is treated as different.
			dbDate = getExposedTimestamp("pxUpdateDateTime", objClass, aHandle, aDB);
		} else {
			dateProperty = aDBInstance.getIfPresent("pxUpdateDateTime");
			fInstanceExists = dateProperty != null;
			if (fInstanceExists) {
				dbDate = dateProperty.toDate();
				if (dbDate.equals(ClipboardPropertyAPI.oFallbackDate)) {
					dbDate = null;
				}
			}
		}

		if (oLog.isDebugEnabled()) {
			oLog.debug("\tChecking pxUpdateDateTime.  pxUpdateDateTime for key instance is " + keyDate +
					   "; pxUpdateDateTime for database instance is " + dbDate);
		}
		// pxCreateDateTime is used only when neither side has pxUpdateDateTime. If just one side
		// has pxUpdateDateTime, the pages differ.
		if (keyDate == null) {

			if (dbDate == null) {
				// neither instance has pxUpdateDateTime - compare pxCreateDateTime instead
				oLog.debug("\tpxUpdateDateTime is not set in either; checking pxCreateDateTime");
				keyDate = null;
				dateProperty = aKeyInstance.getIfPresent("pxCreateDateTime");
				fInstanceExists = dateProperty != null;
				if (fInstanceExists) {
					keyDate = dateProperty.toDate();
					if (keyDate.equals(ClipboardPropertyAPI.oFallbackDate)) {
						keyDate = null;
					}
				}

				dbDate = null;
				if (aDBInstance == null) {
					dbDate = getExposedTimestamp("pxCreateDateTime", objClass, aHandle, aDB);
				} else {
					dateProperty = aDBInstance.getIfPresent("pxCreateDateTime");
					fInstanceExists = dateProperty != null;
					if (fInstanceExists) {
						dbDate = dateProperty.toDate();
						if (dbDate.equals(ClipboardPropertyAPI.oFallbackDate)) {
							dbDate = null;
						}
					}
				}

				if (oLog.isDebugEnabled()) {
					oLog.debug("\tChecking pxCreateDateTime.  pxCreateDateTime for key instance is " + keyDate +
							   "; pxUpdateDateTime for database instance is " + dbDate);
				}
				if (keyDate == null) {
					// don't differentiate between the two instances here.
					if (dbDate == null) {
						oLog.debug("\tNeither key instance nor database instance contain a pxCreateDateTime; same");
						return true;
					} else {
						oLog.debug("\tDatabase instance has pxCreateDateTime, key instance does not; different");
						return false;
					}
				} else {
					if (dbDate == null) {
						oLog.debug("\tKey instance has pxCreateDateTime, database instance does not; different");
						return false;
					} else {
						// we have two instances with pxCreateDateTime.  Compare them and return true if the dates are the same
						if (isTimestampDeltaInTolerance(keyDate, dbDate)){
							oLog.debug("\tKey and database instance have effectively identical pxCreateDateTimes");
							return true;
						} else {
							oLog.debug("\tDatabase instance has different pxCreateDateTime than key instance");
							return false;
						}
					}

				}
			} else {

				// if the key instance is missing pxUpdateDateTime, but the DB one has it, they aren't the same instance
				oLog.debug("\tDatabase instance has pxUpdateDateTime, key instance does not; they are different");
				return false;
			}
		}

		// if the DB instance is missing pxUpdateDateTime, but the key one has it, they aren't the same instance
		if (dbDate == null) {
			oLog.debug("\tKey instance has pxUpdateDateTime, database instance does not; they are different");
			return false;
		}
		if(isTimestampDeltaInTolerance(keyDate, dbDate)) {
			oLog.debug("\tKey and database instance have effectively identical pxUpdateDateTimes");
			return true;
		} else {
			oLog.debug("\tDatabase instance has different pxUpdateDateTime than key instance");
			return false;
		}
	}

	private static PRThreadImpl findThread(DatabaseImpl aDB) {
		if (aDB == null) {
			// Without a database interface, the thread bound to the current execution is used.
			return (PRThreadImpl)ThreadContainer.get();
		} else {
			return aDB.getThread();
		}
	}

	static ClassDefinitionImpl getClassFromKeyPage(StringMap aKeys) throws BadInputException, BadClassDefinitionException
	{
		String instanceClassName = aKeys.getString("pxObjClass");

		// An empty or missing pxObjClass is rejected before any class lookup is attempted.
		if (instanceClassName == null || instanceClassName.equals("")) {
			oLog.error("Problem opening an instance: the object class property (pxObjClass) on the input page is not set.");
			throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
		}

		ClassDefinitionImpl classRec = null;
		try {
			classRec = ClassMap.getClassMap().getDef(instanceClassName);
			return classRec;
		} catch (BadClassDefinitionException e) {
			oLog.error("Cannot open the requested instance: class " + instanceClassName + " does not exist.");
			throw new BadClassDefinitionException(instanceClassName, "class " + instanceClassName + " does not exist");
		}
	}

    /**
     * Implements Class.forName(), including wrapping the checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // This wraps the checked exception as an error, so it can be used in a static field
            // initializer.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
