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
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultSetIterator;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Turns a statement's result into a ResultSetIteratorImpl on the list page, or into an update
 * count when there is no result set.
 */
public class ResultSetPackagerImpl implements ResultSetPackager, InternalResultPackager
{

  private static final String VERSION = ModuleVersion.register ("$Id: ResultSetPackagerImpl.java 196725 2016-06-09 06:23:32Z devuser2 $");
  private static final LogHelper oLog = new LogHelper (ResultSetPackagerImpl.class);
  /**
   * Marks mResultCount and holdability as not set yet.
   */
  private static final int VALUE_NOT_SET = -1;

  private int mResultCount = VALUE_NOT_SET;
  private final ReportDefinitionListSpecification mListSpec;
  private final EngineDatabase mDB;
  private DatabasePreparedStatementImpl mStmt = null;
  private DatabaseConnectionImpl mConnection = null;
  private String mDBName;
  private final int mMaxResultCount;
  private final ClipboardPage mListPage;
  private ResultSetIteratorImpl mResultSetIter = null;
  /* flag for whether we returned the results of this packager yet */
  private boolean mReturnedResults = false;
  /* flag for whether we were closed yet */
  private boolean mClosed = false;
  // resultSet fetchSize.
  private int fetchSize = -1;
  /* Holdability for Result set */
  private int holdability = VALUE_NOT_SET;

  /* flag for whether a transaction is open on this result set */
	private boolean inTransaction = false;

  public ResultSetPackagerImpl (ReportDefinitionListSpecification aListSpec, ClipboardPage aListPage, Database aDB)
  {
    mListSpec = aListSpec;
    mListPage = aListPage;
    mDB = (EngineDatabase) aDB;
    // Passed to the iterator as its limit, so zero means no limit.
    mMaxResultCount = mListSpec.getIndexOfLastResultToReturn();
  }

  public void packageDataStoreResults(DataStorePreparedStatement aStmt,ListInformationAPI.I aListInfo) throws DatabaseException
  {
    packageResults ((DatabasePreparedStatementImpl)aStmt, aListInfo);
  }

  /**
   * Wraps the statement's result set in a result set iterator stored on the
   * list page, or records the update count if there is no result set.
   *
   * @param aStmt the prepared statement that returned these results
   * @param aListInfo a List Information API object to use for mapping the SQL
   *                  results
   */
  public void packageResults (DatabasePreparedStatement aStmt, ListInformationAPI.I aListInfo) throws DatabaseException
  {
    mStmt = (DatabasePreparedStatementImpl)aStmt;
    try
    {
       DatabaseResultSet resultSet = mStmt.getResultSet();
       if (resultSet != null)
       {
          // The fetch size is recorded before the iterator is built, because the iterator's
          // constructor already reads the first row.
          fetchSize = resultSet.getResultSet().getFetchSize();
          mResultSetIter = new ResultSetIteratorImpl (resultSet, mStmt, mMaxResultCount, (mListSpec.getListCounter(2)), (mListSpec.getResultCounter(2)), mDB.getDateFormat(), mDB);
       	  // Covers setInTransaction() having been called before the iterator existed;
       	  // setInTransaction() itself covers the opposite order.
       	  if (inTransaction)
       	  {
       	    mResultSetIter.setInTransaction();
       	  }
    	    // The iterator is stored on the list page as well as kept here, so it can be reached
    	    // under pxResultIterator.
    	    mListPage.putObject ("pxResultIterator", mResultSetIter);
       }
       //  no results, which means this list only did an update
       else
       {
         // The update count is recorded only on this path, so after a query mResultCount stays -1.
         mResultCount = mStmt.getUpdateCount();
         return;
       }
    }
    catch (SQLException ex)
    {
      throw ExceptionInformation.createExceptionDueToDBFailure (ex, 30, "Problem processing list results", mStmt.getConnection().getDBName(), mStmt.getPreparedStatementSQL(), mStmt.getInserts());
    }
  }

  public int getUpdateCount ()
  {
    return mResultCount;
  }


  /**
   * Can be called only once; the iterator may be null when the statement only did an update.
   */
  public ResultSetIterator getResults () throws DatabaseException
  {
    /* have this class only return its results one time for safety--after its closed
    * they won't be available
    */
    if (mReturnedResults)
    {
      throw new IllegalStateException ("This result packager can only return its results one time");
    }
    mReturnedResults = true;
    return mResultSetIter;
  }

  /**
   * Closes the result set iterator, or the statement and connection if there
   * is no iterator
   *
   * @throws DatabaseException if there's a problem closing the resultset
   *                           iterator
   */
  public void close () throws DatabaseException
  {
    try
    {
      if (mClosed)
      {
        throw new IllegalStateException ("This result set packager has already been closed");
      }
      // In a transaction, only the iterator's close can commit and return the connection, so
      // closing that way here is refused.
      if (inTransaction)
      {
        throw new UnsupportedOperationException ("The ResultSetPackagerImpl close method cannot be used with packagers that have open transactions--the close method on the ResultSetIterator must be used instead");
      }
      // With no iterator, the statement and connection are closed here. Otherwise the iterator's
      // close releases the result set, the statement and the connection.
      if (mResultSetIter == null)
      {
        if (mConnection != null)
        {
          if (mStmt != null)
          {
            mStmt.close();
          }
          mDB.getConnectionStore().returnConnection (mConnection, mDBName);
        }
      }
      else
      {
        mResultSetIter.close();
      }
      // Set only after everything closed cleanly, so a close that failed can be tried again.
      mClosed = true;
    }
    catch (SQLException ex)
    {
      throw ExceptionInformation.createExceptionDueToDBFailure (ex, 30, "Problem closing connection for a list", mDBName, mStmt == null ? null : mStmt.getPreparedStatementSQL(), mStmt == null ? null : mStmt.getInserts());
    }
 }

  /**
   * Gets the returned connection; null if the connection hasn't be created
   * yet
   */
  public DataStoreConnection getCurrentConnection ()
  {
    return mConnection;
  }

  /**
   * Gets the most recent connection this class used
   *
   * @return a DatabaseConnection that has been used by this class to process
   *         the report definition
   * @throws DatabaseException if there's a problem getting the connection
   */
  public DatabaseConnection getConnection () throws DatabaseException
  {
    return (DatabaseConnection) getDataStoreConnection();
  }

  /**
   * Gets the most recent connection this class used
   *
   * @return a DatabaseConnection that has been used by this class to process
   * the report definition
   * @throws DatabaseException if there's a problem getting the connection
   */
  public DataStoreConnection getDataStoreConnection () throws DatabaseException
  {
    ClassDefinition instanceClass = mListSpec.getInstanceClass();
    if (instanceClass == null)
    {
      // With no instance class, the database name comes straight from the list specification.
      mDBName = mListSpec.getDBName();
    }
    else
    {
      String listClassName = instanceClass.getName();
           DatabaseTable dbTable = DataProviderBridge.get().getClassMap().getTableName(listClassName, mDB);
      mDBName = dbTable.getDBName();
    }
    mConnection = (DatabaseConnectionImpl) (mDB.getConnectionStore().getConnection (mDBName));
    setHoldability();
    /* for report definitions, the list's database name is used as the schema name */
    if (mListSpec instanceof RDBListSpecificationImpl)
    {
      // The schema name comes from the specification's database name, even when the connection was
      // picked from the class's table.
      mConnection.setSchemaName (mListSpec.getDBName());
    }
    return mConnection;
  }


       /**
        * Reports a query error as a message on the list page.
        * @param aProblem the error that occurred
        */
       public void reportError (Throwable aProblem)
       {
         DatabaseImpl.reportErrorOnMsgPage (mListPage, "There was a problem performing a database query: " + aProblem.getMessage(), aProblem);
       }

       /**
        * Records statistics about the list operation
        */
       public void recordStats () throws DatabaseException
       {
         // Writes "-1" when the statement produced a result set rather than an update.
         mListPage.putString ("pxResultCount", String.valueOf (mResultCount));
       }

       /**
       * Gets the prepared statement used for the list
       * @return the prepared statement
       */
       public DatabasePreparedStatement getStmt()
       {
         return mStmt;
       }
      public int getFetchSize()
      {
         return this.fetchSize;
       }
       /*  set the holdability to the connection used. */
      private void setHoldability()
      {
    	// Nothing is done while holdability is still VALUE_NOT_SET.
    	if(holdability != VALUE_NOT_SET)
        {
          // Only the two JDBC holdability constants are accepted; any other value throws
          // IllegalArgumentException.
          if(holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT || ResultSet.CLOSE_CURSORS_AT_COMMIT == holdability)
          {
               try
    	    {
    		  mConnection.getRawConnection().setHoldability(holdability);
            }
              catch(SQLException e)
              {
                // A driver failure is only logged, so the connection keeps its previous
                // holdability.
                oLog.error("Unable set holdability value",e);
    	    }
          }
          else
          {
            throw new IllegalArgumentException("Holdabilty value" + holdability + "is not valid");
          }
        }
      }
     
      /**
       * Only stores the value; it is applied to the connection by the private setHoldability().
       */
      @Override
      public void setHoldability(int holdability)
      {
        this.holdability = holdability;
      }
      void setInTransaction ()
      {
        inTransaction = true;
        if (mResultSetIter != null)
        {
          mResultSetIter.setInTransaction();
        }
      }
}
