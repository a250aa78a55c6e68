package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * An internal class. Wraps the DBMS
 * ResultSet so that it can be tracked and closed with
 * the database statement.
 */
class DatabaseResultSet{

    //--------------------------- CONSTANTS ---------------------------------------------------------
    public static final String COPYRIGHT="Copyright (c) 2004  Example Corp.";
    
    public  static final String VERSION = ModuleVersion.register("$Id: DatabaseResultSet.java,v 1.6 2006/04/26 21:10:29 asmith Exp $");    //$NON-NLS-1$

    /**
     * Logger for this class
     */
    private  static final LogHelper oLog = new LogHelper(DatabaseResultSet.databaseResultSetClass == null ?
            (DatabaseResultSet.databaseResultSetClass = classForName("com.lanritec.belvarex.engine.database.DatabaseResultSet")) : DatabaseResultSet.databaseResultSetClass);    //$NON-NLS-1$
    
    /**
     * The result set is inactive
     */
    private static final int INACTIVE=0;
    
    /**
     * The result set is closed
     */
    private static final int CLOSED=1;
    
    /**
     * The result set is open
     */
    private static final int OPEN=2;
    
    //--------------------------- VARIABLES ------------------------------------
    private Throwable mCloseStack = null;
    
    /**
     * The state of the result set
     */
    private int mState;
    
    /**
     * The impl'ed ResultSet
     */
    private ResultSet mResultSet;
    
    /**
     * The statement that created the ResultSet
     */
    private DatabasePreparedStatement mPreparedStatement;

    //------------------------------------ METHODS --------------------------------------------------

    /**
     * Creates the result set
     *
     * @param aResultSet the underlying ResultSet
     * @param aPreparedStatement the PreparedStatement to use
     */
    DatabaseResultSet(ResultSet aResultSet, DatabasePreparedStatement aPreparedStatement) {
        // init already sets OPEN, so the extra assignment that follows changes nothing.
        init(aResultSet, aPreparedStatement);
        mState=OPEN;
    }
    
    /**
     * Marks the DatabaseResultSet inactive, but does not close the underlying
     * ResultSet. The underlying ResultSet is closed by its associated Statement object,
     * which is done by the DatabasePreparedStatement class
     */
    void clear(){
    
        // The driver result set is dropped without closing it; the statement's own close or its
        // next execution releases it.
        mResultSet=null;
        mPreparedStatement=null;
        mState=INACTIVE;
        mCloseStack=null;
    }
    
    /**
     * Initializes the result set
     * @param aResultSet the ResultSet to use
     * @param aPreparedStatement the DatabasePreparedStatement which created the ResultSet ( and hence owns it)
     */
    void init(ResultSet aResultSet, DatabasePreparedStatement aPreparedStatement){
        
        // Reuse resets the close stack, so a debug trace from an earlier close never shows up
        // against the new result.
        mResultSet=aResultSet;
        mPreparedStatement=aPreparedStatement;
        mState=OPEN;
        mCloseStack = null;
    }
    /**
     * Returns the value of a column in the current row as a Java String.
     * @param aColumnIndex the Index of the column where the value is retrieved. Column indexes are 1 based
     * @return the column value; if the value is SQL NULL,the value returned is null
     */
    String getString(int aColumnIndex) throws SQLException{
        // Every accessor checks state first, so use after clear or close fails with
        // IllegalStateException instead of a NullPointerException on the null field.
        makeSureWeAreOpen();

        return mResultSet.getString(aColumnIndex);
    }

    /**
     * Returns the value of a column identified by its name in the current row as a Java String.
     * @param aColumnName the name of the column
     * @return the column value; if the value is SQL NULL the value returned is null
     */
    String getString(String aColumnName) throws SQLException{
        makeSureWeAreOpen();
        
        return mResultSet.getString(aColumnName);
    }
        
    /**
     * Gets the value of a column in the current row as a SQL timestamp
     * @param aColumnIndex the index of the column to retrieve. Column indexes are 1 based
     * @return the column value
     */
    Timestamp getTimestamp(int aColumnIndex) throws SQLException{
        makeSureWeAreOpen();
        return mResultSet.getTimestamp(aColumnIndex);
    }

    /**
     * Gets the value of a column in the current row as a SQL timestamp
     * @param aColumnIndex the index of the column to retrieve. Column indexes are 1 based
     * @param aCal the Calendar object to use
     * @return the column value
     */
    Timestamp getTimestamp(int aColumnIndex, Calendar aCal) throws SQLException{
        makeSureWeAreOpen();
        return mResultSet.getTimestamp(aColumnIndex, aCal);
    }

    /**
     * Gets the value of a column in the current row as a SQL timestamp
     * @param aColumnName the name( not a label) of the column to retrieve.
     * @return the column value
     */
    Timestamp getTimestamp(String aColumnName) throws SQLException{
        makeSureWeAreOpen();
        return mResultSet.getTimestamp(aColumnName);
    }
    
    /**
     * Gets the value of a column in the current row as a byte array
     * @param aColumnIndex the index of the column to retrieve. Column indexes are 1 based
     * @return the column value
     */
    byte[] getBytes(int aColumnIndex) throws SQLException{
        makeSureWeAreOpen();
        return mResultSet.getBytes(aColumnIndex);
    }
    
    /**
     * Same open check as the other getters; the index is 1 based.
     */
    Blob getBlob (int aColumnIdx) throws SQLException{
    	makeSureWeAreOpen();
    	return mResultSet.getBlob(aColumnIdx);
    }
    
    /**
     * The column is looked up by name; under the JDBC contract SQL NULL is returned as 0.
     */
    double getDouble (String columnName) throws SQLException{
    	makeSureWeAreOpen();
    	return mResultSet.getDouble(columnName);
    }
    
    /**
     * The column is looked up by name; under the JDBC contract SQL NULL is returned as 0.
     */
    int getInt (String columnName) throws SQLException{
    	makeSureWeAreOpen();
    	return mResultSet.getInt(columnName);
    }
    
    /**
     * Gets the value of a column in the current row as a general Object.
     * @param aColumnIndex the index of the column to retrieve. Column indexes are 1 based
     * @return the column value
     */
    public Object getObject(int aColumnIndex) throws SQLException {
    	makeSureWeAreOpen();
    	return mResultSet.getObject(aColumnIndex);
    }
    
    /**
     * Moves the cursor forward one row and makes that the current row.
     * @return true if the new current row is valid; false if there are no more rows
     */
    boolean next() throws SQLException{
        makeSureWeAreOpen();
        boolean hasMoreRows;
        hasMoreRows=mResultSet.next();
        return hasMoreRows;
    }
    
    /**
     * Gets the Statement object that produced this ResultSet
     * @return the statement that produced this ResultSet
     */
    DatabasePreparedStatement getStatement() throws SQLException{
        // When the wrapper is open, the owning statement is the one whose execution last
        // initialised it.
        makeSureWeAreOpen();
        return mPreparedStatement;
    }
    
    /**
     * Gets the number, type and properties of the columns in the ResultSet
     * @return the description of the ResultSet columns
     */
    ResultSetMetaData getMetaData() throws SQLException{
        makeSureWeAreOpen();
        return mResultSet.getMetaData();
    }
    
    /**
     * Closes the underlying ResultSet and marks this wrapper closed
     */
    void close() throws SQLException{
        // Closing twice throws IllegalStateException and does not close again quietly.
        makeSureWeAreOpen();
        
        mResultSet.close();
        mResultSet=null;
        mPreparedStatement=null;
        mState=CLOSED;
        if ( oLog.isDebugEnabled() ) {
            // The stack is captured only when debug is on, so the report of a later misuse shows
            // where the close happened.
            mCloseStack = new Throwable();
        }
    }
    
    /**
     * Asserts that the ResultSet is still open; if not, an exception is thrown
     */
    void makeSureWeAreOpen(){
        // Only OPEN falls through; any other state throws after it is logged.
        switch(mState){
        case INACTIVE:
            oLog.error("Attempting to perform an operation on an inactive result set"); //$NON-NLS-1$
            throw new IllegalStateException("Attempting to perform an operation on an inactive result set"); //$NON-NLS-1$
        case CLOSED:
            // The exception is built first so the logged stack matches the one that is thrown.
            IllegalStateException e = new IllegalStateException("Attempting to perform an operation on a closed result set"); //$NON-NLS-1$
            oLog.error("Attempting to perform an operation on a closed result set", e); //$NON-NLS-1$
            if ( oLog.isDebugEnabled() ) {
                oLog.debug("\tResult set was closed at the following point: ", mCloseStack); //$NON-NLS-1$
            }
            throw e;
        default:
        }
    }
    
    /**
     * Attempts to move to the specified row of the result set
     *
     * @param aRow the row to move to
     */
    void absolute(int aRow) throws SQLException{
        // There is no open check here, so after clear or close this throws NullPointerException,
        // not IllegalStateException.
        mResultSet.absolute(aRow);
    }
    
    /**
     * Attempts to move to the last row of the result set.  Works on scrollable result sets only
     *
     * @return boolean flag indicating if row was moved to
     */
    boolean last() throws SQLException{
        // No open check, as with absolute; a forward-only result set may make the driver throw
        // SQLException.
        return mResultSet.last();
    }

    /**
     * Returns the current row number of the result set
     *
     * @return the current row number, or 0 if there is no current row
     */
    int getRow() throws SQLException{
        // No open check; a cleared wrapper fails with NullPointerException.
        return mResultSet.getRow();
    }
    
    // Cached class used to initialise the logger; assigned lazily.
    static Class databaseResultSetClass; // Must not be final.
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
