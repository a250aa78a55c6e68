package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.IntegrityConstraintViolationException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class to store the DatabasePreparedStatement connections for a Database
 * Connection. The statements are tied to the connection on which they are
 * created.
 */
public final class ConnectionStatementStore
{
  private static final String VERSION = ModuleVersion.register("$Id: ConnectionStatementStore.java 207693 2016-08-11 23:17:59Z CaseySample $");

  private static final LogHelper oLog = new LogHelper(ConnectionStatementStore.class);

  /**
   * Map of all DatabasePreparedStatement cached for a connection, accessible
   * via their SQL text.
   */
  private final Map<String, DatabasePreparedStatementImpl> mStatementMap;

  /*
   * Initially database for which connection is established. Set at initialization
   * and then is not changed
   */
  private String mDBName;

  /**
   * Database Connection whose statements are stored in this store.
   */
  private DataStoreConnection mDbConnection;

  /**
   * Create the data store database connection statement cache
   *
   * @param aDbName
   * @param aDbConnection
   */
  ConnectionStatementStore(String aDbName, DataStoreConnection aDbConnection)
  {
    mStatementMap = new HashMap<String, DatabasePreparedStatementImpl>();
    mDBName = aDbName;
    mDbConnection = aDbConnection;
  }

  /**
   * Generate a prepared SQL statement from the given connection, or return the
   * one already cached for the same SQL.
   *
   *
   * @param aSQL The String containing the actual SQL statement.
   *
   * @param aClassName The name of the class that the object being operated on
   * represents.
   *
   *
   * @param aSQLOperation Indicates the database operation being performed on the
   * row (e.g. SELECT, INSERT, UPDATE, DELETE)
   *
   * @param aTableName The name of the table that the object being operated on
   * resides in.
   *
   * @param aConnection the data base connection details.
   *
   * @param aDb the data base.
   *
   * @return The new prepared statement or an existing prepared statement.
   */
  DataStorePreparedStatement prepareStatement(String aSQL, String aClassName, String aSQLOperation, String aTableName,
      DataStoreConnection aConnection, EngineDatabase aDb) throws DatabaseException, SQLException
  {
    // Cache key is the SQL text alone, so the class, operation, and table of a later call with the
    // same SQL are ignored and the first statement is reused.
    DatabasePreparedStatementImpl stmt = mStatementMap.get(aSQL);
    if (stmt == null)
    {
      // create and store for future use
      stmt = aConnection.prepareStatement(aSQL, aClassName, aSQLOperation, aTableName, aDb);
      putPreparedStatement(aSQL, stmt);
      return stmt;
    }
    return stmt;
  }

  /**
   * Get a PreparedStatement from the map.
   *
   * @param aSQL The SQL text used as key for the prepared statement map
   * @param aSQLOperation
   * @return The cached prepared statement, or null if none is stored.
   * @throws DatabaseException
   * @throws SQLException
   */
  public DataStorePreparedStatement getPreparedStatement(String aSQL, String aSQLOperation) throws DatabaseException,
      SQLException
  {
    return mStatementMap.get(aSQL);
  }


  /**
   * The first statement stored for a given SQL is kept; a later one for the same SQL is dropped
   * without being closed.
   */
  public void putPreparedStatement(String aSQL, DatabasePreparedStatementImpl aStatement)
  {
    if (!mStatementMap.containsKey(aSQL))
    {
      mStatementMap.put(aSQL, aStatement);
    }
  }

  /**
   * @return the connection whose statements are stored here
   */
  DataStoreConnection getDbConnection()
  {
    return mDbConnection;
  }

  /**
   * @return the database name
   */
  String getDbName()
  {
    return mDBName;
  }

  /**
   * This method is to completly clean up this store. i.e. should be called when - the store is for the database which
   * is being dropped - the underlying connection is being closed. Any possible remaining statements being executed will
   * be discarded.
   */
  void closeAllStatements()
  {
    Iterator statementIter = mStatementMap.entrySet().iterator();
    while (statementIter.hasNext())
    {
      Map.Entry<String, DatabasePreparedStatementImpl> statementEntry = (Map.Entry<String, DatabasePreparedStatementImpl>) statementIter.next();
      // The key is the SQL text, so the log message and exception name the statement's SQL, not a
      // database.
      String db = statementEntry.getKey();
      DatabasePreparedStatement statement = statementEntry.getValue();
      try
      {
        // A failed close is logged and the loop continues, so the other statements are still
        // closed and the map is always cleared.
        statement.close();
      }
      catch (SQLException ex)
      {
        final String msg = "There closing statements for " + db;
        DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 30, msg, db, null, null);
        oLog.error(msg, dbEx);
      }
    }
    mStatementMap.clear();
  }

  /**
   * This method executes all of the batches for each of the DataBase statemen-
   * ts within the servers statement store. If there is an integrity constraint
   * violation and the operation that is involved in this "DatabasePrepared-
   * Statement" is a "MERGE" operation, the operation is added to the thrown
   * exception.
   *
   * @exception DatabaseException, thrown if:
   *            there is a integrity constraint violation, a data truncated exception,
   *            or some other unknown SQL Exception occurs during the batch execution.
   */
  void executeBatchForAllStatements() throws DatabaseException
  {
    // Statements with no batched rows are skipped. The first failure stops the loop, so batches of
    // statements later in map order are left unexecuted.
    for(DatabasePreparedStatementImpl stmt:mStatementMap.values())
    {
      try
      {
        if(stmt.getBatchCount()>0)
        {
          try
          {
            stmt.executeBatch();
          }
          catch (SQLException ex)
          {
            // Every SQLException is wrapped here; an integrity violation is then caught by the
            // outer handler below.
            DatabaseException wrappedEx = ExceptionInformation.createExceptionDueToDBFailure(ex, ex.getMessage(), null, 30, stmt.getPreparedStatementSQL(), null, mDBName);
            throw wrappedEx;
          }
        }
      }
      catch (IntegrityConstraintViolationException ex)
      {
        // Marking the exception as MERGE lets callers tell a merge conflict apart from a plain
        // insert conflict.
        if (DatabasePreparedStatementImpl.sSQLMerge.equals(stmt.getSQLOperation()))
        {
          ex.setOperation(DatabasePreparedStatementImpl.sSQLMerge);
        }
        throw ex;
      }
    }
  }

  /**
   * Removes the statements from the store without closing them. Will be called when the cached data or connection is
   * getting reset or flushed but the underlying connection is being held for next time use.
   */
  void clearAllStatements()
  {
    // We do not speifically close anything since the conenction should have/being
    // closed/aborted, this should take care of everything automatically, so
    //just remove all the statements.
    mStatementMap.clear();
  }
}
