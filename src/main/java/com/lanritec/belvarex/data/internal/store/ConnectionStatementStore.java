/*
 * Caches prepared statements for one database connection, keyed by exact SQL text, so repeated SQL
 * reuses one statement. Callers prepare through prepareStatement, which fills the cache, and
 * executeBatchForAllStatements flushes pending batches. closeAllStatements closes and empties the
 * cache, while clearAllStatements only forgets the statements. The DB name and connection given at
 * construction are kept for lookups and error reports.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.access.ExceptionInformation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.IntegrityConstraintViolationException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ConnectionStatementStore
{
	private static final String VERSION = ModuleVersion.register("$Id: ConnectionStatementStore.java 206116 2016-07-31 16:35:24Z DevUser $");
	private static final LogHelper oLog = new LogHelper(ConnectionStatementStore.class);

	private String mDBName;
	private DataStoreConnection mDbConnection;
	private final Map<String, DatabasePreparedStatementImpl> mStatementMap = new HashMap<String, DatabasePreparedStatementImpl>();
	
	ConnectionStatementStore(String aDbName, DataStoreConnection aDbConnection)
	{
		mDBName = aDbName;
		mDbConnection = aDbConnection;
	}
	
	public DatabasePreparedStatementImpl prepareStatement(String aSQL, String aClassName, String aSQLOperation, String aTableName,
	                                          DataStoreConnection aConnection, EngineDatabase aDb)
			throws DatabaseException, SQLException
	{
		// The cache key is the SQL text alone, so a second call with the same SQL but another
		// class or table name gets the first statement back; a new statement is prepared on
		// aConnection, not on the stored connection.
		DatabasePreparedStatementImpl stmt = mStatementMap.get(aSQL);
		if (stmt == null)
		{
			stmt = aConnection.prepareStatement(aSQL, aClassName, aSQLOperation, aTableName, aDb);
			putPreparedStatement(aSQL, stmt);
			return stmt;
		}
		else
			return stmt;
	}
	
	public DataStorePreparedStatement prepareDataStoreStatement(String aSQL, String aClassName, String aSQLOperation, String aTableName,
      DataStoreConnection aConnection, EngineDatabase aDb)
          throws DatabaseException, SQLException
  {
    // Shares the map filled by prepareStatement, so SQL already prepared there is reused here.
    DataStorePreparedStatement stmt = mStatementMap.get(aSQL);
    if (stmt == null)
    {
      stmt = aConnection.prepareDataStoreStatement(aSQL, aClassName, aSQLOperation, aTableName, null);
      //no caching of datastore statements for now.
      return stmt;
    }
    else
      return stmt;
  }

	public DatabasePreparedStatementImpl getPreparedStatement(String aSQL, String aSQLOperation) throws DatabaseException, SQLException
	{
		return mStatementMap.get(aSQL);
	}

	public void putPreparedStatement(String aSQL, DatabasePreparedStatementImpl aStatement)
	{
		// The first statement stored for a given SQL wins; a later put with the same text is
		// ignored, and the caller's statement is not cached.
		if (!mStatementMap.containsKey(aSQL))
			mStatementMap.put(aSQL, aStatement);
	}

	DataStoreConnection getDbConnection()
	{
		return mDbConnection;
	}
	
	String getDbName()
	{
		return mDBName;
	}
	
	void closeAllStatements()
	{
		Iterator statementIter = mStatementMap.entrySet().iterator();
		while(statementIter.hasNext())
		{
			Map.Entry<String, DatabasePreparedStatementImpl> statementEntry = (Map.Entry<String, DatabasePreparedStatementImpl>)statementIter.next();
			String db = statementEntry.getKey();
			DatabasePreparedStatement statement = statementEntry.getValue();
			// Each close failure is logged and the loop goes on, so one failed close leaves no
			// other statement open; the map is emptied afterwards.
			try
			{
				statement.close();
			}
			catch(SQLException ex)
			{
				String msg = "There closing statements for " + db;
				DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 30, msg, db, null, null);
				oLog.error(msg, dbEx);
			}
		}
		mStatementMap.clear();	
	}
	
	// Executes any pending batches on the cached statements.
	void executeBatchForAllStatements() throws DatabaseException 
	{
		for(DatabasePreparedStatementImpl stmt: mStatementMap.values())
		{
		  try 
		  {
		    // Only statements with queued rows run; the first failure stops the loop, so
		    // statements later in the map's unspecified order keep their batches.
		    if (stmt.getBatchCount() > 0) 
        {
          try
          {
            stmt.executeBatch();
          }
          catch(SQLException ex)
          {
            DatabaseException wrappedEx = ExceptionInformation.createExceptionDueToDBFailure(ex, ex.getMessage(), null, 30, stmt.getPreparedStatementSQL(), null, mDBName);
            throw wrappedEx;
          }
        }
		  }
		  catch(IntegrityConstraintViolationException ex)
		  {
        // An integrity violation from a merge statement is tagged with the merge operation before
        // it is rethrown.
        if (DatabasePreparedStatementImpl.sSQLMerge.equals(stmt.getSQLOperation()))
          ex.setOperation(DatabasePreparedStatementImpl.sSQLMerge);
        throw ex;
      }
		}		
	}
	
	void clearAllStatements()
	{
		// Drops the statements without closing them, unlike closeAllStatements.
		mStatementMap.clear();
	}

}
