/*
 * Packages a list statement's results as a ResultPageIterator. getDataStoreConnection picks the
 * database name and takes a connection from the store, packageResults reads the statement's result
 * set into the iterator, getResultIter hands the iterator out once, and close releases the result
 * set, statement and connection. close releases nothing unless getDataStoreConnection ran first,
 * since it works only when mConnection is set.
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
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;

public class ResultSetResultPackagerImpl implements ResultSetResultPackager,InternalResultPackager
{

   private static final String VERSION = ModuleVersion.register ("$Id: $");

   private ResultPageIterator mResultPageIter = null;
   private final InternalListSpecification mListSpec;
   private final EngineDatabase mDB;
   private DatabasePreparedStatement mStmt = null;
   private DatabaseResultSet mResultSet = null;
   private DatabaseConnectionImpl mConnection = null;
   private String mDBName;
   /**
    * Passed unchanged to the page iterator factory.
    */
   private boolean mForceV6ResultsPage;
   /* flag for whether we returned the results of this packager yet */
    private boolean mReturnedResults = false;

   ResultSetResultPackagerImpl (ListSpecification aListSpec, Database aDB, boolean aForceV6ResultsPage)
   {
	  // Casts the list specification to InternalListSpecification, so any other implementation
	  // fails here.
	  mListSpec = (InternalListSpecification) aListSpec;
       mDB = (EngineDatabase) aDB;
       mForceV6ResultsPage = aForceV6ResultsPage;
   }

   public void packageResults (DatabasePreparedStatement aStmt, ListInformationAPI.I aListInfo) throws DatabaseException
   {
      try
      {
    	 mStmt = aStmt;
         // Kept so close() can close the result set before the statement.
         mResultSet = (DatabaseResultSet) mStmt.getResultSet();
         mResultPageIter = ResultPageIteratorImpl.createResultPageIteratorForResults (mListSpec, mResultSet, (ListInformation) aListInfo, mForceV6ResultsPage, mDB);
      }
      catch (SQLException ex)
      {
         // mDBName is still null here if getDataStoreConnection was never called.
         throw ExceptionInformation.createExceptionDueToDBFailure (ex, 30, "There was a problem processing the results of a database list", mDBName, aStmt.getPreparedStatementSQL(), aStmt.getInserts());
      }
   }

   public void packageResults (int aResultCount, ListInformationAPI.I aListInfo)
   {
     // Packaging a plain result count is not supported by this packager.
     throw new UnsupportedOperationException();
   }

   public void recordStats () throws DatabaseException
   {
      /* do nothing--we don't have any stats to record */
   }

   /**
    * Gets the result set of the packaged statement
    */
   public DatabaseResultSet getDatabaseResultSet () throws DatabaseException
   {
      DatabaseResultSet rs = null;
      try
      {
         // Asks the statement for its result set on each call rather than returning the stored
         // mResultSet.
         rs = (DatabaseResultSet) mStmt.getResultSet();
      }
      catch (SQLException ex)
      {
         throw ExceptionInformation.createExceptionDueToDBFailure (ex, 30, "Problem retrieving database resultset", mDBName, mStmt == null ? null : mStmt.getPreparedStatementSQL(), mStmt == null ? null : mStmt.getInserts());
      }
      return rs;
   }

   public ResultPageIterator getResultIter ()
   {
	   /* have this class only return its results one time for safety--after its closed
	    * they won't be available
	    */
	   if (mReturnedResults)
	   {
	     // A second call throws, so the iterator has only one owner.
	     throw new IllegalStateException ("This result packager can only return its results one time");
	   }
	   mReturnedResults = true;
	   return mResultPageIter;
   }

   public void close () throws DatabaseException
   {
      try
      {
         // With no connection, the result set and statement are left open as well.
         if (mConnection != null)
         {
            if (mStmt != null)
            {
            	if (mResultSet != null)
            	{
            		mResultSet.close(); //close of resultset
            	}
               mStmt.close();
            }
            // The connection goes back under the name chosen in getDataStoreConnection.
            mDB.getConnectionStore().returnConnection (mConnection, mDBName);
         }
      }
      catch (SQLException ex)
      {
         throw ExceptionInformation.createExceptionDueToDBFailure (ex, 30, "Problem closing connection for a list", mDBName, mStmt == null ? null : mStmt.getPreparedStatementSQL(), mStmt == null ? null : mStmt.getInserts());
      }
   }
   public void reportError (Throwable aProblem)
   {
      /* errors are not reported by this packager */
   }

   public DatabaseConnection getConnection () throws DatabaseException
   {
      return (DatabaseConnection) getDataStoreConnection();
   }

   public DataStoreConnection getDataStoreConnection () throws DatabaseException
   {
      ClassDefinition instanceClass = mListSpec.getInstanceClass();
      // Without an instance class, the list's own database name is used. Otherwise the name comes
      // from the class's mapped table, and the reports-database flag is applied only for
      // RDBListSpecificationImpl.
      if (instanceClass == null)
      {
         mDBName = mListSpec.getDBName();
      }
      else
      {
         String listClassName = instanceClass.getName();
          DatabaseTableImpl dbTable = DataProviderBridge.get().getClassMap().getTableName (listClassName, mDB);
          mDBName = dbTable.getDBName (mListSpec instanceof RDBListSpecificationImpl ? ((RDBListSpecificationImpl) mListSpec).useReportsDb() : false);
      }
      // Each call takes a new connection and replaces mConnection, so close() returns only the
      // most recent one.
      mConnection = (DatabaseConnectionImpl) (mDB.getConnectionStore().getConnection (mDBName));
      return mConnection;
   }

   public DatabasePreparedStatement getStmt ()
   {
      return mStmt;
   }

   public DataStoreConnection getCurrentConnection ()
   {
      return mConnection;
   }

   public void packageDataStoreResults (DataStorePreparedStatement aStmt, ListInformationAPI.I aListInfo) throws DatabaseException
   {
      // Requires a DatabasePreparedStatementImpl; any other statement type causes a
      // ClassCastException.
      packageResults ((DatabasePreparedStatementImpl)aStmt, aListInfo);
   }
}
