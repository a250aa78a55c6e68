/*
 * Wraps a JDBC PreparedStatement so that each execution is timed, reported to a Reporter action
 * and logged when slow. Each setter stores a printable copy of the bound value in an ordered list,
 * then binds it. That list is handed to every action created and to slow-operation alerts. Query,
 * update, execute and batch-flush paths all create an action, time the driver call, record the
 * action on the connection, and on SQLException attach the error, record it and rethrow. addBatch
 * runs an insert or update at once or queues it until the configured batch size fills. Zero-row or
 * failed writes go to the connection's StatementOperationStore for alternate operations, and one
 * DatabaseResultSet wrapper is reused across executions.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Wrapper class around a preparedstatement that records database actions in a Reporter object 
 */
class DatabasePreparedStatement
{
 public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
 public static final String VERSION = ModuleVersion.register("$Id: DatabasePreparedStatement.java,v 1.44.2.1 2007/05/10 14:37:47 devuser Exp $");
 /** Logger object */
 private static final LogHelper oLog = new LogHelper(DatabasePreparedStatement.class);
 /** If true, db operations are added to the prpc trace element list */
 private static final boolean gIncludeSQLInTraceList = Settings.getAsBoolean("alerts/database/includeSQLInTraceList", false);
 /** Constant used in representing null inserts in query actions */
 private static final String sInsertNull = "<null>";
 /** Constant used in representing inserts of input stream type in query actions */
 private static final String sInsertStream = "<stream>";
 /** Constant used in representing inserts of blob type in query actions */
 private static final String sInsertBlob = "<blob>";
 /**  Operation Type of DB operation */
 static final String sSQLSelect = "select", sSQLUpdate="update", sSQLInsert="insert", sSQLDelete="delete";

 /** The prepared statement object */
 protected final PreparedStatement mPreparedStmt;
 /** Connection associated with this statement */
 private final DatabaseConnection mConnection;
 /** Client thread associated with statement */
 private final PRThreadImpl mThread;
 /** The parameterized sql of the prepared statement */
 private final String mSQL;
 /** Type of sql operation */
 private final String mSQLOperation;
 /** Requesting class name */
 private final String mClassName;
 /** Database table name */
 private final String mTableName;
 /** Result set associated with the result of this statement, if any */
 private DatabaseResultSet mResultSet;
 /** The ArrayList object containing all the insert values for this prepared stmt */
 private List mInserts;
 /** batch size -- max number of records to accumulate before an UPDATE is sent to the database */
 private int mBatchSize;
 /** current batch count -- number of records currently waiting to be sent to database for batch update */
 private int mBatchCount;

 /**
  * Arguments are stored without checks; every execute method calls mConnection unconditionally,
  * while mThread may be null and is tested before each use.
  */
 DatabasePreparedStatement(PreparedStatement aPreparedStmt,
                           String aSQL,
                           String aClassName,
                           String aSQLOperation,
                           String aTableName,
                           DatabaseConnection aConnection, 
                           PRThreadImpl aThread)

 {
  mResultSet  = null;
  mInserts = new ArrayList();
  mPreparedStmt = aPreparedStmt;
  mSQL = aSQL;
  mClassName = aClassName;
  mSQLOperation = aSQLOperation;
  mTableName = aTableName;
  mConnection = aConnection;
  mThread = aThread;
  mBatchSize = 0;
  mBatchCount = 0;
  // The setting is read per statement with a default of zero, and a negative value is clamped so
  // it disables batching the same way zero does.
  mBatchSize = Settings.getAsInt("/database/batchUpdates", 0);  // defaults to zero
  if (mBatchSize < 0) mBatchSize = 0;
 }

 /**
  * Returns a fresh "bootstrap operation" reporter when there is no thread or the thread has no
  * database, so the execute methods can always create an action.
  */
 private Reporter getReporter()
 {
  if (mThread == null)
  {
   return new Reporter("bootstrap operation", null, null);
  }
  
  DatabaseImpl db = (DatabaseImpl)mThread.getDatabase();
  if (db == null)
  {
   return new Reporter("bootstrap operation", null, null);
  }
  
  return db.getReporter();
 }

 /**
  * Runs the query, records a timed report action, and returns the shared result wrapper pointed at
  * the new driver result set.
  */
 DatabaseResultSet executeQuery() throws SQLException
 {
  if (mThread != null && gIncludeSQLInTraceList)
  {
   mThread.addTraceElement(StringUtils.concat(0, "Executing database query: ", mSQL));
  }

  // The action is created before execution with the current inserts list, so the report shows the
  // parameters bound at this point.
  Reporter.Action action = getReporter().createAction(mConnection.getID(),
                                             mConnection.getThread(),
                                             Reporter.Operation.oExecutePreparedStmtQuery,
                                             -1,
                                             mSQL,
                                             mSQLOperation,
                                             mConnection.getDBName(),
                                             mTableName,
                                             mInserts,
                                             mClassName,
                                             null);
  try
  {
   ResultSet resultSet = null;
   // Timing stops in a finally block, so a query that fails slowly is still checked against the
   // threshold before its exception reaches the catch below.
   action.startTiming();
   try
   {
    resultSet = mPreparedStmt.executeQuery();
   }
   finally
   {
    // stopTiming is multiplied by 1000 and compared as milliseconds: a value of 2.5 becomes 2500
    // ms, which alerts when the threshold is, for example, 1000.
    double time = action.stopTiming() * 1000;
    if (time > DatabaseImpl.getOpTimeThreshold())
    {
     if (oLog.isAlertEnabled())
     {
      // No fraction digits and no grouping, so 2500.4 ms is printed as "2500" rather than
      // "2,500.4".
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(0);
      nf.setGroupingUsed(false);
      StringBuffer warning = StringBufferFactory.acquire();
      warning
        .append("Database query took more than threshold of ")
        .append(DatabaseImpl.getOpTimeThreshold())
        .append(" ms: ").append(nf.format(time)).append(" ms");
      warning.append("\tSQL: ").append(mSQL);
      // The suppressinserts setting defaults to true, so parameter values appear in the alert only
      // when it is set to false.
      if(!Settings.getAsBoolean("alerts/database/operationtimethreshold/suppressinserts", true))
      {
          warning.append("\tinserts: ");
          dumpInserts(warning);
      }
      oLog.alert("PEGA0005", StringBufferFactory.exchangeForString(warning), (long)time, DatabaseImpl.getOpTimeThreshold(),new String[] {"pxDBOpExceedingThresholdCount"},null);
     }
     // The over-threshold counter is bumped whenever the threshold is exceeded, even with alert
     // logging off, but only when a thread is present.
     if(mThread != null)
     {
      PALImpl pal = (PALImpl)mThread.getPAL();
      ((PALCount)pal.getStatVal(PALStatistic.oOpExceedingThresholdCount)).increment();
     }
    }
   }
   // Recording here happens only when the driver call succeeded; the failure path records through
   // the catch block instead.
   mConnection.recordAction(action);
   action.record();

   // The first query creates the wrapper and later ones re-initialise the same object, so a
   // wrapper returned earlier now reflects this new result set.
   if (mResultSet == null)
   {
    mResultSet = new DatabaseResultSet(resultSet, this);
   }
   else
   {
    mResultSet.init(resultSet, this);
   }

   return mResultSet;
  }
  catch(SQLException ex)
  {
   // The exception is attached before recording so the report marks the action as failed, and then
   // it is rethrown unchanged.
   action.setException(ex);
   mConnection.recordAction(action);
   action.record();
   throw ex;
  }
 }

 /**
  * Runs an update and returns the driver's row count, with the same timing, alert and recording
  * steps as executeQuery.
  */
 int executeUpdate() throws SQLException
 {
  if (mThread != null && gIncludeSQLInTraceList)
  {
   mThread.addTraceElement(StringUtils.concat(0, "Executing database update: ", mSQL));
  }

  Reporter.Action action = getReporter().createAction(mConnection.getID(),
                                             mConnection.getThread(),
                                             Reporter.Operation.oExecutePreparedStmtUpdate,
                                             -1,
                                             mSQL,
                                             mSQLOperation,
                                             mConnection.getDBName(),
                                             mTableName,
                                             mInserts,
                                             mClassName,
                                             null);
  try
  {

   int resultCount = 0;
   action.startTiming();
   try
   {
    resultCount = mPreparedStmt.executeUpdate();
    // Runs only when the update succeeded, so after an exception the reused result wrapper keeps
    // its state.
    if (mResultSet != null) mResultSet.clear();
   }
   finally
   {
    double time = action.stopTiming() * 1000;
    if (time > DatabaseImpl.getOpTimeThreshold())
    {
     if (oLog.isAlertEnabled())
     {
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(0);
      nf.setGroupingUsed(false);
      StringBuffer warning = StringBufferFactory.acquire();
      warning
        .append("Database update took more than threshold of ")
        .append(DatabaseImpl.getOpTimeThreshold())
        .append(" ms: ").append(nf.format(time)).append(" ms");
      warning.append("\tSQL: ").append(mSQL);
      if(!Settings.getAsBoolean("alerts/database/operationtimethreshold/suppressinserts", true))
      {
          warning.append("\tinserts: ");
          dumpInserts(warning);
      }
      oLog.alert("PEGA0006", StringBufferFactory.exchangeForString(warning), (long)time, DatabaseImpl.getOpTimeThreshold(),new String[] {"pxDBOpExceedingThresholdCount"},null);
     }
     if(mThread != null)
     {
      PALImpl pal = (PALImpl)mThread.getPAL();
      ((PALCount)pal.getStatVal(PALStatistic.oOpExceedingThresholdCount)).increment();
     }
    }
   }
   mConnection.recordAction(action);
   action.record();

   return resultCount;
  }
  catch(SQLException ex)
  {
   action.setException(ex);
   mConnection.recordAction(action);
   action.record();
   throw ex;
  }
 }

 /**
  * Adds the current parameter set as one write and returns the immediate row count, or 0 when the
  * row was only queued.
  */
 int addBatch(DatabaseImpl aDb) throws SQLException, DatabaseException, InvalidStreamError
 {
  if (mThread != null && gIncludeSQLInTraceList)
  {
   mThread.addTraceElement(StringUtils.concat(0, "Executing database update: ", mSQL));
  }

  Reporter.Action action = getReporter().createAction(mConnection.getID(),
                                             mConnection.getThread(),
                                             Reporter.Operation.oAddBatch,
                                             -1,
                                             mSQL,
                                             mSQLOperation,
                                             mConnection.getDBName(),
                                             mTableName,
                                             mInserts,
                                             mClassName,
                                             null);
  try
  {
   int resultCount = 0;
   SQLException except = null;
   action.startTiming();
   try
   {
    // Queues only when all three hold: the operation is insert or update, mBatchSize is positive,
    // and the thread's connection store is in a transaction. Any other case executes at once.
    if (!((mSQLOperation.equals(sSQLInsert) || mSQLOperation.equals(sSQLUpdate)) && mBatchSize > 0 && aDb.getThreadConnectionStore().isInTransaction()))
    {
     // Immediate execution discards any count left from an earlier queued run.
     mBatchCount = 0;
     ConnectionStatementStore statementStore = null;

     try
     {
      resultCount = mPreparedStmt.executeUpdate();
     }
     catch (SQLException ex)
     {
      // The DatabaseException is built only to be logged at debug level; it is never thrown.
      if (oLog.isDebugEnabled()) 
      {
       DatabaseException sqlEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 0, "Received an operational exception when trying to insert a record", mConnection.getDBName(), mSQL, getInserts());
       oLog.debug("Received operational exception when inserting a record", sqlEx);
      }
      // Connection-level failures are rethrown as they are, before the operation store is
      // consulted.
      if(ExceptionInformation.exceptionHasSQLState(ex) && ExceptionInformation.isConnectionException(ex))
      {
       throw ex;
      }
      String msgId = "Database-General";
      except = ex;
      // When entry 0 of the operation store is final, the failure becomes a DatabaseException.
      // With no stored error the Updatefail or Insertfail id wraps this exception. With a stored
      // error the InsertUpdatefail or UpdateInsertfail id wraps that earlier one.
      statementStore = aDb.getConnectionStore().getConnectionStatementStore(mConnection.getDBName());
      StatementOperationStore operationStore = statementStore.getOperationStore(mSQL);
      if (operationStore.isFinal(0))
      {
       SQLException origEx = operationStore.hasError(0);
       if (origEx == null)
       {
        if(mSQLOperation.equals(sSQLUpdate))
        {
         msgId = "Database-Saver-Updatefail";
        }
        else if(mSQLOperation.equals(sSQLInsert))
        {
         msgId = "Database-Saver-Insertfail";
        }
        throw ExceptionInformation.createExceptionDueToDBFailure(ex, msgId, null, 30, getPreparedStatementSQL(), getInserts(), mConnection.getDBName());
       }
       else
       {
        if(mSQLOperation.equals(sSQLUpdate))
        {
         msgId = "Database-Saver-InsertUpdatefail";
        }
        else if(mSQLOperation.equals(sSQLInsert))
        {
         msgId = "Database-Saver-UpdateInsertfail";
        }
        throw ExceptionInformation.createExceptionDueToDBFailure(origEx, msgId, null, 30, getPreparedStatementSQL(), getInserts(), mConnection.getDBName());
       }
      }
      // Only insert and update failures continue to the alternate-operation handling below;
      // anything else is rethrown.
      if (!(mSQLOperation.equals(sSQLInsert) || mSQLOperation.equals(sSQLUpdate)))
      {
       throw ex;
      }
     }

     statementStore = aDb.getConnectionStore().getConnectionStatementStore(mConnection.getDBName());
     StatementOperationStore operationStore = statementStore.getOperationStore(mSQL);
     // Triggered by zero rows, EXECUTE_FAILED or a caught exception. For example, an update
     // matching no rows returns 0, so a one-element EXECUTE_FAILED array and a new empty
     // SQLException go to performAltOps.
     if (((mSQLOperation.equals(sSQLInsert)) || (mSQLOperation.equals(sSQLUpdate))) &&
         (resultCount == 0 || resultCount == Statement.EXECUTE_FAILED || except != null))
     {
      String msgId = "Database-General";
      if(operationStore.isFinal(0))
      {
       SQLException origEx = operationStore.hasError(0);
       if(mSQLOperation.equals(sSQLUpdate))
       {
        msgId = "Database-Saver-InsertUpdatefail";
       }
       else if(mSQLOperation.equals(sSQLInsert))
       {
        msgId = "Database-Saver-UpdateInsertfail";
       }
       throw ExceptionInformation.createExceptionDueToDBFailure(origEx, msgId, null, 30, getPreparedStatementSQL(), getInserts(), mConnection.getDBName());
      }
      int resultArray[] = {Statement.EXECUTE_FAILED};
      SQLException exceptArray[] = {null};

      if(resultCount == 0)
      {
       exceptArray[0] = new SQLException();
      }
      // A caught exception replaces the synthetic one, so performAltOps sees the driver's real
      // error when there is one.
      if(except != null)
      {
       exceptArray[0] = except;
      }
      operationStore.performAltOps(resultArray, exceptArray, mConnection, aDb);
     }
     // Runs after every immediate execution that reaches this point, whether or not alternate
     // operations were performed.
     operationStore.clearAllOperations();
    }
    else
    {
     // Queued path, for example with a batch size of 3: the calls leave the count at 1, then 2,
     // and the third reaches 3, flushes and resets it to 0.
     mPreparedStmt.addBatch();
     mBatchCount++;
     if (mBatchCount >= mBatchSize)
     {
      executeBatchUpdate(aDb);
      mBatchCount = 0;
     }
    }
    // Runs only when no exception escaped, on both the immediate and the queued path.
    if (mResultSet != null) mResultSet.clear();
   }
   finally
   {
    // Unlike the other execute methods, addBatch only stops timing here and raises no
    // slow-operation alert.
    action.stopTiming();
   }
   mConnection.recordAction(action);
   action.record();

   return resultCount;
  }
  catch(SQLException ex)
  {
   action.setException(ex);
   mConnection.recordAction(action);
   action.record();
   throw ex;
  }
 }
 
 /**
  * Sends the queued rows with executeBatch, handles failed or zero-count entries, and always
  * returns 0.
  */
 int executeBatchUpdate(DatabaseImpl aDb) throws DatabaseException, SQLException, InvalidStreamError
 {
  // The arrays start empty, so the loops below are skipped unless the driver supplied counts.
  int resultCountArray[] = new int[0];
  int exceptCountArray[] = new int[0];
  SQLException exceptArray[] = new SQLException[0];
  SQLException errorVal[] = new SQLException[0];
  SQLException except = null;
  if (mThread != null && gIncludeSQLInTraceList)
  {
   mThread.addTraceElement(StringUtils.concat(0, "Executing database batch update: ", mSQL));
  }

  Reporter.Action action = getReporter().createAction(mConnection.getID(),
                                             mConnection.getThread(),
                                             Reporter.Operation.oExecutePreparedStmtUpdate,
                                             -1,
                                             mSQL,
                                             mSQLOperation,
                                             mConnection.getDBName(),
                                             mTableName,
                                             mInserts,
                                             mClassName,
                                             null);
  try
  {
   action.startTiming();
   try
   {
    // With nothing queued no SQL is sent, but the action is still timed, recorded, and 0 is
    // returned.
    if (mBatchCount != 0)
    {
     ConnectionStatementStore statementStore = aDb.getConnectionStore().getConnectionStatementStore(mConnection.getDBName());
     StatementOperationStore operationStore = statementStore.getOperationStore(mSQL);
     boolean performOps = false;

     try
     {
      resultCountArray = mPreparedStmt.executeBatch();
     }
     catch (SQLException ex)
     {
      if (oLog.isDebugEnabled()) 
      {
       DatabaseException sqlEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 0, "Received an operational exception when trying to insert a record", mConnection.getDBName(), mSQL, getInserts());
       oLog.debug("Received operational exception when inserting a record", sqlEx);
      }
      if(ExceptionInformation.exceptionHasSQLState(ex) && ExceptionInformation.isConnectionException(ex))
      {
       throw ex;
      }
      
      String msgId = "Database-General";
      // The exception is cast to BatchUpdateException to read per-row counts; rows marked
      // EXECUTE_FAILED get this exception in exceptArray and the others get null.
      exceptCountArray = ((BatchUpdateException) ex).getUpdateCounts();
      if(exceptCountArray.length > 0)
      {
       exceptArray = new SQLException[exceptCountArray.length];
      
       for(int i = 0; i < exceptCountArray.length; i++)
       {
        exceptArray[i] = null;
        // A final entry at any position ends the whole flush with a DatabaseException, using the
        // same message-id choice as in addBatch.
        if (operationStore.isFinal(i))
        {
         SQLException origEx = operationStore.hasError(i);
         if (origEx == null)
         {
          if(mSQLOperation.equals(sSQLUpdate))
          {
           msgId = "Database-Saver-Updatefail";
          }
          else if(mSQLOperation.equals(sSQLInsert))
          {
           msgId = "Database-Saver-Insertfail";
          }
          throw ExceptionInformation.createExceptionDueToDBFailure(ex, msgId, null, 30, getPreparedStatementSQL(), getInserts(), mConnection.getDBName());
         }
         else
         {
          if(mSQLOperation.equals(sSQLUpdate))
          {
           msgId = "Database-Saver-InsertUpdatefail";
          }
          else if(mSQLOperation.equals(sSQLInsert))
          {
           msgId = "Database-Saver-UpdateInsertfail";
          }
          throw ExceptionInformation.createExceptionDueToDBFailure(origEx, msgId, null, 30, getPreparedStatementSQL(), getInserts(), mConnection.getDBName());
         }
        }
        if(exceptCountArray[i] == Statement.EXECUTE_FAILED)
        {
         exceptArray[i] = ex;
        }
       }
      }
      except = ex;
     }
     // Non-empty only when executeBatch returned normally. For example, counts {1, 0, 1} give
     // errorVal {null, SQLException, null} and set performOps.
     if(resultCountArray.length > 0)
     {
      errorVal = new SQLException[resultCountArray.length];
      for(int i = 0; i < resultCountArray.length; i++)
      {
       if((resultCountArray[i] == 0) || (resultCountArray[i] == Statement.EXECUTE_FAILED))
       {
       if (operationStore.isFinal(i))
       {
        String msgId = "Database-General";
        SQLException origEx = operationStore.hasError(i);
        if(mSQLOperation.equals(sSQLUpdate))
        {
         msgId = "Database-Saver-InsertUpdatefail";
        }
        else if(mSQLOperation.equals(sSQLInsert))
        {
         msgId = "Database-Saver-UpdateInsertfail";
        }
        throw ExceptionInformation.createExceptionDueToDBFailure(origEx, msgId, null, 30, getPreparedStatementSQL(), getInserts(), mConnection.getDBName());
       }
        performOps = true;
        errorVal[i] = new SQLException();
       }
       else
       {
        errorVal[i] = null;
       }
      }
     }

     // At most one of these two calls runs per flush, since resultCountArray stays empty whenever
     // an exception was caught.
     if(performOps)
     {
      operationStore.performAltOps(resultCountArray, errorVal, mConnection, aDb);
     }
     if(except != null)
     {
      operationStore.performAltOps(exceptCountArray, exceptArray, mConnection, aDb);
     }

     operationStore.clearAllOperations();

     if (mResultSet != null) mResultSet.clear();
    }
   }
   finally
   {
    double time = action.stopTiming() * 1000;
    if (time > DatabaseImpl.getOpTimeThreshold())
    {
     if (oLog.isAlertEnabled())
     {
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(0);
      nf.setGroupingUsed(false);
      StringBuffer warning = StringBufferFactory.acquire();
      warning
        .append("Database Batch update took more than threshold of ")
        .append(DatabaseImpl.getOpTimeThreshold())
        .append(" ms: ").append(nf.format(time)).append(" ms");
      warning.append("\tSQL: ").append(mSQL);
      if(!Settings.getAsBoolean("alerts/database/operationtimethreshold/suppressinserts", true))
      {
       warning.append("\tinserts: ");
       dumpInserts(warning);
      }
      // Uses the same alert code as executeUpdate and passes no counter name array, unlike the
      // other alerts.
      oLog.alert("PEGA0006", StringBufferFactory.exchangeForString(warning), (long)time, DatabaseImpl.getOpTimeThreshold(),null,null);
     }
     if(mThread != null)
     {
      PALImpl pal = (PALImpl)mThread.getPAL();
      ((PALCount)pal.getStatVal(PALStatistic.oOpExceedingThresholdCount)).increment();
     }
    }
   }
   mConnection.recordAction(action);
   action.record();

   return 0;
  }
  catch(SQLException ex)
  {
   action.setException(ex);
   mConnection.recordAction(action);
   action.record();
   throw ex;
  }
 }
 
 /**
  * Runs the statement with the driver's generic execute and returns its flag; the caller wraps any
  * result through getResultSet.
  */
 boolean execute() throws SQLException
 {
  if (mThread != null && gIncludeSQLInTraceList)
  {
   mThread.addTraceElement(StringUtils.concat(0, "Executing database query: ", mSQL));
  }

  Reporter.Action action = getReporter().createAction(mConnection.getID(),
                                             mConnection.getThread(),
                                             Reporter.Operation.oExecutePreparedStmt,
                                             -1,
                                             mSQL,
                                             mSQLOperation,
                                             mConnection.getDBName(),
                                             mTableName,
                                             mInserts,
                                             mClassName,
                                             null);
  try
  {
   boolean haveResultSet;
   action.startTiming();
   try
   {
    haveResultSet = mPreparedStmt.execute();
    if (mResultSet != null) mResultSet.clear();
   }
   finally
   {
    double time = action.stopTiming() * 1000;
    if (time > DatabaseImpl.getOpTimeThreshold())
    {
     NumberFormat nf = NumberFormat.getInstance();
     nf.setMaximumFractionDigits(0);
     nf.setGroupingUsed(false);
     if (oLog.isAlertEnabled())
     {
      // The buffer starts with a larger initial capacity than the other alert paths.
      StringBuffer warning = StringBufferFactory.acquire(2 * 2048);
      warning
        .append("Database operation took more than the threshold of ")
        .append(DatabaseImpl.getOpTimeThreshold())
        .append(" ms: ").append(nf.format(time)).append(" ms");
      warning.append("\tSQL: ").append(mSQL);
      if(!Settings.getAsBoolean("alerts/database/operationtimethreshold/suppressinserts", true))
      {
          warning.append("\tinserts: ");
          dumpInserts(warning);
      }
      oLog.alert("PEGA0007", StringBufferFactory.exchangeForString(warning), (long)time, DatabaseImpl.getOpTimeThreshold(),new String[] {"pxDBOpExceedingThresholdCount"},null);
     }
     if(mThread != null)
     {
      PALImpl pal = (PALImpl)mThread.getPAL();
      ((PALCount)pal.getStatVal(PALStatistic.oOpExceedingThresholdCount)).increment();
     }
    }
   }
   mConnection.recordAction(action);
   action.record();

   return haveResultSet;
  }
  catch(SQLException ex)
  {
   action.setException(ex);
   mConnection.recordAction(action);
   action.record();
   throw ex;
  }
 }

 /**
  * Delegates straight to the driver without touching the reused result wrapper.
  */
 boolean getMoreResults() throws SQLException
 {
  return mPreparedStmt.getMoreResults();
 }

 void setNull(int aParameterIdx, int aSQLType) throws SQLException
 {
  // Each setter records the value's text before binding, so if the driver's bind throws, the
  // recorded text still stays in the list.
  setInsert(aParameterIdx, sInsertNull);
  mPreparedStmt.setNull(aParameterIdx, aSQLType);
 }

 void setBoolean(int aParameterIdx, boolean aArg1) throws SQLException
 {
  setInsert(aParameterIdx, String.valueOf(aArg1));
  mPreparedStmt.setBoolean(aParameterIdx, aArg1);
 }

 void setLong(int aParameterIdx, long aArg1) throws SQLException
 {
  setInsert(aParameterIdx, String.valueOf(aArg1));
  mPreparedStmt.setLong(aParameterIdx, aArg1);
 }

 void setBigDecimal(int aParameterIdx, BigDecimal aArg1) throws SQLException
 {
  setInsert(aParameterIdx, String.valueOf(aArg1));
  mPreparedStmt.setBigDecimal(aParameterIdx, aArg1);
 }
 void setDouble(int aParameterIdx, Double aArg1) throws SQLException
 {
  setInsert(aParameterIdx, String.valueOf(aArg1));
  mPreparedStmt.setDouble(aParameterIdx, aArg1);
 }

 void setString(int aParameterIdx, String aArg1) throws SQLException
 {
  // String.valueOf turns a null string into the text "null", not the null placeholder.
  setInsert(aParameterIdx, String.valueOf(aArg1));
  mPreparedStmt.setString(aParameterIdx, aArg1);
 }

 void setBytes(int aParameterIdx, byte[] aArg1) throws SQLException
 {
  // String.valueOf on a byte array gives the array's default Object text, not its bytes.
  setInsert(aParameterIdx, String.valueOf(aArg1));
  mPreparedStmt.setBytes(aParameterIdx, aArg1);
 }

 void setTimestamp(int aParameterIdx, Timestamp aArg1) throws SQLException
 {
  setInsert(aParameterIdx, String.valueOf(aArg1));
  mPreparedStmt.setTimestamp(aParameterIdx, aArg1);
 }

 void setBinaryStream(int aParameterIdx, InputStream aArg1, int aArg2) throws SQLException
 {
  // Streams are recorded as a placeholder, so the stream is not read to build report text.
  setInsert(aParameterIdx, sInsertStream);
  mPreparedStmt.setBinaryStream(aParameterIdx, aArg1, aArg2);
 }

 void close() throws SQLException
 {
  // If the driver's close throws, the wrapper is not cleared.
  mPreparedStmt.close();
  if (mResultSet != null)
  {
   mResultSet.clear();
  }
 }

 void setMaxRows(int aMax) throws SQLException
 {
  mPreparedStmt.setMaxRows(aMax);
 }

 int getMaxRows() throws SQLException
 {
   return mPreparedStmt.getMaxRows();
 }

 SQLWarning getWarnings() throws SQLException
 {
  return mPreparedStmt.getWarnings();
 }

 DatabaseResultSet getResultSet() throws SQLException
 {
  // When the driver has no current result set, the reused wrapper is cleared and null is returned.
  // Otherwise the wrapper is created or re-initialised as in executeQuery.
  ResultSet resultSet = mPreparedStmt.getResultSet();
  if (resultSet == null)
  {
   if (mResultSet != null)
   {
    mResultSet.clear();
   }
   return null;
  }

  if (mResultSet == null)
  {
   mResultSet = new DatabaseResultSet(resultSet, this);
  }
  else
  {
   mResultSet.init(resultSet, this);
  }

  return mResultSet;
 }

 int getUpdateCount() throws SQLException
 {
  return mPreparedStmt.getUpdateCount();
 }

 /** Set the input parameter at index "aInsertIdx" to the value "aVal".
     @param aInsertIdx The input parameter index.
     @param aVal The value of the insert.
     */
 protected void setInsert(int aInsertIdx, String aVal)
 {
  // Indexes are 1-based. With 2 entries, index 3 appends, index 2 replaces position 1, and index 5
  // pads positions 2 and 3 with the null placeholder before appending at position 4.
  if (mInserts.size() == aInsertIdx-1)
  {
   mInserts.add(aVal);
  }
  else if (mInserts.size() >= aInsertIdx)
  {
   mInserts.set(aInsertIdx - 1, aVal);
  }
  else
  {
   for (int idx = mInserts.size(); idx < aInsertIdx - 1; idx++)
   {
    mInserts.add(idx, sInsertNull);
   }
   mInserts.add(aVal);
  }
 }

 String[] getInserts()
 {
  // The array is sized to the list, so toArray fills and returns this same array as a copy
  // detached from later setter calls.
  String[] inserts = new String[mInserts.size()];
  mInserts.toArray(inserts);
  return inserts;
 }

 List getInsertList()
 {
  // A read-only view that reflects later setter calls rather than a snapshot.
  return Collections.unmodifiableList(mInserts);
 }

 String getPreparedStatementSQL()
 {
  return mSQL;
 }

 DatabaseConnection getConnection()
 {
  return mConnection;
 }

 String getSQLOperation()
 {
  return mSQLOperation;
 }

 String getTableName()
 {
  return mTableName;
 }

 private void dumpInserts(StringBuffer aTarget)
 {
  // Writes each value as "<v> ", so a null placeholder appears as "<<null>> "; an empty list
  // appends nothing.
  if (mInserts.size() > 0)
  {
   Iterator insertIter = mInserts.iterator();
   while (insertIter.hasNext())
   {
    aTarget.append("<").append(insertIter.next()).append("> ");
   }
  }
 }

 int getBatchSize() throws SQLException
 {
  return mBatchSize;
 }

 /**
  * Number of rows queued by addBatch and not yet sent.
  */
 int getBatchCount() throws SQLException
 {
  return mBatchCount;
 }

 void setBatchSize(int aBatchSize) throws SQLException
 {
  // Does not repeat the constructor's negative clamp; any value of zero or less still disables
  // queuing in addBatch.
  mBatchSize = aBatchSize;
 }
 
}
