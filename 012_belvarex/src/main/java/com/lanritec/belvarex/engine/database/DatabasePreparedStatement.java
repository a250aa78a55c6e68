package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.LogMessage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An internal class. Wraps the DBMS
 * PreparedStatement and allows for the cleaning up of resources when the 
 * statement is closed by the caller.
 */
class DatabasePreparedStatement{
    
    //--------------------------- CONSTANTS ------------------------------------
    
    public static final String COPYRIGHT="Copyright (c) 2003  Example Corp.";
    
    public  static final String VERSION = ModuleVersion.register("$Id: DatabasePreparedStatement.java,v 1.33 2006/05/22 21:40:06 jdoe Exp $");    //$NON-NLS-1$
    
    /**
     * Logger for this class
     */
    private  static final LogHelper oLog = new LogHelper(DatabasePreparedStatement.databasePreparedStatementClass == null ?
            (DatabasePreparedStatement.databasePreparedStatementClass = classForName("com.lanritec.belvarex.engine.database.DatabasePreparedStatement")) : DatabasePreparedStatement.databasePreparedStatementClass);    //$NON-NLS-1$
    
    
    /**
     * String that is used in place of a null insert parameter
     */
    private static final String sInsertNull = "<null>"; //$NON-NLS-1$
    
    /**
     * String that is used in place of a binary stream insert parameter
     */
    private static final String sInsertStream = "<stream>"; //$NON-NLS-1$
    
    
    /**
     * String that is used in place of a blob insert parameter
     */
    private static final String sInsertBlob = "<blob>"; //$NON-NLS-1$
    
    /**
     * Constant used for reporting
     */
    final static String sSQLSelect="select"; //$NON-NLS-1$
    
    /**
     * Constant used for reporting
     */
    final static String sSQLUpdate="update"; //$NON-NLS-1$
    
    /**
     * Constant used for reporting
     */
    final static String sSQLInsert="insert"; //$NON-NLS-1$
    
    /**
     * Constant used for reporting
     */
    final static String sSQLDelete="delete"; //$NON-NLS-1$
    
    //--------------------------- VARIABLES ------------------------------------
    
    /**
     * The wrapped PreparedStatement
     */
    protected final PreparedStatement mPreparedStmt;
    
    /**
     * The parent DatabaseConnection 
     */
    private final DatabaseConnection mConnection;
    
    /**
     * The PRThread to use for reporting
     */
    private final PRThreadImpl mThread;
    
    /**
     * The SQL for the statement
     */
    private final String mSQL;
    
    /**
     * The SQL operation for the statment
     */
    private final String mSQLOperation;
    
    /**
     * The name of the primary table being operated on
     */
    private final String mTableName;

    
    /**
     * The ResultSet created by this DatabaseStatement (we may
     * re-use this instance)
     */
    private DatabaseResultSet mResultSet = null;
    
    
    /**
     * A List of the parameters that have been inserted into the statement.
     */
    private List mInserts = new ArrayList();
    
    /**
     * Creates the DatabaseStatement
     * @param aPreparedStmt The wrapped PreparedStatement
     * @param aSQL The SQL for the statement
     * @param aSQLOperation The operation for the statement
     * @param aTableName The table name for the statement
     * @param aConnection The parent DatabaseConnection to which this statement belongs
     * @param aThread The thread to use for reporting
     */
    DatabasePreparedStatement(PreparedStatement aPreparedStmt, String aSQL, String aSQLOperation, String aTableName, DatabaseConnection aConnection, PRThreadImpl aThread) {
        // Only fields are stored here; no JDBC call is made, so construction cannot fail and the
        // wrapped statement is used exactly as supplied.
        mPreparedStmt=aPreparedStmt;
        mSQL=aSQL;
        mSQLOperation=aSQLOperation;
        mTableName=aTableName;
        mConnection=aConnection;
        mThread=aThread;
    }

    /**
     * Returns the current Reporter object.
     * 
     * @return The Reporter currently set for this database instance, or, if
     * the database system has not yet completed initialization, an un-configured
     * default Reporter instance.
     */
    private Reporter getReporter() {
        // With no thread there is no database to ask, so a fresh unconfigured Reporter stands in;
        // nothing it collects reaches the configured reporter.
        if (mThread==null) {
            return new Reporter("bootstrap operation", null, null);     //$NON-NLS-1$
        }
        // A thread may exist before its database is set, so a null database is handled the same
        // way as a missing thread.
        DatabaseImpl db = (DatabaseImpl)mThread.getDatabase();
        if (db == null) {
            return new Reporter("bootstrap operation", null, null); //$NON-NLS-1$
        }//end if
        
        return db.getReporter();
    }
    
    //--------------------------- METHODS -------------------------------------------
    
    /**
     * Executes a query
     */
    DatabaseResultSet executeQuery() throws SQLException{
        
        if (mThread!=null){
            mThread.addTraceElement(StringUtils.concat(0, "Executing database query: ", mSQL)); //$NON-NLS-1$
        }
        
        // The action is built before timing starts and is handed the live insert list, so it sees
        // whatever parameters were set before this call.
        Reporter.Action oAction =
        getReporter().createAction(mConnection.getID(), mConnection.getThread(),
                Reporter.Operation.oExecutePreparedStmtQuery, -1, mSQL,
                mSQLOperation, mConnection.getDBName(), mTableName, mInserts, null, null);
        
        try {
            oAction.startTiming();
            ResultSet rs;
            try {
                // If the driver throws, the finally block still stops the timer and checks the
                // threshold, so a slow failing query is still alerted and counted.
                rs=mPreparedStmt.executeQuery();
            } finally {
                //check how long the operation took and warn if it looks anomolous
                double elapsed = 1000.0 * oAction.stopTiming();
                
                // The comparison is strict, so an operation taking exactly the threshold raises no
                // alert and is not counted.
                if (elapsed > DatabaseImpl.getOpTimeThreshold()) {
                    if (oLog.isAlertEnabled()) {
                        NumberFormat nf = NumberFormat.getInstance();
                        nf.setMaximumFractionDigits(2);
                        nf.setGroupingUsed(false);
                        
                        // The pooled buffer is returned by exchangeForString below; an exception
                        // between these two calls would leave it unreturned.
                        StringBuffer warning = StringBufferFactory.acquire();
                        warning.append("Database query took more than threshold of ").append(DatabaseImpl.getOpTimeThreshold()).append(" ms: ").append(nf.format(elapsed)).append(" ms");   //$NON-NLS-1$   //$NON-NLS-2$    //$NON-NLS-3$
                        warning.append("\tSQL: ").append(mSQL); //$NON-NLS-1$
                        
                        //check if we've been told not to suppress the display
                        // of inserts 
                        if (!Settings.getAsBoolean("alerts/database/operationtimethreshold/suppressinserts", true)) { //$NON-NLS-1$
                            // Insert the individual inserts into the alert buffer
                            warning.append("\tinserts: "); //$NON-NLS-1$
                            dumpInserts(warning);
                        }
                        
                        oLog.alert(new LogMessage("PEGA0005", StringBufferFactory.exchangeForString(warning), (long)elapsed, DatabaseImpl.getOpTimeThreshold())); //$NON-NLS-1$
                    }
                    // The over-threshold count is kept even when alerts are disabled, but only
                    // when a thread is present to own the statistics.
                    if (mThread!=null){
                        PALImpl pal=(PALImpl)mThread.getPAL();
                        PALCount c=(PALCount)pal.getStatVal(PALStatistic.oOpExceedingThresholdCount);
                        c.increment();
                    }
                }//end if
                // end check of the operation completion time
            }//end try/finally
            
            // The action is recorded only after the finally block, so the threshold alert always
            // comes before the record for the same call.
            mConnection.recordAction(oAction);
            oAction.record();
            
            // One wrapper is kept per statement and re-initialised for each query, so a
            // DatabaseResultSet from an earlier query now points at the new rows.
            if (mResultSet==null){
                mResultSet=new DatabaseResultSet(rs, this);
            }
            else{
                mResultSet.init(rs, this);
            }
        } catch (SQLException ex) {
            //if we had an exception, report it for the action
            oAction.setException(ex);
            // On failure the exception is attached before recording, so the same action is
            // recorded once either way and the original exception is rethrown unchanged.
            mConnection.recordAction(oAction);
            oAction.record();
            throw ex;
        }
        return mResultSet;
    }
    
    /**
     * Executes an update and returns the number of rows updated
     *
     */
    int executeUpdate() throws SQLException{
        if (mThread!=null){
            mThread.addTraceElement(StringUtils.concat(0, "Executing database update: ", mSQL)); //$NON-NLS-1$
        }

        Reporter.Action oAction=
            getReporter().createAction(mConnection.getID(), mConnection.getThread(),
               Reporter.Operation.oExecutePreparedStmtUpdate, -1, mSQL,
               mSQLOperation, mConnection.getDBName(), mTableName, mInserts, null, null);

        int rowCt;

        try {
            oAction.startTiming();
            try {
                // An update produces no result set, so any wrapper still held from a previous
                // query is made inactive and stops working.
                rowCt=mPreparedStmt.executeUpdate();
                if (mResultSet!=null){
                    mResultSet.clear();
                }
            } finally {
                //check how long the operation took and warn if it looks anomolous
                double elapsed = 1000.0 * oAction.stopTiming();
                
                if (elapsed > DatabaseImpl.getOpTimeThreshold()) {
                    if (oLog.isAlertEnabled()) {
                        NumberFormat nf = NumberFormat.getInstance();
                        nf.setMaximumFractionDigits(2);
                        nf.setGroupingUsed(false);
                        
                        StringBuffer warning = StringBufferFactory.acquire();
                        warning.append("Database update took more than threshold of ").append(DatabaseImpl.getOpTimeThreshold()).append(" ms: ").append(nf.format(elapsed)).append(" ms");     //$NON-NLS-1$   //$NON-NLS-2$   //$NON-NLS-3$
                        warning.append("\tSQL: ").append(mSQL); //$NON-NLS-1$
                        
                        //check if we've been told not to suppress the display
                        // of inserts 
                        if (!Settings.getAsBoolean("alerts/database/operationtimethreshold/suppressinserts", true)) { //$NON-NLS-1$
                            // Insert the individual inserts into the alert buffer
                            warning.append("\tinserts: "); //$NON-NLS-1$
                            dumpInserts(warning);
                        }
                        
                        oLog.alert(new LogMessage("PEGA0006", StringBufferFactory.exchangeForString(warning), (long)elapsed, DatabaseImpl.getOpTimeThreshold())); //$NON-NLS-1$
                    }
                    if (mThread!=null){
                        PALImpl pal=(PALImpl)mThread.getPAL();
                        PALCount c=(PALCount)pal.getStatVal(PALStatistic.oOpExceedingThresholdCount);
                        c.increment();
                    }
                }//end if
                // end check of the operation completion time
            }//end try/finally
            
            // Recording happens only when no SQLException escaped; the catch below records the
            // failed case.
            mConnection.recordAction(oAction);
            oAction.record();
        } catch (SQLException ex) {
            //if we had an exception, report it for the action
            oAction.setException(ex);
            mConnection.recordAction(oAction);
            oAction.record();
            throw ex;
        }

        // rowCt is always assigned here because any throw from executeUpdate skips this return.
        return rowCt;
    }
    
    /**
     * Executes the prepared statement.
     */
    boolean execute() throws SQLException{
        
        if (mThread!=null){
            mThread.addTraceElement(StringUtils.concat(0, "Executing database query: ", mSQL)); //$NON-NLS-1$
        }
        
        boolean rsAvailable;
        
        Reporter.Action oAction=
            getReporter().createAction(mConnection.getID(), mConnection.getThread(),
               Reporter.Operation.oExecutePreparedStmt, -1, mSQL, mSQLOperation,
               mConnection.getDBName(), mTableName, mInserts, null, null);

        try {
            oAction.startTiming();
            try {
                // Because execute() may produce a result set, the old wrapper is cleared and
                // callers must fetch the new one through getResultSet.
                rsAvailable=mPreparedStmt.execute();
                if (mResultSet!=null){
                    mResultSet.clear();
                }
            } finally {
        
                //check how long the operation took and warn if it looks anomolous
                double elapsed = 1000.0 * oAction.stopTiming();
                
                if (elapsed > DatabaseImpl.getOpTimeThreshold()){
                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setMaximumFractionDigits(2);
                    nf.setGroupingUsed(false);
                    
                    if (oLog.isAlertEnabled()) {
                        // This buffer is presized at 4096 characters, unlike the other two paths.
                        StringBuffer warning = StringBufferFactory.acquire(4096);
                        warning.append("Database operation took more than the threshold of ");   //$NON-NLS-1$
                        warning.append(DatabaseImpl.getOpTimeThreshold()).append(" ms"); //$NON-NLS-1$
                        warning.append(": ").append(nf.format(elapsed)) //$NON-NLS-1$
                               .append(" ms");      //$NON-NLS-1$
                        warning.append("\tSQL: ").append(mSQL);    //$NON-NLS-1$
                        
                        //check if we've been told not to suppress the display
                        // of inserts 
                        if (!Settings.getAsBoolean("alerts/database/operationtimethreshold/suppressinserts", true)) { //$NON-NLS-1$
                            // Insert the individual inserts into the alert buffer
                            warning.append("\tinserts: "); //$NON-NLS-1$
                            dumpInserts(warning);
                        }
                                            
                        // Each execution path uses its own message code (PEGA0005 query, PEGA0006
                        // update, PEGA0007 execute), so they can be told apart in logs.
                        oLog.alert(new LogMessage("PEGA0007", StringBufferFactory.exchangeForString(warning), (long)elapsed, DatabaseImpl.getOpTimeThreshold())); //$NON-NLS-1$
                    }
                    
                    if (mThread!=null){
                        PALImpl pal=(PALImpl)mThread.getPAL();
                        PALCount c=(PALCount)pal.getStatVal(PALStatistic.oOpExceedingThresholdCount);
                        c.increment();
                    }
                }
                //end check of how long the operation took
            }//end try/finally
            mConnection.recordAction(oAction);
            oAction.record();
        } catch (SQLException ex) {
            //if we had an exception, report it for the action
            oAction.setException(ex);
            mConnection.recordAction(oAction);
            oAction.record();
            throw ex;
        }

        return rsAvailable;
    }
        
    /**
     * Moves to the next result or update count of a query that was executed
     * by this statement
     * @return true if the next result is a ResultSet
     */
    boolean getMoreResults() throws SQLException{
        // This passes straight through and does not refresh the wrapper; call getResultSet
        // afterwards to see the new current result.
        return mPreparedStmt.getMoreResults();
    }
    
    /**
     * Sets the specified parameter to null
     * @param aParameterIdx The 1 based index of the parameter
     * @param aSQLType The JDBC type of the parameter
     */
	void setNull(int aParameterIdx, int aSQLType) throws SQLException{
        // The insert is logged before the driver call, so a rejected parameter still shows in
        // later alerts and reports.
        setInsert(aParameterIdx, sInsertNull);
        mPreparedStmt.setNull(aParameterIdx, aSQLType);
    }
    
    /**
     * Sets the specified parameter to the given Java boolean value
     * @param aParameterIdx The 1 based index of the parameter
     * @param aArg1 The value of the parameter
     */
    void setBoolean(int aParameterIdx, boolean aArg1) throws SQLException{
        setInsert(aParameterIdx, String.valueOf(aArg1));
        mPreparedStmt.setBoolean(aParameterIdx, aArg1);
    }
    
    /**
     * Sets the specified parameter to the given Java long value
     * @param aParameterIdx The 1 based index of the parameter
     * @param aArg1 The value of the parameter
     */
    void setLong(int aParameterIdx, long aArg1) throws SQLException{
        setInsert(aParameterIdx, String.valueOf(aArg1));
        mPreparedStmt.setLong(aParameterIdx, aArg1);
    }
    
    /**
     * Sets the specified parameter to the given Java BigDecimal value
     * @param aParameterIdx The 1 based index of the parameter
     * @param aArg1 The value of the parameter
     */
    void setBigDecimal(int aParameterIdx, BigDecimal aArg1) throws SQLException{
        setInsert(aParameterIdx, String.valueOf(aArg1));
        mPreparedStmt.setBigDecimal(aParameterIdx, aArg1);
    }
    
    /**
     * Sets the specified parameter to the given Java Double value
     * @param aParameterIdx The 1 based index of the parameter
     * @param aArg1 The value of the parameter
     */
    void setDouble(int aParameterIdx, Double aArg1) throws SQLException{
        // aArg1 is unboxed here, so a null Double throws NullPointerException after its text
        // "null" is already in the insert list.
        setInsert(aParameterIdx, String.valueOf(aArg1));
        mPreparedStmt.setDouble(aParameterIdx, aArg1);
    }
        
    /**
     * Sets the specified parameter to the given Java String value
     * @param aParameterIdx The 1 based index of the parameter
     * @param aArg1 The value of the parameter
     */
    void setString(int aParameterIdx, String aArg1) throws SQLException{
        // String.valueOf turns a null argument into the text "null", which is not the "<null>"
        // marker used by setNull.
        setInsert(aParameterIdx, String.valueOf(aArg1));
        mPreparedStmt.setString(aParameterIdx, aArg1);
    }
        
    /**
     * Sets the specified parameter to the given Java byte array
     * @param aParameterIdx The 1 based index of the parameter
     * @param aArg1 The value of the parameter
     */
    void setBytes(int aParameterIdx, byte[] aArg1) throws SQLException{
        // don't want byte arrays clogging up log files...
        setInsert(aParameterIdx, String.valueOf(aArg1));
        // Only the array's identity string is kept as the insert, never its contents, so logs stay
        // short.
        mPreparedStmt.setBytes(aParameterIdx, aArg1);
    }
        
    /**
     * Sets the specified parameter to the given Java sql timestamp value
     * @param aParameterIdx The 1 base index of the parameter
     * @param aArg1 The value of the parameter
     */
    void setTimestamp(int aParameterIdx, Timestamp aArg1) throws SQLException{
        setInsert(aParameterIdx, String.valueOf(aArg1));
        mPreparedStmt.setTimestamp(aParameterIdx, aArg1);
    }
    
    /**
     * Sets the specified binary stream parameter
     * @param aParameterIdx The 1 base index of the parameter
     * @param aArg1 The input stream to set as the parameter value
     * @param aArg2 The number of bytes to read from the stream
     */
    void setBinaryStream(int aParameterIdx, InputStream aArg1, int aArg2) throws SQLException{
        // The stream is not read for logging, so it stays unconsumed for the driver; the
        // placeholder marks it instead.
        setInsert(aParameterIdx, sInsertStream);
        mPreparedStmt.setBinaryStream(aParameterIdx, aArg1, aArg2);
    }
    
    /**
     * Closes the statement and clears the associated resultset
     * if one exists
     */
    void close() throws SQLException{
        // If the driver close throws, the wrapper is not cleared and stays OPEN.
        mPreparedStmt.close();
        if (mResultSet!=null){
            mResultSet.clear();
        }
    }
    
    /**
     * Sets the maximum number of rows the statement may return
     * @param aMax the maximum number of rows to return
     */
    void setMaxRows(int aMax) throws SQLException{
        mPreparedStmt.setMaxRows(aMax);
    }
    
    
    /**
     * Returns the first warning on this statement, if any
     * @return The first warning on this statement, or null if there are none
     */
    SQLWarning getWarnings() throws SQLException{
        return mPreparedStmt.getWarnings();
    }
    
    /**
     * Returns the current result as a ResultSet
     * @return The current result, as a ResultSet
     */
    DatabaseResultSet getResultSet() throws SQLException{
        ResultSet rs=mPreparedStmt.getResultSet();
        if (rs==null){
            if (mResultSet!=null){
                mResultSet.clear();
            }
            return null;
        }
        if (mResultSet==null){
            mResultSet=new DatabaseResultSet(rs, this);
        }
        else{
            mResultSet.init(rs, this);
        }
        return mResultSet;
    }
    
    /**
     * Returns the current result as an update count; if the result is a ResultSet or
     * there are no more results, -1 is returned
     * @return the current result as an update count
     */
    int getUpdateCount() throws SQLException{
        return mPreparedStmt.getUpdateCount();
    }
    
    /**
     * Sets a parameter insert in the internal List of parameter insert
     * @param aInsertIdx The 1 based insert index
     * @param aVal The value to set the parameter to
     */
    protected void setInsert(int aInsertIdx, String aVal) {
        // Parameters may be set in any order. Setting index 3 on an empty list pads indexes 1 and
        // 2 with "<null>" and then appends, and setting an existing index replaces its value.
        if (mInserts.size() == aInsertIdx - 1) {
            mInserts.add(aVal);
        } else if (mInserts.size() >= aInsertIdx) {
            mInserts.set(aInsertIdx - 1, aVal);
        } else {
            // Padding fills only the gap below aInsertIdx; a later set of a padded index
            // overwrites its placeholder through the branch above.
            for (int idx = mInserts.size(); idx < aInsertIdx - 1; idx++) {
                mInserts.add(idx, sInsertNull);
            }
            mInserts.add(aVal);
        }
    }

    /**
     * Returns the set insert values for this statment as a String[]
     * @return The inserts for this statment, as a String[] in which the
     * first element is the first insert index
     */
    
    String[] getInserts() {
        // Returns a new array each time, so callers cannot change the stored inserts through it.
        String[] args = new String[mInserts.size()];
        mInserts.toArray(args);
        return args;
    }
    
    /**
     * Returns the inserts as an Unmodifiable List
     * @return the inserts as an Unmodifiable List
     */
    List getInsertList() {
        // This is a read-only view, not a copy, so later set calls show up in it.
        return (Collections.unmodifiableList(mInserts));
    }

    /**
     * Returns the SQL for this prepared statement
     * @return The SQL for this prepared statement
     */
    String getPreparedStatementSQL() {
        return mSQL;
    }
    
    /**
     * returns  the connection 
     * @return The connection
     */
    DatabaseConnection getConnection(){ return mConnection; }
    
    /**
     * returns the SQL operation
     * @return The SQL operation
     */
    String getSQLOperation() { return mSQLOperation; }
    
    /**
     * returns the table name
     * @return The table name
     */
    String getTableName() { return mTableName; }
    
    /**
     * Adds formatted string representations of the inserts for this
     * prepared statement into a provided string buffer
     * @param aTarget the StringBuffer into which to add the inserts
     */
    private void dumpInserts(StringBuffer aTarget) {
        // An empty list adds nothing; each value is wrapped in angle brackets, so "<null>" shows
        // as "<<null>>".
        if (mInserts.size() > 0) {
            for (Iterator insertIter = mInserts.iterator(); insertIter.hasNext(); ) {
                aTarget.append("<").append(insertIter.next()).append("> ");  //$NON-NLS-1$   //$NON-NLS-2$
            }
        }
    }
    
    // Cached class used to initialise the logger; assigned lazily.
    static Class databasePreparedStatementClass; // Must not be final.
    /**
     * A missing class becomes NoClassDefFoundError, which makes class initialisation fail instead
     * of producing a logger with no class.
     */
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
