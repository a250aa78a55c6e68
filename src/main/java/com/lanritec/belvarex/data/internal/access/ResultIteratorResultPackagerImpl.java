/*
 * Turns a prepared statement's result set into a page iterator for a list query, and owns the
 * connection opened for it. The intended order: getDataStoreConnection (or getConnection) picks
 * the database name and borrows a connection, packageResults wraps the statement's result set,
 * getResultIter hands the iterator out once, and close releases the result set, statement and
 * connection. Packaging a bare result count is not supported, and reportError and recordStats do
 * nothing.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.InternalListSpecification;
import com.lanritec.belvarex.data.external.access.ListInformationAPI;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.data.internal.store.rdbms.ResultPageIteratorImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ListSpecification;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;

public class ResultIteratorResultPackagerImpl
  implements ResultIteratorResultPackager, InternalResultPackager
{
  private static final String VERSION = ModuleVersion.register("$Id: ResultIteratorResultPackagerImpl.java 191442 2016-05-06 13:18:56Z devusertwo $");
  private ResultPageIterator mResultPageIter = null;
  private final InternalListSpecification mListSpec;
  private final EngineDatabase mDB;
  private DatabasePreparedStatement mStmt = null;
  private DatabaseResultSet mResultSet = null;
  private DatabaseConnectionImpl mConnection = null;
  private String mDBName;
  /**
   * Passed straight to the iterator factory in packageResults.
   */
  private boolean mForceV6ResultsPage;
  /**
   * Set by the first getResultIter call so that the iterator can be handed out only once.
   */
  private boolean mReturnedResults = false;
  
  ResultIteratorResultPackagerImpl(ListSpecification aListSpec, Database aDB, boolean aForceV6ResultsPage)
  {
    this.mListSpec = ((InternalListSpecification)aListSpec);
    this.mDB = ((EngineDatabase)aDB);
    
    this.mForceV6ResultsPage = aForceV6ResultsPage;
  }
  
  public void packageDataStoreResults(DataStorePreparedStatement aStmt, ListInformationAPI.I aListInfo)
    throws DatabaseException
  {
    // Casts the data-store statement to the database implementation and reuses the database path.
    packageResults((DatabasePreparedStatementImpl)aStmt, aListInfo);
  }
  
  public void packageResults(DatabasePreparedStatement aStmt, ListInformationAPI.I aListInfo)
    throws DatabaseException
  {
    try
    {
      this.mStmt = aStmt;
      this.mResultSet = ((DatabaseResultSet)this.mStmt.getResultSet());
      // The iterator reads from the live result set, so the set, the statement and the connection
      // must stay open until the caller is done; close() releases them.
      this.mResultPageIter = ResultPageIteratorImpl.createResultPageIteratorForResults(this.mListSpec, this.mResultSet, (ListInformation)aListInfo, this.mForceV6ResultsPage, this.mDB);
    }
    catch (SQLException ex)
    {
      // mDBName is set only when a connection was obtained through this packager first; otherwise
      // the error carries a null database name.
      throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "There was a problem processing the results of a database list", this.mDBName, aStmt.getPreparedStatementSQL(), aStmt.getInserts());
    }
  }
  
  public void packageResults(int aResultCount, ListInformationAPI.I aListInfo)
  {
    throw new UnsupportedOperationException();
  }
  
  public void reportError(Throwable ex) {}
  
  public void recordStats()
    throws DatabaseException
  {}
  
  public ResultPageIterator getResultIter()
  {
    // A second call throws instead of returning the same iterator again.
    if (this.mReturnedResults) {
      throw new IllegalStateException("This result packager can only return its results one time");
    }
    this.mReturnedResults = true;
    
    return this.mResultPageIter;
  }
  
  public void close()
    throws DatabaseException
  {
    try
    {
      // Nothing is released unless the connection came from this packager. The result set and
      // statement are closed before the connection goes back to the store.
      if (this.mConnection != null)
      {
        if (this.mStmt != null)
        {
          if (this.mResultSet != null) {
            this.mResultSet.close();
          }
          this.mStmt.close();
        }
        this.mDB.getConnectionStore().returnConnection(this.mConnection, this.mDBName);
      }
    }
    catch (SQLException ex)
    {
      // SQL text and inserts are included only when a statement was packaged.
      throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem closing connection for a list", this.mDBName, this.mStmt == null ? null : this.mStmt.getPreparedStatementSQL(), this.mStmt == null ? null : this.mStmt.getInserts());
    }
  }
  
  public DatabaseConnection getConnection()
    throws DatabaseException
  {
    return (DatabaseConnection)getDataStoreConnection();
  }
  
  public DataStoreConnection getDataStoreConnection()
    throws DatabaseException
  {
    ClassDefinition instanceClass = this.mListSpec.getInstanceClass();
    // Without an instance class, the spec names the database itself. Otherwise the name comes from
    // the class's mapped table, and RDB specs may request the reports database.
    if (instanceClass == null)
    {
      this.mDBName = this.mListSpec.getDBName();
    }
    else
    {
      String listClassName = instanceClass.getName();
      DatabaseTableImpl dbTable = DataProviderBridge.get().getClassMap().getTableName(listClassName, this.mDB);
      
      this.mDBName = dbTable.getDBName((this.mListSpec instanceof RDBListSpecificationImpl) ? ((RDBListSpecificationImpl)this.mListSpec).useReportsDb() : false);
    }
    this.mConnection = ((DatabaseConnectionImpl)this.mDB.getConnectionStore().getConnection(this.mDBName));
    if ((this.mListSpec instanceof RDBListSpecificationImpl)) {
      // For RDB specs, the spec's database name is also set as the connection's schema.
      this.mConnection.setSchemaName(this.mListSpec.getDBName());
    }
    return this.mConnection;
  }
  
  public DatabasePreparedStatement getStmt()
  {
    return this.mStmt;
  }
  
  /**
   * Unlike getDataStoreConnection, this opens nothing; it returns null until a connection has been
   * obtained.
   */
  public DataStoreConnection getCurrentConnection()
  {
    return this.mConnection;
  }
}
