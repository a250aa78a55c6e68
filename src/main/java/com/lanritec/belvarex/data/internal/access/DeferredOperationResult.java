/*
 * Records the outcome of a deferred insert or update: either one shared success object, or a
 * failure that carries the class name, the SQL, its inserts and the database name, plus the
 * SQLException when the failure came from an integrity constraint. The static throw methods turn
 * one or two failed results into a DatabaseException through ExceptionInformation. The two-result
 * variants hand both results to throwSaveException, which decides whose details fill the message.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;

/**
 * Stores the result of a deferred operation.
 */
public class DeferredOperationResult
{
  private static final String VERSION = ModuleVersion.register("$Id: DeferredOperationResult.java 183782 2016-03-25 16:45:25Z DevAlpha $");

  private boolean      success;
  private SQLException cause;
  private String       className;
  private String       sql;
  private String[]     sqlInserts;
  private String dbName;

  private DeferredOperationResult(boolean aSuccess, SQLException aCause, String aClassName, String aSQL, String[] aSQLInserts, String aDBName)
  {
    success = aSuccess;
    cause = aCause;
    className = aClassName;
    sql = aSQL;
    sqlInserts = aSQLInserts;
    dbName = aDBName;
  }

  /**
   * One object serves every success because no shown method changes its fields after construction.
   */
  private static final DeferredOperationResult SUCCESS_INSTANCE = new DeferredOperationResult(true, null, null, null, null, null);

  public boolean isSuccess()
  {
    return success;
  }

  public static DeferredOperationResult integrityConstraintFailure(SQLException aCause, String aClassName, String aSQL, String[] aSQLInserts, String aDBName)
  {
    return new DeferredOperationResult(false, aCause, aClassName, aSQL, aSQLInserts, aDBName);
  }
  
  /**
   * Leaves cause null, so throwSaveException takes its message details from the other result
   * whenever that one has a cause.
   */
  public static DeferredOperationResult noRowsUpdatedFailure(String aClassName, String aSQL, String[] aSQLInserts, String aDBName)
  {
    return new DeferredOperationResult(false, null, aClassName, aSQL, aSQLInserts, aDBName);
  }

  public static DeferredOperationResult success()
  {
    return SUCCESS_INSTANCE;
  }

  /**
   * Builds the exception only from the insert result's cause, SQL, inserts and database name, and
   * passes null for the message inserts.
   */
  public static void throwInsertfailException(DeferredOperationResult aInsertResult) throws DatabaseException
  {
    throw ExceptionInformation.createExceptionDueToDBFailure(aInsertResult.cause, "Database-Saver-Insertfail", null, 30, aInsertResult.sql, aInsertResult.sqlInserts, aInsertResult.dbName);
  }

  /**
   * The insert result is passed first, so it becomes the primary result in throwSaveException.
   */
  public static void throwInsertUpdatefailException(DeferredOperationResult aInsertResult, DeferredOperationResult aUpdateResult) throws DatabaseException
  {
    throwSaveException(aInsertResult, aUpdateResult, "Database-Saver-InsertUpdatefail");
  }

  /**
   * The same as throwInsertUpdatefailException but with the update result as primary. Only the
   * message id and the argument order differ.
   */
  public static void throwUpdateInsertfailException(DeferredOperationResult aUpdateResult, DeferredOperationResult aInsertResult) throws DatabaseException
  {
    throwSaveException(aUpdateResult, aInsertResult, "Database-Saver-UpdateInsertfail");
  }

  private static void throwSaveException(DeferredOperationResult primaryResult,
                                         DeferredOperationResult secondaryResult, 
                                         String msgId) throws DatabaseException
  {

    // When both operations failed with an SQLException, the primary result fills the message
    // inserts (class name, error code, SQL state, message) and both causes go into the exception.
    if (primaryResult.cause != null && secondaryResult.cause != null)
    {
      String[] msgInserts = new String[]{primaryResult.className,
                                         String.valueOf(primaryResult.cause.getErrorCode()),
                                         primaryResult.cause.getSQLState(),
                                         primaryResult.cause.getMessage()};
      throw ExceptionInformation.createExceptionDueToDBFailure(
                                                               primaryResult.cause,
                                                               secondaryResult.cause,
                                                               msgId,
                                                               msgInserts,
                                                               30,
                                                               primaryResult.sql,
                                                               primaryResult.sqlInserts,
                                                               primaryResult.dbName);
    }
    else
    {
      // Otherwise the result that has a cause is used, and the secondary result wins when it has
      // one. For example, if the insert hit a constraint and the update changed no rows, the
      // insert result supplies the details no matter which one was passed first.
      DeferredOperationResult resultWithException = (secondaryResult.cause != null) ? secondaryResult : primaryResult;

      String[] msgInserts = new String[]{resultWithException.className,
          String.valueOf(resultWithException.cause.getErrorCode()),
          resultWithException.cause.getSQLState(),
          resultWithException.cause.getMessage()};
      throw ExceptionInformation.createExceptionDueToDBFailure(
          resultWithException.cause,
          msgId,
          msgInserts,
          30,
          resultWithException.sql,
          resultWithException.sqlInserts,
          resultWithException.dbName);
    }

  }
}
