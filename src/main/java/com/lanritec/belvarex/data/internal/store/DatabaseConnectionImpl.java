/*
 * Wraps one JDBC connection with the bookkeeping a pooled engine connection needs: per-use state
 * bound by bindState and cleared by reduceState, assignment to an engine thread, and a bounded,
 * newest-first history of monitored actions. In obtain-on-activation mode the JDBC connection is
 * absent between uses: activate takes one from DataSourceManager and reapplies the stored
 * operating name and isolation level, and deactivate closes it again. Prepare methods wrap JDBC
 * statements in engine statement types tied to this connection and its thread, caching insert and
 * update statements inside a transaction. Commit, rollback, close, metadata and pool events are
 * recorded as actions through the thread's Reporter, and slow commits or rollbacks raise alerts.
 * Settings shared by all instances are read from the engine settings when the first instance is
 * built.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.CustomPropertiesStatusInfo;
import com.lanritec.belvarex.data.internal.access.DatabaseSettingsHolder;
import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.data.internal.access.SQLSelector;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.DatabaseStateToken;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.datastore.connection.jdbc.JdbcDataStoreConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances are reused: bindState fills the per-use fields, and reduceState clears them so the
 * same object and id can be bound again. compareTo orders instances by creation time.
 */
public class DatabaseConnectionImpl extends DataStoreConnection implements DatabaseConnection {
    private static LogHelper oLog = new LogHelper(DatabaseConnectionImpl.class);
    /**
     * Separate logger whose debug level switches on the double-assignment check and stack capture
     * in assignToThread and unassignToThread, independently of the main logger.
     */
    private static final LogHelper oLogThread = new LogHelper(
            "com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl.ThreadAssignment");

    private static final String VERSION = ModuleVersion.register("$Id: DatabaseConnectionImpl.java 207177 2016-08-05 15:57:06Z builduser $");
    /**
     * Set once the first instance has read the settings; later constructors then skip the reads
     * and reuse the stored values.
     */
    private static boolean STATIC_VARIABLES_INITIALIZED = false;
    /**
     * Upper bound on mActionHistory entries, read from "database/historysize" with default 10 and
     * the limits 5 and 100 passed to the settings reader.
     */
    private static int HISTORY_SIZE;
    /**
     * When true, setAutoCommit requires strict off/on pairing on each connection and throws on any
     * unpaired call.
     */
    private static boolean IS_TRACKING_AUTOCOMMIT;
    /**
     * When true, bindState and activate prepare the "set current sqlid" statement that
     * setCurrentOperatingName executes.
     */
    static boolean RUN_UNDER_SCHEMA_ID;

    /**
     * Non-null only while autocommit is off under tracking; its stack trace records where it was
     * turned off, for the error logged on a second turn-off.
     */
    private Throwable mAutoCommitTurnedOff = null;

    /**
     * Null when unbound, and between deactivate and activate in obtain-on-activation mode.
     */
    private Connection mConnection;
    /**
     * Set only by the deprecated constructor; null for instances built by id.
     */
    private final com.lanritec.platform.datastore.connection.Connection connectionFromComponent;
    private String mDBName;
    private DatabaseInformationImpl.DBType mDbType = null;
    private DatabaseInformationImpl mDbInfo = null;
    private SQLGenerator mSqlGenerator = null;

    private IPRThread mThread;
    private boolean mAssignedToThread;
    /**
     * Newest action at index 0; recordAction trims the tail so the list holds at most HISTORY_SIZE
     * entries.
     */
    private final ArrayList mActionHistory = new ArrayList(HISTORY_SIZE);
    private final long mCreateDate = System.currentTimeMillis();
    /**
     * Set when the connection is unassigned from a thread; 0 until then and after reduceState.
     */
    private long mLastUseDate = 0L;
    private String mLastRequestorID = null;
    private String mUserName;
    /**
     * Counts every action passed to recordAction, including assignment and activation notes, not
     * only SQL work.
     */
    private int mConnectionAccessCount = 0;
    /**
     * Set when a recorded action carries an exception; cleared only by setSuspect(false) or
     * reduceState.
     */
    private boolean mSuspect = false;
    /**
     * Prepared "set current sqlid" statement; null unless RUN_UNDER_SCHEMA_ID is on and
     * preparation succeeded on a present connection.
     */
    private PreparedStatement mSetCurrentOperatingName;
    private boolean mObtainOnActivation;
    /**
     * Operating name remembered in obtain-on-activation mode so that activate can apply it to each
     * newly obtained connection.
     */
    private String mSetSchemaOnActivation;
    /**
     * Isolation level remembered for activate; 0 equals Connection.TRANSACTION_NONE, which
     * activate reads as "nothing to apply".
     */
    private int mTransactionIsolationLevel;
    /**
     * True between bindState and reduceState.
     */
    private boolean mHasState;
    private boolean mIsReserved;
    private DataSourceIdentity mDataSourceIdentity = null;
    /**
     * Stack captured by recordStackTrace, showing where the connection was last handed out.
     */
    private Throwable mLastHandedOut = null;

    /**
     * reduceState does not clear this field, so the value carries over across bindings.
     */
    private CustomPropertiesStatusInfo customPropertiesStatusInfo;

    // For capturing the stacktrace where a connection is assigned to a thread
    private Throwable threadAssignment = null;

    /**
     * Reflects the setting only after the first instance is constructed; before that it reads
     * false.
     */
    public static boolean isTrackingAutoCommit() {
        return IS_TRACKING_AUTOCOMMIT;
    }

    /**
     * Leaves the connection unbound: bindState must supply the JDBC connection, database name and
     * thread before use.
     */
    public DatabaseConnectionImpl(long aID) {
        super(aID);

        connectionFromComponent = null;

        mHasState = false;
        initializeStaticVariablesIfNotSet();
    }

    /**
     * Wraps an existing platform connection. The cast requires a JdbcDataStoreConnection, and the
     * name is lower-cased, so a null dbName throws NullPointerException. mHasState stays false.
     */
    @Deprecated
    DatabaseConnectionImpl(com.lanritec.platform.datastore.connection.Connection connection, String dbName) {
        super(0);
        connectionFromComponent = connection;
        mConnection = ((JdbcDataStoreConnection) connection).rawConnection();
        mDBName = dbName.toLowerCase();

        initializeStaticVariablesIfNotSet();
    }

    /**
     * Reads the three settings through the engine's settings object; these apply to every instance
     * created afterwards.
     */
    private void initializeStaticVariablesIfNotSet() {
        if (!STATIC_VARIABLES_INITIALIZED) {
            HISTORY_SIZE = PREngineProvider.getExec().getSettings().getAsInt("database/historysize", 10,
                    "value for SQL history size specified in preferences (database/historySize)", 5, 100);
            IS_TRACKING_AUTOCOMMIT = PREngineProvider.getExec().getSettings().getAsBoolean("database/trackAutoCommit", false);
            RUN_UNDER_SCHEMA_ID = PREngineProvider.getExec().getSettings().getAsBoolean("database/basetable/rununderschemaid", false);

            STATIC_VARIABLES_INITIALIZED = true;
        }
    }

    /**
     * Preconditions, checked only with assertions enabled: the cached database info and SQL
     * generator must already be cleared, as reduceState does. A non-null thread goes through
     * assignToThread, so binding also records an assignment action.
     */
    public void bindState(String aDBName, Connection aConnection, String aUserName,
                          DataSourceIdentity aDataSourceIdentity, IPRThread aThread, boolean aObtainOnActivation,
                          boolean aIsReserved) {

        assert mDbInfo == null;
        assert mSqlGenerator == null;

        mDBName = aDBName;
        mConnection = aConnection;
        mUserName = aUserName;
        if (aThread != null) {
            assignToThread(aThread);
        }
        mObtainOnActivation = aObtainOnActivation;
        PreparedStatement pstmt = null;
        // Preparation needs a present connection, so with aConnection null the statement field
        // stays null. A failure is logged, not thrown, and the field is then null.
        if ((RUN_UNDER_SCHEMA_ID) && (mConnection != null)) {
            try {
                pstmt = mConnection.prepareStatement("set current sqlid = ?");
            } catch (SQLException sqlEx) {
                oLog.fatal("Unable to prepare current sqlid statement!", sqlEx);
            }
        }
        mSetCurrentOperatingName = pstmt;
        mHasState = true;
        mIsReserved = aIsReserved;
        mDataSourceIdentity = aDataSourceIdentity;
    }

    public boolean isReservedConnection() {
        return mIsReserved;
    }

    /**
     * Returns the object to its unbound state; the thread is unassigned first so that the
     * assignment flags are reset. The JDBC connection reference is only dropped, not closed.
     * mActionHistory and mCreateDate are kept, so history spans bindings.
     */
    public void reduceState() {
        if (getThread() != null) {
            unassignToThread();
        }
        mSetCurrentOperatingName = null;
        mHasState = false;
        mIsReserved = false;
        mDataSourceIdentity = null;
        mAutoCommitTurnedOff = null;
        mDbType = null;
        mSqlGenerator = null;
        mDbInfo = null;
        mUserName = null;
        mObtainOnActivation = false;
        mLastRequestorID = null;
        mConnection = null;
        mLastUseDate = 0L;
        mConnectionAccessCount = 0;
        mSuspect = false;
        mSetCurrentOperatingName = null;
        mObtainOnActivation = false;
        mSetSchemaOnActivation = null;
        mTransactionIsolationLevel = 0;
        mLastHandedOut = null;
    }

    public DataSourceIdentity getDataSourceIdentity() {
        return mDataSourceIdentity;
    }

    /**
     * @return This connection's internal Reporter for record and monitoring purposes. If this connection has no
     * associated thread, or the thread has no database, then this returns a bootstrap reporter. Otherwise this
     * returns the EngineDatabase's reporter, which associates the thread with the operation.
     */

    public Reporter getReporter() {
        if (mThread == null) {
            return PREngineProvider.getMon().ctorReporter("bootstrap operation", null, null);
        }

        // The cast requires the thread's database to be an EngineDatabase.
        EngineDatabase db = (EngineDatabase) mThread.getDatabase();

        if (db == null) {
            return PREngineProvider.getMon().ctorReporter("bootstrap operation", null, null);
        }

        return db.getReporter();
    }

    public Statement createStatement() throws SQLException {
        return mConnection.createStatement();
    }

    /**
     * Insert (sSQLInsert) or "update" statements prepared inside a transaction are cached in the
     * transaction's statement store for this database, keyed by SQL. A second call with the same
     * SQL returns the first wrapper, with its class and table labels. aSQLOperation must be
     * non-null, and the connection store must be a ManagedTransaction.
     */
    public DatabasePreparedStatementImpl prepareStatement(String aSQL, String aClassName, String aSQLOperation,
                                                          String aTableName, EngineDatabase aDb)
            throws DatabaseException, SQLException {
        ManagedTransaction connectionStore = (ManagedTransaction) aDb.getConnectionStore();

        if ((aSQLOperation.equals(DatabasePreparedStatementImpl.sSQLInsert)
                || (aSQLOperation.equals("update"))) && connectionStore.isInTransaction()) {
            ConnectionStatementStore statementStore = connectionStore.getConnectionStatementStore(mDBName);

            DatabasePreparedStatementImpl statement = null;

            statement = statementStore.getPreparedStatement(aSQL, aSQLOperation);

            // On a cache miss a new JDBC statement is prepared and stored, so later calls in the
            // same transaction reuse it.
            if (statement == null) {
                statement = new DatabasePreparedStatementImpl(mConnection.prepareStatement(aSQL), aSQL, aClassName,
                        aSQLOperation, aTableName, this, mThread);

                statementStore.putPreparedStatement(aSQL, statement);
            }
            return statement;
        } else {
            return new DatabasePreparedStatementImpl(mConnection.prepareStatement(aSQL), aSQL, aClassName, aSQLOperation,
                    aTableName, this, mThread);
        }
    }

    /**
     * Goes through prepareDataStoreStatement with an empty handle and casts the result to the
     * caller-facing interface.
     */
    public DatabasePreparedStatement prepareStatement(String aSQL, String aClassName, String aSQLOperation,
                                                      String aTableName)
            throws SQLException {
        return (DatabasePreparedStatement) prepareDataStoreStatement(aSQL, aClassName, aSQLOperation, aTableName, "");
    }


    /**
     * Each call prepares a new JDBC statement without the transaction cache; the wrapper takes
     * this connection and the current thread.
     */
    public DataStorePreparedStatement prepareDataStoreStatement(String aSQL, String aClassName, String aSQLOperation,
                                                                String aTableName, String aHandle) throws SQLException {
        return new DatabasePreparedStatementImpl(mConnection.prepareStatement(aSQL), aSQL, aClassName, aSQLOperation,
                aTableName, this, mThread);
    }


    /**
     * SQLSelector chooses the statement wrapper, here with an explicit result-set type and
     * concurrency.
     */
    public DataStorePreparedStatement prepareStatement(String aSQL, int aResultSetType, int aResultSetConcurrency,
                                                       String aClassName, String aSQLOperation, String aTableName)
            throws DatabaseException, SQLException {
        return SQLSelector.getDatabasePreparedStatement(
                mConnection.prepareStatement(aSQL, aResultSetType, aResultSetConcurrency), aSQL, aClassName,
                aSQLOperation, aTableName, this, mThread);
    }

    public DatabasePreparedStatement prepareStatement(String aSQL, int aResultSetType, int aResultSetConcurrency,
                                                      int aResultSetHoldability, String aClassName, String aSQLOperation, String aTableName)
            throws DatabaseException, SQLException {
        return SQLSelector.getDatabasePreparedStatement(
                mConnection.prepareStatement(aSQL, aResultSetType, aResultSetConcurrency, aResultSetHoldability), aSQL,
                aClassName, aSQLOperation, aTableName, this, mThread);
    }

    /**
     * Same as the overload above, with holdability as the last parameter.
     */
    public DataStorePreparedStatement prepareStatement(String aSQL, int aResultSetType, int aResultSetConcurrency,
                                                       String aClassName, String aSQLOperation, String aTableName, int aResultSetHoldability)
            throws DatabaseException, SQLException {
        return SQLSelector.getDatabasePreparedStatement(
                mConnection.prepareStatement(aSQL, aResultSetType, aResultSetConcurrency, aResultSetHoldability), aSQL,
                aClassName, aSQLOperation, aTableName, this, mThread);
    }


    /**
     * The wrapper receives the fixed label "Stored Proc" in the position where the overload below
     * passes aSQLOperation.
     */
    public DatabaseCallableStatement prepareCall(String aSQL, String aSQLOperation, String aTableName)
            throws SQLException {
        return new DatabaseCallableStatement(mConnection.prepareCall(aSQL), aSQL, "Stored Proc", aTableName, this,
                mThread);
    }

    public DatabaseCallableStatement prepareCall(String aSQL, int aResultSetType, int aResultSetConcurrency,
                                                 String aSQLOperation, String aTableName)
            throws SQLException {
        return new DatabaseCallableStatement(
                mConnection.prepareCall(aSQL, aResultSetType, aResultSetConcurrency), aSQL, aSQLOperation, aTableName,
                this, mThread);
    }

    /**
     * Under tracking, calls must alternate. For example, off then off logs the first site and
     * throws, and on without an earlier off throws. The tracking field is changed before the
     * driver call, so a driver failure leaves it updated.
     */
    public void setAutoCommit(boolean aAutoCommit) throws SQLException {

        if (IS_TRACKING_AUTOCOMMIT) {

            if (aAutoCommit) {
                if (mAutoCommitTurnedOff == null) {
                    throw new IllegalStateException(
                            "Turning on autocommit on a connection on which it was not previously turned off");
                }
                mAutoCommitTurnedOff = null;
            } else {
                if (mAutoCommitTurnedOff != null) {
                    oLog.error("Turning off autocommit on a connection where it was previously turned off at: ",
                            mAutoCommitTurnedOff);
                    throw new IllegalStateException(
                            "Turning off autocommit on a connection on which it was previously turned off");
                }
                // Created only to capture the stack of the turn-off site.
                mAutoCommitTurnedOff = new Throwable();
            }
        }

        mConnection.setAutoCommit(aAutoCommit);
    }

    public boolean getAutoCommit() throws SQLException {
        return mConnection.getAutoCommit();
    }

    /**
     * The action is timed around the driver commit, and the inner finally stops timing even when
     * the commit throws. The action is then recorded in this connection's history and reported; a
     * failure is attached first, which marks the connection suspect, and then rethrown.
     */
    public void commit() throws SQLException {
        IAction action = getReporter().createAction(mID, mThread, PREngineProvider.getMon().opFinder().getCommit(), -1,
                null, "commit", null, null, null, null, null);
        try {
            action.startTiming();

            try {
                mConnection.commit();
            } finally {
                // stopTiming is scaled by 1000 to milliseconds. For example, 0.75 becomes 750.0,
                // and with a threshold of 500 the alert reads "750 ms".
                double time = action.stopTiming() * 1000.0D;

                // The threshold is truncated to a whole number before the comparison, so a
                // threshold of 500.9 compares as 500.
                if (time > (long) DatabaseSettingsHolder.alertSettings.opTimeThreshold) {
                    if (oLog.isAlertEnabled()) {
                        NumberFormat nf = NumberFormat.getInstance();

                        // Commit times are printed with no decimals; rollback below keeps two.
                        nf.setMaximumFractionDigits(0);
                        nf.setGroupingUsed(false);

                        oLog.alert(
                                "PEGA0002",
                                StringUtils.concat(0, "Database commit took more than threshold of ",
                                        String.valueOf((long) DatabaseSettingsHolder.alertSettings.opTimeThreshold),
                                        " ms: ", nf.format(time), " ms"),
                                (long) time,
                                DatabaseSettingsHolder.alertSettings.opTimeThreshold,
                                null,
                                null);
                    }

                    // The per-thread count is only kept when the connection is assigned to a
                    // thread.
                    if (mThread != null) {
                        IPAL pal = (IPAL) mThread.getPAL();
                        PALCount exceedingThresholdCount = (PALCount) pal.getStatVal(
                                PREngineProvider.getMon().getPALStatFinder().getOpExceedingThresholdCount());

                        exceedingThresholdCount.increment();
                    }
                }
            }

            recordAction(action);
            action.record();
        } catch (SQLException ex) {
            action.setException(ex);
            recordAction(action);

            action.record();
            throw ex;
        }
    }

    /**
     * Mirrors commit: timed the same way and recorded on success and failure, with a rollback
     * alert. Its message formats the time with up to two decimals, so 0.6234 s prints as "623.4
     * ms".
     */
    public void rollback() throws SQLException {
        IAction action = getReporter().createAction(mID, mThread, PREngineProvider.getMon().opFinder().getRollback(),
                -1, null, (String) null, null, null, null, null, null);
        try {
            action.startTiming();

            try {
                mConnection.rollback();
            } finally {
                double time = action.stopTiming() * 1000.0D;

                if (time > (long) DatabaseSettingsHolder.alertSettings.opTimeThreshold) {
                    if (oLog.isAlertEnabled()) {
                        NumberFormat nf = NumberFormat.getInstance();

                        nf.setMaximumFractionDigits(2);
                        nf.setGroupingUsed(false);

                        oLog.alert("PEGA0003",
                                StringUtils.concat(0, "Database rollback took more than threshold of ",
                                        String.valueOf((long) DatabaseSettingsHolder.alertSettings.opTimeThreshold),
                                        " ms: ", nf.format(time), " ms"),
                                (long) time,
                                DatabaseSettingsHolder.alertSettings.opTimeThreshold,
                                null,
                                null);
                    }

                    if (mThread != null) {
                        IPAL pal = (IPAL) mThread.getPAL();
                        PALCount thresholdCount = (PALCount) pal.getStatVal(
                                PREngineProvider.getMon().getPALStatFinder().getOpExceedingThresholdCount());

                        thresholdCount.increment();
                    }
                }
            }

            recordAction(action);
            action.record();
        } catch (SQLException ex) {
            action.setException(ex);
            recordAction(action);

            action.record();
            throw ex;
        }
    }

    /**
     * The savepoint operations pass straight to the driver without recording actions.
     */
    public Savepoint setSavepoint(String aName) throws SQLException {
        return mConnection.setSavepoint(aName);
    }

    public void releaseSavepoint(Savepoint aSavePoint) throws SQLException {
        mConnection.releaseSavepoint(aSavePoint);
    }

    public void rollback(Savepoint aSavepoint) throws SQLException {
        mConnection.rollback(aSavepoint);
    }

    /**
     * Closes without recording an action, unlike close(String).
     */
    public void close() throws SQLException {
        closeConnection();
    }

    public void close(String aMessage) throws SQLException {
        // With no assigned thread the action is attributed to the thread current in
        // ThreadContainer.
        IAction action = getReporter().createAction(mID, mThread == null ? ThreadContainer.get() : mThread,
                PREngineProvider.getMon().opFinder().getCloseConnection(), -1, null, null, null, null, null, null,
                aMessage);
        try {
            action.startTiming();

            try {
                closeConnection();
            } finally {
                action.stopTiming();
            }

            recordAction(action);
            action.record();
        } catch (SQLException ex) {
            action.setException(ex);
            recordAction(action);

            action.record();
            throw ex;
        }
    }

    /**
     * In obtain-on-activation mode deactivate closes the connection, clears it and records the
     * return to the pool. Otherwise the connection is closed but the reference is kept, so
     * isClosed still answers. With no connection nothing happens.
     */
    private void closeConnection() throws SQLException {
        if ((mObtainOnActivation) && (mConnection != null)) {
            deactivate();
        } else if (mConnection != null) {
            mConnection.close();
        }
    }


    public boolean isClosed() throws SQLException {
        return mConnection.isClosed();
    }

    public void setSuspect(boolean aSetting) {
        mSuspect = aSetting;
    }

    public boolean isSuspect() {
        return mSuspect;
    }

    /**
     * Only the driver call is timed. The wrapper is built after the action is recorded, and a
     * failure is recorded and rethrown like in commit.
     */
    public DatabaseDatabaseMetaData getMetaData(String aClassName) throws SQLException {
        IAction action = getReporter()
                .createAction(mID, mThread, PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, null,
                null, null, null, aClassName, null);
        DatabaseDatabaseMetaData dbMetadata;
        try {
            action.startTiming();
            DatabaseMetaData metaData;
            try {
                metaData = mConnection.getMetaData();
            } finally {
                action.stopTiming();
            }

            recordAction(action);
            action.record();
            dbMetadata = new DatabaseDatabaseMetaData(metaData, aClassName, null, this, mThread);
            return dbMetadata;
        } catch (SQLException ex) {
            action.setException(ex);
            recordAction(action);
            action.record();
            throw ex;
        }
    }

    public String getCatalog() throws SQLException {
        return mConnection.getCatalog();
    }

    /**
     * In obtain-on-activation mode the level is only remembered and applied by activate. Otherwise
     * it is applied at once, and remembered only if the driver accepts it.
     */
    void setTransactionIsolation(int aLevel) throws SQLException {
        if (!mObtainOnActivation) {
            mConnection.setTransactionIsolation(aLevel);
        }

        mTransactionIsolationLevel = aLevel;
    }

    /**
     * Reads the driver's current level, not the remembered one.
     */
    int getTransactionIsolation() throws SQLException {
        return mConnection.getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException {
        return mConnection.getWarnings();
    }

    /**
     * Trims from the tail before inserting at the head. For example, with HISTORY_SIZE 10 and 10
     * entries, index 9 is removed and the list is back to 10 after the add. An action carrying an
     * exception marks the connection suspect.
     */
    public synchronized void recordAction(IAction aAction) {
        int count = mActionHistory.size();

        while (count >= HISTORY_SIZE) {
            mActionHistory.remove(--count);
        }

        mActionHistory.add(0, aAction);
        ++mConnectionAccessCount;

        if (aAction.getException() != null) {
            setSuspect(true);
        }
    }

    /**
     * The double-assignment check runs only while oLogThread's debug level is on. It logs both
     * threads and the earlier assignment stack, then throws IllegalStateException; otherwise a new
     * thread silently replaces the old one.
     */
    public synchronized void assignToThread(IPRThread aThread) {
        if (oLogThread.isDebugEnabled()) {
            if (mThread != null || mAssignedToThread) {
                oLogThread.error(
                        "Connection previously assigned to requestor ID:" + mThread.getRequestor().getId() + " and Thread Name:" + mThread.getName());
                oLogThread.error(
                        "Incoming Thread's requestor ID:" + aThread.getRequestor().getId() + " and Thread Name:" + aThread.getName());
                if (mConnection == null) {
                    oLogThread.error("Connection is null");
                }
                oLogThread.error("Connection previously assigned to a Thread at ", threadAssignment);
                IllegalStateException e = new IllegalStateException("This Connection is already assigned to a Thread");
                oLogThread.error("Connection currently assigned to a Thread at ", e);
                throw e;
            }
            // Captures where this assignment happened, for the error logged on a later double
            // assignment.
            threadAssignment = new Throwable();
        }
        mThread = aThread;
        mAssignedToThread = true;
        // mThread is set first, so getReporter uses the new thread's database for the assignment
        // action.
        IAction action = getReporter().createAction(mID, mThread,
                PREngineProvider.getMon().opFinder().getAssignToThread(), -1, null, null, null, null, null, null,
                StringUtils.concat(0, "Connection assigned to Requestor ", aThread.getRequestor().getId()));
        recordAction(action);
        action.record();
    }

    /**
     * Remembers the departing thread's requestor id, trims history to HISTORY_SIZE and stamps the
     * last-use time.
     */
    public synchronized void unassignToThread() {
        if (mThread != null) {
            mLastRequestorID = mThread.getRequestor().getId();
        } else {
            if (oLogThread.isDebugEnabled()) {
                threadAssignment = null;
                oLogThread.error("Thread is null");
            }
        }
        mThread = null;
        mAssignedToThread = false;

        int count = mActionHistory.size();

        while (count > HISTORY_SIZE) {
            mActionHistory.remove(--count);
        }

        mLastUseDate = System.currentTimeMillis();
    }

    public long getCreateDate() {
        return mCreateDate;
    }

    public synchronized boolean assignedToThread() {
        return mAssignedToThread;
    }


    public PRThread getThread() {
        return mThread;
    }

    public synchronized String getLastRequestorID() {
        return mLastRequestorID;
    }

    /**
     * Returns a copy, so callers can iterate it without holding this object's lock while
     * recordAction keeps changing the list.
     */
    public synchronized List getHistory() {
        return new ArrayList(mActionHistory);
    }

    public synchronized long getLastUseDate() {
        return mLastUseDate;
    }


    public String getUserName() {
        return mUserName;
    }

    /**
     * Resolved lazily from getDbInfo. A lookup failure or missing info leaves the field null, so
     * the next call tries again.
     */
    public DatabaseInformationImpl.DBType getDbType() {
        if (mDbType == null) {
            try {
                DatabaseInformationImpl dbInfo = getDbInfo();
                if (dbInfo != null) {
                    mDbType = dbInfo.getDatabaseTypeAsEnum();
                }
            } catch (DatabaseException DbEx) {
                mDbType = null;
            }
        }
        return mDbType;
    }


    /**
     * Built lazily from the database info. A lookup failure leaves it null, to be retried on the
     * next call.
     */
    public SQLGenerator getSqlGenerator() {
        if (mSqlGenerator == null) {
            try {
                DatabaseInformationImpl dbInfo = getDbInfo();
                mSqlGenerator = SQLSelector.getSQLGenerator(dbInfo);
            } catch (DatabaseException DbEx) {
                mSqlGenerator = null;
            }
        }
        return mSqlGenerator;
    }

    /**
     * Looked up by database name in the shared info map and cached until reduceState. A null
     * result is not cached, so the lookup repeats.
     */
    @Override
    public DatabaseInformationImpl getDbInfo() throws DatabaseException {
        if (mDbInfo == null) {
            mDbInfo = DatabaseInformationMapImpl.getDBInfoMap().get(mDBName, null, null);
        }
        return mDbInfo;
    }

    /**
     * Null unless the connection is assigned, the thread is present and it has a requestor.
     */
    public synchronized String getRequestorID() {
        PRThread thread = getThread();
        if ((mAssignedToThread) && (thread != null)) {
            PRRequestor requestor = thread.getRequestor();
            return requestor == null ? null : requestor.getId();
        }

        return null;
    }

    public synchronized int getConnectionAccessCount() {
        return mConnectionAccessCount;
    }

    /**
     * The argument must be a DatabaseConnectionImpl or the cast throws. Two connections created in
     * the same millisecond compare as equal.
     */
    public int compareTo(Object aOtherConnectionInfo) {
        DatabaseConnectionImpl otherConnectionInfo = (DatabaseConnectionImpl) aOtherConnectionInfo;

        if (mCreateDate < otherConnectionInfo.mCreateDate) {
            return -1;
        }

        if (mCreateDate == otherConnectionInfo.mCreateDate) {
            return 0;
        }

        return 1;
    }

    public String getDBName() {
        return mDBName;
    }

    /**
     * For obtain-on-activation connections the name is also stored so that activate applies it to
     * each obtained connection; without a connection it is only stored.
     * The prepared statement is executed once and then closed, so a second call on the
     * same binding runs on a closed statement and takes the failure path.
     */
    public boolean setCurrentOperatingName(String aOperatingName) {
        if (mObtainOnActivation) {
            mSetSchemaOnActivation = aOperatingName;
        }
        // Runs now unless the connection is in obtain-on-activation mode and has no connection. In
        // that case the name is only stored and false is returned.
        if (!mObtainOnActivation || mConnection != null) {
            if ((RUN_UNDER_SCHEMA_ID) && (mSetCurrentOperatingName != null)) {
                try {
                    mSetCurrentOperatingName.setString(1, aOperatingName);
                    // execute returns true only when the first result is a result set, and that
                    // value is returned.
                    boolean stat = mSetCurrentOperatingName.execute();

                    mSetCurrentOperatingName.close();
                    return stat;
                } catch (SQLException sqlEx) {
                    oLog.fatal("unable to set operating id!", sqlEx);
                }
            } else {
                oLog.fatal("you attempted to set the operating name without having a prepared statement!");
            }
        }
        return false;
    }

    /**
     * Always returns null; no state token is kept here.
     */
    public DatabaseStateToken getStateToken() {
        return null;
    }

    public DatabaseStateToken getBelvaRexStateToken() {
        return null;
    }

    public boolean willObtainOnActivation() {
        return mObtainOnActivation;
    }

    public boolean hasConnection() {
        return mConnection != null;
    }

    /**
     * Does nothing unless in obtain-on-activation mode. A failed get triggers one data source
     * refresh and a retry: a refused refresh rethrows the first exception, and a failed retry
     * propagates its own.
     */
    public void activate(DataSourceIdentity aIdentity) throws SQLException, DatabaseException {
        if (mObtainOnActivation) {
            DataSourceManager dsmHandle = DataSourceManager.getInstance();

            try {
                mConnection = dsmHandle.getConnection(aIdentity);
            } catch (SQLException sqlEx) {
                oLog.error("Couldn't obtain a connection. Refresh the DataSource, and try again");

                if (!dsmHandle.refreshDatabase(mDBName, aIdentity)) {
                    throw sqlEx;
                }

                mConnection = dsmHandle.getConnection(aIdentity);
            }


            // A pool that returns null without throwing is also treated as a failure.
            if (mConnection == null) {
                throw new SQLException("Unable to obtain connection from DataSource");
            }


            // Prepares the sqlid statement anew on the obtained connection, but only when a
            // statement is already held.
            if ((RUN_UNDER_SCHEMA_ID) && (mSetCurrentOperatingName != null)) {
                try {
                    mSetCurrentOperatingName = mConnection.prepareStatement("set current sqlid = ?");
                } catch (SQLException sqlEx) {
                    oLog.fatal("Unable to prepare current sqlid statement!", sqlEx);
                }
            }

            // Applies the operating name and the isolation level stored while no connection was
            // active.
            if (mSetSchemaOnActivation != null) {
                setCurrentOperatingName(mSetSchemaOnActivation);
            }
            // The remembered isolation level is applied only when it is non-zero.
            if (mTransactionIsolationLevel != Connection.TRANSACTION_NONE) {
                mConnection.setTransactionIsolation(mTransactionIsolationLevel);
            }

            // The pooled builder is exchanged for the note string, which is attached to the
            // activation action.
            StringBuilder sb = StringBuilderFactory.acquire(512);
            sb.append("Connection obtained from JDBC Connection Pool for database ").append(mDBName);
            if ((aIdentity != null) && (aIdentity.getDataSourceJNDIName() != null)) {
                sb.append(" and data source ").append(aIdentity.getDataSourceJNDIName());
            }
            String note = StringBuilderFactory.exchangeForString(sb);

            IAction action = getReporter().createAction(mID, mThread,
                    PREngineProvider.getMon().opFinder().getActivateConnection(), -1, null, null, null, null, null,
                    null, note);
            recordAction(action);
            action.record();
        }
    }

    /**
     * Closes and clears the connection only in obtain-on-activation mode. If close throws, the
     * reference stays and no action is recorded.
     */
    public void deactivate() throws SQLException {
        if (mObtainOnActivation) {
            mConnection.close();
            mConnection = null;

            StringBuilder sb = StringBuilderFactory.acquire(512);
            sb.append("Connection returned to JDBC Connection Pool for database ").append(mDBName);
            if ((mDataSourceIdentity != null) && (mDataSourceIdentity.getDataSourceJNDIName() != null)) {
                sb.append(" and data source ").append(mDataSourceIdentity.getDataSourceJNDIName());
            }
            String note = StringBuilderFactory.exchangeForString(sb);

            IAction action = getReporter().createAction(mID, mThread,
                    PREngineProvider.getMon().opFinder().getDeactivateConnection(), -1, null, null, null, null, null,
                    null, note);
            recordAction(action);
            action.record();
        }
    }

    /**
     * aIdentity must be non-null. The data source's JNDI name is added only for the
     * RDBMS_VIA_DATA_SOURCE type.
     */
    protected void saved(String aDBName, DataSourceIdentity aIdentity) {
        StringBuilder sb = StringBuilderFactory.acquire(512);
        sb.append("Connection saved into the thread local save pool for database ").append(aDBName);
        if (aIdentity.getType() == DataStoreType.RDBMS_VIA_DATA_SOURCE) {
            sb.append(" and data source ").append(aIdentity.getDataSourceJNDIName());
        }
        String note = StringBuilderFactory.exchangeForString(sb);

        IAction action = getReporter()
                .createAction(mID, mThread, PREngineProvider.getMon().opFinder().getThreadLocalCache(), -1, null, null,
                null, null, null, null, note);
        recordAction(action);
        action.record();
    }

    /**
     * The database name is also passed as a separate action field, besides appearing in the note.
     */
    public void obtainedFromThreadConnectionStore(String aDBName) {
        StringBuilder sb = StringBuilderFactory.acquire(512);
        sb.append("Connection obtained from the thread connection store for database ").append(aDBName);

        String note = StringBuilderFactory.exchangeForString(sb);

        IAction action = getReporter().createAction(mID, mThread,
                PREngineProvider.getMon().opFinder().getThreadConnectionStore(), -1, null, null, aDBName, null, null,
                null, note);
        recordAction(action);
        action.record();
    }

    /**
     * Same rules as saved: aIdentity must be non-null, and the JNDI name is appended only for
     * data-source identities.
     */
    protected void borrowed(String aDBName, DataSourceIdentity aIdentity) {
        StringBuilder sb = StringBuilderFactory.acquire(512);
        sb.append("Connection borrowed from thread local save pool for database ").append(aDBName);
        if (aIdentity.getType() == DataStoreType.RDBMS_VIA_DATA_SOURCE) {
            sb.append(" and data source ").append(aIdentity.getDataSourceJNDIName());
        }
        String note = StringBuilderFactory.exchangeForString(sb);

        IAction action = getReporter()
                .createAction(mID, mThread, PREngineProvider.getMon().opFinder().getThreadLocalCache(), -1, null, null,
                null, null, null, null, note);
        recordAction(action);
        action.record();
    }

    /**
     * Recorded under the generic custom operation with a fixed note.
     */
    protected void returned() {
        IAction action = getReporter().createAction(mID, mThread, PREngineProvider.getMon().opFinder().getCustom(), -1,
                null, null, null, null, null, null,
                "Connection removed from thread local save pool and returned to the DataSource");
        recordAction(action);
        action.record();
    }

    public boolean hasState() {
        return mHasState;
    }

    public Connection getRawConnection() {
        return mConnection;
    }

    /**
     * The Throwable is never thrown; it only captures the caller's stack for
     * getLastHandedOutStackTrace.
     */
    public void recordStackTrace() {
        mLastHandedOut = new Throwable();
    }

    public Throwable getLastHandedOutStackTrace() {
        return mLastHandedOut;
    }

    public CustomPropertiesStatusInfo getCustomPropertiesStatusInfo() {
        return customPropertiesStatusInfo;
    }

    public void setCustomPropertiesStatusInfo(CustomPropertiesStatusInfo customPropertiesStatusInfo) {
        this.customPropertiesStatusInfo = customPropertiesStatusInfo;
    }

    /**
     * Returns null for the names BelvaRex and PegaDATA and in every other case as well; the
     * method's effect is the optional session schema change. Throws when this connection has no
     * database name.
     */
    public String setSchemaName(String aDBName) throws DatabaseException {

        // Names matched here are compared case-sensitively, so other casings fall through to the
        // schema logic.
        if (aDBName != null) {
            if (("BelvaRex".contentEquals(aDBName)) || ("PegaDATA".contentEquals(aDBName))) {
                return null;
            }
        }
        Statement createStatement = null;
        String schemaName = null;

        // The connection manager is fetched again for each value and must be a
        // JdbcConnectionManager, or the cast throws.
        String baseDB = ((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true,
                null)).getBaseDBName();
        String baseDataDB = ((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(
                true, true, null)).getBaseDataDBName();
        String dbName = null;
        // A connection without a database name throws instead of returning.
        if (getDBName() != null) {
            // The target is set only when this connection's name equals the base or base data
            // name, ignoring case; if both names match, the base name wins.
            if ((getDBName() != null) && (getDBName().equalsIgnoreCase(baseDB))) {
                dbName = baseDB;
            } else if ((getDBName() != null) && (getDBName().equalsIgnoreCase(baseDataDB))) {
                dbName = baseDataDB;
            }
            if ((getDBName() != null) && (getDBName().equalsIgnoreCase(baseDB))) {
                dbName = baseDB;
            } else if ((getDBName() != null) && (getDBName().equalsIgnoreCase(baseDataDB))) {
                dbName = baseDataDB;
            }
            // If neither name matches, the method returns null without running any SQL.
            if (dbName != null) {
                try {
                    // The session schema changes only when the manager permits overriding the
                    // current schema, and getMetaData records a metadata action on the way.
                    if (((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null)).canOverridePegaCurrentSchema()) {
                        DatabaseDatabaseMetaData metaData = getMetaData(null);
                        // On Oracle, point the session at the data schema from the settings
                        if (metaData.getDatabaseProductName().compareTo("Oracle") == 0) {
                            // The schema comes from the base data database's settings whichever of
                            // the two names matched, and is placed in the SQL text as is.
                            String dataSchemaName = ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).getDBConfig(baseDataDB).getDefaultSchemaFromSettings();
                            String schemaSQL = "alter session set CURRENT_SCHEMA = "+dataSchemaName;
                            createStatement = createStatement();
                            createStatement.execute(schemaSQL);
                        }
                    }
                } catch (SQLException e) {
                    // Driver failures from the metadata call or the ALTER are wrapped in
                    // DatabaseException with the same message.
                    throw new DatabaseException(e, e.getMessage());
                } finally {
                    // The statement is closed in finally; a failure to close is also wrapped and
                    // thrown.
                    if (createStatement != null) {
                        try {
                            createStatement.close();
                            createStatement = null;
                        } catch (SQLException e) {
                            throw new DatabaseException(e, e.getMessage());
                        } finally {
                            createStatement = null;
                        }
                    }
                }
            } else {
                return schemaName;
            }
        } else {
            throw new DatabaseException("Unable to set current schema: Database name is null");
        }
        return schemaName;
    }

    /**
     * Goes through getMetaData, so the call records a metadata action, and any SQLException is
     * wrapped in DatabaseException.
     */
    public String getConnectionUserName() throws DatabaseException {

        try {
            DatabaseDatabaseMetaData metaData = getMetaData(null);
            return metaData.getUserName();
        } catch (SQLException ex) {
            throw new DatabaseException(ex, ex.getMessage());
        }
    }

    /**
     * Non-null only for instances built by the deprecated constructor.
     */
    public com.lanritec.platform.datastore.connection.Connection connectionFromComponent() {
        return connectionFromComponent;
    }
}
