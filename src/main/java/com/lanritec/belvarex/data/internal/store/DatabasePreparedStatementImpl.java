package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.access.PerformanceProcessor;
import com.lanritec.belvarex.data.internal.access.PerformanceQueries;
import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.data.internal.access.SQLSelector;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseRowSet;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.PerformanceSettings;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.datastore.ExecuteStatementEvent;
import com.lanritec.platform.datastore.connection.config.jdbc.JdbcAccessConfiguration;
import com.lanritec.platform.modules.PRModulesProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.postgresql.PGConnection;
import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

/**
 * The database prepared statement object encapsulates a prepared statement. <p>
 * 
 * A prepared statement contains a pre-compiled SQL statement. This SQL statement can have one or more IN parameters,
 * which are unknown at the time of the pre-compilation. <p>
 * 
 * Typically, a prepared statement is created only once, but executed many times (with different input parameters). This
 * is specially valuable in the case of complex (slow to compile) SQL statement, because, the application pays only once
 * the cost of compilation. <p>
 * 
 * This class wraps the prepared statement, adding tracing at the same time.
 */
public class DatabasePreparedStatementImpl extends DataStorePreparedStatement implements DatabasePreparedStatement
{
    private static final String VERSION = ModuleVersion.register("$Id: DatabasePreparedStatementImpl.java 191208 2016-05-05 15:33:37Z devuser $");

    private boolean gGlobalDBTrace;

    private boolean isReplayBindValues; // Create replay bind values

    static final String sInsertNull   = "<null>";
    static final String sInsertStream = "<stream>";
    private static final String sInsertBlob   = "<blob>";

    public static final String sSQLSelect = ExecuteStatementEvent.SQLOperationType.SELECT.getStringRepresentation();
    public static final String sSQLUpdate = ExecuteStatementEvent.SQLOperationType.UPDATE.getStringRepresentation();
    public static final String sSQLInsert = ExecuteStatementEvent.SQLOperationType.INSERT.getStringRepresentation();
    public static final String sSQLDelete = ExecuteStatementEvent.SQLOperationType.DELETE.getStringRepresentation();
    public static final String sSQLMerge = ExecuteStatementEvent.SQLOperationType.MERGE.getStringRepresentation();

    protected final PreparedStatement mPreparedStmt;

    private final DatabaseConnectionImpl mConnection;

    private final String mClassName;

    private DatabaseResultSet mResultSet = null;

    private DatabaseRowSet mRowSet = null;

    private String mInsertSQL;

    private String mUpdateSQL;

    private int mBatchCount = 0;

    private String mDBName;

    public DatabasePreparedStatementImpl(PreparedStatement aPreparedStmt, String aSQL, String aClassName, String aSQLOperation, String aTableName, DatabaseConnectionImpl aConnection,
                                              IPRThread aThread)
    {
        super(aSQL, aSQLOperation, aTableName, aThread);

        mPreparedStmt = aPreparedStmt;
        mClassName = aClassName;
        mTableName = aTableName;
        mConnection = aConnection;
        mQueryTimeoutInterval = 0;
        mDBName = mConnection.getDBName();
        // mJavaReplay comes from the superclass; when it is set, each JDBC call is mirrored as
        // Java source that can be replayed.
        if (mJavaReplay != null)
        {
            mJavaReplay.append("final PreparedStatement stmt = connection.prepareStatement(\"").append(StringUtils.escapeIntoJavaString(aSQL)).append("\");\n");
        }
        // Both trace flags are read once when the statement is built; later setting changes do not
        // affect this statement.
        gGlobalDBTrace = PREngineProvider.getExec().getSettings().getAsBoolean("database/dumpstats", false);
        isReplayBindValues = PREngineProvider.getExec().getSettings().getAsBoolean("database/createReplayBindValue", false);
        // Computed last, after mConnection is assigned, because canAutoExplain reads the
        // connection's database name.
        mCanAutoExplain = canAutoExplain();
    }

    private Reporter getReporter()
    {
        // Without a thread or database, a bootstrap reporter is made so that actions can still be
        // recorded during startup.
        if (mThread == null)
        {
            return PREngineProvider.getMon().ctorReporter("bootstrap operation", null, null);
        }
        EngineDatabase db = (EngineDatabase) mThread.getDatabase();
        if (db == null)
        {
            return PREngineProvider.getMon().ctorReporter("bootstrap operation", null, null);
        }
        return db.getReporter();
    }

    /**
     * Executes a select SQL query.
     * @throws SQLException database access error
     * @return the result of the query
     */
    @Override
    public DatabaseResultSetAPI executeQuery()
                                              throws SQLException
    {
        return executeDataStoreQuery();
    }
    
    /**
     * Executes a select SQL query.
     * @throws SQLException database access error
     * @return the result of the query
     */
    @Override
    public DataStoreResultSet executeDataStoreQuery()
                                              throws SQLException
    {
        // Running a single statement while batched rows are pending would mix the two; addBatch
        // raises the count, and executeBatch, clearBatch and close bring it back to zero.
        assert mBatchCount == 0;

        if (mThread != null && gIncludeSQLInTraceList)
        {
            mThread.addTraceElement(StringUtils.concat(0, "Executing database query: ", mSQL));
        }

        IAction action = getReporter().createAction(mConnection.getID(), mConnection.getThread(), PREngineProvider.getMon().opFinder().getExecutePreparedStmtQuery(), -1, mSQL, mSQLOperation, mConnection.getDBName(), mTableName,
                                                mInserts, mClassName, null);
        try
        {
            ResultSet resultSet = null;

            action.startTiming();
            try
            {
                // Auto explain is switched on just around the driver call. The finally block
                // switches it off again even when the query throws, so the session is not left in
                // explain mode.
                setAutoExplain();
                resultSet = mPreparedStmt.executeQuery();
            }
            finally
            {
                resetAutoExplain();
                // stopTiming is scaled by 1000 before the alert check; the value is passed to
                // checkOperationTimeForAlert in that scaled unit.
                double time = action.stopTiming() * 1000;
                checkQueryLengthForAlert();
                checkOperationTimeForAlert("Database query", time);
            }
            // The action is recorded on the success path here, and on the failure path in the
            // catch below with the exception attached, so every execution is recorded exactly
            // once.
            mConnection.recordAction(action);
            action.record();
            // The wrapped result set is kept in mResultSet so that getRowSet can reuse it without
            // fetching from the statement again.
            mResultSet = new DatabaseResultSet.DatabaseResultSetBuilder().setResultSet(resultSet).setPreparedStatement(this).build();

            if (mJavaReplay != null)
            {
                mJavaReplay.append("stmt.executeQuery();\n");
            }
            return mResultSet;
        }
        catch (SQLException ex)
        {
            action.setException(ex);
            mConnection.recordAction(action);
            action.record();
            throw ex;
        }
    }

    /**
     * Executes a data change SQL statement. <p>
     * 
     * Returns the number of affected rows.
     * @throws SQLException database access error
     * @return number of affected rows
     */
    @Override
    public int executeUpdate()
                              throws SQLException
    {
        assert mBatchCount == 0;

        // Unlike executeQuery, the replay line is written before execution, so it appears even
        // when the update fails.
        if (mJavaReplay != null)
        {
            mJavaReplay.append("stmt.executeUpdate();\n");
        }

        if (mThread != null && gIncludeSQLInTraceList)
        {
            mThread.addTraceElement(StringUtils.concat(0, "Executing database update: ", mSQL));
        }

        IAction action = getReporter().createAction(mConnection.getID(), mConnection.getThread(), PREngineProvider.getMon().opFinder().getExecutePreparedStmtUpdate(), -1, mSQL, mSQLOperation, mConnection.getDBName(), mTableName,
                                                mInserts, mClassName, null);
        try
        {
            int resultCount = 0;

            action.startTiming();
            try
            {
                setAutoExplain();
                resultCount = mPreparedStmt.executeUpdate();
            }
            finally
            {
                resetAutoExplain();
                double time = action.stopTiming() * 1000;
                checkQueryLengthForAlert();
                checkOperationTimeForAlert("Database update", time);
            }
            mConnection.recordAction(action);
            action.record();

            return resultCount;
        }
        catch (SQLException ex)
        {
            action.setException(ex);
            mConnection.recordAction(action);
            action.record();
            throw ex;
        }
    }

    /**
     * Adds the current set of parameters as a batch for the next execution.
     * @throws SQLException database access error
     */
    @Override
    public void addBatch() throws SQLException
    {
        // The thread comes from mThread here, while the execute methods take it from the
        // connection.
        IAction action = getReporter().createAction(mConnection.getID(), mThread, PREngineProvider.getMon().opFinder().getAddBatch(), -1, mSQL, mSQLOperation, mConnection.getDBName(), mTableName, mInserts, mClassName, null);
        try
        {
            mPreparedStmt.addBatch();
            // The count rises only when the driver accepted the row; the finally block still
            // records the action on failure.
            mBatchCount += 1;
        }
        finally
        {
            // The action is recorded without start and stop timing, so addBatch adds an entry but
            // no duration.
            mConnection.recordAction(action);
            action.record();
        }
        if (mJavaReplay != null)
        {
            mJavaReplay.append("stmt.addBatch();\n");
        }
    }

    /**
     * Clears all paramters and empties the batch. <p>
     * 
     * See {@link #addBatch addBatch()}.
     * @throws SQLException database access error
     */
    @Override
    public void clearBatch() throws SQLException
    {
        mPreparedStmt.clearBatch();
        mBatchCount = 0;
        if (mJavaReplay != null)
        {
            mJavaReplay.append("stmt.clearBatch();\n");
        }
    }

    /**
     * Executes the batch.
     * @throws SQLException database access error
     */
    @Override
    public int[] executeBatch() throws SQLException
    {
        if (mJavaReplay != null)
        {
            mJavaReplay.append("stmt.executeBatch();\n");
        }
        // Bind values are passed as null because mInserts only holds the last row bound, not the
        // whole batch.
        IAction action = getReporter().createAction(mConnection.getID(), mThread, PREngineProvider.getMon().opFinder().getExecuteBatch(), -1, mSQL, mSQLOperation, mConnection.getDBName(), mTableName, null, mClassName, null);
        try
        {
            action.startTiming();
            setAutoExplain();
            int[] results = mPreparedStmt.executeBatch();
            // The count is reset only when executeBatch returns normally; after an exception it
            // keeps its old value until clearBatch or close.
            mBatchCount = 0;
            return results;
        }
        finally
        {
            // Timing, alerts, recording and the auto explain reset all run in finally, so a
            // failing batch is still measured. The action gets no exception attached.
            double time = action.stopTiming() * 1000;
            checkQueryLengthForAlert();
            checkOperationTimeForAlert("Database batch execution", time);
            mConnection.recordAction(action);
            resetAutoExplain();
            action.record();
        }
    }

    /**
     * Executes a SQL statement. <p>
     * 
     * This statement is executed without caring if returns a result or not, making it of use only for stored procedures
     * that return more than one result.
     * @throws SQLException
     * @return <code>true</code> if this method returned a result set, <code>false</code> otherwise
     */
    @Override
    public boolean execute()
                            throws SQLException
    {
        assert mBatchCount == 0;

        if (mThread != null && gIncludeSQLInTraceList)
        {
            mThread.addTraceElement(StringUtils.concat(0, "Executing database query: ", mSQL));
        }
        IAction action = getReporter().createAction(mConnection.getID(), mConnection.getThread(), PREngineProvider.getMon().opFinder().getExecutePreparedStmt(), -1, mSQL, mSQLOperation, mConnection.getDBName(), mTableName, mInserts, mClassName,
                                                null);
        try
        {
            boolean haveResultSet;

            // Executing the query will take awhile, so start timing
            action.startTiming();
            try
            {
                setAutoExplain();
                haveResultSet = mPreparedStmt.execute();
                mResultSet = null;

                // The replay line is appended only after a successful execute, inside the timed
                // block.
                if (mJavaReplay != null)
                {
                    mJavaReplay.append("stmt.execute();\n");
                }
            }
            finally
            {
                // Now adjust the flag back to default
                resetAutoExplain();
                double time = action.stopTiming() * 1000;
                checkQueryLengthForAlert();
                checkOperationTimeForAlert("Database operation", time);
            }
            mConnection.recordAction(action);
            action.record();
            return haveResultSet;
        }
        catch (SQLException ex)
        {
            action.setException(ex);
            mConnection.recordAction(action);
            action.record();
            throw ex;
        }
    }

    /**
     * Moves to this <code>PreparedStatement</code> object's next result, returns <code>true</code> if it is a
     * <code>ResultSet</code> object, and implicitly closes any current <code>ResultSet</code> object(s) obtained with
     * the method <code>getResultSet</code>.
     * <P>
     * There are no more results when the following is true: <code><PRE>
     *               // stmt is a Statement object
     *         ((stmt.getMoreResults() == false) && (stmt.getUpdateCount() == -1))
     *              </PRE></code>
     * @return <code>true</code> if the next result is a <code>ResultSet</code> object; <code>false</code> if it is an
     *         update count or there are no more results
     * @see #execute
     */
    public boolean getMoreResults()
                                   throws SQLException
    {
        if (mJavaReplay != null)
        {
            mJavaReplay.append("stmt.getMoreResults();\n");
        }
        return mPreparedStmt.getMoreResults();
    }

    /**
     * Sets a parameter to <code>NULL</code>.
     * @param aParameterIdx The parameter index (starting at one)
     * @param aSQLType Type of null value
     */
    @Override
    public void setNull(int aParameterIdx, int aSQLType)
                                                         throws SQLException
    {
        // The type-tag prefix such as {N} is added only when both dumpstats and
        // createReplayBindValue are set, marking the bind type for replay; otherwise the plain
        // value is stored.
        if (gGlobalDBTrace && isReplayBindValues)
        {
            setInsert(aParameterIdx, "{N}" + sInsertNull);
        }
        else
        {
            setInsert(aParameterIdx, sInsertNull);
        }
        if (mJavaReplay != null)
        {
            mJavaReplay.append("stmt.setNull(").append(aParameterIdx).append(", ").append(aSQLType).append(");\n");
        }
        mPreparedStmt.setNull(aParameterIdx, aSQLType);
    }

    /**
     * Sets the designated parameter to a boolean value.
     * @param aParameterIdx The parameter index (starting at one)
     * @param aValue The value expected to set
     * @exception SQLException Invalid data
     */
    @Override
    public void setBoolean(int aParameterIdx, boolean aValue)
                                                             throws SQLException
    {
        if (gGlobalDBTrace && isReplayBindValues)
        {
            setInsert(aParameterIdx, "{E}" + String.valueOf(aValue));
        }
        else
        {
            setInsert(aParameterIdx, String.valueOf(aValue));
        }
        if (mJavaReplay != null)
        {
            mJavaReplay.append("stmt.setBoolean(").append(aParameterIdx).append(", ").append(aValue).append(");\n");
        }
        mPreparedStmt.setBoolean(aParameterIdx, aValue);
    }

    /**
     * Sets the designated parameter to a long value.
     * @param aParameterIdx The parameter index (starting at one)
     * @param aValue The value expected to set
     * @exception SQLException Invalid data
     */
    @Override
    public void setLong(int aParameterIdx, long aValue)
                                                        throws SQLException
    {
        if (gGlobalDBTrace && isReplayBindValues)
        {
            setInsert(aParameterIdx, "{L}" + String.valueOf(aValue));
        }
        else
        {
            setInsert(aParameterIdx, String.valueOf(aValue));
        }
        if (mJavaReplay != null)
        {
            mJavaReplay.append("stmt.setLong(").append(aParameterIdx).append(", ").append(aValue).append(");\n");
        }
        mPreparedStmt.setLong(aParameterIdx, aValue);
    }

    /**
     * Sets the designated parameter to a big decimal value.
     * @param aParameterIdx The parameter index (starting at one)
     * @param aValue The value expected to set
     * @exception SQLException Invalid data
     */
    @Override
    public void setBigDecimal(int aParameterIdx, BigDecimal aValue)
                                                                    throws SQLException
    {
        if (gGlobalDBTrace && isReplayBindValues)
        {
            setInsert(aParameterIdx, "{G}" + String.valueOf(aValue));
        }
        else
        {
            setInsert(aParameterIdx, String.valueOf(aValue));
        }
        if (mJavaReplay != null)
        {
            mJavaReplay.append("stmt.setBigDecimal(").append(aParameterIdx).append(", ").append(aValue).append(");\n");
        }
        mPreparedStmt.setBigDecimal(aParameterIdx, aValue);

    }

    /**
     * Sets the designated parameter to a double value.
     * @param aParameterIdx The parameter index (starting at one)
     * @param aValue The value expected to set
     * @exception SQLException Invalid data
     */
    @Override
    public void setDouble(int aParameterIdx, Double aValue)
                                                            throws SQLException
    {
        if (gGlobalDBTrace && isReplayBindValues)
        {
            setInsert(aParameterIdx, "{O}" + String.valueOf(aValue));
        }
        else
        {
            setInsert(aParameterIdx, String.valueOf(aValue));
        }
        if (mJavaReplay != null)
        {
            mJavaReplay.append("stmt.setDouble(").append(aParameterIdx).append(", ").append(aValue).append(");\n");
        }
        mPreparedStmt.setDouble(aParameterIdx, aValue);
    }

    /**
     * Sets the designated parameter to a String value.
     * @param aParameterIdx The parameter index (starting at one)
     * @param aValue The value expected to set
     * @exception SQLException Invalid data
     */
    @Override
    public void setString(int aParameterIdx, String aValue)
                                                            throws SQLException
    {
        // String.valueOf turns a null argument into the text "null" in the trace, while the driver
        // still gets the real null.
        setInsert(aParameterIdx, String.valueOf(aValue));
        if (mJavaReplay != null)
        {
            mJavaReplay.append("stmt.setString(").append(aParameterIdx).append(", \"").append(StringUtils.escapeIntoJavaString(aValue)).append("\");\n");
        }
        mPreparedStmt.setString(aParameterIdx, aValue);
    }

    /**
     * Sets the designated parameter to an array of bytes.
     * @param aParameterIdx The parameter index (starting at one)
     * @param aValue The value expected to set
     * @exception SQLException Invalid data
     */
    @Override
    public void setBytes(int aParameterIdx, byte[] aValue)
                                                           throws SQLException
    {
        if (gGlobalDBTrace && isReplayBindValues)
        {
            // String.valueOf on a byte array gives the array's identity text, not its contents;
            // only the replay code writes out the bytes.
            setInsert(aParameterIdx, "{Y}" + String.valueOf(aValue));
        }
        else
        {
            setInsert(aParameterIdx, String.valueOf(aValue));
        }
        if (mJavaReplay != null)
        {
            mJavaReplay.append("stmt.setBytes(").append(aParameterIdx).append(", new byte[] { ");
            boolean isFirst = true;
            // With replay on, a null array would throw here before the driver is called.
            for (byte thisByte : aValue)
            {
                if (isFirst)
                {
                    isFirst = false;
                }
                else
                {
                    mJavaReplay.append(", ");
                }
                mJavaReplay.append(thisByte);
            }
            mJavaReplay.append(" });\n");
        }
        mPreparedStmt.setBytes(aParameterIdx, aValue);
    }

    /**
     * Sets the designated parameter to a <code>java.sql.Timestamp</code> value.
     * @param aParameterIdx The parameter index (starting at one)
     * @param aValue The value expected to set
     * @exception SQLException Invalid data
     */
    @Override
    public void setTimestamp(int aParameterIdx, Timestamp aValue)
                                                                  throws SQLException
    {
        if (mJavaReplay != null)
        {
            // The replay line is written here and again by the three-argument overload, so each
            // call logs the timestamp twice; aValue must not be null while replay is on.
            mJavaReplay.append("stmt.setTimestamp(").append(aParameterIdx).append(", new Timestamp(").append(aValue.getTime()).append("L));\n");
        }

        // A null column type makes the Oracle branch bind the value as Types.DATE.
        setTimestamp(aParameterIdx, aValue, null);
    }

    /**
     * Sets the designated parameter to a <code>java.sql.Timestamp</code> value, choosing how to bind it from the
     * database type and the column type.
     * @param aParameterIdx The parameter index (starting at one)
     * @param aValue The value expected to set
     * @param dbColumnType The database column type, used on Oracle to decide how to bind the parameter
     * @throws SQLException
     */
    public void setTimestamp(int aParameterIdx, Timestamp aValue, String dbColumnType)
                                                                  throws SQLException
    {
        if (gGlobalDBTrace && isReplayBindValues)
        {
            setInsert(aParameterIdx, "{T}" + String.valueOf(aValue));
        }
        else
        {
            setInsert(aParameterIdx, String.valueOf(aValue));
        }


        // The dbType can be null here.
        if(mConnection.getDbType() == null)
        {
            if (mJavaReplay != null)
            {
                mJavaReplay.append("stmt.setTimestamp(").append(aParameterIdx).append(", new Timestamp(").append(aValue.getTime()).append("L));\n");
            }
            mPreparedStmt.setTimestamp(aParameterIdx, aValue);
        }
        // Different from the other setTimestamp, this does the Work Around for the Oracle DB.
        else if(mConnection.getDbType() == DatabaseInformationImpl.DBType.ORACLE)
        {
            // On Oracle, a missing column type or anything not starting with "TIMESTAMP" binds as
            // Types.DATE. Only TIMESTAMP columns get a true timestamp bind.
            if(dbColumnType == null)
            {
                mPreparedStmt.setObject(aParameterIdx, aValue, Types.DATE);
                if (mJavaReplay != null)
                {
                    mJavaReplay.append("stmt.setObject(").append(aParameterIdx).append(", new Timestamp(").append(aValue.getTime()).append("L), Types.DATE);\n");
                }
            }
            else if(dbColumnType.startsWith("TIMESTAMP"))
            {
                if (mJavaReplay != null)
                {
                    mJavaReplay.append("stmt.setTimestamp(").append(aParameterIdx).append(", new Timestamp(").append(aValue.getTime()).append("L));\n");
                }
                mPreparedStmt.setTimestamp(aParameterIdx, aValue);
            }
            else
            {
                if (mJavaReplay != null)
                {
                    mJavaReplay.append("stmt.setObject(").append(aParameterIdx).append(", new Timestamp(").append(aValue.getTime()).append("L), Types.DATE);\n");
                }
                mPreparedStmt.setObject(aParameterIdx, aValue, Types.DATE);
            }
        }
        else
        {
            if (mJavaReplay != null)
            {
                mJavaReplay.append("stmt.setTimestamp(").append(aParameterIdx).append(", new Timestamp(").append(aValue.getTime()).append("L));\n");
            }
            mPreparedStmt.setTimestamp(aParameterIdx, aValue);
        }
    }

    /**
     * Sets the designated parameter to a <code>java.sql.Timestamp</code> value.
     * @param aParameterIdx The parameter index (starting at one)
     * @param aValue The value expected to set
     * @exception SQLException Invalid data
     */
    @Override
    public void setTimestamp2(int aParameterIdx, Timestamp aValue)
                                                                  throws SQLException
    {
        // Unlike setTimestamp, this always uses the plain JDBC bind and skips the Oracle handling
        // by database type.
        if (gGlobalDBTrace && isReplayBindValues)
        {
            setInsert(aParameterIdx, "{T}" + String.valueOf(aValue));
        }
        else
        {
            setInsert(aParameterIdx, String.valueOf(aValue));
        }
        if (mJavaReplay != null)
        {
            mJavaReplay.append("stmt.setTimestamp(").append(aParameterIdx).append(", new Timestamp(").append(aValue.getTime()).append("L));\n");
        }
        mPreparedStmt.setTimestamp(aParameterIdx, aValue);
    }

    /**
     * Sets the designated parameter to a <code>java.sql.Date</code> value.
     * @param aParameterIdx The parameter index (starting at one)
     * @param aValue The value expected to set
     * @exception SQLException Invalid data
     */
    @Override
    public void setDate(int aParameterIdx, Date aValue)
                                                        throws SQLException
    {
        if (gGlobalDBTrace && isReplayBindValues)
        {
            setInsert(aParameterIdx, "{D}" + String.valueOf(aValue));
        }
        else
        {
            setInsert(aParameterIdx, String.valueOf(aValue));
        }
        if (mJavaReplay != null)
        {
            mJavaReplay.append("stmt.setDate(").append(aParameterIdx).append(", new Date(").append(aValue.getTime()).append("L));\n");
        }
        mPreparedStmt.setDate(aParameterIdx, aValue);
    }

    /**
     * Sets a parameter to a stream of bytes.
     * @param aParameterIdx The parameter index (starting at one)
     * @param aStream Stream of bytes
     */
    public void setBinaryStream(int aParameterIdx, InputStream aStream)
                                                                         throws SQLException
    {
        if (mJavaReplay != null)
        {
            // The stream is read fully for the replay text and then reset. This only works when
            // mark is supported; otherwise only a comment line goes into the replay.
            if (aStream.markSupported())
            {
                try
                {
                    mJavaReplay.append("stmt.setBinaryStream(").append(aParameterIdx).append(", new ByteArrayInputStream(new byte[] { ");
                    boolean isFirst = true;
                    // The mark limit of Integer.MAX_VALUE lets reset work after reading the whole
                    // stream, at the cost of buffering all of it.
                    aStream.mark(Integer.MAX_VALUE);
                    for (int thisByte = aStream.read(); thisByte != -1; thisByte = aStream.read())
                    {
                        if (isFirst)
                        {
                            isFirst = false;
                        }
                        else
                        {
                            mJavaReplay.append(", ");
                        }
                        mJavaReplay.append("(byte) ").append((byte) thisByte);
                    }
                    mJavaReplay.append(" }));\n");
                    // Rewinds so the driver reads the stream from the start in the setBinaryStream
                    // call below.
                    aStream.reset();
                }
                catch (IOException ex)
                {
                    throw new PRRuntimeException(ex);
                }
            }
            else
            {
                mJavaReplay.append("// CANNOT HANDLE InputStream OF TYPE ").append(aStream.getClass().getName());
            }
        }
        if (gGlobalDBTrace && isReplayBindValues)
        {
            setInsert(aParameterIdx, "{B}" + sInsertStream);
        }
        else
        {
            setInsert(aParameterIdx, sInsertStream);
        }
        mPreparedStmt.setBinaryStream(aParameterIdx, aStream);
    }

    @Override
    public void setBlob(int aParameterIdx, InputStream aValue)
            throws SQLException
    {
        // On PostgreSQL the data goes into a large object, and the parameter gets the object's
        // numeric id through setLong instead of the bytes.
        if(mConnection.getDbType() == DatabaseInformationImpl.DBType.POSTGRES)
        {
            LargeObject obj = null;
            try
            {
                PGConnection pgCon = mConnection.getRawConnection().unwrap(PGConnection.class);
                LargeObjectManager lobj = pgCon.getLargeObjectAPI();

                // Create a new blob
                long oif = lobj.createLO(LargeObjectManager.WRITE);

                // Open the blob
                obj = lobj.open(oif, LargeObjectManager.WRITE);

                // Closing the output stream flushes the copy before the id is bound; finally
                // closes the large object itself even when the copy fails.
                try (OutputStream oos = obj.getOutputStream())
                {
                    IOUtils.copy(aValue, oos);
                }

                mPreparedStmt.setLong(aParameterIdx, oif);
            }
            catch (Exception e)
            {
                // Any failure, including unwrap or IO errors, is reported as SQLException so
                // callers handle a single exception type.
                throw new SQLException("Unable to save blob", e);
            }
            finally
            {
                if (obj != null)
                {
                    obj.close();
                }
            }
        }
        else
        {
            mPreparedStmt.setBlob(aParameterIdx, aValue);
        }
    }

    @Override
    public void setBlob(int aParameterIdx, Blob blob)
            throws SQLException
    {
        // Blob values are bound directly, with no PostgreSQL large object handling and no trace
        // entry.
        mPreparedStmt.setBlob(aParameterIdx, blob);
    }

    /**
     * Sets a parameter to a stream of bytes.
     * @param aParameterIdx The parameter index (starting at one)
     * @param aStream Stream of bytes
     * @param aLength Number of bytes in the stream
     */
    @Override
    public void setBinaryStream(int aParameterIdx, InputStream aStream, int aLength)
                                                                                      throws SQLException
    {
        if (gGlobalDBTrace && isReplayBindValues)
        {
            setInsert(aParameterIdx, "{B}" + sInsertStream);
        }
        else
        {
            setInsert(aParameterIdx, sInsertStream);
        }
        // Here the driver is bound first and replay reads the stream afterwards. This depends on
        // the driver not having read it yet, and on reset restoring the position.
        mPreparedStmt.setBinaryStream(aParameterIdx, aStream, aLength);
        if (mJavaReplay != null)
        {
            if (aStream.markSupported())
            {
                try
                {
                    mJavaReplay.append("stmt.setBinaryStream(").append(aParameterIdx).append(", new ByteArrayInputStream(new byte[] { ");
                    boolean isFirst = true;
                    aStream.mark(Integer.MAX_VALUE);
                    int thisByte = aStream.read();
                    int byteCount = 0;
                    // The replay dump stops after 1000 bytes, so replay of longer streams is cut
                    // short.
                    while (thisByte != -1 && byteCount < 1000)
                    {
                        if (isFirst)
                        {
                            isFirst = false;
                        }
                        else
                        {
                            mJavaReplay.append(", ");
                        }
                        mJavaReplay.append("(byte) ").append((byte) thisByte);
                        thisByte = aStream.read();
                        byteCount++;
                    }
                    mJavaReplay.append(" }));\n");
                    aStream.reset();
                }
                catch (IOException ex)
                {
                    throw new PRRuntimeException(ex);
                }
            }
            else
            {
                mJavaReplay.append("// CANNOT HANDLE InputStream OF TYPE ").append(aStream.getClass().getName());
            }
        }
    }

    /**
     * Closes this prepared statement.
     * @throws SQLException database access error
     */
    @Override
    public void close() throws SQLException
    {
        // The driver statement is closed first; if that throws, the batch count and replay line
        // stay unchanged.
        mPreparedStmt.close();
        mBatchCount = 0;
        if (mJavaReplay != null)
        {
            mJavaReplay.append("stmt.close();\n");
        }
    }

    /**
     * Sets the limit for the maximum number of rows that a <code>ResultSet</code> object can contain.
     * @param aMax The number of rows for maximum set
     * @throws SQLException database access error
     */
    @Override
    public void setMaxRows(int aMax)
                                     throws SQLException
    {
        if (mJavaReplay != null)
        {
            mJavaReplay.append("stmt.setMaxRows(").append(aMax).append(");\n");
        }
        mPreparedStmt.setMaxRows(aMax);
    }

    /**
     * Sets a hint as to the number of rows to fetch from the database. See
     * {@link java.sql.Statement#setFetchSize(int) Statement.setFetchSize(int)}.
     * @param aSize number of rows for fetch size
     * @throws SQLException database access error
     */
    @Override
    public void setFetchSize(int aSize)
                                        throws SQLException
    {
        if (mJavaReplay != null)
        {
            mJavaReplay.append("stmt.setFetchSize(").append(aSize).append(");\n");
        }
        mPreparedStmt.setFetchSize(aSize);
    }

    @Override
    public int getFetchSize()
                            throws SQLException
    {
        return mPreparedStmt.getFetchSize();
    }

    // Return the max rows set
    int getMaxRows() throws SQLException
    {
        return mPreparedStmt.getMaxRows();
    }

    // Return the JDBC warnings
    SQLWarning getWarnings() throws SQLException
    {
        return mPreparedStmt.getWarnings();
    }

    protected ResultSet getResultSetFromStatement() throws SQLException
    {
      return mPreparedStmt.getResultSet();
    }

    /**
     * Returns the current result as a <code>ResultSet</code> object. This method should be called only once per
     * result.
     * @return the current result as a result set
     * @throws SQLException database access error
     * @see #execute
     */
    @Override
    public DatabaseResultSet getResultSet() throws SQLException
    {
        ResultSet resultSet = getResultSetFromStatement();
        if (resultSet == null)
        {
            return null;
        }

        mResultSet = new DatabaseResultSet.DatabaseResultSetBuilder().setResultSet(resultSet).setPreparedStatement(this).build();
        return mResultSet;
    }

    /**
     * Translates the contents of the current result set to a <code>DatabaseRowSet</code>. <p>
     * @throws SQLException (propagated)
     * @throws DatabaseException (propagated)
     * @return <code>null</code>, if there is no result set, the same row set reference for all subsequent calls.
     */
    @Override
    public DatabaseRowSet getRowSet(int startRow, int aLastRowToReturn, int maxRows, EngineDatabase aDb, ClipboardProperty aProperty, String aSqlString)
            throws SQLException, DatabaseException
    {
        // If no query was run through this object, the current result is taken from the statement,
        // as after execute().
        if (mResultSet == null)
        {
            // On demand: fetch the current result set from the statement
            getResultSet();
        }
        DatabaseResultSet dbResultSet = mResultSet;
        if (dbResultSet == null)
        {
            // Inside this branch mResultSet is null, so the clear runs only when an earlier row
            // set exists, emptying old rows before null is returned.
            if ((mResultSet != null) || (mRowSet != null))
            {
                mRowSet.clear();
            }
            return null;
        }
        // One DatabaseRowSet is reused across calls and cleared each time, so callers get the same
        // reference and earlier contents are replaced.
        if (mRowSet == null)
        {
            // The result of this call is discarded; populate below looks the info up again.
            aDb.getDBInfo(mConnection.getDBName());
            // Produces a clean row set from the ResultSet
            mRowSet = new DatabaseRowSet();
        } else
        {
            // Cleans the old data in the row set
            mRowSet.clear();
        }
        mRowSet.populate(dbResultSet, startRow, aLastRowToReturn, aProperty, aDb, aDb.getDBInfo(mConnection.getDBName()));
        return mRowSet;
    }

    /**
     * Translates the contents of the current result set to a <code>DatabaseRowSet</code>. <p>
     * @throws SQLException (propagated)
     * @throws DatabaseException (propagated)
     * @return <code>null</code>, if there is no result set, the same row set reference for all subsequent calls.
     */
    public DatabaseRowSet getRowSet(int startRow, int aLastRowToReturn, int maxRows, EngineDatabase aDb,
                        ClipboardProperty aProperty, String[] aCriteriaColumns, String[] aCriteriaValues, String aSqlString) 
                    throws SQLException, DatabaseException
    {
        if (mResultSet == null)
        {
            // On demand: fetch the current result set from the statement
            getResultSet();
        }
        DatabaseResultSet dbResultSet = mResultSet;
        if (dbResultSet == null)
        {
            if ((mResultSet != null) || (mRowSet != null))
            {
                mRowSet.clear();
            }
            return null;
        }
        if (mRowSet == null)
        {
            aDb.getDBInfo(mConnection.getDBName());
            // Produces a clean row set from the ResultSet
            mRowSet = new DatabaseRowSet();
        }
        else
        {
            // Cleans the old data in the row set
            mRowSet.clear();
        }
        // The extra true and criteria arrays make populate filter rows by the given column/value
        // pairs.
        mRowSet.populate(dbResultSet, startRow, aLastRowToReturn, aProperty, aDb,
                aDb.getDBInfo(mConnection.getDBName()), true, aCriteriaColumns, aCriteriaValues);
        return mRowSet;
    }

    /**
     * Returns the count for the last executed query.
     * @throws SQLException if a database access error occurs
     * @return The number of rows affected or -1 if the result is a <code>ResultSet</code> object.
     * @see #executeQuery
     */
    public int getUpdateCount()
                                throws SQLException
    {
        return mPreparedStmt.getUpdateCount();
    }

    protected void setInsert(int aInsertIdx, String aVal)
    {
        // Keeps mInserts as a 1-based mirror of the bound values for tracing. The next index
        // appends, an index already seen overwrites, and a jump ahead fills the gap with the null
        // marker. Example: with two entries, binding index 5 adds "<null>" at 3 and 4, then the
        // value at 5.
        if (mInserts.size() == aInsertIdx - 1)
        {
            mInserts.add(aVal);
        }
        else if (mInserts.size() >= aInsertIdx)
        {
            mInserts.set(aInsertIdx - 1, aVal);
        }
        else
        {
            // Gap slots get sInsertNull so that dumped inserts stay aligned with parameter
            // positions even when parameters are bound out of order.
            for (int idx = mInserts.size(); idx < aInsertIdx - 1; ++idx)
            {
                mInserts.add(idx, sInsertNull);
            }
            mInserts.add(aVal);
        }
    }

    /**
     * Returns the values for the insert bind variables.
     * @return the values for the insert bind variables
     */
    @Override
    public String[] getInserts()
    {
        String[] inserts = new String[mInserts.size()];
        mInserts.toArray(inserts);
        return inserts;
    }

    /**
     * Returns the SQL statement prepared from the database.
     * @return the SQL statement prepared from the database
     */
    @Override
    public String getPreparedStatementSQL()
    {
        return mSQL;
    }

    /**
     * Returns the connection used to create this object.
     * @return the connection used to create this object
     */
    @Override
    public DatabaseConnectionImpl getConnection()
    {
        return mConnection;
    }

    /**
     * Writes information about this object to a <code>StringBuffer</code>, for diagnostic purposes. <p>
     * @param aTarget The target <code>StringBuffer</code>
     */
    public void dumpInserts(StringBuffer aTarget)
    {
        if (mInserts.size() > 0)
        {
            Iterator insertIter = mInserts.iterator();
            while (insertIter.hasNext())
            {
                aTarget.append("<").append(insertIter.next()).append("> ");
            }
        }
    }

    /**
     * Sets the query time-out interval, after which, any running query is terminated with an exception.
     * @param aQueryTimeoutInterval Interval, in seconds
     */
    @Override
    public void setQueryTimeoutInterval(int aQueryTimeoutInterval)
                        throws SQLException
    {
        mQueryTimeoutInterval = aQueryTimeoutInterval;
        // Zero or a negative value is stored but not sent to the driver, so the statement's
        // existing timeout stays.
        if (mQueryTimeoutInterval > 0)
        {
            mPreparedStmt.setQueryTimeout(mQueryTimeoutInterval);
        }
    }

    /**
     * Sets the designated parameter to an int value.
     * @param aParameterIdx The parameter index (starting at one)
     * @param aValue The value expected to set
     * @exception SQLException Invalid data
     */
    @Override
    public void setInt(int aParameterIdx, int aValue)
                                                     throws SQLException
    {
        if (gGlobalDBTrace && isReplayBindValues)
        {
            setInsert(aParameterIdx, "{I}" + String.valueOf(aValue));
        }
        else
        {
            setInsert(aParameterIdx, String.valueOf(aValue));
        }
        // Unlike the other setters, no replay line is written for int binds.
        mPreparedStmt.setInt(aParameterIdx, aValue);
    }

    @Override
    public PreparedStatement getPreparedStmt()
    {
        return mPreparedStmt;
    }

    @Override
    public void setCharacterStream(int parameterIndex, String xValueString)
                    throws SQLException
    {
        setInsert(parameterIndex, xValueString);
        // A null string throws here on length() before the driver gets it.
        mPreparedStmt.setCharacterStream(parameterIndex, 
                new StringReader(xValueString), xValueString.length());
        if (mJavaReplay != null)
        {
            mJavaReplay.append("stmt.setCharacterStream(").append(parameterIndex).append(", new StringReader(\"").append(StringUtils.escapeIntoJavaString(xValueString)).append("\"), ").append(xValueString.length()).append(");\n");
        }
    }

    @Override
    public void setClob(int parameterIndex, String xValueString)
                    throws SQLException
    {
        setInsert(parameterIndex, xValueString);
        mPreparedStmt.setClob(parameterIndex, 
                new StringReader(xValueString), xValueString.length());
        if (mJavaReplay != null)
        {
            mJavaReplay.append("stmt.setClob(").append(parameterIndex).append(", new StringReader(\"").append(StringUtils.escapeIntoJavaString(xValueString)).append("\"), ").append(xValueString.length()).append(");\n");
        }
    }

    public void setInsertStmt(String aInsertStmt)
    {
        this.mInsertSQL = aInsertStmt;
    }

    public void setUpdateStmt(String aUpdateStmt)
    {
        this.mUpdateSQL = aUpdateStmt;
    }

    String getClassName()
    {
        return mClassName;
    }

    String getAlternateInsertSQL()
    {
        return mInsertSQL;
    }

    String getAlternateUpdateSQL()
    {
        return mUpdateSQL;
    }

    @Override
    public String toString()
    {
        return mSQL;
    }

    public String getJavaReplay()
    {
        return mJavaReplay == null ? null : mJavaReplay.toString();
    }
     /**
      * Sets a parameter to a national string value.
      */

      @Override
      public void setNString(int parameterIndex, String xValueString) throws SQLException
      {
        // National strings are traced without a type tag and without replay.
        setInsert(parameterIndex, String.valueOf(xValueString));
        mPreparedStmt.setNString(parameterIndex, xValueString);
      }

      public int getBatchCount()
      {
        return mBatchCount;
      }

      /**
       * Sets the designated parameter to the given array instance.
       * @param parameterIndex
       * @param xArray
       * @throws SQLException
       */
    @Override
    public void setArray(int parameterIndex, Array xArray) throws SQLException
    {
        // Array binds are not added to the trace inserts or the replay.
        mPreparedStmt.setArray(parameterIndex, xArray);
    }

    /**
     * For PostgreSQL, set auto explain enabled.
     */
    public void setAutoExplain()
    {
        // Returns before any query generation, so statements without auto explain pay no extra
        // round trips.
        if (!mCanAutoExplain)
        {
            return;
        }

        List<PerformanceQueries> pQueriesList = new LinkedList<>();

        // Set auto explain enabled for DB
        try
        {
            DatabaseInformationImpl dbInfo = DatabaseInformationMapImpl.getDBInfoMap().get(mDBName, null, null);
            SQLGenerator stmtGenerator = SQLSelector.getSQLGenerator(dbInfo);
            // The same ENABLE_AUTO_EXPLAIN_QUERY entry is used for enable and disable;
            // preprocessing applies it here and postprocessing in resetAutoExplain reverses it.
            PerformanceQueries pQueries = stmtGenerator.generatePerformanceQueries(PerformanceSettings.ENABLE_AUTO_EXPLAIN_QUERY.toString());
            if (pQueries != null)
            {
                pQueriesList.add(pQueries);
            }

            PerformanceProcessor proc = new PerformanceProcessor(mConnection, pQueriesList);
            proc.preprocessing();

            mAutoExplain = true;
        }
        catch (DatabaseException e)
        {
            // A failure is logged and swallowed so the user's statement still runs; mAutoExplain
            // stays false, and the later reset becomes a no-op.
            oLog.error("Unable to apply auto explain enable setting", e.getMessage());
        }
    }

    /**
     * For PostgreSQL, set auto explain disabled.
     */
    public void resetAutoExplain()
    {
        // Guards against issuing the disable queries when enabling never succeeded.
        if (!mAutoExplain)
        {
            return;
        }
        
        List<PerformanceQueries> pQueriesList = new LinkedList<>();

        // Set auto explain disabled for DB
        try
        {
            DatabaseInformationImpl dbInfo = DatabaseInformationMapImpl.getDBInfoMap().get(mDBName, null, null);
            SQLGenerator stmtGenerator = SQLSelector.getSQLGenerator(dbInfo);
            PerformanceQueries pQueries = stmtGenerator.generatePerformanceQueries(PerformanceSettings.ENABLE_AUTO_EXPLAIN_QUERY.toString());
            if (pQueries != null)
            {
                pQueriesList.add(pQueries);
            }

            PerformanceProcessor proc = new PerformanceProcessor(mConnection, pQueriesList);
            proc.postprocessing();

            // Cleared only on success; if disabling fails, the flag stays true and the next reset
            // tries again.
            mAutoExplain = false;
        }
        catch (DatabaseException e)
        {
            oLog.error("Unable to apply auto explain disable setting", e.getMessage());
        }
    }

    /**
     * Called to determine if we can use the auto explain mechanism for this db
     * @return <code>true</code> if DB trace is on and auto explain is enabled in the access configuration
     */
    public boolean canAutoExplain()
    {
        boolean canAE = false;

        // Only need to consider AE when running with DB Trace enabled
        if (getReporter().isInDBTrace())
        {
            JdbcAccessConfiguration config = (JdbcAccessConfiguration)
                            PRModulesProvider.get().getLogicalDataStore().getConfigMap()
                                            .getAccessConfigurationForDbName(mConnection.getDBName());
            if (config != null)
            {
                String ae = config.getPostgresAutoExplain();
                // Only the literal "true", ignoring case, turns auto explain on; null or any other
                // value leaves it off.
                if (ae != null && ae.equalsIgnoreCase("true"))
                {
                    canAE = true;
                }
            }
        }

        return canAE;
    }

    /**
     * Set only after the enable queries ran without a DatabaseException, so resetAutoExplain
     * undoes only what setAutoExplain actually applied.
     */
    private boolean mAutoExplain = false;
    /**
     * Fixed once in the constructor; setAutoExplain does nothing unless DB trace was on and the
     * access configuration asked for auto explain when this statement was built.
     */
    private boolean mCanAutoExplain = false;
}
