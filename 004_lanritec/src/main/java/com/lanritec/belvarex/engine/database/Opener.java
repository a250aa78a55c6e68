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

final class Opener {
    /**
     * Class copyright notice.
     */
    public final static String  COPYRIGHT   = "Copyright (c) 2003  Example Corp.";
    /**
     * CVS class version ID
     */
    public final static String  VERSION     = ModuleVersion.register("$Id: Opener.java,v 1.51 2007/04/26 15:16:59 jdoe Exp $");
    /**
     * The logger's class object is loaded once and kept in openerClass, so later uses read the
     * stored value.
     */
    private  final static LogHelper   oLog        = new LogHelper(Opener.openerClass==null ?
                                                      Opener.openerClass = loadClass("com.lanritec.belvarex.engine.database.Opener") : Opener.openerClass);

    static Class openerClass;

    /**
     * Checks to ensure that the parameters passed into {@link #openData} are valid.
     * @param aClass The class of the instance to retrieve.
     * @param aKeys The keys of the instance to retrieve. Used only if aHandle is null.
     * @param aHandle The pzInsKey of the instance to retrieve.
     * @param aInstanceName The instance name of the instance to retrieve.  Used only if
     *   aHandle and aKeys are null.
     * @param aOnlyIfStale Specifies whether this method should open the instance contents only if they have
     *   actually changed.  If this is set to true, then the contents are retrieved only
     *   if the pxUpdateDateTime differs from the pxUpdateDateTime on the key page.
     * @param aCheckDeferredList Indicates whether we check the deferred operation list for
     *   the instance about to be opened. If an insert/update operation is pending, the instance
     *   will be returned in the same state in which it was added to the list.
     * @param aDB The DatabaseImplof the instance to be opened.
     */
    private static void checkOpenParameters(ClassDefinitionImpl aClass,
                                            StringMap aKeys,
                                            String aHandle,
                                            String aInstanceName,
                                            boolean aOnlyIfStale,
                                            boolean aCheckDeferredList,
                                            DatabaseImpl aDB) throws DatabaseException {
        // if the conditional open flag is set, aKeys must represent a ClipboardPage because
        // we need a place to keep the timestamp
        if (aOnlyIfStale) {
            if (aKeys == null || !(aKeys instanceof ClipboardPage))
                throw new IllegalArgumentException("Open if stale cannot be used unless a clipboard page is passed in");
            if (aDB == null)
                throw new IllegalArgumentException("Cannot open an instance from the database \"only if stale\" if no Database Interface is supplied");
        }
        if (aCheckDeferredList) {
            if (aDB == null)
                throw new IllegalArgumentException("Cannot open an instance from the database if the deferred operation list is to be checked, but no Database Interface is supplied");
        }

        // External classes are only reachable through a database interface. They can be selected
        // only by keys or by handle, never by instance name.
        ClassSQL scSQLInfo = ClassMap.getClassMap().getSQL(aClass.getName(), findThread(aDB));
        if (scSQLInfo.isExternal() && aDB == null) {
            throw new IllegalArgumentException("Cannot open an external instance when no Database Interface is supplied");
        } else if (scSQLInfo.isExternal() && aInstanceName != null)
            throw new IllegalArgumentException("Cannot open an instance of an external class ("+aClass.getName()+") by instance name (" + aInstanceName + ")");
        // If we're calling from outside for internal, we must be able to use the table instantiated
        // and we must have a non-null aDB
        TableInformation tiInfo = TableInformationMap.getDBTableMap().get(scSQLInfo.getTable(), aDB);
        // A table with no stream column is fully exposed, so it can be read only through a
        // database interface.
        if (tiInfo.hasStream() == false) {
            if (aDB == null)
                throw new IllegalArgumentException("Cannot open a fully-exposed instance when no Database Interface is supplied");
        }
    }

    /**
     * Given an instance class and a set of keys, retrieve the instance.
     * If the aHandle parameter is non-null, it is used to retrieve the instance.  Otherwise, if
     * aKeys is non-null, the provided keys are used.
     * @param aInstanceClass The class of the instance to retrieve.
     * @param aKeys The keys of the instance to retrieve. Used only if aHandle is null.
     * @param aHandle The pzInsKey of the instance to retrieve.
     * @param aInstanceName The instance name of the instance to retrieve.  Used only if
     *   aHandle and aKeys are null.
     * @param aOnlyIfStale Specifies whether this method should open the instance contents only if they have
     *   actually changed.  If this is set to true, then the contents are retrieved only
     *   if the pxUpdateDateTime differs from the pxUpdateDateTime on the key page.
     * @param aCheckDeferredList Indicates whether we check the deferred operation list for
     *   the instance about to be opened. If an insert/update operation is pending, the instance
     *   will be returned in the same state in which it was added to the list.
     * @param aCheckCache Indicates whether we check the cache for the instance.
     * @return The clipboard page on which we put all the data.  This could be aKeys if aKeys
     *   was a ClipboardPage and aOnlyIfStale is true.
     */
    static ClipboardPage openData(ClassDefinitionImpl aInstanceClass,
                                  StringMap aKeys,
                                  String aHandle,
                                  String aInstanceName,
                                  String[] aRequestedColumns,
                                  boolean aOnlyIfStale,
                                  boolean aCheckDeferredList,
                                  boolean aCheckCache,
                                  DatabaseImpl aDB) throws DatabaseException {

        checkOpenParameters(aInstanceClass, aKeys, aHandle, aInstanceName,
                            aOnlyIfStale, aCheckDeferredList, aDB);

        PRThreadImpl prThread = findThread(aDB);
        ClassSQL scSQLInfo = ClassMap.getClassMap().getSQL(aInstanceClass.getName(), prThread);

        // Get the handle representing the instance in the database.
        String sHandle = null;
        StringMap pHandleKey = null;
        // Handle resolution order: an explicit handle wins, then the keys, then the instance name.
        // External classes need key values to fill in the select, so their keys are rebuilt from
        // the handle. An internal class opened by handle or by instance name leaves pHandleKey
        // null.
        if (aHandle != null) {
            sHandle = aHandle;
            // If it's an external class, we need to set pHandleKey
            if (scSQLInfo.isExternal()) {
                pHandleKey = InstanceName.getKeysFromExternalHandle(sHandle);
            }
        } else if (aKeys != null) {
            sHandle = InstanceName.getHandle(aKeys, aInstanceClass, aDB);
            pHandleKey = aKeys;
        } else {
            sHandle = InstanceName.getHandleFromInstanceName(aInstanceClass, aInstanceName);
        }

        ClipboardPageAPI cpiResult = null;

        // Pending operations for this handle take priority over the database. A pending delete
        // makes the instance read as absent. A pending insert or update returns the page that was
        // queued. An operation that carries an error message is ignored, and the normal open
        // proceeds.
        if (aCheckDeferredList) {
            // Look up the instance handle in the deferred operation list.
            DeferredOperations dfoList = aDB.getDeferredOperationsForUpdate();
            DeferredOperations.Operation oOpForInstance = dfoList.get(sHandle);
            if (oOpForInstance != null) {
                if (oOpForInstance instanceof DeferredOperations.DeleteInstance) {
                    DeferredOperations.DeleteInstance dio = (DeferredOperations.DeleteInstance)oOpForInstance;
                    // Returning null here means the instance is reported as not found, even if the
                    // row still exists in the database.
                    if (dio.getErrorMsg() == null) {
                        // There is an operation on the deferred list and it's a delete
                        return null;
                    }
                }
                else if (oOpForInstance instanceof DeferredOperations.InsertInstance) {
                    DeferredOperations.InsertInstance iio = (DeferredOperations.InsertInstance)oOpForInstance;
                    if (iio.getErrorMsg() == null) {
                        // There is an operation on the deferred list and it's an insert
                        cpiResult = (ClipboardPageAPI)((DeferredOperations.InsertInstance)oOpForInstance).getInstance();
                    }
                }
                else if (oOpForInstance instanceof DeferredOperations.UpdateInstance) {
                    DeferredOperations.UpdateInstance uio = (DeferredOperations.UpdateInstance)oOpForInstance;
                    if (uio.getErrorMsg() == null) {
                        // There is an operation on the deferred list and it's an update
                        cpiResult = (ClipboardPageAPI)((DeferredOperations.UpdateInstance)oOpForInstance).getInstance();
                    }
                }
            }
        }

        // A pending page is never refetched. This check only lets the caller keep its own key page
        // when that page's timestamp matches the pending page.
        if (cpiResult != null && pHandleKey instanceof ClipboardPageAPI && aOnlyIfStale) {
            // we can lazy open, so don't retrieve unless we need to.  First, check to see if the key and instance are there.
            ClipboardPageAPI pKeys = (ClipboardPageAPI)pHandleKey;
            String sInsKey = pKeys.getString("pzInsKey");
            String sObjClass = pKeys.getString("pxObjClass");
            if (sInsKey.equals("") == false && sObjClass.equals("") == false) {
                // try the lazy open only if we need to.
                if (sInsKey.equals(sHandle)) {
                    if (doesKeyInstanceHaveSameDateAsDBInstance((ClipboardPage)pHandleKey, sHandle, cpiResult, aDB) == true) {
                        return (ClipboardPageAPI)pHandleKey;
                    }

                }
            }
        }

        // If cpiResult is non-null here, the instance came from the deferred operation
        // list. If cpiResult is null, the deferred operation list doesn't contain the
        // instance, so do a real open.
        if (cpiResult == null) {

            // Try the lazy open only for internal classes with a key page:
            // externals cannot use the key page as an indicator, and
            // internals must have a key page with the timestamps
            if (!scSQLInfo.isExternal() && (pHandleKey instanceof ClipboardPageAPI) && aOnlyIfStale) {
                ClipboardPageAPI pKeys = (ClipboardPageAPI)pHandleKey;
                Date dtOpenTime = pKeys.getDBOpenTime();
                //Allow validation of cached date with date from DB
                String sInsKey = pKeys.getString("pzInsKey");
                String sObjClass = pKeys.getString("pxObjClass");
                if (dtOpenTime != null && sInsKey.equals("") == false && sObjClass.equals("") == false) {
                    //we should try to lazy open if and only if we need to.
                    if (sInsKey.equals(sHandle)) {
                        // Passing null makes the comparison read pxUpdateDateTime or
                        // pxCreateDateTime directly from the table, which costs one small query
                        // instead of a full read.
                        if (doesKeyInstanceHaveSameDateAsDBInstance((ClipboardPage)pHandleKey,sHandle,null, aDB) == true) {
                            // The caller's page is returned unchanged because it is still current.
                            // This is the only path where the result is the key page itself.
                            return (ClipboardPageAPI)pHandleKey;
                        }
                    }
                }
            }

            PALImpl gPAL = null;
            if (prThread != null) {
                gPAL =  (PALImpl)prThread.getPAL();
            }
            if (gPAL != null)
            {
                ((PALCount)gPAL.getStatVal(PALStatistic.oOtherCount)).increment();
            }

            CacheContainer theCache = CacheContainer.getInstance();
            boolean bFoundInCache = false;
            // A cache hit returns the cached page and stamps it with the current time as its open
            // time, so a later lazy open has a time to compare with. A cached "not found" also
            // skips the database read, and the method then returns null.
            if (aCheckCache == true && theCache.enabled(prThread)) {
                // External instances are never read from the cache and never put into it. Their
                // rows are selected by key columns rather than by pzInsKey.
                if (scSQLInfo.isExternal() == false) {
                    // do not use a cached instance for external classes.
                    CachedItem ci = theCache.get(aInstanceClass, sHandle, aDB);
                    if (ci != null) {
                        if (ci.isCacheHit()) {
                            cpiResult = (ClipboardPageAPI)ci.getPage();
                            cpiResult.setDBOpenTime(new Date());
                            bFoundInCache = true;
                        } else if (ci.isCachedNotFound()) {
                            bFoundInCache = true;
                        }
                    }
                }
            }

            if (bFoundInCache == false && cpiResult == null) {
                // * * *
                // This is actually the code responsible for performing the read from the database
                // * * *

                // retry with a new connection while failover allows it
                boolean done = false;

                // The loop body runs once unless a ConnectionException occurs outside a
                // transaction and failover is enabled for that database. Then it retries with a
                // fresh connection. Every other exception leaves the method, so the loop cannot
                // spin on a non-connection error.
                while (!done) {
                    // a single attempt unless a failover retry is needed
                    done = true;

                    //set the connection variable to null
                    DatabaseConnection connection = null;
                    String sql = null;
                    DatabasePreparedStatement stmt = null;
                    try {
                        PALDuration otherIOElapsed = null;
                        if (gPAL != null)
                        {
                            ((PALCount)gPAL.getStatVal(PALStatistic.oOtherIOCount)).increment();
                            otherIOElapsed = (PALDuration)gPAL.getStatVal(PALStatistic.oOtherIOElapsed);
                            otherIOElapsed.startRecursiveTiming();
                        }
                        try
                        {
                            // grab the connection object from the connection manager
                            connection = getConnection(aInstanceClass, aDB);
                            try {
                                // obtain the query string
                                sql = (aRequestedColumns == null || scSQLInfo.isExternal() ? scSQLInfo.getOpenStatement() : getQueryForSelectedColumns(aRequestedColumns, aInstanceClass, sHandle, scSQLInfo, aDB));

                                // prepare the statement
                                stmt = connection.prepareStatement(sql, aInstanceClass.getName(), "select", scSQLInfo.getTableName());

                                try {
                                    // external classes will have to use the keys to fill in the parameters.
                                    if (scSQLInfo.isExternal()) {
                                        List lstColumns = scSQLInfo.getOpenColumns();
                                        PageDatabaseMapper.fillInExternalTableSelectStatementFromPageWithoutStream(
                                            pHandleKey, lstColumns, stmt,
                                            ClassMap.getClassMap().getTableName(aInstanceClass.getName(), aDB),
                                            prThread);
                                    } else {
                                        // Internal tables select by pzInsKey in parameter 1. Where
                                        // a deleted column exists, parameter 2 restricts the read
                                        // to rows not flagged as deleted.
                                        stmt.setString(1, sHandle);
                                        if (scSQLInfo.usesDeletedColumn())
                                            stmt.setBoolean(2, false);
                                    }

                                    if (oLog.isDebugEnabled())
                                        oLog.debug("Submitting a query to open an instance: " + sql);

                                    DatabaseResultSet rsKeys = stmt.executeQuery();

                                    try
                                    {
                                        // Read the result set and create a ClipboardPage with a class of
                                        // aInstanceClass that contains the data in the database.
                                        cpiResult = (ClipboardPageAPI)getResultFromResultSet(aInstanceClass, pHandleKey, (pHandleKey == null ? sHandle : null), scSQLInfo, stmt, rsKeys, aDB);
                                        if (aRequestedColumns != null && cpiResult != null)
                                            cpiResult.setIsShortcut(true);
                                    } finally {
                                        try
                                        {
                                            rsKeys.close();
                                        } catch (SQLException ex)
                                        {
                                            oLog.warn("Problem closing a result set: " + ex.getMessage(), ex);
                                        }
                                    } // finally
                                }
                                finally
                                {
                                    try
                                    {
                                        stmt.close();
                                    } catch (SQLException ex)
                                    {
                                        oLog.warn("Problem closing a statement after opening an instance: " + ex.getMessage(), ex);
                                    }
                                } // finally
                            } finally
                            {
                                // release the connection back to the connection manager
                                returnConnection(connection, aDB);
                            }
                        } finally
                        {
                            if (otherIOElapsed != null)
                            {
                                otherIOElapsed.stopTiming();
                            }
                        }
                    } // try
                    catch (SQLException ex) {
                        // print the error or throw the appropriate exception
                        String msg = "There was a problem opening a database instance " + sHandle;
                        DatabaseException dbex = ExceptionInformation.createExceptionDueToDBFailure(ex, 30, msg, ((connection == null) ? null : (connection).getDBName()), sql, ((stmt == null) ? null : (stmt).getInserts()));
                        oLog.error(msg, dbex);
                        if (dbex instanceof ConnectionException) {
                            ConnectionException cex = (ConnectionException)dbex;
                            // Inside a transaction the work is bound to the current connection, so
                            // a retry on another connection is never attempted.
                            if (aDB != null && aDB.getConnectionStore().isInTransaction()) {
                                // If this is in connection with a transaction, we cannot retry
                                done = true;
                                throw cex;
                            } else {
                                // we should only retry if failover is enabled.
                                done = !ConnectionManager.isFailoverEnabledForDB(cex.getDBName());
                                // if we're not doing failover, throw exception
                                if (done) {
                                    throw cex;
                                }
                                // else we repeat
                            }
                        } else {
                            throw dbex;
                        }
                    } catch (BadInstanceDataException be) {
                        oLog.error("There was a problem opening a database instance (handle: " + sHandle + "): " + be.getMessage());
                        throw be;
                    } catch (ConnectionException cex) {
                        if (aDB != null && aDB.getConnectionStore().isInTransaction()) {
                            // If this is in connection with a transaction, we cannot retry
                            done = true;
                            throw cex;
                        } else {
                            // we should only retry if failover is enabled.
                            done = !ConnectionManager.isFailoverEnabledForDB(cex.getDBName());
                            // if we're not doing failover, throw exception
                            if (done) {
                                throw cex;
                            }
                            // else we repeat
                        }
                    }
                }

                // A null result is cached as "not found" for the handle, so later opens skip the
                // database. Shortcut pages hold only some of the columns, so they are never cached
                // as the full instance.
                if (aCheckCache == true && theCache.enabled(prThread) && scSQLInfo.isExternal() == false) { // do not cache external class instances.
                    if (cpiResult == null) {
                        theCache.put(aInstanceClass, sHandle);
                    } else if (cpiResult.isShortcut() == false) {
                        theCache.put(aInstanceClass, cpiResult);
                    }
                }
            }

        }
        return cpiResult;
    }

    /**
     * Retrieve one row from aResultSet and create a ClipboardPage representing the instance
     * described by aSQL.  This is a simple wrapper around
     * PageDatabaseMapper.createPageFromResultSet.
     * @param aInstanceClass The class of the instance to retrieve.
     * @param aKeys The input page keys, used in the error message if several rows match.
     * @param aHandle The handle of the instance that we're retrieving.
     * @param aSQL SQL information for <code>aInstanceClass</code>
     * @param aStmt The prepared statement that we're executing (to print error messages)
     * @param aResultSet The result set from which we will retrieve the instance contents.
     * @param aDB The DatabaseImplof this call
     * @return A ClipboardPage that contains the contents of the database instance.
     * @exception BadInstanceDataException When there is an error (e.g. failure to specify a date format) reading
     *  the instance data from the database.
     * @exception SQLException If there is a problem executing the statement or reading data
     *   from the result set.
     * @exception DatabaseException If there is a problem executing the query or reading data
     *   from the result set.
     * @exception MultipleInstancesWithKeyException If aInstanceClass is external and more than one
     *   row matches the keys.
     */
    private static ClipboardPage getResultFromResultSet(ClassDefinitionImpl aInstanceClass,
                                                        StringMap aKeys,
                                                        String aHandle,
                                                        ClassSQL aSQL,
                                                        DatabasePreparedStatement aStmt,
                                                        DatabaseResultSet aResultSet,
                                                        DatabaseImpl aDB) throws SQLException,
                                                                                     BadInstanceDataException,
                                                                                     DatabaseException,
                                                                                     MultipleInstancesWithKeyException {
        ClipboardPage cpPage;

        cpPage = PageDatabaseMapper.createPageFromResultSet(aResultSet, aInstanceClass, false,
                    !aSQL.isExternal(), (aDB == null ? null : aDB.getDateFormat()), aDB);

        if (aSQL.isExternal() && cpPage != null) {
            // External rows have no stored pzInsKey, so one is derived from the page's key values
            // before the row-count check.
            cpPage.putString("pzInsKey", InstanceName.getHandle(cpPage, aInstanceClass, aDB));
            if (aResultSet.next()) {
                // multiple instances are mapped to the same (external) key, which just isn't right.
                String sKeys = null;
                if (aKeys == null)
                    sKeys = aHandle;
                else
                    sKeys = DatabaseImpl.generateKeyListStatic(aKeys);
                throw new MultipleInstancesWithKeyException(null, "Database-MultipleInstancesWithKey-External", new String[] { sKeys }, 30, aStmt.getPreparedStatementSQL(), aStmt.getInserts());
            }
        }
        return cpPage;

    }

    /**
     * With no database interface the connection comes from the shared manager. Otherwise it comes
     * from the interface's own connection store. returnConnection must take the same branch so
     * that each connection goes back where it came from.
     */
    private static DatabaseConnection getConnection(ClassDefinitionImpl aClass, DatabaseImpl aDB) throws DatabaseException {
        // obtain table & DB name
        DatabaseTableImpl dbtInfo = ClassMap.getClassMap().getTableName(aClass.getName(), aDB);
        String sDBName = dbtInfo.getDBName();

        // grab the connection object from the connection manager
        DatabaseConnection dcResult;
        if (aDB == null)
            dcResult = DatabaseImpl.getConnectionManager().getConnection(sDBName, null, false);
        else
        {
            dcResult = aDB.getConnectionStore().getConnection(sDBName);
        }
        return dcResult;
    }

    private static void returnConnection(DatabaseConnection aConnection, DatabaseImpl aDB) {
        if (aDB == null)
            DatabaseImpl.getConnectionManager().returnConnection(aConnection, aConnection.getDBName());
        else
        {
            aDB.getConnectionStore().returnConnection(aConnection, aConnection.getDBName());
        }
    }

    /**
     * Gets a date from the database corresponding to the actual value of an
     *   exposed timestamp field.  If the database value is truncated to whole
     *   seconds, the nanoseconds of the timestamp are added back as milliseconds.
     *
     * @param sPropertyName The name of the property that has the timestamp information.
     * @param sObjClass The actual class of the instance.
     * @param sInsKey The pzInsKey of the instance.
     * @param aDB The DatabaseImpl.
     * @return a Date corresponding to sPropertyName in the database for this instance.
     * @exception DatabaseException If there is a problem while trying to read the property from the database.
     */
    private static Date getExposedTimestamp(String sPropertyName, String sObjClass, String sInsKey, DatabaseImpl aDB) throws DatabaseException {

        DatabaseTableImpl dbtInfo = ClassMap.getClassMap().getDef(sObjClass).getDBStorage(aDB);
        String sDBName = dbtInfo.getDBName();
        String sTableName = dbtInfo.getTableName();
        String sQualifier = dbtInfo.getSchemaName();

        StringBuffer sbQuery = StringBufferFactory.acquire(512);
        sbQuery.append("select ").append(sPropertyName).append(" from ");
        if (sQualifier != null && sQualifier.length() != 0)
            sbQuery.append(sQualifier).append('.');
        sbQuery.append(sTableName);
        sbQuery.append(" where pzInsKey = ?");
        String sQuery = StringBufferFactory.exchangeForString(sbQuery);
        Date dtValue = null;
        Timestamp tsValue = null;
        long lTSValue = 0L;
        DatabasePreparedStatement psHandle = null;
        DatabaseResultSet drsData = null;
        DatabaseConnection dcHandle = aDB.getConnectionStore().getConnection(sDBName);
        try {
            psHandle = dcHandle.prepareStatement(sQuery, sObjClass, "select", sTableName);
            psHandle.setString(1,sInsKey);
            drsData = psHandle.executeQuery();
            if (drsData.next()) {
                tsValue = drsData.getTimestamp(1);
                // A second row for the same pzInsKey is an error here and is never resolved by
                // picking one row. No row at all also throws, in the else branch below.
                if (drsData.next())
                    throw new DatabaseException("More than one result for pzInsKey \"" + sInsKey + "\"; please ensure your database has its pzInsKeys set properly");
                // A null column value leaves the result null. The caller then treats the timestamp
                // as not set.
                if (tsValue != null) {
                    lTSValue = tsValue.getTime();
                    // A millisecond value that is an exact multiple of 1000 is treated as
                    // truncated to the second. Any sub-second part still held in the nanos is then
                    // added back. Example: getTime() 5000 with 123000000 nanos gives 5123. If the
                    // nanos are also 0, the date stays at 5000.
                    if (lTSValue % 1000 == 0) {
                        // we have received a time truncated to the nearest second.  Let's fudge it
                        // so we see if they match if we adjust the page's values down.
                        lTSValue += (tsValue.getNanos() / 1000000);
                        dtValue = new Date(lTSValue);
                    } else {
                        dtValue = tsValue;
                    }
                }
            } else {
                throw new DatabaseException("Invalid pzInsKey \"" + sInsKey + "\"; the instance cannot be located");
            }
        } catch (SQLException sqlEx) {
            throw new DatabaseException(sqlEx, "Receieved SQL Exception attemping to obtain exposed " + sPropertyName + " value");
        } finally {
            try {
                if (drsData != null)
                    drsData.close();
            } catch (SQLException sqlEx) {
                throw new DatabaseException(sqlEx, "Receieved SQL Exception attemping to close result set for exposed " + sPropertyName + " value");
            } finally {
                try {
                    if (psHandle != null)
                        psHandle.close();
                } catch (SQLException sqlEx) {
                    throw new DatabaseException(sqlEx, "Receieved SQL Exception attemping to close query for exposed " + sPropertyName + " value");
                } finally {
                    aDB.getConnectionStore().returnConnection(dcHandle, sDBName);
                }
            }
        }
        return dtValue;
    }

    /**
     * Determine if the timestamp on the page and the database timestamp are within the tolerance range
     *   known to be provided by database.
     *
     * This allows for the rounding and truncation of SQL Server datetime values and for
     * Oracle DATE values that carry no milliseconds.
     *
     * @param aPageTimestamp Timestamp against which we're comparing
     * @param aDBTimestamp The timestamp from the database.
     * @return true if the range is tolerable, false otherwise.
     */
    private static boolean isTimestampDeltaInTolerance(Date aPageTimestamp, Date aDBTimestamp) {
        if (aPageTimestamp == null || aDBTimestamp == null)
            return false;
        // Compute the time delta
        long lDelta = aDBTimestamp.getTime() - aPageTimestamp.getTime();
        // Start by comparing full timestamps
        if (oLog.isDebugEnabled()) {
            oLog.debug("Timestamp Delta: " + lDelta);
            oLog.debug("Page Timestamp: " + aPageTimestamp.getTime());
            oLog.debug("DB Timestamp: " + aDBTimestamp.getTime());
            oLog.debug("Delta: " + lDelta);
        }
        if (lDelta == 0)
            return true;
        // Strange rules for SQL Server
        else {
            // Compare the last digit
            long lLastPageDigit = aPageTimestamp.getTime() % 10;
            long lLastDBDigit = aDBTimestamp.getTime() % 10;
            if (oLog.isDebugEnabled()) {
                oLog.debug("Last Page Digit: " + lLastPageDigit);
                oLog.debug("Last DB Digit: " + lLastDBDigit);
                oLog.debug("Attempting to match against SQL Server rounding...");
            }
            // A page time ending in 9 against a database time ending in 0, one millisecond later,
            // counts as the same value. Example: page ...109 and database ...110 give a delta of
            // 1, which matches.
            if (lLastPageDigit == 9 && lLastDBDigit == 0) {
                // Check against SQL Server rounding
                if (lDelta == 1)
                    return true;
            }
            // A page time ending in 5 to 8 against a database time ending in 7 matches when the
            // delta is -2 to 1. Example: page ...106 and database ...107 give a delta of 1, which
            // matches. Page ...108 and database ...107 give -1, which also matches.
            if (lLastPageDigit > 4 && lLastPageDigit < 9 && lLastDBDigit == 7) {
                // Check against SQL Server truncation
                if (lDelta < 2 && lDelta > -3)
                    return true;
            }
            // A page time ending in 2 to 4 against a database time ending in 3 matches when the
            // delta is -1 to 1. Example: page ...104 and database ...103 give -1, which matches.
            if (lLastPageDigit > 1 && lLastPageDigit < 5 && lLastDBDigit == 3) {
                // Check against SQL Server truncation
                if (lDelta < 2 && lDelta > -2)
                    return true;
            }
            // A page time ending in 0 or 1 against a database time ending in 0 matches only when
            // the database time is one millisecond earlier. Example: page ...101 and database
            // ...100 give -1.
            if (lLastPageDigit > -1 && lLastPageDigit < 2 && lLastDBDigit == 0) {
                if (lDelta == -1)
                    return true;
            }
            // This covers a database value with no milliseconds and a page value later within the
            // same second. It needs a negative delta greater than -1000, a database time that is a
            // whole second, and the same second on both sides. Example: page 5000123 and database
            // 5000000 give -123. Both are second 5000, so they match.
            if (lDelta > -1000 && lDelta < 0) {
                // Check Oracle DATE match (page TS might be more specific than DB TS)
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Attempting Oracle DATE match...");
                    oLog.debug("Mod = " + (aDBTimestamp.getTime() % 1000L));
                    oLog.debug("Div = " + (aPageTimestamp.getTime() / 1000L));
                }
                if (((aDBTimestamp.getTime() % 1000L) == 0L) && ((aDBTimestamp.getTime() / 1000L) == (aPageTimestamp.getTime() / 1000L))) {
                    return true;
                }
            }

            return false;
        }
    }


    /**
     * The column list always contains pzInsKey and pxObjClass, added once if the caller did not
     * request them, so the shortcut page can still be identified. Each requested name is both the
     * selected expression and the quoted alias. Example: {"pyLabel"} gives: select pyLabel as
     * "pyLabel", pzInsKey as "pzInsKey", pxObjClass as "pxObjClass" from T where pzInsKey = ?
     */
    private static String getQueryForSelectedColumns(String[] aColumns, ClassDefinitionImpl aClass, String sHandle, ClassSQL aSQL, DatabaseImpl aDB) throws DatabaseException {
        boolean bHasPzInsKey = false;
        boolean bHasPxObjClass = false;

        DelimitedStrings sColumnList = new DelimitedStrings();
        for (int i = 0; i < aColumns.length; i++) {
            String sCol = aColumns[i];
            // we're putting a double-quote around the property name because we don't have the actual column name
            // to work with at this time (and we don't require it since we will be joining up with the table information later)
            sColumnList.add(StringUtils.concat(0, sCol, " as ", "\"", sCol, "\""));
            // remember whether the key and class columns were requested
            if (sCol.equals("pzInsKey"))
                bHasPzInsKey = true;
            else if (sCol.equals("pxObjClass"))
                bHasPxObjClass = true;
        }
        if (!bHasPzInsKey) {
            sColumnList.add("pzInsKey as \"pzInsKey\"");
        }
        if (!bHasPxObjClass) {
            sColumnList.add("pxObjClass as \"pxObjClass\"");
        }
        StringBuffer sbQuery = StringBufferFactory.acquire(2048);
        sbQuery.append("select ").append(sColumnList.toString()).append(" from ").append(aSQL.getTableName());
        sbQuery.append(" where pzInsKey = ?");
        // When the table uses a deleted column, this adds the second parameter, which openData
        // binds to false.
        if (aSQL.usesDeletedColumn())
        {
            sbQuery.append(" and pzDeleted = ?");
        }
        return StringBufferFactory.exchangeForString(sbQuery);
    }

    /**
     * Every requested property must have a column in the class's table. The first one without a
     * column throws BadInputException naming that property and the class.
     */
    static void verifyPropertiesAreExposed(ClassDefinition aClass, String[] aProperties, DatabaseImpl aDB) throws DatabaseException {
        DatabaseTableImpl dbtInfo = ClassMap.getClassMap().getTableName(aClass.getName(), aDB);
        TableInformation tiInfo = TableInformationMap.getDBTableMap().get(dbtInfo, aDB);
        for (int i = 0; i < aProperties.length; i++) {
            String sProp = aProperties[i];
            if (tiInfo.getColumn(sProp) == null) {
                throw new BadInputException(null, "Database-BadInput-PropertyNotExposed", new String[] { sProp, aClass.getName() }, 30, null, null);
            }
        }
    }

    /**
     * <p>This method accepts two instances in the database and determines if they are the same
     * instance.  It does this by comparing pxUpdateDateTime on the instances.  If neither
     * instance has a pxUpdateDateTime, it compares pxCreateDateTime on the instances.</p>
     * <p>This method allows for a margin of error when considering changes in timestamps due to
     * the storage/translation done by the database.</p>
     * @param aKeyInstance The ClipboardPage to check.
     * @param aHandle The pzInsKey of the instance to read.
     * @param aDBInstance The starting point from which to retrieve date attributes.  We assume
     * that this page represents the database representation of the instance in question.  If
     * is null, this method retrieves the date from the database.
     * @param aDB The DatabaseImpl with which we are operating.  Only used if aDBInstance
     *   is null.
     * @return <code>true</code> if both the key on the page and the database indicate that the keys are
     *   all the same, and <code>false</code> otherwise.
     */
    static boolean doesKeyInstanceHaveSameDateAsDBInstance(ClipboardPage aKeyInstance, String aHandle, ClipboardPage aDBInstance, DatabaseImpl aDB) throws DatabaseException {
        String sObjClass = aKeyInstance.getString("pxObjClass");
        if (sObjClass.length() != 0 && aHandle.length() != 0) {
            if (oLog.isDebugEnabled())
                oLog.debug("Checking to see if lazy open can apply for instance " + aHandle);
            Date dtKeyTime = null;
            Date dtDBTime = null;
            ClipboardProperty propTime = aKeyInstance.getIfPresent("pxUpdateDateTime");
            if (propTime != null) {
                dtKeyTime = propTime.toDate();
                // the fallback date means no date is set
                if (dtKeyTime.equals(ClipboardPropertyAPI.oFallbackDate)) {
                    dtKeyTime = null;
                }
            }

            // With no database page the value is read from the exposed column. That read throws if
            // the row is missing or duplicated.
            if (aDBInstance == null) {
                dtDBTime = getExposedTimestamp("pxUpdateDateTime", sObjClass, aHandle, aDB);
            } else {
                propTime = aDBInstance.getIfPresent("pxUpdateDateTime");
                if (propTime != null) {
                    dtDBTime = propTime.toDate();
                    // the fallback date means no date is set
                    if (dtDBTime.equals(ClipboardPropertyAPI.oFallbackDate)) {
                        dtDBTime = null;
                    }
                }
            }
            if (oLog.isDebugEnabled())
                oLog.debug("\t" + "Checking pxUpdateDateTime.  pxUpdateDateTime for key instance is " + dtKeyTime + "; pxUpdateDateTime for database instance is " + dtDBTime);
            if (dtKeyTime == null) {
                if (dtDBTime == null) {
                    // pxUpdateDateTime is not set in either.  Okay, check pxCreateDateTime
                    oLog.debug("\t" + "pxUpdateDateTime is not set in either; checking pxCreateDateTime");
                    dtKeyTime = null;
                    propTime = aKeyInstance.getIfPresent("pxCreateDateTime");
                    if (propTime != null) {
                        dtKeyTime = propTime.toDate();
                        // the fallback date means no date is set
                        if (dtKeyTime.equals(ClipboardPropertyAPI.oFallbackDate)) {
                            dtKeyTime = null;
                        }
                    }
                    dtDBTime = null;
                    if (aDBInstance == null) {
                        dtDBTime = getExposedTimestamp("pxCreateDateTime", sObjClass, aHandle, aDB);
                    } else {
                        propTime = aDBInstance.getIfPresent("pxCreateDateTime");
                        if (propTime != null) {
                            dtDBTime = propTime.toDate();
                            // the fallback date means no date is set
                            if (dtDBTime.equals(ClipboardPropertyAPI.oFallbackDate)) {
                                dtDBTime = null;
                            }
                        }
                    }
                    if (oLog.isDebugEnabled())
                        oLog.debug("\t" + "Checking pxCreateDateTime.  pxCreateDateTime for key instance is " + dtKeyTime + "; pxUpdateDateTime for database instance is " + dtDBTime);
                    if (dtKeyTime == null) {
                        if (dtDBTime == null) {
                            // Neither pxCreateDateTime is set.
                            oLog.debug("\t" + "Neither key instance nor database instance contain a pxCreateDateTime; same");
                            return true;
                        } else {
                            oLog.debug("\t" + "Database instance has pxCreateDateTime, key instance does not; different");
                            return false;
                        }
                    } else {
                        if (dtDBTime == null) {
                            oLog.debug("\t" + "Key instance has pxCreateDateTime, database instance does not; different");
                            return false;
                        } else if (isTimestampDeltaInTolerance(dtKeyTime, dtDBTime)) {
                            oLog.debug("\t" + "Key and database instance have effectively identical pxCreateDateTimes");
                            return true;
                        } else {
                            oLog.debug("\t" + "Database instance has different pxCreateDateTime than key instance");
                            return false;
                        }
                    }

                } else {
                    oLog.debug("\t" + "Database instance has pxUpdateDateTime, key instance does not; they are different");
                    return false;
                }
            } else {
                if (dtDBTime == null) {
                    oLog.debug("\t" + "Key instance has pxUpdateDateTime, database instance does not; they are different");
                    return false;
                } else {
                    if (isTimestampDeltaInTolerance(dtKeyTime, dtDBTime)) {
                        oLog.debug("\t" + "Key and database instance have effectively identical pxUpdateDateTimes");
                        return true;
                    } else {
                        oLog.debug("\t" + "Database instance has different pxUpdateDateTime than key instance");
                        return false;
                    }
                }
            }
        }
        return false;
    }


    /**
     * With no database interface the thread comes from the current thread container. Otherwise it
     * is the thread owned by the interface.
     */
    private static PRThreadImpl findThread(DatabaseImpl aDB) {
        PRThreadImpl prt;
        if (aDB == null) {
            prt = (PRThreadImpl)(ThreadContainer.get());
        } else {
            prt = aDB.getThread();
        }
        return prt;
    }

    /**
     * pxObjClass must be set and must name a known class. A null or empty value throws
     * BadInputException, and an unknown class throws BadClassDefinitionException.
     */
    static ClassDefinitionImpl getClassFromKeyPage(StringMap aKeys) throws BadInputException, BadClassDefinitionException {
        String sInstanceClass = aKeys.getString("pxObjClass");
        if (sInstanceClass == null || sInstanceClass.equals("")) {
            // input key page does not have an object class set.  we need this to proceed.
            oLog.error("Problem opening an instance: the object class property (pxObjClass) on the input page is not set.");
            throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
        }
        ClassDefinitionImpl adfResult = null;
        try {
            adfResult = ClassMap.getClassMap().getDef(sInstanceClass);
            return adfResult;
        } catch(BadClassDefinitionException x) {
            oLog.error("Cannot open the requested instance: class " + sInstanceClass + " does not exist.");
            throw new BadClassDefinitionException(sInstanceClass, "class " + sInstanceClass + " does not exist");
        }
    }

    /**
     * Loads a class by name; used to initialise the logger.
     */
    static Class loadClass(String aClass) {
        try {
            return Class.forName(aClass);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
