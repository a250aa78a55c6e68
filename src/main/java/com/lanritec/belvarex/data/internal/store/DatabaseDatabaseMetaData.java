package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.access.DatabaseSettingsHolder;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;

/**
 * Wraps a JDBC DatabaseMetaData so that most calls are timed, recorded as monitoring actions
 * against the owning connection and globally, and checked against the operation-time alert
 * threshold. supportsBatchUpdates, supportsStoredProcedures and getIdentifierQuoteString pass
 * straight through with no timing or recording.
 */
public class DatabaseDatabaseMetaData
{
    private static final String VERSION = ModuleVersion.register("$Id: DatabaseDatabaseMetaData.java 191208 2016-05-05 15:33:37Z builduser $");

    private static final LogHelper oLog = new LogHelper(DatabaseDatabaseMetaData.class);

    private final DatabaseMetaData mDatabaseMetaData;

    private final String mSQLOperation;

    private final String mClassName;

    private final DatabaseConnectionImpl mConnection;

    private final IPRThread mThread;


    public DatabaseDatabaseMetaData(DatabaseMetaData aDatabaseMetaData, String aClassName, String aSQLOperation,
            DatabaseConnectionImpl aConnection, IPRThread aThread)
    {
        mDatabaseMetaData = aDatabaseMetaData;
        mClassName = aClassName;
        mSQLOperation = aSQLOperation;
        mConnection = aConnection;
        mThread = aThread;
    }


    // collects a Java replay of the metadata calls when database/createReplayJava is enabled
    private final StringBuilder mJavaReplay = PREngineProvider.getExec().getSettings().getAsBoolean("database/createReplayJava", false)?new StringBuilder():null;
    /**
     * These values mirror the JDBC constants columnNullable and tableIndexStatistic through
     * tableIndexOther. Callers can compare result-set columns such as TYPE and NULLABLE against
     * them without touching java.sql.DatabaseMetaData.
     */
    public static final int columnNullable = 1;
    public static final short TABLE_INDEX_STATISTIC = 0;
    public static final short TABLE_INDEX_CLUSTERED = 1;
    public static final short TABLE_INDEX_HASHED = 2;
    public static final short TABLE_INDEX_OTHER = 3;
    
    /**
     * See {@link java.sql.DatabaseMetaData#getTables(String,
              String, String, String[])} for details.
     */
    public DatabaseResultSet getTables(String aCatalog, String aSchemaPattern, String aTableNamePattern, String[] aTypes) throws SQLException
    {
        // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getTables", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            DatabaseResultSet rs = null;
            try
            {
                lAction.startTiming();
                // The raw ResultSet is wrapped before the finally block stops timing, so the
                // wrapping cost is counted in the measured time.
                rs = getDatabaseResultSetFromRawResultSet(mDatabaseMetaData.getTables(aCatalog, aSchemaPattern, aTableNamePattern, aTypes));
            }
            finally
            {
                // stopTiming appears to return seconds, so multiplying by 1000 gives milliseconds;
                // for example, 0.25 becomes 250 ms. The check runs in finally, so a driver call
                // that throws is still tested against the alert threshold.
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.getTables",lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            // Recording happens only after the driver call and the timing have finished, so the
            // action carries its final duration. On failure, the catch block records the same
            // action with the exception attached instead.
            lAction.record();
            
            // A null mReplay buffer means replay capture is disabled by the setting; each call
            // appends only the method name, never its arguments.
            if(mJavaReplay != null)
            {
                mJavaReplay.append("metadata.getTables();\n");
            }

            return (rs);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }


    /**
     *<p>See {@link java.sql.DatabaseMetaData#getSchemas()} for
      * details.
     */

    public DatabaseResultSet getSchemas() throws SQLException
    {
        // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getSchemas", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            DatabaseResultSet rs = null;
            try
            {
                lAction.startTiming();
                rs = getDatabaseResultSetFromRawResultSet(mDatabaseMetaData.getSchemas());
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.getSchemas",lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
            
            if(mJavaReplay != null)
            {
                mJavaReplay.append("metadata.getSchemas();\n");
            }

            return (rs);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }

    
    /**
     * <p>See {@link java.sql.DatabaseMetaData#getCatalogs()}
     * for details.
     */
    public DatabaseResultSet getCatalogs() throws SQLException
    {
        // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getCatalogs", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            DatabaseResultSet rs = null;
            try
            {
                lAction.startTiming();
                rs = getDatabaseResultSetFromRawResultSet(mDatabaseMetaData.getCatalogs());
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.getCatalogs", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
            
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.getCatalogs();\n");
            }
            
            return (rs);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }    

    /**
     * <p>See {@link java.sql.DatabaseMetaData#getColumns(String,
              String, String, String)} for details.
     */

    public DatabaseResultSet getColumns(String aCatalog, String aSchemaPattern, String aTableNamePattern,
            String aColumnNamePattern) throws SQLException
    {
        // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getColumns", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            DatabaseResultSet rs = null;
            try
            {
                lAction.startTiming();                
                rs = getDatabaseResultSetFromRawResultSet(mDatabaseMetaData.getColumns(aCatalog, aSchemaPattern, aTableNamePattern, aColumnNamePattern));
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.getColumns", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
            
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.getColumns();\n");
            }

            return (rs);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }


    /**
     * @see java.sql.DatabaseMetaData#getUserName()
     */
    public String getUserName() throws SQLException
    {    // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getUserName", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            String aUserName = null;
            try
            {
                lAction.startTiming();
                // The result may be null if the driver returns null; it is passed on unchanged.
                aUserName = mDatabaseMetaData.getUserName();
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.getUserName", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();  


            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.getUserName();\n");
            }


            return (aUserName);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }


    /**
     * Not timed or recorded, unlike most calls in this class.
     */
    public boolean supportsBatchUpdates() throws SQLException
    {   // return whatever driver says
        return mDatabaseMetaData.supportsBatchUpdates();
    }


    public boolean supportsStoredProcedures() throws SQLException
    {   // return whatever driver says
        return mDatabaseMetaData.supportsStoredProcedures();
    }


    /**
     * See {@link java.sql.DatabaseMetaData#getURL}
     * for details.
     */
    public String getURL() throws SQLException
    {    // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getURL", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            String aURL = null;
            try
            {
                lAction.startTiming();
                aURL = mDatabaseMetaData.getURL();
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.getURL", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
        
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.getURL();\n");
            }

            return (aURL);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }


    /**
     * See {@link java.sql.DatabaseMetaData#getDatabaseProductName()}
     * for details.
     */
    public String getDatabaseProductName() throws SQLException
    {    // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getDatabaseProductName", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            String aDatabaseProductName = null;
            try
            {
                lAction.startTiming();
                aDatabaseProductName = mDatabaseMetaData.getDatabaseProductName();
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.getDatabaseProductName", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
        
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.getDatabaseProductName();\n");
            }

            return (aDatabaseProductName);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }


    public String getDatabaseProductVersion() throws SQLException
    {    // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getDatabaseProductVersion", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            String aDatabaseProductVersion = null;
            try
            {
                lAction.startTiming();
                aDatabaseProductVersion = mDatabaseMetaData.getDatabaseProductVersion();
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.getDatabaseProductVersion", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
        
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.getDatabaseProductVersion();\n");
            }

            return (aDatabaseProductVersion);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }


    public String getDriverName() throws SQLException
    {    // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getDriverName", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            String aDriverName = null;
            try
            {
                lAction.startTiming();
                aDriverName = mDatabaseMetaData.getDriverName();
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.getDriverName", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
        
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.getDriverName();\n");
            }

            return (aDriverName);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }


    /**
     * See {@link java.sql.DatabaseMetaData#getDriverVersion()}
     * for details.
     */
    public String getDriverVersion() throws SQLException
    {    // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getDriverVersion", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            String aDriverVersion = null;
            try
            {
                lAction.startTiming();
                aDriverVersion = mDatabaseMetaData.getDriverVersion();
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.getDriverVersion", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
        
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.getDriverVersion();\n");
            }

            return (aDriverVersion);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }


    /**
     * See {@link java.sql.DatabaseMetaData#getIdentifierQuoteString()}
     * for details.
     */
    public String getIdentifierQuoteString() throws SQLException
    {   // return whatever driver says
        // Not timed or recorded. The JDBC contract allows the driver to return a single space when
        // identifier quoting is not supported.
        return mDatabaseMetaData.getIdentifierQuoteString();
    }


    /**
     * @return the product's version.
     * @throws SQLException if the driver call fails.
     */
    public int getDatabaseMajorVersion() throws SQLException
    {    // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getDatabaseMajorVersion", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            int aDatabaseMajorVersion;
            try
            {
                lAction.startTiming();
                aDatabaseMajorVersion = mDatabaseMetaData.getDatabaseMajorVersion();
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.getDatabaseMajorVersion", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
            

            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.getDatabaseMajorVersion();\n");
            }

            return (aDatabaseMajorVersion);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }


    /**
     * @return the product's version.
     * @throws SQLException if the driver call fails.
     */
    public int getDatabaseMinorVersion() throws SQLException
    {    // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getDatabaseMinorVersion", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            int aDatabaseMinorVersion;
            
            try
            {
                lAction.startTiming();
                aDatabaseMinorVersion = mDatabaseMetaData.getDatabaseMinorVersion();
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.getDatabaseMinorVersion" , lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
            
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.getDatabaseMinorVersion();\n");
            }

            return (aDatabaseMinorVersion);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }


    /**
     * @return JDBC's version.
     * @throws SQLException if the driver call fails.
     */
    public int getJDBCMajorVersion() throws SQLException
    {    // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getJDBCMajorVersion", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            int aJDBCMajorVersion;
            
            try
            {
                lAction.startTiming();
                aJDBCMajorVersion = mDatabaseMetaData.getJDBCMajorVersion();
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.getJDBCMajorVersion" , lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
            
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.getJDBCMajorVersion();\n");
            }

            return (aJDBCMajorVersion);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }


    /**
     * @return JDBC's version.
     * @throws SQLException if the driver call fails.
     */
    public int getJDBCMinorVersion() throws SQLException
    {    // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getJDBCMinorVersion", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            int aJDBCMinorVersion;
            try
            {
                lAction.startTiming();
                aJDBCMinorVersion = mDatabaseMetaData.getJDBCMinorVersion();
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.getJDBCMinorVersion" , lTimeInMS);
            }
            
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
            
            if (mJavaReplay != null)
            {
                mJavaReplay.append( "metadata.getJDBCMinorVersion();\n");
            }

            return (aJDBCMinorVersion);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }


    /**
     * @return the driver's major version.
     */
    public int getDriverMajorVersion()
    {   // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getDriverMajorVersion", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        // JDBC declares getDriverMajorVersion without SQLException, so there is no catch here. A
        // runtime exception would skip recordAction and record, leaving the call unreported,
        // though the finally block still checks the time.
        int aDriverMajorVersion;
        try
        {
            lAction.startTiming();
            aDriverMajorVersion = mDatabaseMetaData.getDriverMajorVersion();
        }
        finally
        {
            double lTimeInMS = lAction.stopTiming() * 1000;
            checkOperationTimeForAlert("metadata.getDriverMajorVersion", lTimeInMS);
        }
        // report dbop at the conn level and globally
        mConnection.recordAction(lAction);
        lAction.record();
      
        if (mJavaReplay != null)
        {
            mJavaReplay.append("metadata.getDriverMajorVersion();\n"); 
        }

        return (aDriverMajorVersion);
    }   
    

    /**
     * @return the driver's minor version.
     */
    public int getDriverMinorVersion()
    {   // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getDriverMinorVersion", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        // As with getDriverMajorVersion, there is no SQLException to catch, so only a normal
        // return is recorded.
        int aDriverMinorVersion;
        try
        {
            lAction.startTiming();
            aDriverMinorVersion = mDatabaseMetaData.getDriverMinorVersion();
        }
        finally
        {
            double lTimeInMS = lAction.stopTiming() * 1000;
            checkOperationTimeForAlert("metadata.getDriverMinorVersion", lTimeInMS);
        }
        // report dbop at the conn level and globally
        mConnection.recordAction(lAction);
        lAction.record();

        if (mJavaReplay != null)
        {
            mJavaReplay.append("metadata.getDriverMinorVersion();\n");
        }

        return (aDriverMinorVersion);
    }   


    /**
     * @return the max. number of columns in table.
     * @throws SQLException if the driver call fails.
     */
    public int getMaxColumnsInTable() throws SQLException
    {    // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getMaxColumnsInTable", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            int aMaxColumnsInTable;
            try
            {
                lAction.startTiming();
                aMaxColumnsInTable = mDatabaseMetaData.getMaxColumnsInTable();
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.getMaxColumnsInTable", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
            
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.getMaxColumnsInTable();\n");
            }

            return (aMaxColumnsInTable);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }


    /**
     * @return the max. size permitted in a row
     * @throws SQLException if the driver call fails.
     */
    public int getMaxRowSize() throws SQLException
    {    // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getMaxRowSize", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            int aMaxRowSize;
            try
            {
                lAction.startTiming();
                aMaxRowSize = mDatabaseMetaData.getMaxRowSize();
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.getMaxRowSize", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
            
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.getMaxRowSize();\n");
            }

            return (aMaxRowSize);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }    


    /**
     * @return the max. number of connections.
     * @throws SQLException if the driver call fails.
     */
    public int getMaxConnections() throws SQLException
    {    // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getMaxConnections", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            int aMaxConnections;
            try
            {
                lAction.startTiming();                
                aMaxConnections = mDatabaseMetaData.getMaxConnections();
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.getMaxConnections", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
            
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.getMaxConnections();\n");
            }

            return (aMaxConnections);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }

    
    /**
     * @return true if the DBMS supports mixed case unquoted SQL identifiers, false otherwise.
     * @throws SQLException if the driver call fails.
     */
    public boolean supportsMixedCaseIdentifiers() throws SQLException
    {    // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.supportsMixedCaseIdentifiers", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            boolean aSupportsMixedCaseIdentifiers;
            try
            {
                lAction.startTiming();
                aSupportsMixedCaseIdentifiers = mDatabaseMetaData.supportsMixedCaseIdentifiers();
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.supportsMixedCaseIdentifiers", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
            
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.supportsMixedCaseIdentifiers();\n");
            }

            return (aSupportsMixedCaseIdentifiers);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }
    
    
    /**
     * @return true if the DBMS stores all unquoted SQL identifiers in uppercase, false otherwise.
     * @throws SQLException if the driver call fails.
     */
    public boolean storesUpperCaseIdentifiers() throws SQLException
    {    // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.storesUpperCaseIdentifiers", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            boolean aStoresUpperCaseIdentifiers;
            try
            {
                lAction.startTiming();
                aStoresUpperCaseIdentifiers = mDatabaseMetaData.storesUpperCaseIdentifiers();
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.storesUpperCaseIdentifiers", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();

            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.storesUpperCaseIdentifiers();\n");
            }

            return (aStoresUpperCaseIdentifiers);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }
    
    
    public boolean storesLowerCaseIdentifiers() throws SQLException
    {    // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
               PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.storesLowerCaseIdentifiers", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            boolean aStoresLowerCaseIdentifiers;
            try
            {
                lAction.startTiming();
                aStoresLowerCaseIdentifiers = mDatabaseMetaData.storesLowerCaseIdentifiers();      
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.storesLowerCaseIdentifiers", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
         
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.storesLowerCaseIdentifiers();\n");
            }

            return (aStoresLowerCaseIdentifiers);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }

    
    public boolean storesMixedCaseIdentifiers() throws SQLException
    {    // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.storesMixedCaseIdentifiers", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            boolean aStoresMixedCaseIdentifiers;
            try
            {
                lAction.startTiming();
                aStoresMixedCaseIdentifiers = mDatabaseMetaData.storesMixedCaseIdentifiers();               
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.storesMixedCaseIdentifiers", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
            
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.storesMixedCaseIdentifiers();\n");
            }

            return (aStoresMixedCaseIdentifiers);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }

    
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
    {   // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.storesUpperCaseQuotedIdentifiers", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            boolean aStoresUpperCaseQuotedIdentifiers;
            try
            {
                lAction.startTiming();
                aStoresUpperCaseQuotedIdentifiers = mDatabaseMetaData.storesUpperCaseQuotedIdentifiers();
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.storesUpperCaseQuotedIdentifiers", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
            
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.storesUpperCaseQuotedIdentifiers();\n");
            }

            return (aStoresUpperCaseQuotedIdentifiers);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }
   

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
    {   // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.storesLowerCaseQuotedIdentifiers", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            boolean aStoresLowerCaseQuotedIdentifiers;
            try
            {
                lAction.startTiming();
                aStoresLowerCaseQuotedIdentifiers = mDatabaseMetaData.storesLowerCaseQuotedIdentifiers();         
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.storesLowerCaseQuotedIdentifiers", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
              
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.storesLowerCaseQuotedIdentifiers();\n");
            }

            return (aStoresLowerCaseQuotedIdentifiers);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }


    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
    {    // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.supportsMixedCaseQuotedIdentifiers" , mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            // The variable name says "Stores", but the value comes from
            // supportsMixedCaseQuotedIdentifiers.
            boolean aStoresMixedCaseQuotedIdentifiers;
            try
            {
                lAction.startTiming();
                aStoresMixedCaseQuotedIdentifiers = mDatabaseMetaData.supportsMixedCaseQuotedIdentifiers();         
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.supportsMixedCaseQuotedIdentifiers", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
 
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.supportsMixedCaseQuotedIdentifiers();\n");
            }

            return (aStoresMixedCaseQuotedIdentifiers);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }


    /**
     * See {@link java.sql.DatabaseMetaData#getTypeInfo()}
     * for details.
     */
    public DatabaseResultSet getTypeInfo() throws SQLException
    {   // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getTypeInfo", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            DatabaseResultSet rs = null;
            try
            {
                lAction.startTiming();
                rs = getDatabaseResultSetFromRawResultSet(mDatabaseMetaData.getTypeInfo());
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.getTypeInfo", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
            
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.getTypeInfo();\n");
            } 
            return rs;
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }


    /**
     * See {@link java.sql.DatabaseMetaData#getConnection()}
     * for details.
     */
    public Connection getConnection() throws SQLException
    {   // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getConnection", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            Connection lConn = null;
            try
            {
                lAction.startTiming();
                // This returns the driver's raw Connection rather than the wrapping
                // DatabaseConnectionImpl, so work done through it is not monitored by this layer.
                lConn = mDatabaseMetaData.getConnection();
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.getConnection", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
            
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.getConnection();\n");
            }

            return (lConn);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }


    /**
     * @see java.sql.DatabaseMetaData#tableIndexStatistic
     */
    public short getTableIndexStatistic()
    {
        // Returns the fixed constant without calling the driver, so no action is timed or
        // recorded.
        return TABLE_INDEX_STATISTIC;
    }


    /** @see java.sql.DatabaseMetaData#tableIndexClustered
     */
    public short getTableIndexClustered()
    {
        return TABLE_INDEX_CLUSTERED;
    }


    /** @see java.sql.DatabaseMetaData#tableIndexHashed
     */
     public short getTableIndexHashed()
     {
        return TABLE_INDEX_HASHED;
     }


    /** @see java.sql.DatabaseMetaData#tableIndexOther
     */
     public short getTableIndexOther()
     {
        return TABLE_INDEX_OTHER;
     }


     /**
     * Gets the description of the primary keys in a given catalog for a
     * given table.  Only keys explicitly marked as primary keys are
     * returned.  Other unique columns are not returned.
     *
     * <P> Each primary key column description has the following columns
     *  <OL>
     *  <LI><B>TABLE_CAT</B> String => table catalog (may be null)
     *  <LI><B>TABLE_SCHEM</B> String => table schema (may be null)
     *  <LI><B>TABLE_NAME</B> String => table name
     *  <LI><B>COLUMN_NAME</B> String => column name
     *  <LI><B>KEY_SEQ</B> short => sequence number within primary key
     *  <LI><B>PK_NAME</B> String => primary key name (may be null)
     *  </OL>
     *
     * @param catalog a catalog name; "" retrieves those without a
     * catalog; null means drop catalog name from the selection criteria
     * @param schema a schema name; "" retrieves those without a schema
     * @param table a table name
     * @return DatabaseResultSet - each row is a primary key column description.
     * @exception SQLException - if a database-access error occurs
     */
    public DatabaseResultSet getPrimaryKeys(String catalog, String schema,
            String table) throws SQLException
    {
      // ctor the IAction
         IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                 PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getPrimaryKeys", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
         try
         {
             DatabaseResultSet lResult = null;
             try
             {
                 lAction.startTiming();
                 lResult = getDatabaseResultSetFromRawResultSet(mDatabaseMetaData.getPrimaryKeys(catalog, schema, table));
             }
             finally
             {
                 double lTimeInMS = lAction.stopTiming() * 1000;
                 checkOperationTimeForAlert("metadata.getPrimaryKeys", lTimeInMS);
             }
             // report dbop at the conn level and globally
             mConnection.recordAction(lAction);
             lAction.record();
             
             if (mJavaReplay != null)
             {
                 mJavaReplay.append("metadata.getPrimaryKeys();\n");
             }

             return (lResult);
         }
         catch (SQLException ex)
         {   // report exception
             lAction.setException(ex);
             mConnection.recordAction(lAction);
             lAction.record();
             throw (ex);
         }
    }          
    

    /**
     * Gets a description of a table's indices and statistics. They are
     * ordered by NON_UNIQUE, TYPE, INDEX_NAME, and ORDINAL_POSITION.
     *
     * <P> Each index column description has the following columns:
     *  <OL>
     *  <LI><B>TABLE_CAT</B> String => table catalog (may be null)
     *  <LI><B>TABLE_SCHEM</B> String => table schema (may be null)
     *  <LI><B>TABLE_NAME</B> String => table name
     *  <LI><B>NON_UNIQUE</B> boolean => Can index values be non-unique?
     *      false when TYPE is tableIndexStatistic
     *  <LI><B>INDEX_QUALIFIER</B> String => index catalog (may be null);
     *      null when TYPE is tableIndexStatistic
     *  <LI><B>INDEX_NAME</B> String => index name; null when TYPE is
     *      tableIndexStatistic
     *  <LI><B>TYPE</B> short => index type:
     *      <UL>
     *      <LI> tableIndexStatistic - this identifies table statistics that are
     *           returned in conjuction with a table's index descriptions
     *      <LI> tableIndexClustered - this is a clustered index
     *      <LI> tableIndexHashed - this is a hashed index
     *      <LI> tableIndexOther - this is some other style of index
     *      </UL>
     *  <LI><B>ORDINAL_POSITION</B> short => column sequence number
     *      within index; zero when TYPE is tableIndexStatistic
     *  <LI><B>COLUMN_NAME</B> String => column name; null when TYPE is
     *      tableIndexStatistic
     *  <LI><B>ASC_OR_DESC</B> String => column sort sequence, "A" => ascending
     *      "D" => descending, may be null if sort sequence is not supported;
     *      null when TYPE is tableIndexStatistic
     *  <LI><B>CARDINALITY</B> int => When TYPE is tableIndexStatistic, then
     *      this is the number of rows in the table; otherwise, it is the
     *      number of unique values in the index.
     *  <LI><B>PAGES</B> int => When TYPE is tableIndexStatisic then
     *      this is the number of pages used for the table, otherwise it
     *      is the number of pages used for the current index.
     *  <LI><B>FILTER_CONDITION</B> String => Filter condition, if any.
     *      (may be null)
     *  </OL>
     *      
     * @param catalog a catalog name; "" retrieves those without a
     * catalog; null means drop catalog name from the selection criteria
     * @param schema a schema name; "" retrieves those without a schema
     * @param table a table name
     * @param unique when true, return only indices for unique values;
     *     when false, return indices regardless of whether unique or not
     * @param approximate ignored; the driver is always asked with approximate
     *     values allowed
     * @return DatabaseResultSet - each row is an index column description
     * @exception SQLException if a database-access error occurs
     */
    public DatabaseResultSet getIndexInfo(String catalog, String schema, String table,
                                   boolean unique, boolean approximate)
                                  throws SQLException
    {
        // ctor the IAction
        IAction lAction =  getReporter().createAction(mConnection.getID(), mConnection.getThread(), 
                PREngineProvider.getMon().opFinder().getGetMetaData(), -1, null, "metadata.getIndexInfo", mConnection.getDBName(), null, null, mClassName, mSQLOperation);
        try
        {
            DatabaseResultSet lResult = null;
            try
            {
                lAction.startTiming();
                // The caller's approximate flag is always replaced by true, so the driver may
                // return approximate or cached statistics whatever was asked for.
                lResult = getDatabaseResultSetFromRawResultSet(mDatabaseMetaData.getIndexInfo(catalog,schema,table, unique, true));
            }
            finally
            {
                double lTimeInMS = lAction.stopTiming() * 1000;
                checkOperationTimeForAlert("metadata.getIndexInfo", lTimeInMS);
            }
            // report dbop at the conn level and globally
            mConnection.recordAction(lAction);
            lAction.record();
            
            if (mJavaReplay != null)
            {
                mJavaReplay.append("metadata.getIndexInfo();\n");
            }

            return (lResult);
        }
        catch (SQLException ex)
        {   // report exception
            lAction.setException(ex);   
            mConnection.recordAction(lAction);
            lAction.record();
            throw (ex);
        }
    }

    /**
     * Retrieves the reporter from the thread's engine database, falling back
     * to a bootstrap reporter when the thread or its database is null.
     * @return reporter - non-null.
     */
    private Reporter getReporter()
    {   
        // Without a thread there is no engine database to take a reporter from, so a bootstrap
        // reporter is built instead. That keeps every metadata call reportable, even during
        // startup.
        if (mThread == null)
        {
            return (PREngineProvider.getMon().ctorReporter("bootstrap operation", null, null) );
        }
        else
        { EngineDatabase lDB = (EngineDatabase)(mThread.getDatabase());
          // The thread may exist before its database is attached; in that case fall back to the
          // bootstrap reporter rather than dereference null.
          if (lDB == null)
          {
            return (PREngineProvider.getMon().ctorReporter("bootstrap operation", null, null) );
          }
          return (lDB.getReporter());
        }
    }


    /**
     * <p>Utility to check for high latency of external DB operations; raises
     * a PEGA0005 alert and counts the operation in the thread's PAL when the
     * configured threshold is exceeded.</p>
     * @param aOpName name of external database operation.
     * @param aTimeMS MS spent in last driver operation.
     */
    private void checkOperationTimeForAlert(String aOpName, double aTimeMS)
    {
        // The threshold is cast to long before the comparison, so any fractional part of the
        // configured value is dropped. With a threshold of 500.9, a 500.5 ms call is already over
        // it.
        if (aTimeMS > (long)DatabaseSettingsHolder.alertSettings.opTimeThreshold)
        {
            // The message is formatted only when alerts are enabled, which avoids building the
            // string for every slow call. The PAL count below still increments either way.
            if (oLog.isAlertEnabled())
            {
                // A new NumberFormat is created on each call because NumberFormat instances are
                // not thread-safe. Zero fraction digits with grouping turn 12345.67 ms into
                // "12,346" in the default locale.
                NumberFormat lNum = NumberFormat.getInstance();
                lNum.setMaximumFractionDigits(0);
                lNum.setGroupingUsed(true);
                // The builder comes from the factory, and exchangeForString below turns it into a
                // String; keep those two calls paired when changing the message.
                StringBuilder lSB = StringBuilderFactory.acquire(4096).append(aOpName).
                    append(" took more than the threshold of ").  // PEGA0005 arg.
                    append((long)DatabaseSettingsHolder.alertSettings.opTimeThreshold).
                    append(" ms: ").                             // PEGA0005 arg.
                    append(lNum.format(aTimeMS)).
                    append(" ms").append("\tSQL: ");              // PEGA0005 arg.

                // The last two arguments are passed as null, so this alert carries no extra
                // context.
                oLog.alert("PEGA0005",
                           StringBuilderFactory.exchangeForString(lSB), // PEGA0005 arg.
                           (long)aTimeMS,                               // PEGA0005 arg.
                           DatabaseSettingsHolder.alertSettings.opTimeThreshold,  // PEGA0005 arg.
                           null, null);
            }
            if (mThread != null)
            {
                // Only a thread has a PAL, so the count of operations over the threshold is raised
                // only when a thread was supplied; the alert above does not depend on this.
                IPAL lPAL = (IPAL)(mThread.getPAL());
                ((PALCount)(lPAL.getStatVal(PREngineProvider.getMon().getPALStatFinder().getOpExceedingThresholdCount()))).increment();
            }
        }
    }
    
    /**
     * @param aResultSet the result set to wrap
     * @return the result set wrapped as a DatabaseResultSet
     * @throws SQLException
     */
    private DatabaseResultSet getDatabaseResultSetFromRawResultSet(ResultSet aResultSet) throws SQLException
    {
        // Each call builds a new wrapper around the given result set; closing the result set is
        // left to the caller.
        return new DatabaseResultSet.DatabaseResultSetBuilder().setResultSet(aResultSet).build();
    }
 
}
