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
import com.lanritec.belvarex.priv.database.ResultPackager;
import com.lanritec.belvarex.priv.database.ResultSetIterator;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringMap;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Packages a native SQL statement's outcome as either a one-time row iterator or an update count;
 * a statement with no result set yields only the update count.
 */
public class NativeSQLResultSetPackagerImpl implements ResultSetPackager, InternalResultPackager
{

  private static final String VERSION = ModuleVersion.register("$Id: NativeSQLResultSetPackagerImpl.java 196725 2016-06-09 06:23:32Z JaneDoe $");

  private static final LogHelper oLog = new LogHelper(NativeSQLResultSetPackagerImpl.class);

  /**
   * Sentinel for "not set": getUpdateCount returns it until a statement without a result set has
   * been packaged, and getFetchSize returns -1 likewise until a result set is seen.
   */
  private static final int VALUE_NOT_SET = -1;
  
  /* count of results in the list */
  private int mResultCount = VALUE_NOT_SET;  // for statements without a result set, provides the number of rows
                                             // affected by the statement as returned by the update call                                                             
  
  /* the specification for the list */
  private final NativeSQLListSpecification mListSpec;
  
  /* the database */
  private final EngineDatabase mDB;
  
  /* the list statement */
  private DatabasePreparedStatementImpl mStmt = null;
  
  /* the connection */
  private DatabaseConnectionImpl mConnection = null;
  
  /**
   * Set only when getDataStoreConnection looks up a connection itself; a connection passed to the
   * constructor leaves it null, and close then returns that connection under a null name.
   */
  private String mDBName;
  
  /** Actual # of rows to return (if present) **/
  private final int mMaxResultCount;

  /** Iterator for the result set */
  private ResultSetIteratorImpl mResultSetIter = null;
  
  /** Flag for one time iteration */
  private boolean mReturnedResults = false;

  private boolean mClosed = false;
  
  /**
   * Copied from the JDBC result set at packaging time; stays -1 when the statement produced no
   * result set.
   */
  private int fetchSize = -1;

  /**
   * -1 means no holdability was requested, so the private setHoldability leaves the connection
   * alone.
   */
  private int holdability = -1;
  /**
   * Creates a <code>NativeSQLResultSetPackager</code>.
   *
   * @param aListSpec  the specification for this list
   * @param aDB  the database to use to execute the query
   */
  public NativeSQLResultSetPackagerImpl(
      NativeSQLListSpecification aListSpec, Database aDB)
  {
    mListSpec = aListSpec;
    mDB = (EngineDatabase) aDB;
    
    mMaxResultCount = mListSpec.getMaxResultCount();
  }

  /**
   * Creates a <code>NativeSQLResultSetPackager</code>.
   *
   * @param aListSpec  the specification for this list
   * @param aDB  the database to use to execute the query
   */
  public NativeSQLResultSetPackagerImpl(
      NativeSQLListSpecification aListSpec, Database aDB, DatabaseConnectionImpl connection)
  {
    mListSpec = aListSpec;
    mDB = (EngineDatabase) aDB;
    
    mMaxResultCount = mListSpec.getMaxResultCount();
    // A supplied connection makes getDataStoreConnection return it at once, skipping the
    // database-name lookup.
    mConnection = connection;
  }

  @Override
  public void packageDataStoreResults(DataStorePreparedStatement aStmt,
      ListInformationAPI.I aListInfo) throws DatabaseException
  {
    packageResults((DatabasePreparedStatementImpl)aStmt, aListInfo);
  }
  
  /**
   * Package the results, this is not done in the constructor so we can pass it
   * back via the browse list call
   *
   * @param aStmt  the list statement containing the result set to package up
   * @param aListInfo  the package for the overall list information
   *
   * @exception DatabaseException  there was a problem packaging the results
   */
  @Override
  public void packageResults(DatabasePreparedStatement aStmt,
      ListInformationAPI.I aListInfo) throws DatabaseException
  {
    // Kept even on failure, because the catch below and close both read the statement's SQL and
    // inserts.
    mStmt = (DatabasePreparedStatementImpl) aStmt;
    try
    {
      DatabaseResultSet resultSet = mStmt.getResultSet();
      if(resultSet!=null)
      {
        // Taken from the raw JDBC result set before it is wrapped, so getFetchSize reports the
        // driver's value.
        fetchSize = resultSet.getResultSet().getFetchSize();
        mResultSetIter =
            new ResultSetIteratorImpl(resultSet, mStmt, mMaxResultCount, 
                                      mListSpec.getListCounter(2), 
                                      mListSpec.getResultCounter(2), 
                                      mDB.getDateFormat(), mDB);
      }
      else
      {
        // With no result set, the iterator stays null and getResults returns null; the row count
        // comes only from here.
        mResultCount = mStmt.getUpdateCount();
      }
    }
    catch (SQLException ex)
    {
      // The statement's connection, not mConnection, names the database here, since mConnection
      // may not be set yet.
      throw ExceptionInformation.createExceptionDueToDBFailure(ex, 
            30,
            "Problem processing list results",  mStmt.getConnection().getDBName(), 
            mStmt.getPreparedStatementSQL(),  mStmt.getInserts());
    }
  }
  
  @Override
  public int getUpdateCount()
  {
    return mResultCount;
  }
  
  /**
   * The list results from the query. These objects can only be asked for once.
   * If they are asked for again an exception will be thrown.
   *
   * @return  the list of results
   */
  @Override
  public ResultSetIterator getResults() throws DatabaseException
  {
    // The iterator wraps a single forward cursor, so a second caller would share its position; a
    // repeat call is refused instead.
    if (mReturnedResults)
    {
      throw new IllegalStateException("This result packager can only " +
          "return its results one time");
    }
    
    // Set before the branch, so even a null result counts as the one allowed return.
    mReturnedResults = true;
    // In a transaction the iterator is wrapped so that closing it closes this packager, which
    // commits and restores auto-commit.
    if(isInTransaction && null != mResultSetIter)
    {
      return new TransactionalResultSetIterator(mResultSetIter, this);
    }
    else
      return mResultSetIter;
  }
  
  @Override
  public void reportError(Throwable ex)
  {
  }

  @Override
  public void recordStats() throws DatabaseException
  {
  }
  
  /**
   * Close the result packager. This will close the underlying result set
   * and statement and free the connection.
   *
   * @exception DatabaseException  there was a problem during cleanup
   */
  @Override
  public void close() throws DatabaseException
  {
    
    try
    {
      // The closed check sits inside the try, so a second close throws IllegalStateException
      // rather than a DatabaseException.
      if (mClosed)
      {
        throw new IllegalStateException("This result set packager has already been closed");
      }
      
      // The commit must come before the iterator or connection is released below; otherwise the
      // connection would go back with auto-commit still off.
      if (isInTransaction && null != mConnection) 
      {
        try 
        {
          DatabaseImpl.commitOrRollbackAndRestoreAutoCommitAndEndTransaction(true, mConnection);
          // Cleared only after a successful commit; if the commit fails, the packager stays in a
          // transaction and is not marked closed.
          isInTransaction = false;
        } 
        catch(SQLException ex) 
        {
          throw ExceptionInformation.createExceptionDueToDBFailure(ex, 0,
                                                                   "Problem restoring auto-commit for a connection", 
                                                                   mConnection.getDBName(), null, null);
        }
      }

      // Without an iterator, this packager owns the statement and connection and releases them
      // itself; with one, closing the iterator is relied on to release them.
      if (mResultSetIter == null)
      {
        // A connection that was never obtained has nothing to return, so a packager used only for
        // an update count may close without touching the store.
        if(mConnection!=null)
        {
          if(mStmt !=null)
            mStmt.close();
          mDB.getConnectionStore().returnConnection(mConnection, mDBName);
        }
      }
      else
      {
        // The packager is marked closed only if no exception happens before this point, so a
        // failed close can be retried.
        mResultSetIter.close();
      }

      mClosed = true;

    }
    catch (SQLException ex)
    {
      throw ExceptionInformation.createExceptionDueToDBFailure(ex, 
            30,
      "Problem closing connection for a list", mDBName, 
        mStmt==null? null:mStmt.getPreparedStatementSQL(),
        mStmt==null?null:mStmt.getInserts());
    }
  }

  @Override
  public DataStoreConnection getCurrentConnection()
  {
    return mConnection;
  }
  
  @Override
  public DatabaseConnection getConnection() throws DatabaseException
  {
    return (DatabaseConnection)getDataStoreConnection();  
  }
  
  @Override
  public DataStoreConnection getDataStoreConnection() throws DatabaseException
  {
    // Read before the cached-connection check, even though a cached connection makes it unused.
    ClassDefinition instanceClass = mListSpec.getInstanceClass();
    
    // Connections are obtained once per packager; later calls reuse the same one, so one statement
    // and one release apply.
    if (null != mConnection) 
    {
      setHoldability();
      return mConnection;
    }

    if(instanceClass == null)
    {
  	  mDBName = mListSpec.getDBName();
    }
    else
    {
      String listClassName = instanceClass.getName();
      
      //Need to know on which dbName does this list work on.
      DatabaseTable dbTable = DataProviderBridge.get().getClassMap().getTableName(listClassName, mDB); 
      mDBName = dbTable.getDBName();
    }
	
    mConnection = (DatabaseConnectionImpl)(mDB.getConnectionStore().getConnection(mDBName));
    
    if(mListSpec instanceof RDBListSpecificationImpl)
    {
      // For RDB list specifications the list's database name is also applied as the schema name of
      // the connection.
      mConnection.setSchemaName(mListSpec.getDBName());
    }
    setHoldability();
    return  mConnection;
  }
  
  @Override
  public DatabasePreparedStatement getStmt() 
  {
    return mStmt;
  }
  
  @Override
  public int getFetchSize() 
  {
    return fetchSize;
  }

  /**
   * Applies the requested holdability to the raw connection; only the two JDBC holdability
   * constants are accepted.
   */
  private void setHoldability()
  {
    if (holdability != -1)
    {
      if (holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT
          || holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT)
      {
        try
        {
          mConnection.getRawConnection().setHoldability(holdability);
        }
        catch (SQLException e)
        {
          // A driver that rejects holdability only gets logged; the query still runs with the
          // connection's default.
          oLog.error("Unable set holdability value", e);
        }
      }
      else
      {
        // Any other non -1 value is a caller error, reported unchecked at apply time rather than
        // in the setter.
        throw new IllegalArgumentException("Holdabilty value" + holdability
            + "is not valid");
      }
    }
  }

  @Override
  public void setHoldability(int holdability) {
    // Only stores the value; nothing is checked until the private setHoldability runs.
    this.holdability = holdability;
  }

  private boolean isInTransaction = false;

  public boolean isInTransaction()
  {
    return isInTransaction;
  }

  public void setInTransaction(boolean isInTransaction)
  {
    this.isInTransaction = isInTransaction;
  }

  /**
   * Passes reads through to the wrapped iterator, but its close closes the whole packager so the
   * transaction ends with the iteration.
   */
  class TransactionalResultSetIterator implements ResultSetIterator
  {
    private ResultSetIteratorImpl mResultSetIter;
    private ResultPackager resultPackager;

    public TransactionalResultSetIterator(ResultSetIteratorImpl mResultSetIter, ResultPackager resultPackager)
    {
      this.mResultSetIter = mResultSetIter;
      this.resultPackager = resultPackager;
    }

    @Override
    public boolean hasNext()
    {
      return mResultSetIter.hasNext();
    }

    @Override
    public StringMap next() throws DatabaseException
    {
      return mResultSetIter.next();
    }

    @Override
    public StringMap absolute(int aRowNumber) throws DatabaseException
    {
      return mResultSetIter.absolute(aRowNumber);
    }

    @Override
    public void close()
    {
      try
      {
        resultPackager.close();
      }
      catch(DatabaseException e)
      {
        // ResultSetIterator.close declares no checked exception, so packager failures are wrapped
        // as a runtime exception.
        throw new PRRuntimeException("caught exception during closing the result packager", e);
      }
    }
  }
}
