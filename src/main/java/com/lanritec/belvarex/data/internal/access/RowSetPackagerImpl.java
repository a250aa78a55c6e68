/*
 * Turns an executed list query into results on a list page. packageResults asks the statement for
 * a row set over the spec's result window. It wraps the row set in a RowSetIteratorImpl stored
 * under "pxResultIterator", or records the update count when there is no row set.
 * getDataStoreConnection picks the database name and borrows a connection, keeping both in fields.
 * packageResults returns that connection in its finally block, so getDataStoreConnection is meant
 * to be called first. close() closes the iterator once, getResults() fails after close, and
 * recordStats() writes mResultCount to "pxResultCount".
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ListInformationAPI;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseRowSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RowSetIterator;
import com.lanritec.belvarex.priv.database.RowSetPackager;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;

import java.sql.SQLException;

public class RowSetPackagerImpl implements RowSetPackager, InternalResultPackager
{
    /**
     * Version info.
     */
    private static final String VERSION = ModuleVersion.register ("$Id: RowSetPackagerImpl.java 191442 2016-05-06 13:18:56Z DevUserC $");

    private static final LogHelper oLog = new LogHelper( RowSetPackagerImpl.class );

    /**
     * Stays -1 unless the statement returned no row set, so recordStats() writes "-1" for queries
     * that produced rows.
     */
    private int mResultCount = -1;
    private final ReportDefinitionListSpecification mListSpec;
    private final EngineDatabase mDB;
    private DatabasePreparedStatementImpl mStmt = null;
    private DatabaseConnectionImpl mConnection = null;

    /**
     * The name of the database connection from which this packager
     * was used, if any.
     */
    private String mDBName;

    private final int mFirstResultIndex;
    private final int mLastRowToReturn;
    private final int mMaxResultCount;
    private final ClipboardPage mListPage;
    private RowSetIteratorImpl mRowSetIter = null;
    private boolean mReturnedResults = true;
    private boolean mClosed = false;


    public RowSetPackagerImpl( ReportDefinitionListSpecification aListSpec, ClipboardPage aListPage, Database aDB )
    {
        mListSpec = aListSpec;
        mListPage = aListPage;
        mDB = (EngineDatabase) aDB;
        // mMaxResultCount and mLastRowToReturn both take the same list spec value, and the same
        // number is handed to the iterator as its limit.
        mMaxResultCount = mListSpec.getIndexOfLastResultToReturn();
        mFirstResultIndex = mListSpec.getFirstResultIdx();
        mLastRowToReturn = mListSpec.getIndexOfLastResultToReturn();
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public void packageDataStoreResults( DataStorePreparedStatement aStmt, ListInformationAPI.I aListInfo ) throws DatabaseException
    {
        // The cast throws ClassCastException if the statement is not a
        // DatabasePreparedStatementImpl.
        packageResults((DatabasePreparedStatementImpl) aStmt, aListInfo);
    }


    /**
     * Performs the work necessary to finish updating a list definition
     * after the SQL select is executed. This entails extracting the
     * results of executing the select and storing them on the list page
     * properly.
     * @param aStmt A statement containing the results of a successfully executed SQL select
     * @param aListInfo Instance of ListInformation (not used)
     */
    @Override
    public void packageResults( DatabasePreparedStatement aStmt, ListInformationAPI.I aListInfo ) throws DatabaseException
    {
        mStmt = (DatabasePreparedStatementImpl) aStmt;

        try
        {
            // the statement's SQL, passed on to the row set
            String sqlString = mStmt.getPreparedStatementSQL();

            // Null means the statement produced an update count instead of rows.
            DatabaseRowSet rowSet = mStmt.getRowSet( mFirstResultIndex, mLastRowToReturn, mMaxResultCount, mDB, mListPage.getProperty( "pyMapping" ), sqlString );
            if( rowSet != null )
            {
                // The list and result counters are taken from the spec with the argument 2, and
                // the iterator counts rows into them as it reads.
                mRowSetIter = new RowSetIteratorImpl( rowSet, mMaxResultCount, mListSpec.getListCounter(2), mListSpec.getResultCounter(2), mDB.getDateFormat(), mDB );
                mListPage.putObject( "pxResultIterator", mRowSetIter );
            }
            else
            {
                mResultCount = mStmt.getUpdateCount();
            }

            // Clears the statement reference, so getStmt() returns null once packaging has
            // finished.
            if( mStmt != null )
            {
                mStmt = null;
            }
        }
        catch( SQLException ex )
        {
            throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem processing list results", mStmt.getConnection().getDBName(), mStmt.getPreparedStatementSQL(), mStmt.getInserts());
        }
        finally
        {
            if (mConnection != null)
            {
                // Runs on both success and failure, so a connection from getDataStoreConnection()
                // goes back to the store under the name it was borrowed with.
                mDB.getConnectionStore().returnConnection( mConnection, mDBName );
            }
        }
    }


    @Override
    public int getUpdateCount()
    {
        return mResultCount;
    }

    @Override
    public RowSetIterator getResults() throws DatabaseException
    {
        // the iterator will be null if the statement returned no row set

        if( mClosed ) throw new IllegalStateException( "This row set packager has already been closed" );

        return mRowSetIter;
    }


    @Override
    public void close() throws DatabaseException
    {
        // A second close() throws, and the iterator is closed only on the first call.
        if( mClosed ) throw new IllegalStateException( "This row set packager has already been closed" );

        if( mRowSetIter != null )
        {
            mRowSetIter.close();
        }

        mClosed = true;
    }


    @Override
    public DatabaseConnection getConnection() throws DatabaseException
    {
        return (DatabaseConnection) getDataStoreConnection();
    }



    @Override
    public DataStoreConnection getDataStoreConnection() throws DatabaseException
    {
        /*
         * Determine which database to use.
         */
        ClassDefinition instanceClass = mListSpec.getInstanceClass();

        if (instanceClass == null)
        {
            // Without an instance class, the database name comes straight from the list spec.
            mDBName = mListSpec.getDBName();
        }
        else
        {
            String listClassName = instanceClass.getName();
            // With an instance class, the database is the one that the class map assigns to that
            // class's table.
            DatabaseTable dbTable = DataProviderBridge.get().getClassMap().getTableName (listClassName, mDB);
            mDBName = dbTable.getDBName();
        }

        /*
         * Get the connection, setting the schema name for RDB list specifications.
         */

        mConnection = (DatabaseConnectionImpl) mDB.getConnectionStore().getConnection( mDBName );

        // For RDB list specifications, the spec's database name is used as the schema on the
        // borrowed connection.
        if( mListSpec instanceof RDBListSpecificationImpl )
        {
            mConnection.setSchemaName (mListSpec.getDBName());
        }

        return mConnection;
    }



    @Override
    public void reportError( Throwable ex )
    {
        // The error is written to the list page as a fixed prefix followed by the exception's
        // message.
        DatabaseImpl.reportErrorOnMsgPage(mListPage, "There was a problem performing a database query: " + ex.getMessage(), ex);
    }


    @Override
    public void recordStats() throws DatabaseException
    {
        // Stored as text, so a query that returned rows shows "-1" here.
        mListPage.putString( "pxResultCount", String.valueOf( mResultCount ) );
    }

    /**
     * Accessor for the current statement.
     */
    @Override
    public DatabasePreparedStatement getStmt()
    {
        // Non-null only while packageResults is running, since it clears the field before
        // finishing.
        return mStmt;
    }

    @Override
    public DataStoreConnection getCurrentConnection()
    {
        // Returns the connection from the last getDataStoreConnection() call; the field is not
        // cleared after the connection is returned.
        return mConnection;
    }
}
