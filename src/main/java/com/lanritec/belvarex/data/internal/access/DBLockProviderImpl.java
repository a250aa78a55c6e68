/*
 * Keeps distributed locks as rows of the table behind the "System-Locks" class, one row per lock,
 * and inserts, updates, reads and deletes those rows for the lock framework. The first instance
 * built with a non-null database resolves the table, database name, system name and node, and
 * builds every SQL string into static fields shared by all later instances; each string gains a
 * pzTenantId predicate when that column is mapped. Single-lock writes borrow a connection from the
 * database's connection store and return it in a finally block. findExistingLockInstance,
 * unlockForRequestor and releaseSystemLocks instead run TransactionActionAdapter callbacks under
 * DataStoreManager, which supplies the connection. The inner LockInformation carries one row's
 * values and UpdateSQL binds the row update, while three whole-table methods use a JDBC connection
 * manager obtained from DataProviderBridge.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.PropertyReferencePoolImpl;
import com.lanritec.belvarex.data.internal.lock.LockUtils;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStoreManager;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.ResourceSet;
import com.lanritec.belvarex.data.internal.store.TransactionActionAdapter;
import com.lanritec.belvarex.data.internal.store.TransactionAttribute;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.context.ILockInformation;
import com.lanritec.belvarex.pub.context.ILockProvider;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.IntegrityConstraintViolationException;
import com.lanritec.belvarex.pub.database.LockFailureException;
import com.lanritec.belvarex.pub.database.LockGoneException;
import com.lanritec.belvarex.pub.database.LockStolenException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The implementation of the class responsible for maintaining distributed
 * locks in the database.
 */
public class DBLockProviderImpl implements ILockProvider
{
    /** keep the version. */
    private static final String VERSION = ModuleVersion.register("$Id: DBLockProviderImpl.java 207395 2016-08-08 21:50:33Z builduser $");

    /** keep the log. */
    private static final LogHelper oLog = new LogHelper(DBLockProviderImpl.class);

    /** SQL Statement prototype to insert lock row. */
    private static String mInsertStatement;

    /** SQL Statement prototype to release a particular lock row. */
    private static String mDeleteStatementSpecificLock;

    /** SQL Statement prototype to release a particular lock. */
    private static String mDeleteStatementOneLock;

    /** SQL Statement prototype to release all locks owned by an operator. */
    private static String mDeleteStatementForOperatorId;

    /** SQL Statement prototype to release all locks for a Requestor. */
    private static String mDeleteStatementAllForRequestor;

    /** SQL Statement prototype to release a system locks for a particular
     * system instance. */
    private static String mDeleteStatementForSystem;

    /** SQL Statement prototype to view lock rows. */
    private static String mSelectStatement;

    /** SQL Statement prototype to select all lock rows for a Requestor. */
    private static String mSelectStatementAllForRequestor;

    /** SQL Statement prototype to select a lock row for a particular Requestor
     * id. */
    private static String mSelectStatementForRequestor;

    /** keep the execution thread. */
    private PRThread mThread;

    /** database accessor used for all lock operations. */
    private DatabaseImpl mDB;

    /** which database the table resides in. */
    private static String mDBName;

    /** table name. */
    private static String mTableName;

    /** system name. */
    private static String mSystemName;

    /** system node. */
    private static String mSystemNode;

    /** tenant id */
    private String mTenantId;

    /** True if this system is configured so as to support the multi-tenant solution.
     * Used in building the prepared statements */
    private boolean mIsMultiTenantEnv;

    /**
     * Constructor.
     * @param database db accessor
     * @throws DatabaseException database exception
     */
    public DBLockProviderImpl(Database database) throws DatabaseException
    {
        // Only a non-null database sets up the instance. Every lock operation below dereferences
        // mDB, so a provider built with null is usable only for the factory methods that create
        // LockInformation objects.
        if (database != null)
        {
            // The same argument is cast to both EngineDatabase and DatabaseImpl, so the Database
            // passed in must implement both types; any other implementation fails here with a
            // ClassCastException before any state is kept.
            mThread = ((EngineDatabase) database).getThread();
            mDB = (DatabaseImpl) database;

            // mDB must be assigned first because isMultiTenantSystem queries it and getTenantId
            // reads the requestor through mDB's thread. When the table maps pzTenantId, the
            // current requestor's tenant hash is captured once in mTenantId; otherwise mTenantId
            // is the empty string.
            mIsMultiTenantEnv = isMultiTenantSystem(mDB);
            mTenantId = mIsMultiTenantEnv ? getTenantId() : "";
            // The static SQL and table data are filled only while both the database name and the
            // table name are still blank, so the first instance to get here decides them. Later
            // instances reuse that SQL text, including its tenant predicate choice, even if their
            // own mIsMultiTenantEnv differs.
            if (StringUtils.isBlank(mDBName) && StringUtils.isBlank(mTableName))
            {
                // Runs after mThread, mDB and mIsMultiTenantEnv are set, because
                // populateLocksTableData reads the system name through mThread, the host name
                // through mDB and the tenant flag when building every statement.
                populateLocksTableData();
            }
        }
    }

    /**
     * collect all the data about the locks table.
     * @exception ConfigurationException configuration exception
     * @exception DatabaseException database exception
     */
    @SuppressWarnings("boxing")
    private void populateLocksTableData() throws ConfigurationException, DatabaseException
    {
        // A null class definition means the lock class cannot be resolved at all, so construction
        // stops with a ConfigurationException instead of building SQL against an unknown table.
        EngineClassDefinition.I instanceClass =  DataProviderBridge.get().getClass("System-Locks");
        if (instanceClass == null)
        {
            // a configuration problem
            throw new ConfigurationException("unable to access database for Class: " + "System-Locks");
        }

        // The storage is resolved through mDB; its database name becomes the key every method uses
        // with the connection store and the transaction manager, and the fully qualified table
        // name is spliced into each statement.
        DatabaseTable lockStorage = instanceClass.getDBStorage(mDB);
        mDBName = lockStorage.getDBName();
        mTableName = lockStorage.getFullyQualifiedTableName();

        // The system name comes from the pxProcess.pxSystemName property of mThread and the node
        // from the database host name. Both are written into every inserted and updated row, and
        // releaseSystemLocks uses the pair to pick this node's own rows.
        PropertyReference.I ref = PropertyReferencePoolImpl.get("pxProcess.pxSystemName");
        mSystemName = ref.get(mThread).getStringValue();
        mSystemNode = mDB.getHostName();

        // The insert has 15 markers, 16 with the tenant column; pxObjClass and pyLabel are
        // literals and take no parameter. Counting columns, marker 15 fills pzInsKey, and
        // fillInsertStatementForLock binds the lock handle there, which is why the other
        // statements look a lock up by pzInsKey using its name.
        mInsertStatement = "insert into " + mTableName
                + " ( pxCreateDateTime, pxCreateOpName, pxCreateOperator, " +
                "pxCreateSystemID, pxExpireDateTime, pxLockHandle, pxObjClass, pxOwnerId, " +
                "pxSystemName, pxSystemNode, pxUpdateDateTime, pxUpdateOpName, " +
                "pxUpdateOperator, pxUpdateSystemID, pxUserHost, pyLabel, pzInsKey" + (mIsMultiTenantEnv ? ", pzTenantId" : "") +  ") values " +
                "(?, ?, ?, ?, ?, ?, 'System-Locks', ?, ?, ?, ?, ?, ?, ?, ?, '', ?" + (mIsMultiTenantEnv ? ", ? " : "") +")";

        // Deletes a row only when both the key and the owning requestor match; releaseLock tries
        // it first, so the common case of a requestor releasing its own lock takes a single
        // statement.
        mDeleteStatementSpecificLock = "delete from " + mTableName +" where pzInsKey = ? and pxOwnerId = ?" + (mIsMultiTenantEnv ? " and pzTenantId = ?" : "");

        // Deletes by key alone, whatever the owner; releaseLock uses it only after it has read who
        // owns the row.
        mDeleteStatementOneLock = "delete from " + mTableName +" where pzInsKey = ?" + (mIsMultiTenantEnv ? " and pzTenantId = ?" : "");

        // Matches pxUpdateOperator, the operator who last wrote the row, not the creator column,
        // so unlockAllForOperator removes rows most recently written by that operator.
        mDeleteStatementForOperatorId = "delete from " + mTableName +" where pxUpdateOperator = ?" + (mIsMultiTenantEnv ? " and pzTenantId = ?" : "");

        // Removes every row owned by one requestor id, scoped to a tenant when multi-tenant;
        // unlockForRequestor runs it inside a transaction.
        mDeleteStatementAllForRequestor = "delete from " + mTableName +" where pxOwnerId = ?" + (mIsMultiTenantEnv ? " and pzTenantId = ?" : "");

        // database type 4 uses SYSDATE, all others CURRENT_TIMESTAMP
        mDeleteStatementForSystem = "delete from " + mTableName + " where pxSystemName = ? and pxSystemNode = ? and " +
        "pxExpireDateTime"
                + " < " + ((mDB.getDBInfo(mDBName).getDatabaseType() == 4)
        ? "SYSDATE"
                : "CURRENT_TIMESTAMP") + (mIsMultiTenantEnv ? " and pzTenantId = ?" : "");

        // Each column is given a quoted alias so the result set label keeps the exact mixed case
        // that getString looks up, whatever case the database uses for unquoted identifiers. Both
        // findExistingLockInstance and releaseLock read rows through this statement.
        mSelectStatement = "select pxOwnerId as \"pxOwnerId\", pxUpdateOperator as \"pxUpdateOperator\", pxUpdateOpName as \"pxUpdateOpName\", " +
        "pxExpireDateTime as \"pxExpireDateTime\", pxUpdateDateTime as \"pxUpdateDateTime\", " +
                "pxLockHandle as \"pxLockHandle\", pxCreateDateTime as \"pxCreateDateTime\", pxUserHost as \"pxUserHost\"" +
                " from " + mTableName
                + " where pzInsKey = ?" + (mIsMultiTenantEnv ? " and pzTenantId = ?" : "");

        // Selects by owner rather than by key and returns the creator columns and node;
        // getRequestorLockInformation reads these labels.
        mSelectStatementForRequestor = "select pxOwnerId as \"pxOwnerId\", pxCreateOperator as \"pxCreateOperator\", pxCreateOpName as \"pxCreateOpName\", " +
        "pxExpireDateTime as \"pxExpireDateTime\", pxUpdateDateTime as \"pxUpdateDateTime\", " +
                "pxLockHandle as \"pxLockHandle\", pxCreateDateTime as \"pxCreateDateTime\", pxSystemNode as \"pxSystemNode\"" +
                " from " + mTableName
                + " where pxOwnerID = ?" + (mIsMultiTenantEnv ? " and pzTenantId = ?" : "");

        // Only the key and handle are needed because expireRequestorLocks re-reads each lock by
        // handle before updating it.
        mSelectStatementAllForRequestor = "select pzInsKey as \"pzInsKey\" , pxLockhandle as \"pxLockHandle\" from " + mTableName
                + " where pxOwnerID = ?" + (mIsMultiTenantEnv ? " and pzTenantId = ?" : "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ILockInformation attemptLock(final ILockInformation aLockInfo)
    throws LockFailureException
    {
        // The connection is borrowed from the connection store under mDBName and handed back by
        // the outer finally block on every path, including when a step before it failed and the
        // variable is still null.
        DatabaseConnectionImpl connection = null;
        try
        {
            connection = (DatabaseConnectionImpl) mDB.getConnectionStore().getConnection(mDBName);
            // write the lock row
            DatabasePreparedStatement stmt = null;
            try
            {
                // Preparing and binding each turn an SQLException into a DatabaseException; a
                // connection-type one reaches the ConnectionException catch below and any other
                // reaches the general catch, which wraps it as LockFailureException.
                stmt = getInsertPreparedStmt(connection);

                fillInsertStatementForLock(aLockInfo, connection, stmt);

                // Only the execution sits inside this SQLException handler, so a failed insert
                // goes to handleSqlException while preparation and binding errors were already
                // converted above.
                try
                {
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Requestor " + aLockInfo.getRequestorID() + " running following SQL to add lock \"" + aLockInfo.getLockHandle() + "\": " + mInsertStatement);
                    }
                    // Add the new lock row
                    int rowsUpdated = executeUpdate(stmt);
                    // The count is checked because the insert has no WHERE clause and must add
                    // exactly one row; zero is reported with the SQL and bound values and ends up
                    // wrapped as LockFailureException by the general catch.
                    if ( rowsUpdated <= 0 )
                    {
                        // this should never happen
                        throw new DatabaseException(new Throwable(), 30,
                            "Problem executing lock insert - statement inserted zero rows.", stmt.getPreparedStatementSQL(), stmt.getInserts());
                    }

                    // The caller's own object is returned unchanged; a non-null result is how
                    // success is signalled, and the row's pzInsKey now holds its lock handle.
                    return aLockInfo;
                }
                catch (SQLException e)
                {
                    // handleSqlException throws only for connection failures. Any other
                    // SQLException returns normally here, control skips past the catches and the
                    // method ends with the null return, so callers get null rather than an
                    // exception.
                    handleSqlException(connection, stmt, e);
                }
            }
            finally
            {
                // A close failure in this inner finally throws a new DatabaseException, which
                // replaces both a pending return and a pending exception from the try and is then
                // routed through the outer catch clauses.
                try
                {
                    if ( stmt != null )
                    {
                        stmt.close();
                    }
                }
                catch (SQLException e)
                {
                    String errorMsg = "Problem closing lock statement";
                    // The string array lists the insert's bound values in marker order 1 to 15 for
                    // diagnostics; the tenant value is not included, and each toString call on a
                    // time needs that time to be non-null.
                    DatabaseException ex = ExceptionInformation.createExceptionDueToDBFailure(e, 30, errorMsg, connection.getDBName(),
                            mInsertStatement, new String[] { aLockInfo.getCreateTime().toString(),
                                                             aLockInfo.getOperatorName(),
                                                             aLockInfo.getOperatorID(),
                                                             mSystemName, aLockInfo.getExpireTime().toString(),
                                                             aLockInfo.getLockHandle(),
                                                             aLockInfo.getRequestorID(),
                                                             mSystemName,
                                                             mSystemNode,
                                                             aLockInfo.getUpdateTime().toString(),
                                                             aLockInfo.getOperatorName(),
                                                             aLockInfo.getOperatorID(),
                                                             mSystemName,
                                                             aLockInfo.getUserHost(),
                                                             aLockInfo.getLockHandle()});
                    oLog.error(errorMsg, ex);
                    throw ex;
                }

            }
        }
        catch (ConnectionException ex)
        {
            // handleConnectionException throws in each of its branches, so a connection failure
            // leaves this method as LockFailureException and never reaches the null return.
            handleConnectionException(aLockInfo.getLockHandle(), ex);
        }
        catch (Exception ex)
        {
            // some other exception
            throw new LockFailureException(ex, "exception occured while attempting lock");
        }
        finally
        {
            mDB.getConnectionStore().returnConnection(connection, mDBName);
        }
        // Reached only when the insert raised an SQLException that handleSqlException did not
        // classify as a connection failure.
        return null;
    }

    /**
     * handle database exceptions.
     * @param connection connection to the connection store
     * @param stmt statement
     * @param e SQL exception
     * @throws DatabaseException database exception
     */
    private void handleSqlException(DataStoreConnection connection,
            DatabasePreparedStatement stmt, SQLException e)
            throws DatabaseException
    {
        // Both checks must hold: the SQLException has an SQLState and that state marks a lost
        // connection. Such failures become a DatabaseException with error code 30, the statement
        // text and its binds; all other SQLExceptions return normally for attemptLock to treat as
        // a failed lock.
        if (ExceptionInformation.exceptionHasSQLState(e) && ExceptionInformation.isConnectionException(e))
        {
            DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(e, 30,
                "Problem executing lock insert", connection.getDBName(), stmt.getPreparedStatementSQL(), stmt.getInserts());
            oLog.error("Problem executing lock insert", dbEx);
            throw dbEx;
        }
    }

    /**
     * prepared statement.
     * @param aLockInfo lock information
     * @param connection connection to the data store
     * @param stmt Prepared Statement
     * @throws DatabaseException database exception
     */
    private void fillInsertStatementForLock(final ILockInformation aLockInfo, DataStoreConnection connection, DatabasePreparedStatement stmt )
    throws DatabaseException
    {
        try
        {
            // Marker order follows the insert's column list. The system name is bound three times
            // (create system id, system name, update system id), the operator name and id as both
            // creator and updater, and the lock handle twice, as pxLockHandle and as pzInsKey.
            stmt.setTimestamp(1, new Timestamp(aLockInfo.getCreateTime().getTime()));
            stmt.setString(2, aLockInfo.getOperatorName());
            stmt.setString(3, aLockInfo.getOperatorID());
            stmt.setString(4, mSystemName);
            // The timestamp helpers build a new Timestamp from the stored Date, so a lock info
            // without an expire or update time fails here with a NullPointerException rather than
            // an SQLException, and attemptLock's general catch wraps it.
            stmt.setTimestamp(5, aLockInfo.getExpireTimeAsTimestamp());
            stmt.setString(6, aLockInfo.getLockHandle());
            stmt.setString(7, aLockInfo.getRequestorID());
            stmt.setString(8, mSystemName);
            stmt.setString(9, mSystemNode);
            stmt.setTimestamp(10, aLockInfo.getUpdateTimeAsTimestamp());
            stmt.setString(11, aLockInfo.getOperatorName());
            stmt.setString(12, aLockInfo.getOperatorID());
            stmt.setString(13, mSystemName);
            stmt.setString(14, aLockInfo.getUserHost());
            stmt.setString(15, aLockInfo.getLockHandle());
            if (mIsMultiTenantEnv)
            {
                // The tenant is taken from the lock info itself, whereas every other statement in
                // this class binds the current requestor's tenant hash through getTenantId.
                stmt.setString(16, aLockInfo.getTenantID());
            }
        }
        catch (SQLException e)
        {
            String errorMsg = "Problem binding SQL parameters for lock insert";
            // The error carries the intended bind values as strings in marker order so the failing
            // row can be reconstructed from the log.
            DatabaseException ex = ExceptionInformation.createExceptionDueToDBFailure(e, 30, errorMsg, connection.getDBName(),
                    mInsertStatement, new String[] { aLockInfo.getCreateTime().toString(),
                                                     aLockInfo.getOperatorName(),
                                                     aLockInfo.getOperatorID(),
                                                     mSystemName, aLockInfo.getExpireTime().toString(),
                                                     aLockInfo.getLockHandle(),
                                                     aLockInfo.getRequestorID(),
                                                     mSystemName,
                                                     mSystemNode,
                                                     aLockInfo.getUpdateTime().toString(),
                                                     aLockInfo.getOperatorName(),
                                                     aLockInfo.getOperatorID(),
                                                     mSystemName,
                                                     aLockInfo.getUserHost(),
                                                     aLockInfo.getLockHandle()});
            oLog.error(errorMsg, ex);
            throw ex;
        }
    }

    /**
     * get prepared statement.
     * @return prepared statement
     * @param connection connection
     * @throws DatabaseException database excetion
     */
    private DatabasePreparedStatement getInsertPreparedStmt(DataStoreConnection connection) throws DatabaseException
    {
        DatabasePreparedStatement stmt = null;
        try
        {
            // Every statement in this class is prepared with the class name, a statement-kind
            // constant and the table name alongside its SQL text.
            stmt = connection.prepareStatement(mInsertStatement, "System-Locks", DatabasePreparedStatementImpl.sSQLInsert, mTableName);
        }
        catch (SQLException e)
        {
            String errorMsg = "Problem trying to prepare SQL for lock insert \"" + mInsertStatement + "\"";
            // An empty value array is passed because nothing has been bound yet when preparation
            // fails.
            DatabaseException ex = ExceptionInformation.createExceptionDueToDBFailure(e, 30, errorMsg, connection.getDBName(),
                    mInsertStatement, new String[0]);
            oLog.error(errorMsg, ex);
            throw ex;
        }
        return stmt;
    }

    /**
     * handle connection exception.
     * @param aLockName name of the lock
     * @param ex exception
     * @throws LockFailureException locking failed Exception
     */
    private void handleConnectionException(String aLockName, ConnectionException ex) throws LockFailureException
    {
        // Inside an open connection-store transaction the failure is reported as a transaction
        // problem; outside one it is logged at info level first. Both branches throw
        // LockFailureException, so any retry the log message mentions has to be done by the
        // caller.
        if( (mDB != null) && (mDB.getConnectionStore().isInTransaction()))
        {
            throw new LockFailureException(ex, "thread is running in transaction");
        }
        if (oLog.isInfoEnabled())
        {
            oLog.info("Encountered connection problem when locking \"" + aLockName + "\"; retrying operation", ex);
        }

        // failover is not handled here
        throw new LockFailureException(ex, "do not handle failover");
    }

    /**  {@inheritDoc} */
    @Override
    public ILockInformation findExistingLockInstance(final String aLockName)
    throws LockFailureException
    {
        // Stays null when no row exists for the name; the transaction call below replaces it with
        // whatever action() returned.
        ILockInformation result = null;

        // The local class only carries the lock name into the anonymous adapter, whose action()
        // takes no arguments.
        final class ParamsClass {
            String lockName;

            ParamsClass(String aLockName) {
                this.lockName = aLockName;
            }
        }

        ParamsClass paramsClass = new ParamsClass(aLockName);

        // action() runs under DataStoreManager.readInTransaction, and getTransaction() inside it
        // supplies the primary connection for mDBName. This path therefore never borrows from or
        // returns to the connection store itself.
        TransactionActionAdapter<ILockInformation> retryOperation = new TransactionActionAdapter<ILockInformation>() {
            @Override
            public ILockInformation action() throws DatabaseException {
                return getLockInformationFromDatabase(paramsClass.lockName);
            }

            private ILockInformation getLockInformationFromDatabase(String aLockName)
                                                            throws LockFailureException, DatabaseException
            {
                ILockInformation lockInformation = null;
                try
                {
                    // The connection belongs to the surrounding transaction, so only the statement
                    // and result set are closed below; the connection is left open.
                    DataStoreConnection connection = getTransaction().getPrimaryConnection(mDBName);
                    DatabasePreparedStatement stmt = getSelectPreparedStatement(connection, mSelectStatement);

                    // The empty initial value is replaced by fillSelectStatementForLock, which
                    // returns the lock name, so log messages and error binds show the name that
                    // was bound as pzInsKey.
                    String insKey = "";
                    insKey = fillSelectStatementForLock(aLockName, connection, mSelectStatement, stmt, insKey);

                    DatabaseResultSet result = null;

                    try
                    {
                        if (oLog.isDebugEnabled())
                        {
                            oLog.debug("Requestor " + mDB.getThread().getRequestor().getId() + " running following SQL to check for lock \"" + insKey + "\": " + mSelectStatement);
                        }
                        try
                        {
                            // The null passed in is only a placeholder; the helper assigns the
                            // executed query's result set and returns it.
                            result = getResultSetForLockInstance(connection, mSelectStatement, stmt, insKey, result);
                            lockInformation = getLockInformationFromResultSet(aLockName, connection, mSelectStatement, insKey, result);
                        }
                        catch (DatabaseException dbEx)
                        {
                            // handleDatabaseException always throws, so this catch rethrows, first
                            // tagging non-connection failures with the lock database name.
                            handleDatabaseException(dbEx);
                        }
                    }

                     finally
                    {
                        try
                        {
                            // The result set is closed before its statement. A close failure
                            // throws a new DatabaseException from this finally, which replaces a
                            // pending return value or exception from the try.
                            if (result != null)
                            {
                                result.close();
                                result = null;
                            }
                            if ( stmt != null )
                            {
                                stmt.close();
                                stmt = null;
                            }
                        }
                        catch (SQLException e)
                        {
                            String errorMsg = "Problem closing lock check";
                            DatabaseException ex = ExceptionInformation.createExceptionDueToDBFailure(e, 30, errorMsg, connection.getDBName(),
                                    mSelectStatement, new String[] { insKey});
                            oLog.error(errorMsg, ex);
                            throw ex;
                        }
                    }
                }
                catch (DatabaseException dbEx) {
                    // Outer failures, including the close error raised above, are rethrown through
                    // the same helper; anything that is not a DatabaseException is wrapped as
                    // LockFailureException.
                    handleDatabaseException(dbEx);
                }
                 catch (Exception ex)
                {
                    throw new LockFailureException(ex, "exception occurred while finding existing lock for " + aLockName);
                }
                // Null when the query found no row for the name.
                return lockInformation;
            }
        };

        try {
            // AUTO_OR_JOIN is passed with a resource set holding only the lock database; a
            // DatabaseException out of the transaction is wrapped as LockFailureException naming
            // the lock.
            result = new DataStoreManager(mDB).readInTransaction(TransactionAttribute.AUTO_OR_JOIN, retryOperation, new ResourceSet().add(mDBName), false);
        }
        catch (DatabaseException e) {
            throw new LockFailureException(e, "Exception occurred while retrieving existing lock " + aLockName);
        }

        return result;
    }



    /**
     * rethrow a database exception; anything but a connection exception is
     * tagged with the lock database name first.
     * @param aDbEx exception to rethrow
     * @throws ConnectionException connection exception
     * @throws DatabaseException database exception
     */
    private void handleDatabaseException(DatabaseException aDbEx)
                    throws ConnectionException, DatabaseException
    {
        // Both branches throw. A ConnectionException is rethrown untouched, and any other
        // DatabaseException first has its database name set to the lock database so the report
        // points at the right store.
        if (aDbEx instanceof ConnectionException)
        {
            ConnectionException connectionEx = (ConnectionException) aDbEx;

            throw connectionEx;
        }
        else
        {
            aDbEx.setDBName(mDBName);
            throw aDbEx;
        }
    }

    /**
     * compute lock information from result set.
     * @param aLockName name of the lock
     * @param aConnection connection to the data store
     * @param aSqlStatement sql Statement
     * @param aInsKey ins key
     * @param aResult result set
     * @return information about the lock
     * @exception DatabaseException database exception
     */
    @SuppressWarnings("boxing")
    private ILockInformation getLockInformationFromResultSet(final String aLockName,
            DataStoreConnection aConnection, String aSqlStatement, final String aInsKey,
            DatabaseResultSet aResult) throws DatabaseException
    {
        // Only the first row is read, since the key select is meant to match one lock. The owner
        // becomes the requestor id, pxUpdateOperator and pxUpdateOpName become the operator
        // fields, pxUpdateDateTime fills both acquisition and update time, and the tenant is this
        // provider's cached mTenantId rather than a value from the row.
        ILockInformation lockInformation = null;
        try
        {
            // check if we found an existing lock row
            if (aResult.next())
            {
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Requestor \"" + mDB.getThread().getRequestor().getId() + "\" found lock on \"" + aInsKey + "\" owned by \"" + aResult.getString("pxOwnerId") + "\"");
                }
                lockInformation = new LockInformation(
                                        aResult.getString("pxOwnerId"),
                                        aResult.getString("pxUpdateOperator"),
                                        aResult.getString("pxUpdateOpName"),
                                        new Date(aResult.getTimestamp("pxExpireDateTime").getTime()),
                                        new Date(aResult.getTimestamp("pxUpdateDateTime").getTime()),
                                        aResult.getString("pxLockHandle"),
                                        new Date(aResult.getTimestamp("pxCreateDateTime").getTime()),
                                        new Date(aResult.getTimestamp("pxUpdateDateTime").getTime()),
                                        aResult.getString("pxUserHost"),
                                        mTenantId);
            }
            else
            {
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Requestor \"" + mDB.getThread().getRequestor().getId() + "\" found no lock on \"" + aInsKey + "\"");
                }
            }
        }
        catch (SQLException e)
        {
            // The SQL message is appended to the text, and the exception goes through
            // handleDatabaseException, which always throws, so the return below is not reached on
            // this path.
            String errorMsg = "Problem checking existance of lock \"" + aLockName + "\": " + e.getMessage();
            DatabaseException ex = ExceptionInformation.createExceptionDueToDBFailure(e, 30, errorMsg, aConnection.getDBName(),
                    aSqlStatement, new String[] { aInsKey });
            oLog.error(errorMsg, ex);
            handleDatabaseException(ex);
        }
        return lockInformation;
    }

    /**
     * return result set for the particular lock instance.
     * @param aConnection data store connection
     * @param aSqlStatement SQL statement
     * @param aStmt prepared Statement
     * @param aInsKey ins key
     * @param aResult result
     * @return result set of the lock instance
     * @exception DatabaseException database exception
     */
    private DatabaseResultSet getResultSetForLockInstance(
            DataStoreConnection aConnection, String aSqlStatement, DatabasePreparedStatement aStmt,
            String aInsKey, DatabaseResultSet aResult) throws DatabaseException
    {
        try
        {
            // The incoming aResult value is ignored and overwritten; the cast requires the
            // engine's DatabaseResultSet type, which the getters in
            // getLockInformationFromResultSet then read.
            aResult = (DatabaseResultSet) executeQuery(aStmt);
        }
        catch (SQLException e)
        {
            String errorMsg = "Problem executing lock check";
            DatabaseException ex = ExceptionInformation.createExceptionDueToDBFailure(e, 30, errorMsg, aConnection.getDBName(),
                    aSqlStatement, new String[] { aInsKey });
            oLog.error(errorMsg, ex);
            throw ex;
        }
        return aResult;
    }

    /**
     * fill the select statement of the lock
     * @param aLockName lock name
     * @param connection connection to the data store
     * @param sqlStatement SQL statement
     * @param stmt prepared Statement
     * @param insKey ins key
     * @return ins key
     * @exception DatabaseException Database Exception
     */
    private String fillSelectStatementForLock(final String aLockName,
            DataStoreConnection connection, String sqlStatement, DatabasePreparedStatement stmt,
            String insKey) throws DatabaseException
    {
        try
        {
            // The incoming insKey is discarded: the lock name itself is the pzInsKey, which
            // matches the insert binding the handle to that column. The returned value therefore
            // always equals aLockName.
            insKey = aLockName;
            stmt.setString(1, insKey);
            if (mIsMultiTenantEnv)
            {
                // The tenant hash is read from the current requestor on each call, so the query is
                // scoped to whoever is running it at that moment rather than to the value cached
                // at construction.
                stmt.setString(2, getTenantId());
            }
        }
        catch (SQLException e)
        {
            String errorMsg = "Problem preparing SQL parameters for lock check";
            DatabaseException ex = ExceptionInformation.createExceptionDueToDBFailure(e, 30, errorMsg, connection.getDBName(),
                    sqlStatement, new String[] { insKey });
            oLog.error(errorMsg, ex);
            throw ex;
        }
        return insKey;
    }

    /**
     * get prepared statement to select lock.
     * @param connection connection to the data store
     * @param sqlStatement sql Statement
     * @return prepared statement
     * @throws DatabaseException database exception
     */
    private DatabasePreparedStatement getSelectPreparedStatement(
            DataStoreConnection connection, String sqlStatement) throws DatabaseException
    {
        try
        {
            // Select statements are prepared with the select kind constant; a failure is reported
            // with an empty bind list since nothing has been bound yet.
            DatabasePreparedStatement stmt = connection.prepareStatement(sqlStatement, "System-Locks",
                    DatabasePreparedStatementImpl.sSQLSelect, mTableName);
            return stmt;
        }
        catch (SQLException e)
        {
            String errorMsg = "Problem trying to prepare SQL for lock check";
            DatabaseException ex = ExceptionInformation.createExceptionDueToDBFailure(e, 0, errorMsg, connection.getDBName(),
                    sqlStatement, new String[0]);
            oLog.error(errorMsg, ex);
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean updateLock(final ILockInformation existingLock, final ILockInformation newLock)
    throws LockFailureException
    {
        // Stays false unless the update changed exactly one row. Zero rows means the row was
        // deleted or its owner no longer equals the existing lock's requestor, because both are
        // part of the WHERE clause.
        boolean updated = false;
        DatabaseConnectionImpl connection = null;
        try
        {
            connection = (DatabaseConnectionImpl) mDB.getConnectionStore().getConnection(mDBName);

            UpdateSQL updater = null;
            try
            {
                // The updater prepares its statement as soon as it is created, so the chained
                // setters can bind at once; order in the chain does not matter because each setter
                // binds its own fixed position.
                updater = UpdateSQL.newUpdater(mTableName, connection);
                // The key and handle come from the existing lock while owner, operator, times and
                // host come from the new one, so a successful update hands the row to newLock's
                // requestor. No tenant predicate is bound because the update statement has none.
                updater.setExpirationTime(newLock.getExpireTimeAsTimestamp())
                    .setLockHandle(existingLock.getLockHandle())
                    .setOwnerId(newLock.getRequestorID())
                    .setSystemName(mSystemName)
                    .setSystemNode(mSystemNode)
                    .setUpdateDateTime(new Timestamp(newLock.getUpdateTime().getTime()))
                    .setUpdateOperatorFullName(newLock.getOperatorName())
                    .setUpdateOperatorId(newLock.getOperatorID())
                    .setUpdateSystemId(mSystemName)
                    .setUserHost(newLock.getUserHost())
                    .whereInsKey(existingLock.getLockHandle())
                    .whereOwnerId(existingLock.getRequestorID());

                // Goes through execute(), which waits on LockUtils before running the statement,
                // as the other execute helpers do.
                int rowsUpdated = execute(updater);
                // Exact equality is used, so two or more matched rows also yield false.
                updated = (rowsUpdated == 1);
            }
            catch (SQLException e)
            {
                String errorMsg = "Problem executing lock update";
                DatabaseException ex = ExceptionInformation.createExceptionDueToDBFailure(e, 30, errorMsg, connection.getDBName(),
                        updater.getSQL(), updater.stmt.getInserts());
                oLog.error(errorMsg, ex);
                throw ex;
            }
            finally
            {
                try
                {
                    // A close error becomes a plain DatabaseException carrying only the message,
                    // which the general catch then wraps as LockFailureException.
                    if ( updater != null )
                    {
                        updater.close();
                    }
                }
                catch (SQLException e)
                {
                    String errorMsg = "Problem closing lock statement: " + e.getMessage();
                    oLog.error(errorMsg, e);
                    throw new DatabaseException(errorMsg);
                }
            }
        }
        catch (ConnectionException ex)
        {
            // Connection failures leave as LockFailureException from handleConnectionException;
            // the general catch wraps everything else, so the return below is reached only after
            // the update ran and the statement was closed.
            handleConnectionException(existingLock.getLockHandle(), ex);
        }
        catch (Exception ex)
        {
            // some other exception
            throw new LockFailureException(ex, "exception occurred while updating lock");
        }
        finally
        {
            // The borrowed connection is returned on every path, including after an exception or
            // when the borrow itself failed.
            mDB.getConnectionStore().returnConnection(connection, mDBName);
        }

        return updated;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings({"null","boxing"})
    public LockStatus releaseLock(String aLockName, String requestorId, boolean aInDifferentRequestor,
            boolean aSetStatusIfLost, boolean legacy )
    throws LockFailureException, DatabaseException
    {
        // The connection is borrowed once and reused for the quick delete, the ownership check and
        // the follow-up delete; the outer finally returns it whatever happens.
        DatabaseConnectionImpl connection = null;
        try
        {
            connection = (DatabaseConnectionImpl) mDB.getConnectionStore().getConnection(mDBName);

            // attempt to delete the lock
            // use a statement that assumes the lock is in the same Requestor, so it could do a direct deletion
            String step = null;               // description of what is being done, in case of failure here
            DatabasePreparedStatement stmt = null;              // SQL statement being prepared/executed
            try
            {
                String traceName = "";
                // aInDifferentRequestor picks the trace and debug wording here, and later decides
                // whether a lock held by another requestor of the same user may be dealt with
                // instead of raising LockStolenException.
                if (aInDifferentRequestor)
                {
                    traceName = "Release All Owned Locks";
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Attempting to unlock \"" + aLockName + "\" on any Requestor");
                    }
                }
                else
                {
                    traceName = "Release Lock";
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Attempting to unlock \"" + aLockName + "\"");
                    }
                }
                // getPublicAPI can return null when no thread is found, so tracing happens only
                // when an API handle exists and tracing of the "Locking" category is enabled.
                PegaAPI pega = (PegaAPI) getPublicAPI(mDB);
                if (pega != null && pega.isTraceEnabled("Locking", (String) null))
                {
                    pega.logTraceEvent("Locking", traceName, null, (RuleTraceInfo) null, aLockName, null, false, null, null, null);
                }
                int numRows = 0;            // rows deleted

                // try to quick delete it first
                String sqlStatement = mDeleteStatementSpecificLock;
                // step records the current phase so the SQLException handler at the end can name
                // which step failed.
                step = StringUtils.concat(0, "trying to prepare SQL for quick lock delete: ", sqlStatement);
                stmt = connection.prepareStatement(sqlStatement, "System-Locks", DatabasePreparedStatementImpl.sSQLDelete, mTableName);
                try
                {
                    step = "preparing SQL parameters for quick lock delete";
                    // The quick delete succeeds only when the caller's requestor owns the row,
                    // removing it in one statement without reading it first.
                    stmt.setString(1, aLockName);
                    stmt.setString(2, requestorId);
                    if (mIsMultiTenantEnv)
                    {
                        stmt.setString(3, getTenantId());
                    }
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Requestor " + requestorId + " running following SQL to quick delete lock \"" + aLockName + "\":: " + sqlStatement);
                    }
                    step = "executing quick lock delete";
                    // Any positive count returns RELEASED at once; the finally below closes the
                    // statement before the return completes.
                    numRows = executeUpdate(stmt);

                    // we deleted a row already because this occurs in the right Requestor already!
                    if (numRows > 0)
                    {
                        return LockStatus.RELEASED;
                    }
                }
                finally
                {
                    // The statement is closed before stmt is reassigned; if the next prepare
                    // fails, the error handler still sees this closed statement's SQL and binds.
                    stmt.close();
                }

                // check who owns the lock
                sqlStatement = mSelectStatement;
                // The quick delete found no row it owned, so the row is read by key alone to find
                // out whether the lock exists and who holds it.
                step = "trying to prepare SQL for lock check";
                stmt = connection.prepareStatement(sqlStatement, "System-Locks", DatabasePreparedStatementImpl.sSQLSelect, mTableName);
                String lockRequestorId;             // the current requestor ID

                String sLockCreator;                // ID of user who last updated the lock
                String sCurrentID;                  // user identifier of the current requestor

                try
                {
                    //
                    // Query for lock info.
                    //
                    step = "preparing SQL parameters for lock check";
                    stmt.setString(1, aLockName);
                    if (mIsMultiTenantEnv)
                    {
                        stmt.setString(2, getTenantId());
                    }
                    DatabaseResultSetAPI result = null;

                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Requestor " + requestorId + " running following SQL to check for lock \"" + aLockName + "\" in order to delete it: " + sqlStatement);
                    }
                    step = "executing lock check";
                    result = executeQuery(stmt);
                    try
                    {
                        step = StringUtils.concat(0, "checking requestor ID of lock: ", aLockName);
                        // With a row, the owner and the last updating operator are read and
                        // compared with the current user identifier. Without one the lock no
                        // longer exists and LockGoneException is thrown, with status code 30 when
                        // aSetStatusIfLost is set and 0 otherwise; the finally blocks still close
                        // the result set and statement.
                        if (result.next())
                        {
                            lockRequestorId = result.getString("pxOwnerId");
                            sLockCreator    = result.getString("pxUpdateOperator");
                            sCurrentID      = getUserIdentifier();
                        }
                        else
                        {
                            // if we get here, the lock does not exist at all
                            StringBuilder descr = StringBuilderFactory.acquire(256);
                            descr.append("This Requestor cannot release lock \"");
                            descr.append(aLockName);
                            descr.append("\" because it does not exist");
                            throw new LockGoneException(
                                aLockName,
                                null,
                                aSetStatusIfLost ? 30 : 0,
                                StringBuilderFactory.exchangeForString(descr),
                                sqlStatement,
                                stmt.getInserts());
                        }
                    }
                    finally
                    {
                        // make sure to close the result set
                        result.close();
                    }
                }
                finally
                {
                    // make sure to close the statement
                    stmt.close();
                }

                //
                // Check who the lock belongs to.
                //
                boolean lockInSameRequestor = requestorId.equals(lockRequestorId);
                // With a blank current identifier, same user means the row's updater is also null
                // or empty; otherwise the strings must match. Example: current "U1" and updater
                // "U1" gives true; current "U1" and updater "" gives false; current "" and updater
                // null gives true.
                boolean bLockedBySameID     = ((sCurrentID == null) || (sCurrentID.equals(""))) ?
                                               ((sLockCreator == null) || (sLockCreator.equals(""))) :
                                               sCurrentID.equals(sLockCreator);

                //
                // The lock exists in ourselves.
                //
                if (lockInSameRequestor)
                {
                    // delete using the special catch-all delete SQL and try again
                    sqlStatement = mDeleteStatementOneLock;
                    // The row's owner equals requestorId even though the key-and-owner delete
                    // removed nothing, so this deletes by key alone. The row count is not checked
                    // and RELEASED is returned either way.
                    step = StringUtils.concat(0, "trying to prepare SQL for lock delete: ", sqlStatement);

                    stmt = connection.prepareStatement(sqlStatement, "System-Locks", DatabasePreparedStatementImpl.sSQLDelete, mTableName);
                    try
                    {
                        step = "preparing SQL parameters for lock delete";
                        stmt.setString(1, aLockName);
                        if (mIsMultiTenantEnv)
                        {
                            stmt.setString(2, getTenantId());
                        }
                        if (oLog.isDebugEnabled())
                        {
                            oLog.debug("Requestor " + requestorId + " running following SQL to delete its own lock \"" + aLockName + "\": " + sqlStatement);
                        }
                        step = "executing lock delete";
                        numRows = executeUpdate(stmt);
                    }
                    finally
                    {
                        // make sure to close the statement
                        stmt.close();
                    }

                    //
                    // All right! Everything was successful!
                    //
                    return LockStatus.RELEASED;
                }
                else
                {
                    // Reached when another requestor owns the row. If it belongs to the same user
                    // and the caller allows a different requestor, non-legacy callers get
                    // ACQUIRED_IN_DIFFERENT_REQUESTOR with the row left in place, while legacy
                    // callers delete by key and receive NOT_RELEASED; callers read that status,
                    // not the row count.
                    if ( !lockInSameRequestor && bLockedBySameID && aInDifferentRequestor)
                    {
                        if (!legacy)
                        {
                            // we don't release lock here, but return its status instead
                            return LockStatus.ACQUIRED_IN_DIFFERENT_REQUESTOR;
                        }
                        // delete using the special catch-all delete SQL and try again
                        // switch to the catch-all if this come from a different Requestor
                        sqlStatement = mDeleteStatementOneLock;
                        step = StringUtils.concat(0, "trying to prepare SQL for lock delete: ", sqlStatement);
                        stmt = connection.prepareStatement(sqlStatement, "System-Locks", DatabasePreparedStatementImpl.sSQLDelete, mTableName);
                        try
                        {
                            step = "preparing SQL parameters for lock delete";
                            stmt.setString(1, aLockName);
                            if (mIsMultiTenantEnv)
                            {
                                stmt.setString(2, getTenantId());
                            }
                            if (oLog.isDebugEnabled())
                            {
                                oLog.debug("Requestor " + requestorId + " running following SQL to delete lock \"" + aLockName + "\" (regardless of current owner): " + sqlStatement);
                            }
                            step = "executing lock delete";
                            numRows = executeUpdate(stmt);

                            // The return sits inside the try, so the finally closes the statement
                            // before NOT_RELEASED reaches the caller.
                            return LockStatus.NOT_RELEASED;
                        }
                        finally
                        {
                            // make sure to close the statement
                            stmt.close();
                        }
                    }
                    else
                    {
                        // if we get here, we could not remove a lock because someone else owns it
                        StringBuilder descr = StringBuilderFactory.acquire(256);
                        // The message names the requestor that currently owns the row;
                        // LockStolenException carries that owner id and code 30 back to the
                        // caller.
                        descr.append("This Requestor cannot release lock \"");
                        descr.append(aLockName);
                        descr.append("\" because Requestor ");
                        descr.append(lockRequestorId);
                        descr.append(" owns it");
                        throw new LockStolenException(aLockName, lockRequestorId, null, 30,
                            StringBuilderFactory.exchangeForString(descr), sqlStatement, stmt.getInserts());
                    }
                }
            }
            catch (SQLException e)
            {
                // problem somewhere above
                String errorMsg = StringUtils.concat(0, "Problem ", step, ": ", e.getMessage());
                // The message combines the recorded step with the driver's text. The null checks
                // cover a failure in the very first prepare, when no statement exists yet, and the
                // exception is logged and then thrown.
                DatabaseException ex = ExceptionInformation.createExceptionDueToDBFailure(e, 30, errorMsg, connection.getDBName(),
                    ((stmt == null) ? null : stmt.getPreparedStatementSQL()),
                    ((stmt == null) ? null : stmt.getInserts()));
                oLog.error(errorMsg, ex);
                throw ex;
            }
        }
        finally
        {
            // The connection goes back to the store after every outcome, including the RELEASED
            // returns from inside the nested try blocks.
            mDB.getConnectionStore().returnConnection(connection, mDBName);
        }
    }

    /**
     * get handle to the public api
     * @param aDB database to which the public API is required
     * @return public api connection
     */
    private static PublicAPI getPublicAPI(EngineDatabase aDB)
    {
        // The database's own thread is preferred; otherwise the thread context from
        // ThreadContainer is used, and only when neither exists is null returned, which callers
        // must check.
        PRThread thread = aDB.getThread();
        if (thread == null)
        {
            // if didn't pass in a thread, find one
            thread = ThreadContainer.get();
        }

        if (thread != null)
        {
            // thread lookup was successful
            return thread.getPublicAPI();
        }

        // fail to locate thread so return null
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Cannot get handle to current Thread when evaluating indexes");
        }
        return null;
    }

    /**
     * get the user identifier of the current requestor
     * @return user identifier
     */
    private String getUserIdentifier() {
        // Reads pxRequestor.pyUserIdentifier from mDB's thread and returns it unchanged, possibly
        // null or empty; releaseLock treats both of those as having no identifier.
        PropertyReference.I ref = PropertyReferencePoolImpl.get("pxRequestor.pyUserIdentifier");
        String operatorId = ref.get(mDB.getThread()).getStringValue();
        return (operatorId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int unlockAllForOperator(final String operatorId)
    throws LockFailureException
    {
        // Borrows a connection directly instead of using a DataStoreManager transaction; the inner
        // finally returns it and the count of deleted rows is returned.
        int numRows = 0;
        try
        {
            try
            {
                DatabaseConnection conn = mDB.getConnectionStore().getConnection(mDBName);
                try
                {
                    // The statement matches rows by their last updating operator and, when
                    // multi-tenant, by the current requestor's tenant hash.
                    DatabasePreparedStatement stmt = conn.prepareStatement(mDeleteStatementForOperatorId, "System-Locks", DatabasePreparedStatementImpl.sSQLDelete, mTableName);
                    try
                    {
                        stmt.setString(1, operatorId);
                        if (mIsMultiTenantEnv)
                        {
                            stmt.setString(2, getTenantId());
                        }
                        if (oLog.isDebugEnabled())
                        {
                            oLog.debug("Requestor " + mDB.getThread().getRequestor().getId() +
                                " running following SQL to delete all locks for operator \"" + operatorId + "\": " + mDeleteStatementForOperatorId);
                        }
                        numRows = executeUpdate(stmt);
                        if (oLog.isDebugEnabled())
                        {
                            oLog.debug("cleared " + numRows + " lock(s) for operator " + operatorId);
                        }
                    }
                    finally
                    {
                        // The statement is closed before the connection is returned, since the
                        // finally blocks unwind innermost first.
                        stmt.close();
                        stmt = null;
                    }
                }
                finally
                {
                    if (conn != null)
                    {
                        mDB.getConnectionStore().returnConnection(conn, mDBName);
                    }
                }
            }
            catch (SQLException e)
            {
                String errorMsg = "Problem deleting all locks for operator "+ operatorId;
                // The error carries the statement and the operator id as its bind; connection
                // failures are additionally logged at info, then the exception is thrown and
                // wrapped as LockFailureException by the outer catch.
                DatabaseException  ex = ExceptionInformation.createExceptionDueToDBFailure(e, 30, errorMsg,
                        mDBName, mDeleteStatementForOperatorId, new String[] { operatorId });
                if (ex instanceof ConnectionException && oLog.isInfoEnabled())
                {
                    oLog.info("Connection error encountered when deleting all locks for operation "+ operatorId + "; retrying operation", ex);
                }
                oLog.error(errorMsg, ex);
                throw ex;
            }
        }
        catch ( Exception ex)
        {
                // some other exception
                throw new LockFailureException(ex, "exception occurred while releasing lock");
        }

        return numRows;
    }
        /**
         * {@inheritDoc}
         */
        @Override
        public int unlockForRequestor(final String requestorId)
        throws LockFailureException
        {
            // The local class only carries the requestor id into the adapter's argument-free
            // action().
            class ParamsClass {
                String requestorId;

                ParamsClass(String aRequestorId) {
                    this.requestorId = aRequestorId;
                }
            }

            ParamsClass paramsClass = new ParamsClass(requestorId);

            // Unlike the read in findExistingLockInstance, this runs under doInTransaction, and
            // the connection comes from getTransaction() rather than from the connection store.
            TransactionActionAdapter<Integer> retryOperation = new TransactionActionAdapter<Integer>() {
                @Override
                public Integer action() throws DatabaseException, IntegrityConstraintViolationException
                {
                    return getNumberOfRowsDeleted(paramsClass.requestorId);
                }

                /**
                 * return number of rows deleted
                 * @param aRequestorId Requestor id
                 * @return number of rows deleted
                 * @exception DatabaseException database exception
                 */
                private int getNumberOfRowsDeleted(String aRequestorId) throws DatabaseException {
                    // The -1 start value is replaced by the deleted-row count on every normal
                    // exit, so callers get a count of zero or more.
                    int numberOfRows = -1;
                    int numRows;
                    try
                    {
                        //
                        // Delete all locks in this Requestor from the database.
                        //
                        numRows = 0;
                        DatabasePreparedStatement stmt = null;
                        try
                        {
                            // prepare the unlock SQL
                            stmt = getTransaction().getPrimaryConnection(mDBName).prepareStatement(mDeleteStatementAllForRequestor, "System-Locks",
                                    DatabasePreparedStatementImpl.sSQLDelete, mTableName);


                            // execute the unlock SQL in DataStoreManager provided transaction
                            int numRowsDeletedFromDB = 0;
                            try
                            {
                                // The owner id comes from the argument, while the tenant is the
                                // current requestor's hash, so both must refer to the same tenant
                                // for rows to match.
                                stmt.setString(1, aRequestorId);
                                if (mIsMultiTenantEnv)
                                {
                                    stmt.setString(2, getTenantId());
                                }
                                if (oLog.isDebugEnabled())
                                {
                                    oLog.debug("Requestor " + aRequestorId + " running following SQL to delete all of its locks: " + mDeleteStatementAllForRequestor);
                                }
                                numRowsDeletedFromDB = executeUpdate(stmt);
                            }
                            catch (SQLException e)
                            {
                                String errorMsg = "Problem executing lock delete";
                                DatabaseException ex = ExceptionInformation.createExceptionDueToDBFailure(e, 30, errorMsg, mDBName,
                                        mDeleteStatementAllForRequestor, new String[] { aRequestorId });
                                oLog.error(errorMsg, ex);
                                // handleDatabaseException always throws, so after a failed execute
                                // the count is never assigned and control leaves through the outer
                                // catch.
                                handleDatabaseException(ex);
                            }
                            numRows = numRowsDeletedFromDB;

                            if (oLog.isDebugEnabled())
                            {
                                oLog.debug("cleared " + numRows + " lock(s) for requestor " + aRequestorId);
                            }
                        }
                        catch (SQLException e)
                        {
                            String errorMsg = "Problem executing lock delete";
                            // This catch receives SQLExceptions from preparing the statement; the
                            // execute failure was already converted in the inner catch.
                            handleDatabaseException(aRequestorId, e, errorMsg);
                        }
                        finally
                        {
                            if ( stmt != null )
                            {
                                try
                                {
                                    stmt.close();
                                }
                                catch (SQLException e)
                                {
                                    String message = "Problem closing statement";
                                    // A close failure is converted and thrown from the finally
                                    // block, replacing any earlier exception still in flight.
                                    handleDatabaseException(aRequestorId, e, message);
                                }
                            }
                        }
                    }
                    catch (DatabaseException e) {
                        // Every DatabaseException leaving the action, connection failures
                        // included, is tagged with the lock database name before it reaches the
                        // transaction manager.
                        e.setDBName(mDBName);
                        throw e;
                    }
                    numberOfRows = numRows;

                    return numberOfRows;
                }
            };

            int result = -1;

            try {
                // intValue unboxes the Integer produced by action(); any DatabaseException from
                // the transaction is rethrown as LockFailureException.
                result = (new DataStoreManager(mDB).doInTransaction(TransactionAttribute.AUTO_OR_JOIN,
                                                                           retryOperation,
                                                                           new ResourceSet().add(mDBName))).intValue();
            }
            catch (DatabaseException e) {
                throw new LockFailureException(e, "DatabaseException when trying to unlock a requestor");
            }
            return result;
        }

    /**
     * handle database exception.
     * @param requestorId requestor id
     * @param e SQL Exception
     * @param errorMsg error message
     * @throws DatabaseException Database exception
     */
    private void handleDatabaseException(final String requestorId,
            SQLException e, String errorMsg) throws DatabaseException
    {
        // The statement text is fixed to the delete-all-for-requestor SQL, so this overload only
        // fits failures in unlockForRequestor; the error code is 0 and connection failures are
        // also logged at info.
        DatabaseException ex = ExceptionInformation.createExceptionDueToDBFailure(e,
                0, errorMsg, mDBName,
                mDeleteStatementAllForRequestor, new String[] { requestorId});
        if (ex instanceof ConnectionException && oLog.isInfoEnabled())
        {
            oLog.info("Connection error encountered when deleting all locks for Requestor " + requestorId + "; retrying operation", ex);
        }
        oLog.error(errorMsg, ex);
        throw ex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int releaseSystemLocks() throws LockFailureException
    {
        // Deletes only rows written by this system name and node whose expire time is already in
        // the past by the database clock, so locks still valid on this node stay in place.
        int numRows = 0;

        // Operation to release locks from system class
        TransactionActionAdapter<Integer> retryOperation = new TransactionActionAdapter<Integer>() {
            @Override
            public Integer action() throws DatabaseException {
                return releaseSystemLocksInDb();
            }

            /**
             * this method released locks in the system
             * @return number of releases.
             * @exception DatabaseException database exception
             * @exception ConnectionException connection exception
             */
            private int releaseSystemLocksInDb() throws DatabaseException, ConnectionException
            {
                int numRows = 0;
                try
                {
                    // prepare the system delete SQL
                    DatabasePreparedStatement stmt = getTransaction().getPrimaryConnection(mDBName).prepareStatement(mDeleteStatementForSystem, "System-Locks",
                            DatabasePreparedStatementImpl.sSQLDelete, mTableName);

                    // execute the system delete SQL in DataStoreManager provided transaction
                    numRows = executePreparedStatementForReleaseLock(stmt);
                }
                catch (SQLException e)
                {
                    // SQLExceptions reaching here come from preparing the statement or from
                    // closing it in the helper's finally block; binding and execution failures are
                    // converted inside the helper.
                    String errorMsg = "Problem executing lock delete";
                    DatabaseException ex = ExceptionInformation.createExceptionDueToDBFailure(e, 0, errorMsg, mDBName,
                            mDeleteStatementForSystem, new String[] { mSystemName, mSystemNode });
                    oLog.error(errorMsg, ex);
                    handleDatabaseException(ex);
                }

                return numRows;
            }
        };

        try {
            numRows = new DataStoreManager(mDB).doInTransaction(TransactionAttribute.AUTO_OR_JOIN,
                                                          retryOperation,
                                                          new ResourceSet().add(mDBName)).intValue();
        }
        catch (DatabaseException e) {
            throw new LockFailureException(e, "Database Exception in release system Locks");
        }

        return numRows;
    }

    /**
     * execute the prepared statement for releasing lock.
     * @param stmt prepared statement
     * @return number of rows
     * @throws ConnectionException connection exception
     * @throws DatabaseException database exception
     * @throws SQLException SQL exception
     */
    @SuppressWarnings("boxing")
    private int executePreparedStatementForReleaseLock(DatabasePreparedStatement stmt)
                    throws ConnectionException, DatabaseException, SQLException
    {
        // Binds system name, node and, when multi-tenant, the current requestor's tenant hash, in
        // the same order as the markers of the system delete.
        int numRows = 0;
        try
        {
            stmt.setString(1, mSystemName);
            stmt.setString(2, mSystemNode);
            if (mIsMultiTenantEnv)
            {
                stmt.setString(3, getTenantId());
            }

            if (oLog.isDebugEnabled())
            {
                oLog.debug("Requestor " + mDB.getThread().getRequestor().getId() + " running following SQL to clean up locks for system \"" + mSystemName + "\", node \"" + mSystemNode + "\": " + mDeleteStatementForSystem);
            }
            numRows = executeUpdate(stmt);
            if (oLog.isInfoEnabled())
            {
                oLog.debug("cleared " + numRows + " lock(s)");
            }
        }

        catch (SQLException e)
        {
            String errorMsg = "Problem executing lock delete";
            // Converted with code 30 and thrown through handleDatabaseException, which tags
            // non-connection failures with the lock database name.
            DatabaseException ex = ExceptionInformation.createExceptionDueToDBFailure(e, 30, errorMsg, mDBName,
                    mDeleteStatementForSystem, new String[] { mSystemName, mSystemNode });
            handleDatabaseException(ex);
        }
        finally
        {
            // Closed in finally; a close failure here leaves as SQLException and is converted by
            // the caller's catch.
            stmt.close();
            stmt = null;
        }
        return numRows;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<ILockInformation>  expireRequestorLocks(String requestorId) throws LockFailureException
    {
        // Reads the key and handle of every row owned by the requestor, expires each lock with a
        // non-empty handle, and collects those whose update succeeded.
        List<ILockInformation> lockInfos = new ArrayList<> ();
        DatabaseResultSetAPI result = null;
        DatabaseConnection conn = null;
        DatabasePreparedStatement stmt = null;
        try
        {
            // This connection and its result set stay open for the whole loop, while each
            // expireLock call reads in its own transaction and borrows its own connection for the
            // update.
            conn = mDB.getConnectionStore().getConnection(mDBName);
            stmt = conn.prepareStatement(mSelectStatementAllForRequestor, "System-Locks", DatabasePreparedStatementImpl.sSQLSelect, mTableName);
            stmt.setString(1, requestorId);
            if (mIsMultiTenantEnv)
            {
                stmt.setString(2, getTenantId());
            }
            result = executeQuery(stmt);
            while (result.next())
            {
                String lockHandle = result.getString("pxLockHandle");
                // Rows with an empty handle are skipped; expireLock returns null when the
                // conditional update matched nothing, and such locks are left out of the result.
                if(!"".equals(lockHandle))
                {
                    ILockInformation newLock = expireLock(lockHandle);
                    if(newLock!=null)
                    {
                        lockInfos.add(newLock);
                    }
                }
            }
        }
        catch (SQLException e)
        {
            throw new LockFailureException(e, "Error getting lock instances for requestor: "+requestorId);
        }
        catch ( Exception ex)
        {
            // some other exception
            throw new LockFailureException(ex, "Error getting lock instances for requestor: "+requestorId);
        }
        finally
        {
            // Close errors in this finally are only logged, so they never hide the result or an
            // exception from the try; the connection is returned last.
            if(result!=null)
            {
                try
                {
                    result.close();
                }
                catch (SQLException e)
                {
                    oLog.error("Exception in closing the result set ", e);
                }
            }

            if(stmt!=null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                    oLog.error("Exception in closing the prepared statement ", e);
                }
            }
            mDB.getConnectionStore().returnConnection(conn,mDBName);
        }
        return lockInfos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ILockInformation getRequestorLockInformation(String requestorId) throws LockFailureException
    {
        // Returns the first row owned by the requestor that has not yet expired, or null after
        // reading all rows without finding one.
        DatabaseResultSetAPI result = null;
        DatabaseConnection conn = null;
        DatabasePreparedStatement stmt = null;

        try
        {
            conn = mDB.getConnectionStore().getConnection(mDBName);
            stmt = conn.prepareStatement(mSelectStatementForRequestor, "System-Locks", DatabasePreparedStatementImpl.sSQLSelect, mTableName);
            stmt.setString(1, requestorId);
            if (mIsMultiTenantEnv)
            {
                stmt.setString(2, getTenantId());
            }
            result = executeQuery(stmt);
            while (result.next())
            {
                // The expiry is compared with this JVM's clock, not the database clock. Example: a
                // row expiring at 10:05 read at 10:00 is returned; one that expired at 09:55 is
                // skipped and the next row is checked.
                Date       expireTime = new Date(result.getTimestamp("pxExpireDateTime").getTime());
                if(expireTime.after(new Date()))
                {
                    // The operator fields come from the create columns, pxUpdateDateTime serves as
                    // both acquisition and update time, and only the node of the extra fields is
                    // filled. The finally block still closes everything and returns the connection
                    // before this return completes.
                    return ( new LockInformation(
                            result.getString("pxOwnerId"),
                            result.getString("pxCreateOperator"),
                            result.getString("pxCreateOpName"),
                            new Date(result.getTimestamp("pxExpireDateTime").getTime()),
                            new Date(result.getTimestamp("pxUpdateDateTime").getTime()),
                            result.getString("pxLockHandle"),
                            new Date(result.getTimestamp("pxCreateDateTime").getTime()),
                            new Date(result.getTimestamp("pxUpdateDateTime").getTime()),
                            null,
                            null,
                            null,
                            result.getString("pxSystemNode"),
                            null,
                            null,
                            null,
                            mTenantId));
                }
            }
        }
        catch (SQLException e)
        {
            throw new LockFailureException(e, "Error getting lock instances for requestor: "+requestorId);
        }
        catch ( Exception ex)
        {
            // some other exception
            throw new LockFailureException(ex, "Error getting lock instances for requestor: "+requestorId);
        }
        finally
        {
            if(result!=null)
            {
                try
                {
                    result.close();
                }
                catch (SQLException e)
                {
                    oLog.error("Exception in closing the result set ", e);
                }
            }

            if(stmt!=null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                    oLog.error("Exception in closing the prepared statement ", e);
                }
            }
            mDB.getConnectionStore().returnConnection(conn,mDBName);
        }

        //No lock is found
        return null;
    }

    /**
     *  expire requestor lock.
     * @param lockHandle name of the lock
     * @return information about the lock
     * @throws LockFailureException locking failed exception
     */
    private ILockInformation expireLock(String lockHandle) throws LockFailureException
    {
        // The lock is read again by handle so the conditional update below can compare against the
        // current owner.
        ILockInformation existingLock = findExistingLockInstance(lockHandle);
        Date now = new Date();
        // The same instant is used as memory expiry, database expiry and update time, so the lock
        // stops counting as active at once: isActive needs expiry strictly after the current time.
        ILockInformation newLock = withNewExpiration(existingLock, now, now, now, mTenantId);

        // updateLock matches on the handle and the previous owner; false means the row changed or
        // vanished, and null is returned.
        if (updateLock(existingLock, newLock))
        {
            return newLock;
        }
        else
        {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<ILockInformation> getLocksInformation()
        throws LockFailureException
    {
        // Resolves the table from the class map on each call rather than using the static fields,
        // and reads every row of the table with no tenant filter.
        List<ILockInformation> lockInformation = null;
        DatabaseTable table = null;
        String selectStmt = null;

        try
        {
            ClassMap classMap = DataProviderBridge.get().getClassMap();
            ClassDefinition instanceClass =  classMap.getDef("System-Locks");
            table = classMap.getTableName(instanceClass.getName(), null);
            String tableName = table.getFullyQualifiedTableName();

            selectStmt = "select pxLockHandle, pxOwnerId, pxCreateDateTime, pxCreateOperator, pxCreateOpName, pxCreateSystemID, pxUpdateDateTime, pxUpdateOperator, pxUpdateOpName, pxExpireDateTime, pxSystemName, pxSystemNode, pxUserHost, pzInsKey from " + tableName;

            // The connection comes from the JDBC connection manager for the table's own database
            // rather than from mDB's connection store, and it is returned to that same manager in
            // the finally block.
            DatabaseConnection connection = ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).getConnection(table.getDBName(), null, false);
            try
            {
                DatabasePreparedStatement stmt = connection.prepareStatement(selectStmt, "System-Locks", DatabasePreparedStatementImpl.sSQLSelect, tableName);
                try
                {
                    DatabaseResultSetAPI results = executeQuery(stmt);
                    try
                    {
                        lockInformation = new ArrayList<> ();
                        while (results.next())
                        {
                            // Columns are read by position, so the order of the select list above
                            // must stay in step with these indexes 1 to 14.
                            String lockHandle = results.getString(1);
                            String requestorId = results.getString(2);
                            Date createDateTime = new Date((results.getTimestamp(3)).getTime());
                            String operatorId  = results.getString(4);
                            String operatorName = results.getString(5);
                            String createSystemId = results.getString(6);
                            Date updateTimeAsTimeStamp = new Date ((results.getTimestamp(7)).getTime());
                            String updateOperatorId = results.getString(8);
                            String updateOperatorName = results.getString(9);
                            Date expireTimeAsTimestamp = new Date((results.getTimestamp(10)).getTime());
                            String systemName = results.getString(11);
                            String systemNode = results.getString(12);
                            String userHost = results.getString(13);
                            String pzInksy = results.getString(14);

                            // The acquisition time is filled from the create time, and the tenant
                            // is this provider's cached mTenantId rather than a value from the
                            // row.
                            lockInformation.add(new LockInformation(requestorId, operatorId,
                                operatorName, expireTimeAsTimestamp, createDateTime,lockHandle, createDateTime,
                                updateTimeAsTimeStamp, userHost, createSystemId,systemName, systemNode,
                                pzInksy, updateOperatorId,  updateOperatorName, mTenantId
                                ));
                        }
                    }
                    finally
                    {
                        results.close();
                    }
                }
                finally
                {
                    stmt.close();
                    stmt = null;
                }
            }
            finally
            {
                ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).returnConnection(connection);
            }
        }
        catch (SQLException ex)
        {
            // An SQLException is only logged, so the method returns null if it failed before the
            // list was made, or the rows read so far if it failed during iteration.
            DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex,0,
                "Problem writing lock information to a CSV file",  (table == null ? null : table.getDBName()),
                (selectStmt == null ? null : selectStmt), new String[0]);
            oLog.error("Encountered error when writing lock information to a CSV file", dbEx);
        }
        catch ( Exception ex)
        {
                // some other exception
                throw new LockFailureException(ex, "exception occurred while retrieving all lock information");
        }


        return lockInformation;
    }

    /**
     * is the system a multi tenant system.
     * @param aDB access to DB
     * @return True if the system is multi tenant environment, false otherwise
     * @throws DatabaseException for errors accessing DB creating PreparedStatement
     */
    private boolean isMultiTenantSystem(Database aDB) throws DatabaseException
    {
        // With a database, multi-tenant mode means the lock class maps pzTenantId to a column;
        // without one, the cached setting from DataProviderBridge is used instead.
        if (aDB != null)
        {
            return (null != aDB.getColumnForProperty("System-Locks", "pzTenantId"));
        }

        //Fall back to cached value of mode when DB is null
        return DataProviderBridge.get().isMultiTenantEnvironment();
    }

    /**
     * get the tenant id.
     * @return Tenant id
     */
    private String getTenantId() {
        // Use the tenant id hash of the current requestor

        String rv = mDB.getThread().getRequestor().getTenantIDHash();
        // The value is read from mDB's thread and its current requestor on each call, so it can
        // differ from mTenantId, which was captured once at construction.
        return rv;
    }

    /**
     * get the node name.
     * @return Node name
     */
    private String getNodeName() {
        // Prefers the host name of the thread's database and falls back to the unique id of the
        // session's node container when there is no thread or database.
        if (mThread != null)
        {
            EngineDatabase database = (EngineDatabase) mThread.getDatabase();
            if (database != null)
            {
                return database.getHostName();
            }
        }
        IPRNode node = (IPRNode) PREngineProvider.getSession().getNodeContainer();
        return node.getNodeUniqueID();
    }

    /**
     * This helper class binds a collection of variables to a simple update
     * statement around the System-Locks instances.
     */
    static final class UpdateSQL
    {

        /** SQL update statement. */
        private String mUpdateStatement;
        /** name of the table. */
        private String mTableName;
        /** prepared statement. */
        DatabasePreparedStatement stmt = null;

        /**
         * private constructor
         * @param tablename - name of table
         *
         */
        private UpdateSQL(String tablename)
        {
            // The statement has 12 markers, ten in the SET list and two in the WHERE clause, and
            // no tenant predicate; tabs and extra spaces in the text are only whitespace to SQL.
            mTableName = tablename;
            mUpdateStatement =
            "update " + mTableName +
            "   set \tpxExpireDateTime = ?," +
            "\t   \tpxLockHandle = ?, " +
            " \t\tpxOwnerId = ?," +
            " \t\tpxSystemName = ?," +
            " \t\tpxSystemNode = ?," +
            " \t\tpxUpdateDateTime = ?," +
            " \t\tpxUpdateOpName = ?," +
            " \t\tpxUpdateOperator = ?," +
            " \t\tpxUpdateSystemID = ?," +
            " \t\tpxUserHost = ? " +
            " where pzInsKey = ?   " +
            " and pxOwnerId = ? ";
        }

        /**
         * obtain an updater for a particular table.
         * @param tablename the name of the table
         * @param conn database connection
         * @return a UpdateSQL class to be used
         * @throws SQLException SQL exception
         */
        public static UpdateSQL newUpdater(String tablename, DatabaseConnection conn) throws SQLException {

            // Preparation happens inside the factory, so a returned updater always holds a
            // prepared statement that the setters can bind to.
            UpdateSQL updater = new UpdateSQL(tablename);

            updater.prepareStatement(conn);

            return updater;
        }

        /**
         * @return the SQL Statement
         */
        String getSQL() {
            return mUpdateStatement;
        }


        /**
         * prepare statement for the connection.
         * @param conn the database connection
         * @throws SQLException SQL exception
         */
        void prepareStatement(DatabaseConnection conn) throws SQLException {
            stmt = conn.prepareStatement(mUpdateStatement, "System-Locks",
                                         DatabasePreparedStatementImpl.sSQLUpdate, mTableName);
        }

        /**
         * Each setter binds one fixed marker and returns this so calls can be chained; positions 1
         * to 10 follow the SET list order.
         */
        public UpdateSQL setExpirationTime(Timestamp ts) throws SQLException {
                stmt.setTimestamp(1, ts);
                return this;
        }
        public UpdateSQL setLockHandle(String lockHandle) throws SQLException {
            stmt.setString(2, lockHandle);
            return this;
    }
        public UpdateSQL setOwnerId(String ownerId)  throws SQLException {
            stmt.setString(3, ownerId);
            return this;
    }
        public UpdateSQL setSystemName(String systemName) throws SQLException {
            stmt.setString(4,  systemName);
            return this;
        }
        public UpdateSQL setSystemNode(String systemNode) throws SQLException {
            stmt.setString(5, systemNode);
            return this;
        }
        public UpdateSQL setUpdateDateTime(Timestamp ts) throws SQLException {
            stmt.setTimestamp(6, ts);
            return this;
        }
        public UpdateSQL setUpdateOperatorFullName(String name) throws SQLException {
            stmt.setString(7, name);
            return this;
        }
        public UpdateSQL setUpdateOperatorId(String oper) throws SQLException {
            stmt.setString(8, oper);
            return this;
        }
        public UpdateSQL setUpdateSystemId(String systemName) throws SQLException {
            stmt.setString(9, systemName);
            return this;
        }
        public UpdateSQL setUserHost(String host) throws SQLException {
            stmt.setString(10, host);
            return this;
        }
        /**
         * Positions 11 and 12 are the WHERE markers for key and owner, which make the update
         * conditional on the row still belonging to the expected requestor.
         */
        public UpdateSQL whereInsKey(String insKey) throws SQLException {
            stmt.setString(11, insKey);
            return this;
        }
        public UpdateSQL whereOwnerId(String ownerId) throws SQLException {
            stmt.setString(12, ownerId);
            return this;
        }

        public UpdateSQL whereExpirationTime(Timestamp ts) throws SQLException {
            stmt.setTimestamp(13, ts);
            return this;
        }

        /**
         * run an update statement.
         *
         * @return the number updates.
         * @throws SQLException SQL exception
         */
        public int execute() throws SQLException {
            // Returns the driver's count of changed rows, which updateLock compares with 1.
            return stmt.executeUpdate();
        }

        /**
         * close the prepared statement.
         * @throws SQLException SQL exception
         */
        public void close() throws SQLException {
            // Closes only the statement; the connection belongs to the caller.
            stmt.close();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ILockInformation createLockInformation(String aRequestorID,
                                                  String aOperatorID,
                                                  String aOperatorName,
                                                  Date aExpireTime,      // set in memory
                                                  Date aAcquisitionTime,
                                                  String aLockHandle,
                                                  Date aCreateTime,
                                                  Date aUpdateTime,
                                                  String aUserHost,        // set in database
                                                  String aTenantID)
    {
        // Builds the inner LockInformation, which is a non-static class, so every instance is tied
        // to this provider object.
        return new LockInformation(aRequestorID, aOperatorID, aOperatorName,
                                   aExpireTime, aAcquisitionTime, aLockHandle,
                                   aCreateTime, aUpdateTime, aUserHost, aTenantID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ILockInformation createLockInformation(String aRequestorID,
                                                  String aOperatorID,
                                                  String aOperatorName,
                                                  Date aExpireTime,      // set in memory
                                                  Date aAcquisitionTime,
                                                  String aLockHandle,
                                                  Date aCreateTime,
                                                  Date aUpdateTime,
                                                  String aUserHost,        // set in database
                                                  String aCreateSystemId,
                                                  String aSystemName,
                                                  String aSystemNode,
                                                  String aPzInsKey,
                                                  String aUpdateOperatorId,
                                                  String aUpateOpeatorName,
                                                  String aTenantID)
    {
        // The longer form also fills create system id, system name, node, pzInsKey and the update
        // operator id and name, which the shorter form leaves null.
        return new LockInformation(aRequestorID, aOperatorID, aOperatorName, aExpireTime,
                                   aAcquisitionTime, aLockHandle,  aCreateTime, aUpdateTime,
                                   aUserHost, aCreateSystemId,  aSystemName, aSystemNode,
                                   aPzInsKey, aUpdateOperatorId,  aUpateOpeatorName, aTenantID);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public ILockInformation withNewExpiration(ILockInformation aLockInformation, Date aNewExpirationTime, Date aNewDBExpirationTime, Date aNewUpdateTime, String aTenantID)
    {
        // Only this provider's LockInformation can be copied; another implementation or null fails
        // the instanceof test and gets IllegalArgumentException.
        if (aLockInformation instanceof LockInformation )
        {
            return ((LockInformation)aLockInformation).withNewExpiration(aNewExpirationTime, aNewDBExpirationTime, aNewUpdateTime, aTenantID);
        }
        throw new IllegalArgumentException("Invalid ILockInformation Implementation class for DBLockProviderImpl");
    }


    class LockInformation implements ILockInformation{

        private static final long serialVersionUID = 3478519790586004028L;
        private String mRequestorID;
        private String mOperatorID;
        private String mOperatorName;
        private Date mExpireTime;
        private Date mAcquisitionTime;
        private String mLockHandle;
        private Date mCreateTime;
        private Date mUpdateTime;
        private String mUserHost;

        private String mCreateSystemId;
        private String mUpdateOperatorId;
        private String mUpdateOpeatorName;
        private String mSystemName;
        private String mSystemNode;

        private String pzInsKey;
        private String mTenantID;

        /**
         * default lock commit information used to commit locks.
         * @param aRequestorID - Requestor id attempting the lock
         * @param aOperatorID - operator id attempting the lock
         * @param aOperatorName - operator name attempting the lock
         * @param aExpireTime - lock expiration time
         * @param aAcquisitionTime - lock creation time
         * @param aLockHandle - lock handle
         * @param aCreateTime - create time
         * @param aUpdateTime - update time
         * @param aUserHost - client hostname
         * @param aTenantID - tenant id
         */
        public LockInformation( String aRequestorID,
                                String aOperatorID,
                                String aOperatorName,
                                Date aExpireTime,
                                Date aAcquisitionTime,
                                String aLockHandle,
                                Date aCreateTime,
                                Date aUpdateTime,
                                String aUserHost,
                                String aTenantID
                              )
        {
            // Null operator id and name are stored as empty strings, while the other values, Dates
            // included, are kept as the references passed in.
            mRequestorID = aRequestorID;
            mOperatorID = (aOperatorID == null) ? "" : aOperatorID;
            mOperatorName = (aOperatorName == null) ? "" : aOperatorName;
            mExpireTime = aExpireTime;
            mAcquisitionTime = aAcquisitionTime;
            mLockHandle = aLockHandle;
            mCreateTime = aCreateTime;
            mUpdateTime = aUpdateTime;
            mUserHost = aUserHost;
            mTenantID = aTenantID;
        }

        public LockInformation( String aRequestorID,
                String aOperatorID,
                String aOperatorName,
                Date aExpireTime,
                Date aAcquisitionTime,
                String aLockHandle,
                Date aCreateTime,
                Date aUpdateTime,
                String aUserHost,
                String aCreateSystemId,
                String aSystemName,
                String aSystemNode,
                String aPzInsKey,
                String aUpdateOperatorId,
                String aUpateOpeatorName,
                String aTenantID
                ) {
            // Runs the shorter constructor first, then sets the six values it does not take.
            this(aRequestorID,
                    aOperatorID,
                    aOperatorName,
                    aExpireTime,
                    aAcquisitionTime,
                    aLockHandle,
                    aCreateTime,
                    aUpdateTime,
                    aUserHost, aTenantID);
            mUpdateOperatorId = aUpdateOperatorId;
            mUpdateOpeatorName = aUpateOpeatorName;
            mCreateSystemId = aCreateSystemId;
            mSystemName = aSystemName;
            mSystemNode = aSystemNode;
            pzInsKey = aPzInsKey;
        }

        /**
         * @return identifier of Requestor where lock is contained
         */
        @Override
        public String getRequestorID() { return mRequestorID; }

        /**
         * @return identifier of the operator in possession of the lock
         */
        @Override
        public String getOperatorID() { return mOperatorID; }

        /**
         * @return name of user owning the lock
         */
        @Override
        public String getOperatorName() { return mOperatorName; }

        /**
         * @return expiration time of a lock
         */
        @Override
        public Date getExpireTime() { return mExpireTime; }

        /**
         * @return expiration time as a timestamp
         */
        @Override
        public Timestamp getExpireTimeAsTimestamp() {
            // Builds a new Timestamp on each call, so callers can change it freely; a null expire
            // time raises NullPointerException here.
            return new Timestamp(mExpireTime.getTime());
        }

        /**
         * @return acquisition time of a lock
         */
        @Override
        public Date getAcquisitionTime() { return mAcquisitionTime; }

        /**
         * @return time system saved a lock to the database
         */
        @Override
        public Date getCreateTime() { return mCreateTime; }

        /**
         * @return time system updated a lock in the database
         */
        @Override
        public Date getUpdateTime() { return mUpdateTime; }

        /**
         * @return time system updated a lock in the database as Timestamp
         */
        @Override
        public Timestamp getUpdateTimeAsTimestamp() {
            // Same as the expiry helper: a new Timestamp each call, and NullPointerException when
            // the update time is null.
            return new Timestamp(mUpdateTime.getTime());
        }

        /**
         * @return lock handle
         */
        @Override
        public String getLockHandle() { return mLockHandle; }

        /**
         * @return Hostname of client attempting to lock
         */
        @Override
        public String getUserHost() { return mUserHost; }

        /**
         * @return pxCreateSystemID field value
         */
        @Override
        public String getCreateSystemId() {
            return mCreateSystemId;
        }

        /**
         * @return pxUpdateOperator field value
         */
        @Override
        public String getUpdateOperatorId() {
            return mUpdateOperatorId;
        }

        /**
         * @return pxUpdateOpName field value
         */
        @Override
        public String getUpdateOperatorName() {
            return mUpdateOpeatorName;
        }

        /**
         * @return pxSystemName field value
         */
        @Override
        public String getSystemName() {
            return mSystemName;
        }

        /**
         * @return pxSystemNode field value
         */
        @Override
        public String getSystemNode() {
            return mSystemNode;
        }

        /**
         * @return pzInsKey field value
         */
        @Override
        public String getHandle() {
            return pzInsKey;
        }

        @Override
        public String getTenantID()
        {
            return mTenantID;
        }
        /**
         * Copy ourselves, with a new expiration time
         * @param newExpirationTime new expiration time
         * @param newDBExpirationTime new database expiration time (not stored)
         * @param aNewUpdateTime new update time
         * @param aTenantID tenant id
         * @return a new ILockInformation.
         */
        public LockInformation withNewExpiration(Date newExpirationTime, Date newDBExpirationTime, Date aNewUpdateTime, String aTenantID) {

            // The copy keeps the requestor, operator, acquisition time, handle, create time and
            // host but takes the new expiry, update time and tenant. newDBExpirationTime is not
            // used, and the six extra fields are not copied, so they are null in the result.
            return new LockInformation(
                    mRequestorID,
                    mOperatorID, mOperatorName,
                    /* aExpireTime=*/ newExpirationTime, // in Memory Execution time
                    mAcquisitionTime,
                    mLockHandle,
                    mCreateTime,
                    /* aUpdateTime=*/ aNewUpdateTime,
                    mUserHost, aTenantID);
        }

        /**
         * @return a string representation of the lock information
         */
        @Override
        public String toString() {
            // Lists every field, including the extra ones that may be null; the expiry is printed
            // through the Timestamp helper, so toString also needs a non-null expire time.
            StringBuilder str = new StringBuilder();

            str.append("lock handle:<").append(mLockHandle).append(">");
            str.append(", requestor id:").append(mRequestorID);
            str.append(", tenant id:").append(mTenantID);
            str.append(", host name:").append(mUserHost);
            str.append(", memory expiration time:").append(getExpireTimeAsTimestamp());
            str.append(", operator id:").append(mOperatorID);
            str.append(", acquistion time:").append(mAcquisitionTime);
            str.append(", create time:").append(mCreateTime);
            str.append(", update time:").append(mUpdateTime);
            str.append(", operator name:").append(mOperatorName);

            str.append(", create system id:").append(mCreateSystemId);
            str.append(", update operator id:").append(mUpdateOperatorId);
            str.append(", update operator name:").append(mUpdateOpeatorName);
            str.append(", system name:").append(mSystemName);
            str.append(", system node:").append(mSystemNode);
            str.append(", pzInsKey:").append(pzInsKey);

            return str.toString();
        }

        /**
         * @return true if the lock is still active
         */
        @Override
        public  boolean isActive(){
               // Strictly after: a lock whose expiry equals the current time counts as inactive,
               // which is why expireLock setting the expiry to now ends it at once.
               return getExpireTime().after(new Date());
        }

    }

    /**
     *{@inheritDoc}
     */
    @Override
    public String getType() {
        // Type tag that identifies the database-backed provider.
        return "DB";
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public boolean removeAllLocks() throws LockFailureException {

        // Deletes every row in the table, across tenants, through the JDBC connection manager; the
        // delete count is not used and false is returned whenever no exception is thrown.
        DatabaseTable table = null;
        String deleteStmt = null;

        // remove all locks
        try
        {
            ClassMap classMap = DataProviderBridge.get().getClassMap();
            ClassDefinition instanceClass =  classMap.getDef("System-Locks");
            table = classMap.getTableName(instanceClass.getName(), null);
            String tableName = table.getFullyQualifiedTableName();

            deleteStmt = "delete from " + tableName;

            DatabaseConnection connection = ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).getConnection(table.getDBName(), null, false);
            try
            {
                DatabasePreparedStatement stmt = connection.prepareStatement(deleteStmt, "System-Locks", DatabasePreparedStatementImpl.sSQLDelete, tableName);
                try
                {
                    executeUpdate(stmt);

                }
                finally
                {
                    stmt.close();
                    stmt = null;
                }
            }
            finally
            {
                ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).returnConnection(connection);
            }
        }
        catch (SQLException ex)
        {
            // An SQLException is only logged, so a failed delete also ends with false instead of
            // an exception.
            DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex,0,
                "Problem writing lock information to a CSV file", (table == null ? null : table.getDBName()),
                (deleteStmt == null ? null : deleteStmt), new String[0]);
            oLog.error("Encountered error when writing lock information to a CSV file", dbEx);
        }
        catch ( Exception ex)
        {
                // some other exception
                throw new LockFailureException(ex, "exception occurred while deleting all locks");
        }
        return false;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public Collection<ILockInformation> getAllLocks()
    throws LockFailureException
    {
        // Works like getLocksInformation but also reads pzTenantId, so each entry carries its
        // row's own tenant; the table must therefore have that column, or the query fails and is
        // only logged.
        List<ILockInformation> lockInformation = null;
        DatabaseTable table = null;
        String selectStmt = null;

        try
        {
            ClassMap classMap = DataProviderBridge.get().getClassMap();
            ClassDefinition instanceClass =  classMap.getDef("System-Locks");
            table = classMap.getTableName(instanceClass.getName(), null);
            String tableName = table.getFullyQualifiedTableName();

            selectStmt = "select pxLockHandle, pxOwnerId, pxCreateDateTime, pxCreateOperator, pxCreateOpName, pxCreateSystemID, pxUpdateDateTime, pxUpdateOperator, pxUpdateOpName, pxExpireDateTime, pxSystemName, pxSystemNode, pxUserHost, pzInsKey, pzTenantId from " + tableName;

            DatabaseConnection connection = ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).getConnection(table.getDBName(), null, false);
            try
            {
                DatabasePreparedStatement stmt = connection.prepareStatement(selectStmt, "System-Locks", DatabasePreparedStatementImpl.sSQLSelect, tableName);
                try
                {
                    DatabaseResultSetAPI results = executeQuery(stmt);
                    try
                    {
                        lockInformation = new ArrayList<> ();

                        while (results.next())
                        {
                            String lockHandle = results.getString(1);
                            String requestorId = results.getString(2);
                            Date createDateTime = new Date((results.getTimestamp(3)).getTime());
                            String operatorId  = results.getString(4);
                            String operatorName = results.getString(5);
                            String createSystemId = results.getString(6);
                            Date updateTimeAsTimeStamp = new Date ((results.getTimestamp(7)).getTime());
                            String updateOperatorId = results.getString(8);
                            String updateOperatorName = results.getString(9);
                            Date expireTimeAsTimestamp = new Date((results.getTimestamp(10)).getTime());
                            String systemName = results.getString(11);
                            String systemNode = results.getString(12);
                            String userHost = results.getString(13);
                            String pzInksy = results.getString(14);
                            // Column 15 is the tenant value, stored per row instead of this
                            // provider's cached mTenantId.
                            String pzTennantId = results.getString(15);

                            lockInformation.add(new LockInformation(requestorId, operatorId,
                                operatorName, expireTimeAsTimestamp, createDateTime,lockHandle, createDateTime,
                                updateTimeAsTimeStamp, userHost, createSystemId,systemName, systemNode,
                                pzInksy, updateOperatorId,  updateOperatorName, pzTennantId
                                ));
                        }
                    }
                    finally
                    {
                        results.close();
                    }
                }
                finally
                {
                    stmt.close();
                    stmt = null;
                }
            }
            finally
            {
                ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).returnConnection(connection);
            }
        }
        catch (SQLException ex)
        {
            DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex,0,
                "Problem writing lock information to a CSV file",  (table == null ? null : table.getDBName()),
                (selectStmt == null ? null : selectStmt), new String[0]);
            oLog.error("Encountered error when writing lock information to a CSV file", dbEx);
        }
        catch ( Exception ex)
        {
                // some other exception
                throw new LockFailureException(ex, "exception occurred while retrieving all lock information");
        }
        // Null if an SQLException was logged before the list existed; otherwise the rows read so
        // far.
        return lockInformation;
    }

    /**
     * execute an update statement once the lock table is available.
     * @param stmt SQL statement
     * @return number of rows affected
     * @throws SQLException SQL exception
     */
    private int executeUpdate(DatabasePreparedStatement stmt) throws SQLException {
        // Every insert and delete in this class runs through here, so the LockUtils wait happens
        // before any change to the table.
        LockUtils.waitForSysLocksAvailability();
        return stmt.executeUpdate();
    }

    /**
     * execute a query once the lock table is available.
     * @param stmt statement
     * @return resultSet
     * @throws SQLException SQL exception.
     */
    private DatabaseResultSetAPI executeQuery(DatabasePreparedStatement stmt) throws SQLException {
        // Every lock query in this class goes through here, so reads are gated by the same
        // LockUtils wait as writes.
        LockUtils.waitForSysLocksAvailability();
        return stmt.executeQuery();
    }

    /**
     * execute an update statement.
     * @param updater update statement
     * @return number of updates.
     * @throws SQLException SQL exception
     */
    private int execute(UpdateSQL updater) throws SQLException {
        // The row update in updateLock goes through this helper, so it is gated by the same
        // LockUtils wait before running.
        LockUtils.waitForSysLocksAvailability();
        return updater.execute();
    }
}
