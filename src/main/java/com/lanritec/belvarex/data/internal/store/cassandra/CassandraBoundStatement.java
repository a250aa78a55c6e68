package com.lanritec.belvarex.data.internal.store.cassandra;

import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.PagingState;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DataStoreResultSet;
import com.lanritec.belvarex.data.internal.store.DataStoreRowSet;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class represents a QueryStatement on the underlying Cassandra database
 */
public class CassandraBoundStatement extends DataStorePreparedStatement {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(CassandraBoundStatement.class);

  private static final int DEFAULT_CASSANDRA_TIMEOUT = 60000;

  private PreparedStatement preparedStatement;
  private BoundStatement bsmt;

  private Map<Integer, Object> params;

  private CassandraConnection mConnection;

  private final String mHandle;
  private final String mClassName;
  private final String mTableName;
  private String tableNameWithKeyspace;

  /** the number of rows to skip as offset */
  private int mOffset;

  /**
   * The ResultSet returned by executing this statement.
   */
  private CassandraResultSet results = null;

  /**
   * Constructor.
   *
   * @param aSql sql string
   * @param aOp sql operation
   * @param aTable name of the table
   * @param aConnection data store connection object
   * @param aHandle the cassandra handle/key of the record being operated on
   * @param aClassName name of the class
   * @param aThread calling thread's object
   *
   */
  public CassandraBoundStatement(String aSql, String aOp, String aTable, CassandraConnection aConnection, String aHandle, String aClassName, IPRThread aThread) {
    super(aSql, aOp, aTable, aThread);

    mConnection = aConnection;
    mHandle = aHandle;
    mClassName = aClassName;
    mTableName = aTable;

    // Preparing here means every statement object pays one prepare round trip on its session, and
    // binding can only use indexes the prepared query defines.
    preparedStatement = aConnection.getSession().prepare(aSql);
    bsmt = new BoundStatement(preparedStatement);
    // Keyspace-qualified name, e.g. keyspace "ks" and table "t" give "ks.t"; it is reported on
    // every monitored action.
    tableNameWithKeyspace = StringUtils.concat(0, aConnection.getKeyspace(), ".", aTable);
    // Keyed by zero-based bind index, so it matches the driver's indexes. It is also the cache
    // key, with the SQL, for paging states.
    params = new HashMap<>();
  }

  /**
   * Method Close is not supported.
   *
   * @exception SQLException
   *              if failed
   */
  @Override
  public void close() throws SQLException {
    oLog.warn("Method Close is not supported by Cassandra BoundStatement");
  }

  /**
   * Run the statement.
   *
   * @return true if succeeded
   * @exception SQLException
   *              if failed
   */
  @Override
  public boolean execute() throws SQLException {

    // The replay script gets the call in the order the statement is used, so replaying it
    // reproduces the execution sequence.
    if (mJavaReplay != null) {
      mJavaReplay.append("stmt.execute();\n");
    }

    // Trace the SQL.
    if (mThread != null && gIncludeSQLInTraceList) {
      mThread.addTraceElement(StringUtils.concat(0, "Executing database query: ", mSQL));
    }

    // The action is created before timing starts so it can be recorded in the outer finally even
    // if execution throws.
    IAction action = mConnection.getReporter().createAction(mConnection.getID(), mConnection.getThread(), PREngineProvider.getMon().opFinder().getExecutePreparedStmt(), -1, mSQL, mSQLOperation, mConnection.getDBName(),
        tableNameWithKeyspace, mInserts, mClassName, null);

    try {
      ResultSet rset = null;

      action.startTiming();
      try {
        // With no offset, the query runs through the timed async path. The result set starts at
        // row 0 and carries the fetch size so it can page further.
        if(mOffset == 0) {
          // start from beginning
          rset = executeWithTimeout();
          results = new CassandraResultSet(rset, mOffset, mSQL, params, bsmt.getFetchSize());
        } else {
          // skip some pages
          int pageIndex = (mOffset/bsmt.getFetchSize()) + 1;
          // Paging states saved by earlier runs of the same SQL with the same bound parameters.
          // When none are found, the query starts from the first page and actualOffset stays 0.
          List<PagingState> pagingStates = CassandraPagingCache.getInstance().getPagingStates(mSQL, params);
          int actualOffset = 0;
          if(pagingStates != null && !pagingStates.isEmpty() && pageIndex > 1) {
            PagingState state = null;
            // we have not reached so far yet, hence get the most recent paging state (highest offset) we have
            if(pagingStates.size() < pageIndex) {
                // The cache does not reach the wanted page, so this resumes from the last stored
                // state. The offset then counts the pages that state skips.
                state = pagingStates.get(pagingStates.size() - 1);
                actualOffset = pagingStates.size() * bsmt.getFetchSize();
            } else {
              // The state at index pageIndex - 2 resumes at the wanted page. For fetch size 50 and
              // page 3, that is index 1 and offset 100.
              state = pagingStates.get(pageIndex - 2);
              actualOffset = (pageIndex - 1) * bsmt.getFetchSize();
            }

            // The paging state must be set before execute so the driver resumes there and does not
            // start from the first row.
            bsmt.setPagingState(state);
          }

          // This path calls the session synchronously, so the client-side timeout in
          // executeWithTimeout does not apply here.
          rset = mConnection.getSession().execute(bsmt);
          // The result set is given the offset actually reached, which may be below mOffset, so it
          // can skip the remaining rows itself.
          results = new CassandraResultSet(rset, actualOffset, mSQL, params, bsmt.getFetchSize());
        }
      } finally {
        // stopTiming is scaled by 1000 before the alert check. Alerts fire even when execution
        // threw, because this runs in finally.
        double time = action.stopTiming() * 1000;
        checkQueryLengthForAlert();
        checkOperationTimeForAlert("Database operation", time);
      }
    } finally {
      // Recording happens in finally so that failed queries are still reported to the connection
      // and the monitor.
      mConnection.recordAction(action);
      action.record();
    }

    return true;
  }

  /**
   * Run the statement.
   *
   * @return the result set from the query
   * @exception SQLException
   *              if failed
   * @exception DatabaseException
   */
  @Override
  public DataStoreResultSet executeDataStoreQuery() throws DatabaseException, SQLException {

    if (mJavaReplay != null) {
      mJavaReplay.append("stmt.executeQuery();\n");
    }

    // Trace the SQL.
    if (mThread != null && gIncludeSQLInTraceList) {
      mThread.addTraceElement(StringUtils.concat(0, "Executing database query: ", mSQL));
    }

    IAction action = mConnection.getReporter().createAction(mConnection.getID(), mConnection.getThread(), PREngineProvider.getMon().opFinder().getExecutePreparedStmtQuery(), -1, mSQL,
        mSQLOperation, mConnection.getDBName(), tableNameWithKeyspace, mInserts, mClassName, null);

    try {
      ResultSet rset = null;
      action.startTiming();
      try {
        // Queries always start at row 0 here; mOffset and cached paging states are not used on
        // this path.
        rset = executeWithTimeout();
      } finally {
        double time = action.stopTiming() * 1000;
        checkQueryLengthForAlert();
        checkOperationTimeForAlert("Database query", time);
      }
      // The result set is built outside the timing block, so constructing it is not counted in the
      // alert time.
      return new CassandraResultSet(rset, 0, mSQL, params);

    } finally {
      mConnection.recordAction(action);
      action.record();
    }
  }

  /**
   * Sets the returns rows size in a cassandra query
   *
   * @param aSize default fetch size during select queries
   * @throws SQLException if error
   */
  @Override
  public void setFetchSize(int aSize) throws SQLException {
    // The fetch size is also the page size in the offset arithmetic in execute; 0 there would
    // divide by zero.
    bsmt.setFetchSize(aSize);
  }

  /**
   * Sets the offset for which we want the result set
   *
   * @param aOffset starting row number
   */
  public void setOffset(int aOffset) {
    // The offset is read only by execute(), not by executeDataStoreQuery().
    mOffset = aOffset;
  }

  /**
   * Returns the keyspace and XTableName
   *
   * @return keyspaceName.XTableName
   */
  public String getTableNameWithKeyspace() {
    return tableNameWithKeyspace;
  }

  @Override
  public DataStoreConnection getConnection() {
    return mConnection;
  }

  @Override
  public String[] getInserts() {
    // we dont need the inserts because there is a 1-1 mapping between '?' placeholders in the prepared statement, and what we set against it
    return null;
  }

  @Override
  public String getPreparedStatementSQL() {
    return preparedStatement.getQueryString();
  }

  @Override
  public DataStoreResultSet getResultSet() throws SQLException {
    return results;
  }

  @Override
  public DataStoreRowSet getRowSet(int aStartRow, int aLastRowToReturn, int aMaxRows, EngineDatabase aDb, ClipboardProperty aProperty, String aSqlString) throws SQLException, DatabaseException {
    throw new UnsupportedOperationException("Operation not supported");
  }

  @Override
  public void setBigDecimal(int aParameterIdx, BigDecimal aArg1) throws SQLException {
    // Callers pass JDBC-style one-based indexes; the driver is zero-based, hence the -1. Each
    // setter stores the same value in params so paging cache lookups match what was bound.
    bsmt.setDecimal(aParameterIdx - 1, aArg1);
    params.put(aParameterIdx - 1, aArg1);
  }

  @Override
  public void setBoolean(int aParameterIdx, boolean aArg1) throws SQLException {
    bsmt.setBool(aParameterIdx - 1, aArg1);
    params.put(aParameterIdx - 1, aArg1);
  }

  @Override
  public void setBytes(int aInsertIdx, byte[] aStreamBytes) {
    // The array is wrapped, not copied, so later changes to aStreamBytes show through both the
    // bound value and the params key.
    ByteBuffer streamByteBuffer = ByteBuffer.wrap(aStreamBytes);
    bsmt.setBytes(aInsertIdx - 1, streamByteBuffer);
    params.put(aInsertIdx - 1, streamByteBuffer);
  }

  @Override
  public void setClob(int aParameterIdx, String aArg1) throws SQLException {
    throw new UnsupportedOperationException("Operation not supported");
  }

  @Override
  public void setDate(int aParameterIdx, Date aArg1) throws SQLException {
    // A java.sql.Date is bound as a Cassandra timestamp, keeping its millisecond value.
    bsmt.setTimestamp(aParameterIdx - 1, aArg1);
    params.put(aParameterIdx - 1, aArg1);
  }

  @Override
  public void setDouble(int aParameterIdx, Double aArg1) throws SQLException {
    bsmt.setDouble(aParameterIdx - 1, aArg1);
    params.put(aParameterIdx - 1, aArg1);
  }

  @Override
  public void setInt(int aInsertIdx, int aArg1) throws SQLException {
    bsmt.setInt(aInsertIdx - 1, aArg1);
    params.put(aInsertIdx - 1, aArg1);
  }

  @Override
  public void setQueryTimeoutInterval(int aQueryTimeoutInterval) throws SQLException {
    // The input is seconds and the driver takes milliseconds, e.g. 30 becomes 30000. A value of 0
    // or less leaves getTimeout on its 60-second default.
    bsmt.setReadTimeoutMillis(aQueryTimeoutInterval * 1000);
  }

  @Override
  public void setLong(int aParameterIdx, long aArg1) throws SQLException {
    bsmt.setLong(aParameterIdx - 1, aArg1);
    params.put(aParameterIdx - 1, aArg1);
  }

  @Override
  public void setMaxRows(int aMax) throws SQLException {
    // not supported by Cassandra
    // query would be limited by setting LIMIT in the query
  }

  @Override
  public void setNull(int aParameterIdx, int aSQLType) throws SQLException {
    bsmt.setToNull(aParameterIdx - 1);
    // A null value is stored under the key so that a null parameter still takes part in paging
    // cache matching.
    params.put(aParameterIdx - 1, null);
  }

  @Override
  public void setString(int aParameterIdx, String aArg1) throws SQLException {
    bsmt.setString(aParameterIdx - 1, aArg1);
    params.put(aParameterIdx - 1, aArg1);
  }

  public BoundStatement getBoundStatement() {
    return bsmt;
  }

  private ResultSet executeWithTimeout() throws SQLException {
    // Runs asynchronously so the wait can be bounded by getTimeout rather than left to the driver
    // alone.
    ResultSetFuture future = mConnection.getSession().executeAsync(bsmt);

    try {
      return future.get(getTimeout(), TimeUnit.MILLISECONDS);
    } catch (ExecutionException | InterruptedException e) {
      throw new SQLException(e);
    } catch (TimeoutException e) {
      // On timeout the future is cancelled so the request stops waiting for a result, and the
      // caller gets an SQLException.
      future.cancel(true);
      oLog.error("Timeout executing query [ " + bsmt.preparedStatement().getQueryString() + " ]");
      throw new SQLException("Timeout executing query", e);
    }
  }

  @VisibleForTesting
  public long getTimeout() {
    // Driver read timeout if positive, else 60000 ms.
    return bsmt.getReadTimeoutMillis() > 0 ? bsmt.getReadTimeoutMillis() : DEFAULT_CASSANDRA_TIMEOUT;
  }

  @VisibleForTesting
  public void setBoundStatement(BoundStatement bsmt) {
    // Replacing the bound statement drops bindings already made; params still holds the old
    // values.
    this.bsmt = bsmt;
  }

  @VisibleForTesting
  public void setCassandraConnection(CassandraConnection mConnection) {
    this.mConnection = mConnection;
  }
}
