/*
 * Runs N1QL queries against a Couchbase bucket for the data-store layer, and also serves
 * single-document lookups by hashed handle. Values from the set* methods are gathered in bind
 * order, preprocessQuery appends LIMIT/OFFSET, and executeAsync sends the query through the async
 * client, merging the result signature with the rows and collecting them into one list. A
 * subscriber stores either the CouchbaseResultSet or the error and opens a one-count latch, which
 * execute and getResultSet block on through waitForResults. executeDataStoreQuery instead fetches
 * one document by key and reports its timing to a monitoring action.
 */
package com.lanritec.belvarex.data.internal.store.couchbase;

import com.couchbase.client.core.CouchbaseException;
import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.document.JsonDocument;
import com.couchbase.client.java.document.json.JsonArray;
import com.couchbase.client.java.document.json.JsonObject;
import com.couchbase.client.java.query.AsyncN1qlQueryResult;
import com.couchbase.client.java.query.AsyncN1qlQueryRow;
import com.couchbase.client.java.query.N1qlQuery;
import com.couchbase.client.java.query.ParameterizedN1qlQuery;
import com.couchbase.client.java.query.consistency.ScanConsistency;
import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.access.CouchbaseExceptionInformation;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DataStoreResultSet;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class CouchbasePreparedStatement extends DataStorePreparedStatement {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(CouchbasePreparedStatement.class);

    /**
     * Client-side timeout in seconds, used when the timeout interval is 0.
     */
    private static final long COUCHBASE_DEFAULT_TIMEOUT = 75L;
    /**
     * Sentinel meaning no timeout interval was set; executeAsync then runs the query with neither
     * a client nor a server timeout.
     */
    private static final int DEFAULT_TIMEOUT_INTERVAL = -1;

    private final CouchbaseConnection connection;
    private final String handle;
    /**
     * Positional query values in bind order; each element becomes the N1QL positional parameter at
     * the same position.
     */
    private final ArrayList noSqlInserts = new ArrayList();
    private final ScanConsistency scanConsistency;
    private final String mClassName;
    private int mMaxSize;
    private int mFetchSize;
    private boolean mPagingEnabled;
    /**
     * Written by the subscriber's onNext on a client thread and read by waitForResults once the
     * latch opens.
     */
    private CouchbaseResultSet results = null;
    /**
     * Recreated with a count of one by each executeAsync and counted down on completion or error.
     */
    private CountDownLatch asyncLatch;
    private int mOffset;
    /**
     * Query signature captured from the result stream and handed to each CouchbaseResultSet so it
     * can fill in missing fields.
     */
    private JsonObject mSignature;
    private Throwable stmtError;

    public CouchbasePreparedStatement(String aQuery, String aOperation, String aTable, CouchbaseConnection aConnection, String aHandle, String aClassName, IPRThread aThread) {
        super(aQuery, aOperation, aTable, aThread);
        connection = aConnection;
        handle = aHandle;
        mClassName = aClassName;
        // Must come after connection is assigned, because getScanConsistency reads the
        // connection's configuration.
        scanConsistency = getScanConsistency();

        mQueryTimeoutInterval = DEFAULT_TIMEOUT_INTERVAL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClob(int aParameterIdx, String aValue) throws SQLException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CouchbaseConnection getConnection() {
        return connection;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPreparedStatementSQL() {
        return mSQL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getInserts() {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDate(int aParameterIdx, Date aValue) throws SQLException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDouble(int aParameterIdx, Double aValue) throws SQLException {
        // Parameters must be bound in order 1, 2, 3… and once each: the assertion checks that
        // index n arrives when n-1 values are already held. Nothing here clears the list, so bound
        // values stay in place for every later execution.
        assert noSqlInserts.size() == (aParameterIdx - 1);

        noSqlInserts.add(aValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBigDecimal(int aParameterIdx, BigDecimal aValue) throws SQLException {
        assert noSqlInserts.size() == (aParameterIdx - 1);

        noSqlInserts.add(aValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLong(int aParameterIdx, long aValue) throws SQLException {
        assert noSqlInserts.size() == (aParameterIdx - 1);

        noSqlInserts.add(aValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInt(int aParameterIdx, int aValue) throws SQLException {
        assert noSqlInserts.size() == (aParameterIdx - 1);

        noSqlInserts.add(aValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setQueryTimeoutInterval(int aQueryTimeoutInterval) {
        mQueryTimeoutInterval = aQueryTimeoutInterval;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBoolean(int aParameterIdx, boolean aValue) throws SQLException {
        assert noSqlInserts.size() == (aParameterIdx - 1);

        noSqlInserts.add(aValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNull(int aParameterIdx, int aSQLType) throws SQLException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFetchSize(int aSize) throws SQLException {
        mFetchSize = aSize;
    }

    /**
     * Only applied when paging is enabled; see preprocessQuery.
     */
    public void setOffset(int offset) {
        this.mOffset = offset;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.mPagingEnabled = pagingEnabled;
    }

    private ParameterizedN1qlQuery createQuery(String sql, JsonArray params) {
        ParameterizedN1qlQuery query = N1qlQuery.parameterized(sql, params);
        // Every query built here carries the consistency chosen once in the constructor.
        query.params().consistency(scanConsistency);
        return query;
    }

    private ScanConsistency getScanConsistency() {

        try {
            // Looks up the key "scanconsistency" in the database's data-store configuration.
            String scanConsistencySetting = connection.getDbInfo().getDataStoreConfig()
                    .getDbNameConfigMap().get("scanconsistency");
            if (scanConsistencySetting == null) {
                return ScanConsistency.NOT_BOUNDED;
            } else {
                // The setting must be an exact ScanConsistency constant name; any other value
                // makes valueOf throw IllegalArgumentException, which is not caught here and
                // leaves the constructor.
                return ScanConsistency.valueOf(scanConsistencySetting);
            }
        } catch (DatabaseException e) {
            String messageToLog = String.format(
                    "Exception occured on getting ScanConsistency [ Database: %s;\u00c2\u00a0Exception: %s, Message: %s ]. "
                            + "Falling back to NOT_BOUNDED consistency.",
                    e.getDBName(),
                    e.getClass().getSimpleName(),
                    e.getMessage());
            oLog.info(messageToLog);
            return ScanConsistency.NOT_BOUNDED;
        }
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public void executeAsync() {
        final Bucket bucket = connection.getBucket();
        // A closed bucket returns before anything is reset, so results, stmtError and asyncLatch
        // keep the values from any earlier run and waitForResults sees that older state.
        if (bucket.isClosed()) {
            return;
        }

        String sql = preprocessQuery(mSQL);
        N1qlQuery query = createQuery(sql, JsonArray.from(noSqlInserts));

        // Cleared before the new latch is made so waitForResults cannot pick up the outcome of a
        // previous run.
        results = null;
        stmtError = null;
        asyncLatch = new CountDownLatch(1);

        // Example: an interval of -1 (never set) runs with no timeouts; 0 gives a 75 second client
        // timeout and no server timeout; 10 sets both to 10 seconds.
        if (mQueryTimeoutInterval != DEFAULT_TIMEOUT_INTERVAL){
            executeWithTimeout(bucket, query);
        } else {
            executeWithoutTimeout(bucket, query);
        }
    }

    private void executeWithTimeout(Bucket bucket, N1qlQuery query) {
        serverSideTimeout(query);
        // The client-side timeout sits on the query call itself, ahead of the row flatMap; if it
        // fires, onError stores the timeout error.
        bucket.async()
            .query(query)
            .timeout(getQueryTimeout(), TimeUnit.SECONDS)
            .flatMap(queryResultObservable())
            .toList()
            .subscribe(subscriberEvents());
    }

    /**
     * Seconds for the client timeout: 0 maps to COUCHBASE_DEFAULT_TIMEOUT, any other value is used
     * as it is.
     */
    public long getQueryTimeout() {
        return mQueryTimeoutInterval == 0 ? COUCHBASE_DEFAULT_TIMEOUT : mQueryTimeoutInterval;
    }

    private void executeWithoutTimeout(Bucket bucket, N1qlQuery query) {
        serverSideTimeout(query);
        bucket.async()
            .query(query)
            .flatMap(queryResultObservable())
            .toList()
            .subscribe(subscriberEvents());
    }

    /**
     * Receives the single list built by toList; onNext wraps it with the captured signature, and
     * onCompleted or onError count the latch down, which is what releases waitForResults.
     */
    private Subscriber<List<AsyncN1qlQueryRow>> subscriberEvents() {
        return new Subscriber<List<AsyncN1qlQueryRow>>() {
                @Override
                public void onCompleted() {
                    asyncLatch.countDown();
                }

                @Override
                public void onError(Throwable e) {
                    stmtError = e;
                    asyncLatch.countDown();
                }

                @Override
                public void onNext(List<AsyncN1qlQueryRow> asyncN1qlQueryRows) {
                    // Runs only after merge and toList have both finished, so mSignature has
                    // already been set from the signature stream when one was emitted.
                    results = new CouchbaseResultSet(asyncN1qlQueryRows, mSignature);
                }
            };
    }

    private Func1<AsyncN1qlQueryResult, Observable<AsyncN1qlQueryRow>> queryResultObservable() {
        return new Func1<AsyncN1qlQueryResult, Observable<AsyncN1qlQueryRow>>() {
                @Override
                public Observable<AsyncN1qlQueryRow> call(AsyncN1qlQueryResult asyncN1qlQueryResult) {
                    // The signature stream contributes no rows; it only stores the signature, so
                    // the merged stream carries just the result rows.
                    Observable<AsyncN1qlQueryRow> signatureObservable = asyncN1qlQueryResult.signature().flatMap(
                            new Func1<Object, Observable<AsyncN1qlQueryRow>>() {
                                @Override
                                public Observable<AsyncN1qlQueryRow> call(Object o) {
                                    // ignore rows from signature
                                    mSignature = (JsonObject) o;
                                    return Observable.empty();
                                }
                            });
                    return Observable.merge(signatureObservable, asyncN1qlQueryResult.rows());
                }
            };
    }

    private void serverSideTimeout(N1qlQuery query) {
        // Only positive intervals reach the server; 0 and -1 set no server-side timeout here.
        if (mQueryTimeoutInterval > 0){
            query.params().serverSideTimeout(mQueryTimeoutInterval, TimeUnit.SECONDS);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean execute() throws SQLException {
        // Blocks until the async run finishes; returns true when a run was waited on and false
        // when none was pending.
        executeAsync();
        return waitForResults();
    }

    private boolean waitForResults() throws SQLException {
        // Only a latch still counting is waited on; after it opens, later calls return false at
        // once, so a stored error is thrown only to the first caller and getResultSet just returns
        // the stored results.
        if (asyncLatch != null && asyncLatch.getCount() > 0) {
            while (results == null && stmtError == null) {
                try {
                    asyncLatch.await();
                } catch (InterruptedException e) {
                    // The interrupt is logged and swallowed; the loop keeps waiting until a result
                    // or an error has been stored.
                    oLog.debug("Waiting for results interrupted", e);
                }
            }
            if (stmtError != null) {
                throw new SQLException(stmtError);
            }
            return true;
        }
        return false;
    }

    /**
     * Paging uses fetch size and offset; otherwise only the max-row limit applies. Example: paging
     * with fetch 50 and offset 100 appends " LIMIT 50 OFFSET 100"; without paging and maxRows 20
     * it appends " LIMIT 20" and ignores the offset. Zero or negative values add nothing.
     */
    private String preprocessQuery(String query) {
        // The pooled builder is released in finally, after toString has copied its contents.
        StringBuilder sql = StringBuilderFactory.acquire();
        try {
            sql.append(query);

            if (mPagingEnabled) {
                if (mFetchSize > 0) {
                    sql.append(" LIMIT ").append(mFetchSize);
                }
                if (mOffset > 0) {
                    sql.append(" OFFSET ").append(mOffset);
                }
            } else {
                if (mMaxSize > 0) {
                    sql.append(" LIMIT ").append(mMaxSize);
                }
            }

            return sql.toString();
        } finally {
            StringBuilderFactory.release(sql);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setString(int aParameterIdx, String aValue) throws SQLException {
        assert noSqlInserts.size() == (aParameterIdx - 1);

        noSqlInserts.add(aValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMaxRows(int aMax) throws SQLException {
        mMaxSize = aMax;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws SQLException {
        //No op
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CouchbaseResultSet getResultSet() throws SQLException {
        // Waits for a pending async run first; if execute already consumed the latch, the stored
        // results are returned directly.
        waitForResults();
        return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CouchbaseRowSet getRowSet(int startRow, int aLastRowToReturn, int maxRows, EngineDatabase aDb, ClipboardProperty aProperty, String aSqlString) throws SQLException,
            DatabaseException {
        // FIXME: add paging support
        return new CouchbaseRowSet(getResultSet());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataStoreResultSet executeDataStoreQuery() throws DatabaseException, SQLException {
        // A null handle fails before any monitoring action is created or recorded.
        if (handle == null) {
           throw new DatabaseException("Couchbase handle is null");
       }
        // The monitoring action is labelled with the SQL text and operation even though the work
        // below is a single document fetch.
        IAction action = connection.getReporter().createAction(
                connection.getID(),
                connection.getThread(),
                PREngineProvider.getMon().opFinder().getExecuteBucketGetOperation(),
                -1,
                mSQL,
                mSQLOperation,
                connection.getDBName(),
                connection.getBucketName(),
                mInserts,
                mClassName,
                null);

        try {
            Bucket bucket = connection.getBucket();
            JsonObject jsonValue = null;
            JsonDocument doc = null;
            // Timing covers only the bucket get; the key is the digest of the handle, not the
            // handle itself.
            action.startTiming();
            try {
                doc = bucket.get(PREngineProvider.getExec().getPRCryptoUtils().digestString(handle));
            } finally {
                action.stopTiming();
            }
            // A missing document yields a result set holding null rather than an error.
            if (doc != null) {
                jsonValue = doc.content();
            }

            return new CouchbaseResultSetSingleInstance(jsonValue);

        } catch (CouchbaseException ex) {
            // The client exception is recorded on the action and rethrown as a DatabaseException;
            // the finally block still records the action.
            action.setException(new SQLException(ex.getClass().getName(), ex.getMessage(), -1));
            String errorMessage = "An error occured on executing the query - " + ex.getMessage();
            final DatabaseException dbEx = CouchbaseExceptionInformation.createExceptionDueToDBFailure(ex, errorMessage, 30, null);
            throw dbEx;
        } finally {
            // Runs on success and failure alike, so every lookup that got past the handle check is
            // recorded.
            connection.recordAction(action);
            action.record();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBytes(int aInsertIdx, byte[] aStreamBytes) throws SQLException {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
