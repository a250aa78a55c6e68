/*
 * Provides a per-thread database facade: it queues instance changes, commits them, runs stored
 * procedures, logs database metadata and warnings, and resolves rules and tables. Shared state
 * ties the methods together. The deferred-operation set and the release-on-commit lock set are
 * handed to processUpdates by bootstrapCommit and then cleared. The connection store supplies and
 * takes back every connection, and getConnectionsForUpdates also opens a transaction on it. Public
 * operations push a reporter onto the reporter stack on entry and pop it in a finally block, so
 * the stack stays balanced when an exception escapes.
 */
package com.lanritec.belvarex.engine.database;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.CacheException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.NotSupportedException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.RulesetList;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Each instance is bound to one thread through mThread, while the connection manager and default
 * time zone are static and shared by all instances.
 */
public final class DatabaseImpl implements PegaDatabase
{
    /**
     * getDateFormat uses this zone when there is no thread to ask for a requestor-specific format.
     */
    public  static final   TimeZone       oDefaultTimeZone         = TimeZone.getTimeZone("GMT");

    /**
     * Static, so every instance passes the same manager to the table lookup in findTable.
     */
    private static         ConnectionManager gConnectionManager;

    /**
     * Supplies the execution context, thread page and requestor; getDateFormat allows it to be
     * null, but getRDBProperty and the rule-resolution listing dereference it without a check.
     */
    private final          PRThreadImpl   mThread;
    /**
     * Not final because bootstrapCommit swaps in a fresh set before processing the current one.
     */
    private                DeferredOperations mDeferredOps         = new DeferredOperations(this);
    /**
     * Passed to processUpdates together with the deferred operations, and emptied at the end of
     * bootstrapCommit whether processing succeeds or fails.
     */
    private final          Set            mReleaseOnCommitLockSet  = new HashSet();
    /**
     * Source of every connection this class uses; connections taken from it are handed back
     * through returnConnection unless a caller supplied them.
     */
    private                ThreadConnectionStore mConnectionStore;
    /**
     * True only while bootstrapCommit is processing updates; the previous value is restored
     * afterwards, so a nested call leaves it as the outer call set it.
     */
    private                boolean        mPerformingTriggers      = false;
    /**
     * Tracks the operation in progress; each push in this class is matched by a pop in a finally
     * block.
     */
    private final          Reporter.Stack mReporterStack           = new Reporter.Stack(this);

    /**
     * Commits the queued operations: it detaches the current set, marks the trigger phase, runs
     * processUpdates on the detached set with the lock set, then resets both collections.
     */
    void bootstrapCommit()
        throws CacheException, ConfigurationException, BadInstanceDataException, DatabaseException
    {
        // The queued set is detached before processing, so processUpdates works on a set that
        // nothing else appends to.
        DeferredOperations ops = mDeferredOps;
        // Any operations queued into this fresh set during processing are discarded by the clear
        // in the finally block.
        mDeferredOps = new DeferredOperations(this);

        // The old flag value is saved so it can be restored, rather than forced to false, when
        // processing ends.
        boolean wasPerformingTriggers = mPerformingTriggers;
        mPerformingTriggers = true;

        try
        {
            // The final true argument is passed straight to processUpdates; its effect is decided
            // there.
            DatabaseImpl.this.processUpdates(ops, mReleaseOnCommitLockSet, true);
        }
        finally
        {
            // Restore happens in finally so an exception from processUpdates cannot leave the
            // instance stuck in the trigger phase.
            mPerformingTriggers = wasPerformingTriggers;
            // Both collections are emptied even on failure, so a failed commit leaves no queued
            // work or held lock entries behind for the next call.
            mDeferredOps.clear();
            mReleaseOnCommitLockSet.clear();
        }
    }

    /**
     * Doubles every single quote so the text can sit inside a SQL string literal; for example,
     * O'Neil becomes O''Neil and other characters pass through unchanged. A null argument throws
     * NullPointerException at the first length call.
     */
    static String escapeSQL(String aSQL)
    {
        // Twice the input length is enough for the worst case, where every character is a quote
        // and becomes two.
        StringBuffer ret = StringBufferFactory.acquire(aSQL.length() * 2);

        for (int charIdx=0; charIdx<aSQL.length(); charIdx++)
        {
            char c = aSQL.charAt(charIdx);
            if (c == '\'')
            {
                ret.append("''");
            }
            else
            {
                ret.append(c);
            }
        }

        // The text is copied out before the buffer goes back to the factory, because the released
        // buffer may be handed to another caller.
        String value = ret.substring(0, ret.length());
        StringBufferFactory.release(ret);

        return value;
    }

    /**
     * Strips the pxInsHandle property from a page that has just been opened.
     */
    static void trimUnwantedPropertiesFromOpenedPage(ClipboardPage aPage)
    {
        aPage.remove("pxInsHandle");
    }

    /**
     * Asks the cache to mark the instance behind each delete, insert or update operation as dirty,
     * and returns a copy holding just the operations that were marked. Operations of other kinds
     * and classes with external storage are skipped. On the first refusal, every instance marked
     * so far is cleaned and a CacheException is thrown, so the cache is not left partly dirty.
     */
    private DeferredOperations markInstancesDirtyInCache(DeferredOperations aOps, CacheContainer aCache)
        throws CacheException
    {
        // Starts empty and grows as each mark succeeds, so on failure it holds exactly the
        // operations that need to be undone.
        DeferredOperations instancesMarkedDirty = aOps.createEmptyCopy();

        Iterator instanceIter = aOps.getOps().iterator();
        while (instanceIter.hasNext())
        {
            ClipboardPage instancePage = null;

            DeferredOperations.Operation op = (DeferredOperations.Operation) instanceIter.next();

            // The three operation kinds are checked one by one; any other kind leaves instancePage
            // null and is skipped below.
            if (op instanceof DeferredOperations.DeleteInstance)
            {
                instancePage = ((DeferredOperations.DeleteInstance) op).getInstance();
            }
            else
            {
                if (op instanceof DeferredOperations.InsertInstance)
                {
                    instancePage = ((DeferredOperations.InsertInstance) op).getInstance();
                }
                else
                {
                    if (op instanceof DeferredOperations.UpdateInstance)
                    {
                        instancePage = ((DeferredOperations.UpdateInstance) op).getInstance();
                    }
                }
            }

            if (instancePage != null)
            {
                DeferredOperations.ClassStorageInformation storage = op.getClassStorageInfo();
                ClassDefinition instanceClass = storage.getClassDef();

                // Externally stored classes are not marked in the cache at all, so they never
                // appear in the returned copy.
                if (!storage.getSQL().isExternal())
                {
                    String handle = instancePage.getString("pzInsKey");
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("\tAsking cache to mark instance " + handle + " as dirty");
                    }

                    // This instance is passed as the party asking for the mark; the call returns
                    // false when the cache refuses.
                    if (aCache.makeDirty(instanceClass,
                                         handle,
                                         this))
                    {
                        instancesMarkedDirty.add(op);
                    }
                    else
                    {
                        oLog.error("Cannot mark instance " + instancePage.getString("pzInsKey") + " as dirty in the cache.");
                        // Only the operations marked so far are cleaned; the failing one was never
                        // added because its mark did not succeed.
                        markItemsInCacheCleanDueToFailure(instancesMarkedDirty);
                        oLog.error("Update failed: there was a problem marking instances to be updated as dirty in the cache.");
                        throw new CacheException("Could not mark instances as dirty", "Problem marking instances as dirty");
                    }
                }
            }

        }

        return instancesMarkedDirty;
    }

    /**
     * Collects the distinct database names of all queued operations, starts a transaction on the
     * connection store, and builds a connection for each database. It returns the number of
     * distinct databases. For example, three operations on one database give 1, while operations
     * spread over two databases give 2.
     */
    private int getConnectionsForUpdates(DeferredOperations aOps)
        throws DatabaseException
    {
        Iterator instanceIter = aOps.getOps().iterator();
        // A set, so several operations on the same database count once.
        Set uniqueDBNames = new HashSet();

        while (instanceIter.hasNext())
        {
            DeferredOperations.Operation op = (DeferredOperations.Operation) instanceIter.next();
            DeferredOperations.ClassStorageInformation classStorageInfo = op.getClassStorageInfo();
            DatabaseTable dbTable = classStorageInfo.getDBTable();

            uniqueDBNames.add(dbTable.getDBName());
        }

        // The argument is true only when more than one database is involved, so two operations on
        // one database pass false and operations on two databases pass true. An empty operation
        // list passes false and returns 0.
        mConnectionStore.startTransaction(uniqueDBNames.size() > 1);

        Iterator uniqueDBNamesIter = uniqueDBNames.iterator();
        try
        {
            while (uniqueDBNamesIter.hasNext())
            {
                String dbName = (String) uniqueDBNamesIter.next();
                if (oLog.isDebugEnabled())
                {
                     oLog.debug("\tEnsuring we have connection to database "+dbName);
                }
                // make sure the connection is built now; otherwise, we could be lacking a lock:
                // e.g., we have locked the RDB but not the IDB when the IDB's connection is lazily
                // constructed
                mConnectionStore.getConnection(dbName);
            }
        }
        catch (DatabaseException ex)
        {
            // Rolls back the transaction just started before rethrowing, so a failed connection
            // build does not leave it open.
            try
            {
                mConnectionStore.rollback();
            }
            catch (DatabaseException dbEx)
            {
                // ignore:already have one exception to propagate
            }

            throw ex;
        }

        // The set size is read again here and matches the value that decided the transaction mode
        // above.
        return uniqueDBNames.size();
    }

    /**
     * Finds which database holds the System-Locks table through the class map and returns a
     * connection to it from the store; giving that connection back is left to the caller.
     */
    private DatabaseConnection getLockManagerConnection()
        throws DatabaseException
    {
        String dbName = ClassMap.getClassMap().getTableName("System-Locks",
                                                            this).getDBName();
        return getConnection(dbName);
    }

    private DatabaseConnection getConnection(String dbName)
        throws DatabaseException
    {
        return mConnectionStore.getConnection(dbName);
    }

    /**
     * Logs the product name, product version, driver name and driver version of the base database
     * at forced info level, and at debug level also lists each supported type with its case
     * sensitivity. Failures are only logged at debug level and never propagate to the caller.
     */
    private void dumpDBInfo()
    {
        try
        {
            DatabaseConnection connection = mConnectionStore.getConnection(ConnectionManager.getBaseDBName());

            try
            {
                DatabaseMetaData metaData = connection.getMetaData();
                // A new buffer is acquired for each line instead of reusing the one already passed
                // to exchangeForString.
                StringBuffer infoLine = StringBufferFactory.acquire(512);

                // always output the database information, regardless of the logging level
                infoLine.append("Database product: ");
                infoLine.append(metaData.getDatabaseProductName());
                oLog.infoForced(StringBufferFactory.exchangeForString(infoLine));

                infoLine = StringBufferFactory.acquire(512);
                infoLine.append("Database version: ");
                infoLine.append(metaData.getDatabaseProductVersion());
                oLog.infoForced(StringBufferFactory.exchangeForString(infoLine));

                infoLine = StringBufferFactory.acquire(512);
                infoLine.append("Driver: ");
                infoLine.append(metaData.getDriverName());
                oLog.infoForced(StringBufferFactory.exchangeForString(infoLine));

                infoLine = StringBufferFactory.acquire(512);
                infoLine.append("Driver version: ");
                infoLine.append(metaData.getDriverVersion());
                oLog.infoForced(StringBufferFactory.exchangeForString(infoLine));

                // if we are debugging, examine the additional database details
                if (oLog.isDebugEnabled())
                {
                    // In the standard JDBC getTypeInfo result, column 1 is TYPE_NAME and column 8
                    // is CASE_SENSITIVE, which are the two values logged below.
                    ResultSet resultSet = metaData.getTypeInfo();

                    try
                    {
                        oLog.debug("Database types:");
                        oLog.debug("\tName\tCase Sensitive?");
                        while (resultSet.next())
                        {
                            oLog.debug("\t" +
                                       resultSet.getString(1) +
                                       "\t" +
                                       resultSet.getBoolean(8));
                        }
                    }
                    finally
                    {
                        // Closed in finally so a logging failure while reading rows does not leak
                        // the result set.
                        resultSet.close();
                    }
                }
            }
            finally
            {
                // The connection goes back to the store in finally, so it is returned even when a
                // metadata call throws.
                mConnectionStore.returnConnection(connection,
                                                  ConnectionManager.getBaseDBName());
            }
        }
        catch (DatabaseException ex)
        {
            // Connection problems end the dump quietly, because it only produces diagnostic
            // output.
            oLog.debug("There was a problem getting database information.", ex);
        }
        catch (SQLException ex)
        {
            // create the DatabaseException (for tracing) but log the result information directly
            oLog.debug("There was a problem getting database information.",
                       ExceptionInformation.createExceptionDueToDBFailure(ex,
                                                                          30,
                                                                          "There was a problem getting database information.",
                                                                          ConnectionManager.getBaseDBName(),
                                                                          null,
                                                                          null));
        }
    }

    /**
     * Writes the message to pxRDBError, and copies the SQL state, vendor error code and vendor
     * message when the exception is a SQLException or a DatabaseException whose cause is one. A
     * null or other exception leaves only the message on the page.
     */
    static void reportErrorOnMsgPage(ClipboardPage aMsgPage, String aMsg, Throwable aException)
    {
        aMsgPage.putString("pxRDBError", aMsg);

        SQLException sqlEx = null;
        if (aException instanceof SQLException)
        {
            sqlEx = (SQLException)aException;
        }
        else if (aException instanceof DatabaseException)
        {
            DatabaseException dbEx = (DatabaseException)aException;
            if (dbEx.getCause() != null && dbEx.getCause() instanceof SQLException)
            {
                sqlEx = (SQLException)dbEx.getCause();
            }
        }
        if (sqlEx != null)
        {
            // A null SQL state or message is stored as an empty string, so the page always gets
            // all three properties whenever a SQLException is found.
            aMsgPage.putString("pxRDBSQLCode", sqlEx.getSQLState() == null ? "" : sqlEx.getSQLState());
            aMsgPage.putString("pxRDBSQLVendorError1", String.valueOf(sqlEx.getErrorCode()));
            aMsgPage.putString("pxRDBSQLVendorMessage1", sqlEx.getMessage() == null ? "" : sqlEx.getMessage());
        }
    }

    /**
     * Executes a stored procedure with the given database name, stored procedure name and
     * Hashtable of {@link Integer} of instances of arguments. This method uses the supplied
     * connection, or obtains a connection to the supplied database, and then calls the stored procedure.
     *
     * @param aConnection the connection to use, or null to obtain one for <code>aDBName</code>
     * @param aDBName the name of the database on which to execute the stored procedure
     * @param aStoredProcedure the stored procedure
     * @param hshInputs arguments with the {@link java.lang.Integer Integer value} numbers to denote the parameter order.
     * @param hshOutObjs arguments with the {@link java.lang.Integer Integer value} numbers to denote the output parameter order.
     * The values in the hashtable are instances of {@link java.lang.String String}, {@link java.lang.Integer Integer} or
     * {@link java.sql.Timestamp Timestamp}.
     * @return <code>Hashtable</code> containing the <code>Integer</code> numbers of the arguments returned as keys
     * and the arguments as values, or null if there are no output parameters
     * @throws DatabaseException if a database error occurs
     * @throws NotSupportedException if the named stored procedure is not supported
     *  (either stored procedures in general, or this particular stored procedure)
     */
    private Hashtable executeStoredProc(DatabaseConnection aConnection,
                                        String      aDBName,
                                        String      aStoredProcedure,
                                        Hashtable   hshInputs,
                                        Hashtable   hshOutObjs)
        throws DatabaseException, NotSupportedException
    {
        // When aDBName is null, the name of the supplied connection is used for the lookup; if
        // both are null, getDBName throws NullPointerException.
        DatabaseInformationImpl dbInfo = DatabaseInformationMap.getDBInfoMap().get(aDBName==null ? aConnection.getDBName() : aDBName, aConnection, this);

        // The checks run in order: stored procedures in general must be supported, then this
        // procedure must exist; each failure ends in its own NotSupportedException below.
        if (dbInfo.supportsStoredProcedures())
        {
            if (dbInfo.hasStoredProcedure(aStoredProcedure))
            {
                if (oLog.isDebugEnabled())
                {
                    oLog.info("Executing stored procedure " + aStoredProcedure +  " on database " + aDBName);
                }

                DatabaseConnection connection = null;
                // Repeats until the call returns or an exception is thrown; a pass is repeated
                // only on a connection failure outside a transaction for a database with failover
                // enabled. A caller-supplied connection is reused on every pass.
                for(;;)
                {
                    // Reset at the start of each pass and declared outside the try, so the
                    // SQLException handler can report the text that was built.
                    String sSQLRequest = "";
                    try
                    {
                        if (aConnection != null)
                        {
                            connection = aConnection;
                        }
                        else
                        {
                            connection = mConnectionStore.getConnection(aDBName);
                        }

                        try
                        {
                            // Output placeholders come first, then input placeholders; for
                            // example, two outputs and one input give "?,?,?", and one output with
                            // no inputs gives "?".
                            int size  = 0;
                            int nType = 0;

                            if (hshOutObjs != null)
                            {
                                size = hshOutObjs.size();
                                for (int i=0; i<size; i++)
                                {
                                    sSQLRequest = sSQLRequest.concat("?");
                                    if (i+1 != size)
                                    {
                                        sSQLRequest = sSQLRequest.concat(",");
                                    }
                                }
                            }

                            if (hshInputs != null)
                            {
                                // A separating comma is added only when output placeholders were
                                // written, so a call with inputs alone starts directly with "?".
                                if (size != 0)
                                {
                                    sSQLRequest = sSQLRequest.concat(",");
                                }

                                size = hshInputs.size();
                                for (int i=0; i<size; i++)
                                {
                                    sSQLRequest = sSQLRequest.concat("?");
                                    if (i+1 != size)
                                    {
                                        sSQLRequest = sSQLRequest.concat(",");
                                    }
                                }
                            }

                            // Wraps the placeholders in JDBC call-escape syntax, for example
                            // "{call proc(?,?)}".
                            sSQLRequest = StringUtils.concat(0,
                                                             "{call ",
                                                             aStoredProcedure,
                                                             "(",
                                                             sSQLRequest,
                                                             ")}");
                            if (oLog.isDebugEnabled())
                            {
                                oLog.debug("[executeStoredProc] Unbound Query: " + sSQLRequest);
                            }

                            DatabaseCallableStatement csStmt = connection.prepareCall(sSQLRequest, null, null);
                            try
                            {
                                // JDBC positions start at 1, so with n outputs the outputs take
                                // positions 1 to n and the inputs continue from n+1.
                                int nParam = 1;

                                if (hshOutObjs != null)
                                {
                                    size = hshOutObjs.size();
                                    for (int i=0; i<size; i++)
                                    {
                                        // The output map's keys must be the integers 0 to size-1
                                        // with non-null values; each value is only a type sample,
                                        // and its runtime class picks the SQL type to register.
                                        String sTypeName = hshOutObjs.get(IntegerPool.get(i)).getClass().getName();
                                        if (oLog.isDebugEnabled())
                                        {
                                            oLog.debug("[executeStoredProc] Binding Output Param " + nParam + " as " + sTypeName);
                                        }

                                        // Exact class names are compared, so a subclass such as
                                        // one derived from Timestamp falls through to Types.OTHER.
                                        if (sTypeName.equals("java.lang.String"))
                                        {
                                            nType = Types.VARCHAR;
                                        }
                                        else if (sTypeName.equals("java.lang.Integer"))
                                        {
                                            nType = Types.INTEGER;
                                        }
                                        else if (sTypeName.equals("java.sql.Timestamp"))
                                        {
                                            nType = Types.TIMESTAMP;
                                        }
                                        else
                                        {
                                            nType = Types.OTHER;
                                        }

                                        csStmt.registerOutParameter(nParam, nType);
                                        nParam++;
                                    }
                                }

                                if (hshInputs != null)
                                {
                                    size = hshInputs.size();
                                    for (int i=0; i<size; i++)
                                    {
                                        // Inputs are looked up by the same zero-based keys and
                                        // bound after the outputs, in key order.
                                        Object objTemp = hshInputs.get(IntegerPool.get(i));
                                        String sTypeName = objTemp.getClass().getName();

                                        if (oLog.isDebugEnabled())
                                        {
                                            oLog.debug("[executeStoredProc] Binding Input Param " + nParam + " as " + sTypeName);
                                        }

                                        if (sTypeName.equals("java.lang.String"))
                                        {
                                            csStmt.setString(nParam, (String) objTemp);
                                        }
                                        else if (sTypeName.equals("java.lang.Integer"))
                                        {
                                            csStmt.setInt(nParam, ((Integer) objTemp).intValue());
                                        }
                                        else if (sTypeName.equals("java.sql.Timestamp"))
                                        {
                                            csStmt.setTimestamp(nParam, (Timestamp) objTemp);
                                        }
                                        else
                                        {
                                            // Values of any other class are bound with setObject,
                                            // which leaves the type mapping to the driver.
                                            csStmt.setObject(nParam, objTemp);
                                        }
                                        nParam++;
                                    }
                                }
                                csStmt.execute();

                                // Stays null when there is no output map, matching the documented
                                // null return.
                                Hashtable hshReturn = null;
                                if (hshOutObjs != null)
                                {
                                    size = hshOutObjs.size();
                                    hshReturn = new Hashtable();

                                    // Key i is read from position i+1, which lines up with the
                                    // outputs because they were registered first; for example, key
                                    // 0 is read from position 1.
                                    for (int i=0; i<size; i++)
                                    {
                                        String sTypeName = hshOutObjs.get(IntegerPool.get(i)).getClass().getName();
                                        if (sTypeName.equals("java.lang.String"))
                                        {
                                            hshReturn.put(IntegerPool.get(i), csStmt.getString(i+1));
                                        }
                                        else if (sTypeName.equals("java.lang.Integer"))
                                        {
                                            // The int result is boxed through IntegerPool, so the
                                            // returned map keeps Integer values like the input
                                            // sample.
                                            hshReturn.put(IntegerPool.get(i), IntegerPool.get(csStmt.getInt(i+1)));
                                        }
                                        else if (sTypeName.equals("java.sql.Timestamp"))
                                        {
                                            hshReturn.put(IntegerPool.get(i), csStmt.getTimestamp(i+1));
                                        }
                                        else
                                        {
                                            hshReturn.put(IntegerPool.get(i), csStmt.getObject(i+1));
                                        }
                                    }
                                }

                                return hshReturn;
                            }
                            finally
                            {
                                // The statement closes in this inner finally, before the outer
                                // finally returns the connection.
                                csStmt.close();
                            }
                        }
                        finally
                        {
                            // A connection passed in by the caller stays open and in the caller's
                            // hands; only connections taken from the store are returned here.
                            if (aConnection != null)
                            {
                                // caller provided connection -- we'll let the caller return it.
                            }
                            else
                            {
                                mConnectionStore.returnConnection(connection, aDBName);
                            }
                        }
                    }
                    catch (SQLException ex)
                    {
                        // The SQLException is translated first, so the translated type, not the
                        // raw SQL error, decides whether the call is retried.
                        DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex,
                                                                                                     30,
                                                                                                     "Problem encountered executing a stored procedure",
                                                                                                     aDBName,
                                                                                                     sSQLRequest,
                                                                                                     null);
                        if (dbEx instanceof ConnectionException)
                        {
                            // retry if not inside a transaction and we have indicated that we wish to retry when a failure occurs
                            if (!getConnectionStore().isInTransaction() && ConnectionManager.isFailoverEnabledForDB(aDBName))
                            {
                                if (oLog.isInfoEnabled())
                                {
                                    oLog.info("Connection problem encountered executing a stored procedure on database " + aDBName + "; retrying operation");
                                }
                                continue;
                            }
                        }
                        // Thrown when the translated error is not a connection error, or when a
                        // transaction is open or failover is disabled for the database.
                        throw dbEx;
                    }
                    catch (ConnectionException ex)
                    {
                        // retry if not inside a transaction and we have indicated that we wish to retry when a failure occurs
                        if (!getConnectionStore().isInTransaction() && ConnectionManager.isFailoverEnabledForDB(ex.getDBName()))
                        {
                            if (oLog.isInfoEnabled())
                            {
                                oLog.info("Connection problem encountered executing a stored procedure on database " + ex.getDBName() + "; retrying operation");
                            }
                            // Retries the whole call, including building the SQL and binding the
                            // parameters again.
                            continue;
                        }
                        // Inside a transaction, or without failover, a connection failure goes
                        // straight to the caller.
                        throw ex;
                    }
                }
            }

            // Reached only when the procedure is not defined on the database, because the defined
            // case always returns or throws inside the loop.
            if (oLog.isWarnEnabled())
            {
                oLog.warn(StringUtils.concat(0,
                                             "Stored procedure ",
                                             aStoredProcedure,
                                             " is not defined on database ",
                                             aDBName));
            }

            // The detail text is the procedure name and the database name separated by a tab.
            throw new NotSupportedException(0,
                                            "Database-MissingStoredProcedure",
                                            StringUtils.concat(0, aStoredProcedure, "\t", aDBName));
        }

        // Reached when the database does not support stored procedures at all.
        if (oLog.isWarnEnabled())
        {
            oLog.warn(StringUtils.concat(0,
                                         "Stored procedures are not supported on database ",
                                         aDBName));
        }

        throw new NotSupportedException(0,
                                        "Database-StoredProceduresNotSupported",
                                        aDBName);
    }

    /**
     *  Dereferences a "source" reference into an object, starting from
     *  the thread page or the current execution context.
     *
     * @param aRef reference (e.g. ".T1" or "ClipboardProperty")
     * @return the referred to object or null if it is not found
     */
    public ClipboardProperty getRDBProperty(String aRef)
    {
        // With no execution context, the reference is looked up on the thread page, and
        // getIfPresent gives null when the property is absent; otherwise the context resolves the
        // reference.
        Executable tools = mThread.retrieveContext();
        ClipboardProperty property = null;
        if (tools == null)
        {
            property = mThread.getThreadPage().getIfPresent(aRef);
        }
        else
        {
            property = tools.getProperty(aRef);
        }
        return property;
    }

    /**
     * A DateFormat which uses the default database date format and
     * time zone.
     *
     * @return a date format corresponding to the thread's database format
     */
    DateFormat getDateFormat()
    {
        // without a thread, fall back to the default format in the default time zone
        if (mThread == null)
        {
            // A new formatter is built on each call, because SimpleDateFormat keeps mutable state
            // and is not safe to share between threads. The pattern gives the date digits, a
            // literal T, the time, a literal dot, milliseconds and the zone name.
            DateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS z");
            formatter.setTimeZone(oDefaultTimeZone);
            return formatter;
        }
        // The requestor must be a PRRequestorImpl, or the cast throws ClassCastException.
        PRRequestorImpl requestor = (PRRequestorImpl)mThread.getRequestor();
        return requestor.getDBDateFormat();
    }



    /**
     * Walks the chain of SQL warnings and logs each one under a running count. An entry with error
     * code 0 and an empty, non-null SQL state is logged at info as a plain message, and any other
     * entry is logged at warn. The count is shared by both kinds, so the header appears only
     * before the first entry logged. For example, an informational entry followed by a real
     * warning gives the "message(s)" header, then Message #1 at info and Message #2 at warn, with
     * no "warning(s)" header. Entries skipped because their log level is off are not counted.
     */
    static void reportWarnings(LogHelper aLogger,
                               SQLWarning  aWarning,
                               String      aAction)
    {
        int warningCount = 0;

        while (aWarning != null)
        {
            // if the SQL state is empty and the error code is zero, then this is
            // not a warning: it just contains some additional information
            if ((aWarning.getErrorCode() == 0) &&
                (aWarning.getSQLState() != null) &&
                (aWarning.getSQLState().length() == 0))
            {
                if (aLogger.isInfoEnabled())
                {
                    if (warningCount == 0)
                    {
                         aLogger.info(StringUtils.concat(0,
                                                         "Received the following message(s) when ",
                                                         aAction,
                                                         ":"));
                    }

                    warningCount++;
                    aLogger.info(StringUtils.concat(0,
                                                    "Message #",
                                                    String.valueOf(warningCount),
                                                    ": ",
                                                    aWarning.getMessage()),
                                 aWarning);
                }
            }
            else
            {
                if (aLogger.isWarnEnabled())
                {
                    if (warningCount == 0)
                    {
                         aLogger.warn(StringUtils.concat(0,
                                                         "Received the following warning(s) when ",
                                                         aAction,
                                                         ":"));
                    }

                    warningCount++;
                    aLogger.warn(StringUtils.concat(0,
                                                    "Message #",
                                                    String.valueOf(warningCount),
                                                    ": ",
                                                    aWarning.getMessage()),
                                 aWarning);
                }
            }

            // get the next warning; an Error raised while fetching it is treated as the end of the list
            try
            {
                // An Error raised while moving to the next warning ends the walk instead of
                // propagating, so a failing driver call cannot break the logging of the warnings
                // already read.
                aWarning = aWarning.getNextWarning();
            }
            catch (java.lang.Error ex)
            {
                aWarning = null;
            }
        }
    }

    /**
     * List rule resolution for all possible circumstances of a rule
     * @param aListSpec a list of instances of rule of a given type
     * @param aRuleSetList the rulesets to resolve against, or null to use the requestor's rulesets
     * @param aResultMap a map of rule classes as keys and a list of resolved
     *                   circumstanced rules as values
     * @return the date produced while packaging the resolution results
     * @throws DatabaseException if an error occurs executing
     * the query
     */
    public Date listRuleResolutionForAllCircumstances(
        BasicListSpecification aListSpec,
        RulesetList aRuleSetList,
        Map aResultMap)
        throws DatabaseException
    {
        // The reporter is pushed before any work and popped in the outer finally, so it is removed
        // even when the listing or the resolution throws.
        Reporter reporter =
            mReporterStack.push(
                StringUtils.concat(0,
                                   "list Rule Resolution for all circumstances on class ",
                                   aListSpec.getInstanceClass().getName()
                    )
                );
        try
        {
            // The caller's argument is replaced only when null; a supplied list is used as given.
            if (aRuleSetList == null)
            { // if we don't have rulesets list, use the user level's rulesets list.
                aRuleSetList = ((PRRequestorImpl)mThread.getRequestor()).
                    getAuthorization().getRuleSets();
            }

            // The listing is limited to the instance identity, the resolution fields, the end date
            // and the circumstance properties.
            aListSpec.setOutputProperties(
                new String[]{                
                    "pxInsName",
                    "pxObjClass",
                    "pzInsKey",
                    //resolution properties
                    "pyRuleStarts",
                    "pyRuleSet",
                    "pyRuleSetVersion",
                    "pyClassName",
                    "pyRuleAvailable",
                    // the end date and circumstance information 
                    "pyRuleEnds",
                    "pyCircumstanceProp",
                    "pyCircumstanceVal",
                    "pyCircumstanceDateProp",
                    "pyCircumstanceDate"
                }
                );
    // iterator-based packager for old rule resolution
    ResultIteratorResultPackager packager =
            aListSpec.getResultIteratorPackager();

        try
        {
            // The listing fills the packager, and its iterator is then handed to the old-rule
            // resolver, which fills aResultMap and produces the returned date.
            list(aListSpec, packager);
            ResultPageIterator resultIter = packager.getResultIter();
            // results are consumed through the iterator rather than as a page list
            return OldRuleResolver.packageOldRuleResolutionResults(aResultMap,
                                                     aListSpec,
                                                     aRuleSetList,
                                                     resultIter,
                                                     this);

        }
        finally
        {
            // The packager is closed only after the resolver has consumed the iterator, so the
            // results stay readable during packaging, and it is closed even if resolution fails.
            packager.close();
        }
    }
    finally
    {
        // Pops the same reporter that was pushed at entry, keeping the stack balanced.
        mReporterStack.pop(reporter);
    }
}

/**
 * Looks up the table by name through the shared table map, passing the static connection manager
 * and this instance's thread, inside a push and pop of the reporter stack.
 */
public DatabaseTable findTable(String aTableName) throws DatabaseException {
  Reporter reporter = mReporterStack.push(StringUtils.concat(0,
      "find table with name ", aTableName));
  try {
    return TableInformationMap.getDBTableMap().getDBForTable(aTableName,
        gConnectionManager, mThread);

  }
  finally {
    // The pop sits in finally so a failed lookup still leaves the reporter stack as it was found.
    mReporterStack.pop(reporter);
  }
}


}
