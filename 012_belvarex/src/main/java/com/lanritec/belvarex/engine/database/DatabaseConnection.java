package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.DatabaseStateToken;
import com.lanritec.belvarex.priv.util.LogMessage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that holds an SQL connection.
 */
class DatabaseConnection implements ConnectionInformation
{
  // module level logger
  private static LogHelper oLog = new LogHelper(DatabaseConnection.class);
	
  public static final String COPYRIGHT =
      "Copyright (c) 2003  Sample Vendor";
  public static final String VERSION =
    ModuleVersion.register("$Id: DatabaseConnection.java,v 1.51 2006/05/24 21:14:51 devuser Exp $");
  /**
   * The maximum amount of entries that will be kept in mActionHistory.
   */
  private static final int HISTORY_SIZE =
    Settings.getAsInt("database/historysize", 10,
               "value for SQL history size specified in preferences (database/historySize)",
                      5, 100);
  /**
   * The value that is going to be returned by getID().
   */
  private final Long mID;
  /**
   * The JDBC Connection object that is managed by this object.
   */
  private Connection mConnection;
  /**
   * The database name that we were built to connect to.
   */
  private String mDBName;
  /**
   * The PRThreadImpl instance that currently holds this object.
   */
  private PRThreadImpl mThread;
  /**
   * A flag whether this connection is currently assigned to a thread.
   */
  private boolean mAssignedToThread;
  /**
   * The history of the most recent actions that this Database object had
   * performed. The elements are instances of Reporter.Action
   */
  private final ArrayList mActionHistory = new ArrayList(HISTORY_SIZE);
  /**
   * The system time in millis when this object was created
   */
  private final long mCreateDate = System.currentTimeMillis();
  /**
   * When the object was last used by a PRThread instance.
   */
  private long mLastUseDate = 0;
  /**
   * The requestor id which was using the thread before unassignToThread()
   * was called. IS modified ONLY by unassignToThread
   */
  private String mLastRequestorID = null;
  /**
   * The user name that was used to connect to the database.
   */
  private String mUserName;
  /**
   * Number of actions recorded for this database connection.
   */
  private int mConnectionAccessCount = 0;
  /**
   * A flag whether this connection is in a an "invalid", in sense of unknown
   * or inconsistent, state.
   */
  private boolean mSuspect = false;

  /**
   * Prepared statement that sets the current SQL id of this connection.
   */
  private PreparedStatement mSetCurrentOperatingName;

  /**
   * If a failover test was performed, the result of that test
   */
  private Boolean mDidFailoverTestPass = null;

  /**
   * The state information detected or set when the connection object was first created
   */

  private DatabaseStateToken       mStateToken;

  /**
   * The state information detected or set when the BelvaRex connection was acquired
   */

  private DatabaseStateToken       mBelvaRexStateToken;

  /**
   * A flag whether this connection is a pseudo-connection obtained from a data source
  */

  private boolean                  mObtainOnActivation;

  /**
   * A string value to set the schema of the connection to once a connection has been obtained on activation
   */

  private String                   mSetSchemaOnActiviation;

  /** 
   * A int value to set the transaction isolation level to once a connecion has been obtained on activation */

  private int                      mTransactionIsolationLevel;

  /**
   * Indicates whether or not this connection instance holds state.
   */
  private boolean                  mHasState;
  /**
   * Indicates whether or not this connection instance is a reserved connection
   * created by the transaction manager under the covers
   */
  private boolean                  mIsReserved;
  
  /**
   * Creates a connection holder without state for the given ID.
   */
  DatabaseConnection(long aID)
  {
    mID = new Long(aID);
    mHasState = false;
  }

  /**
   * Notification that this connection should bind itself and create state.
   */
  protected void bindState(String        aDBName,
                           Connection    aConnection,
                           String        aUserName,
                           PRThreadImpl  aThread,
                           DatabaseStateToken aToken,
                           boolean  aObtainOnActivation,
                           boolean  aIsReserved)
  {
    mDBName = aDBName;
    mConnection = aConnection;
    mUserName = aUserName;
    if(aThread != null)
    {
      assignToThread(aThread);
    }
    mStateToken = aToken;
    mObtainOnActivation = aObtainOnActivation;

    PreparedStatement pstmt = null;

    // The statement is prepared only when schema-ID mode is on and a physical connection exists; a
    // failure is logged and leaves the field null, so setCurrentOperatingName later reports false
    // instead of throwing.
    if(ConnectionManager.RUN_UNDER_SCHEMA_ID && (mConnection != null)) try
    {
      pstmt = mConnection.prepareStatement(
          "set current sqlid = ?");
    }
    catch(SQLException sqlEx)
    {
      oLog.fatal("Unable to prepare current sqlid statement!", sqlEx);
    }

    // Assigned even when null, so a previously bound statement from an earlier use of this pooled
    // object is never carried over.
    mSetCurrentOperatingName = pstmt;
    mHasState = true;
    mIsReserved = aIsReserved;
  }
  
  public boolean isReservedConnection()
  {
    return mIsReserved;
  }

  /**
   * Notification that this connection should reduce itself to no-state
   */
  protected void reduceState()
  {
    // Unassigning first records the last requestor ID and use time before the prepared statement
    // and state flags are cleared.
    unassignToThread();
    mSetCurrentOperatingName = null;
    mHasState = false;
    mIsReserved = false;
  }


  /**
   * Function that provides access to the reporter for SQL database operations.
   *
   * @return the reporter for SQL database operations to which all calls are delegated.
   */
  protected Reporter getReporter()
  {
    // With no thread, or a thread without a database, a throwaway reporter is returned so actions
    // can still be created during startup or from the factory, where the thread is null.
    if(mThread == null)
    {
      // we need to create a temp reporter
      return new Reporter("bootstrap operation", null, null);
    }
    DatabaseImpl db = (DatabaseImpl)mThread.getDatabase();
    if(db == null)
    {
      // we need to create a temp reporter
      return new Reporter("bootstrap operation", null, null);
    }
    return db.getReporter();
  }

  /**
   * Wrapper for JDBC <code>Connection.createStatement()</code>.
   *
   * @throws SQLException Thrown when connection errors occur.
   */
  Statement createStatement()
     throws SQLException
  {
    return mConnection.createStatement();
  }

  /**
   * Wrapper for JDBC <code>Connection.prepareStatement()</code>.
   *
   * @param aSQL The SQL statement.
   * @param aSQLOperation A short string that describes the operation that is
   *        performed with this statement, something like "FindKeys"
   * @param aTableName The name of the database table that the statement will
   *        use for querying.
   *
   * @throws SQLException Thrown when connection errors occur.
   */
  DatabasePreparedStatement prepareStatement(String aSQL,
                                             String aSQLOperation,
                                             String aTableName)
      throws SQLException
  {
    return new DatabasePreparedStatement(
        mConnection.prepareStatement(aSQL),
        aSQL, aSQLOperation, aTableName, this, mThread);
  }

  /**
   * Wrapper for JDBC <code>Connection.prepareStatement(String, int, int)</code>.
   *
   * @param aSQL The SQL statement.
   * @param aResultSetType The result set type.
   * @param aResultSetConcurrency The result set concurrency.
   * @param aSQLOperation A short string that describes the operation that is
   *        performed with this statement, something like "FindKeys"
   * @param aTableName The name of the database table that the statement will
   *        use for querying.
   *
   * @throws SQLException Thrown when connection errors occur.
   */
  DatabasePreparedStatement prepareStatement(String aSQL,
                                             int aResultSetType,
                                             int aResultSetConcurrency,
                                             String aSQLOperation,
                                             String aTableName)
      throws SQLException
  {
    return new DatabasePreparedStatement(
        mConnection.prepareStatement(aSQL, aResultSetType, aResultSetConcurrency),
        aSQL, aSQLOperation, aTableName, this, mThread);
  }

  /**
   * Wrapper for JDBC <code>Connection.prepareCall()</code>.
   *
   * @param aSQL The SQL statement.
   * @param aSQLOperation A short string that describes the operation that is
   *        performed with this statement, something like "FindKeys"
   * @param aTableName The name of the database table that the statement will
   *        use for querying.
   *
   * @throws SQLException Thrown when connection errors occur.
   */
  DatabaseCallableStatement prepareCall(String aSQL,
                                        String aSQLOperation,
                                        String aTableName)
      throws SQLException
  {
    return new DatabaseCallableStatement(
        mConnection.prepareCall(aSQL),
        aSQL, aSQLOperation, aTableName, this, mThread);
  }

  /**
   * Wrapper for JDBC <code>Connection.prepareCall(String, int, int)</code>.
   *
   * @param aSQL The SQL statement.
   * @param aResultSetType The result set type.
   * @param aResultSetConcurrency The result set concurrency.
   * @param aSQLOperation A short string that describes the operation that is
   *        performed with this statement, something like "FindKeys"
   * @param aTableName The name of the database table that the statement will
   *        use for querying.
   *
   * @throws SQLException Thrown when connection errors occur.
   */
  DatabaseCallableStatement prepareCall(String aSQL,
                                        int aResultSetType,
                                        int aResultSetConcurrency,
                                        String aSQLOperation,
                                        String aTableName)
      throws SQLException
  {
    return new DatabaseCallableStatement(
        mConnection.prepareCall(aSQL, aResultSetType, aResultSetConcurrency),
        aSQL, aSQLOperation, aTableName, this, mThread);
  }

  /**
   * Wrapper for JDBC <code>Connection.setAutoCommit(boolean)</code>.
   *
   * @param aAutoCommit The new auto commit setting.
   *
   * @throws SQLException Thrown when connection errors occur.
   */
  void setAutoCommit(boolean aAutoCommit)
      throws SQLException
  {
    mConnection.setAutoCommit(aAutoCommit);
  }

  /**
   * Wrapper for JDBC <code>Connection.getAutoCommit()</code>.
   *
   * @return The current auto commit setting.
   *
   * @throws SQLException Thrown when connection errors occur.
   */
  boolean getAutoCommit()
     throws SQLException
  {
    return mConnection.getAutoCommit();
  }

  /**
   * Wrapper for JDBC <code>Connection.commit()</code>.
   *
   * @throws SQLException Thrown when connection errors occur.
   */
  void commit()
      throws SQLException
  {
    // The action is created before timing starts and recorded on both success and failure; a
    // failure also marks the connection suspect through recordAction before the exception is
    // rethrown.
    Reporter.Action action =
      getReporter().createAction(mID, mThread, Reporter.Operation.oCommit, - 1, null, null, null, null, null, null, null);
    try
    {
      action.startTiming();
      try
      {
        mConnection.commit();
      }
      finally
      {
        // stopTiming is multiplied by 1000 to compare against the threshold in milliseconds, so a
        // return of 0.25 becomes 250 ms. The check sits in the finally block, so a slow commit is
        // reported even when it throws.
        double time = action.stopTiming() * 1000;
        if (time > DatabaseImpl.getOpTimeThreshold())
        {
          if (oLog.isAlertEnabled())
          {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(2);
            nf.setGroupingUsed(false);
            oLog.alert(new LogMessage("PEGA0002", StringUtils.concat(0, "Database commit took more than threshold of ",
              String.valueOf(DatabaseImpl.getOpTimeThreshold()), " ms: ", nf.format(time), " ms"), (long) time,
              DatabaseImpl.getOpTimeThreshold()));
          }
          // The PAL counter is updated only when a thread holds the connection; a thread-less
          // commit is logged but not counted.
          if (mThread != null)
          {
            PALImpl pal = (PALImpl) mThread.getPAL();
            ((PALCount)pal.getStatVal(PALStatistic.oOpExceedingThresholdCount)).increment();
          }
        }
      }
      recordAction(action);
      action.record();
    }
    catch(SQLException ex)
    {
      action.setException(ex);
      recordAction(action);
      action.record();
      throw ex;
    }
  }

  /**
   * Wrapper for JDBC <code>Connection.rollback()</code>.
   *
   * @throws SQLException Thrown when connection errors occur.
   */
  void rollback()
      throws SQLException
  {
    Reporter.Action action =
      getReporter().createAction(mID, mThread, Reporter.Operation.oRollback, - 1, null, null, null, null, null, null, null);
    try
    {
      action.startTiming();
      try
      {
        mConnection.rollback();
      }
      finally
      {
        // Same threshold handling as commit: a rollback of 0.3 against a 200 ms threshold becomes
        // 300 ms, which is logged and counted even if the rollback throws.
        double time = action.stopTiming() * 1000;
        if (time > DatabaseImpl.getOpTimeThreshold())
        {
          if (oLog.isAlertEnabled())
          {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(2);
            nf.setGroupingUsed(false);
            oLog.alert(new LogMessage("PEGA0003", StringUtils.concat(0, "Database rollback took more than threshold of ",
            String.valueOf(DatabaseImpl.getOpTimeThreshold()), " ms: ", nf.format(time), " ms"), (long) time,
            DatabaseImpl.getOpTimeThreshold()));
          }
          if (mThread != null)
          {
            PALImpl pal = (PALImpl) mThread.getPAL();
            ((PALCount) pal.getStatVal(PALStatistic.oOpExceedingThresholdCount)).increment();
          }
        }
      }
      recordAction(action);
      action.record();
    }
    catch(SQLException ex)
    {
      action.setException(ex);
      recordAction(action);
      action.record();
      throw ex;
    }
  }

  /**
   * Wrapper for JDBC <code>Connection.close()</code>.
   *
   * @throws SQLException Thrown when connection errors occur.
   */
  void close()
      throws SQLException
  {
    // A connection obtained on activation is handed back through deactivate, which closes the
    // pooled handle and nulls the field; otherwise the held connection is closed directly. With no
    // connection, nothing happens.
    if (mObtainOnActivation && mConnection != null) 
    {
      deactivate();
    }
    else if ( mConnection != null)
    {
      mConnection.close();
    }
  }

  /**
   * Wrapper for JDBC <code>Connection.isClosed()</code>.
   *
   * @throws SQLException Thrown when connection errors occur.
   */
  boolean isClosed()
      throws SQLException
  {
    return mConnection.isClosed();
  }

  /**
   * Function to set <code>mSuspect</code>.
   *
   * @param aSetting The new value.
   */
  void setSuspect(boolean aSetting)
  {
    mSuspect = aSetting;
  }

  /**
   * Function to flag whether this connection is in a an "invalid", in sense of
   * unknown or inconsistent, state.
   */
  public boolean isSuspect()
  {
    return mSuspect;
  }

  /**
   * Wrapper for JDBC <code>Connection.getMetaData()</code>.
   *
   * @return The database meta data.
   *
   * @throws SQLException Thrown when connection errors occur.
   */
  DatabaseMetaData getMetaData()
      throws SQLException
  {
    Reporter.Action action =
      getReporter().createAction(mID, mThread, Reporter.Operation.oGetMetaData, - 1, null, null, null, null, null, null, null);
    try
    {
      action.startTiming();
      DatabaseMetaData metaData;
      try
      {
        metaData = mConnection.getMetaData();
      }
      finally
      {
        action.stopTiming();
      }
      recordAction(action);
      action.record();
      return metaData;
    }
    catch(SQLException ex)
    {
      action.setException(ex);
      recordAction(action);
      action.record();
      throw ex;
    }
  }

  /**
   * Wrapper for JDBC <code>Connection.getCatalog()</code>.
   *
   * @return The database catalog.
   *
   * @throws SQLException Thrown when connection errors occur.
   */
  String getCatalog()
      throws SQLException
  {
    return mConnection.getCatalog();
  }

  /** Wrapper for JDBC <code>Connection.setTransactionIsolation(int level).</code>
   *
   * @param isolationLevel The transaction isolation level.
   *
   * @throws SQLException Thrown when connection errors occur.
   */

  void setTransactionIsolation(int isolationLevel)
      throws SQLException
  {
    // For activation-obtained connections there may be no physical connection yet, so the level is
    // only remembered; it is stored in both cases.
    if (!mObtainOnActivation) {
      mConnection.setTransactionIsolation(isolationLevel);
    }

    mTransactionIsolationLevel = isolationLevel;
  }

  /**
   * Wrapper for JDBC  <code>Connection.getTransactionIsolation().</code>
   *
   * @return The  transacton isolation level for this connection.
   *
   * @throws SQLException Thrown when connection errors occur.
   */
  int getTransactionIsolation()
      throws SQLException
  {
    return mConnection.getTransactionIsolation();
  }

  /**
   * Wrapper for JDBC <code>Connection.getWarnings()</code>.
   *
   * @return The warnings.
   *
   * @throws SQLException Thrown when connection errors occur.
   */
  SQLWarning getWarnings()
      throws SQLException
  {
    return mConnection.getWarnings();
  }

  /**
   * Keeps track of all actions that happened to this connection.
   */
  synchronized void recordAction(Reporter.Action aAction)
  {
    // Trims from the end so the newest action stays at index 0 and the list holds at most
    // HISTORY_SIZE entries after the add. For example, with a size of 10 and 10 entries, the
    // oldest is dropped before the new one is inserted.
    int count = mActionHistory.size();
    while(count >= HISTORY_SIZE)
    {
      mActionHistory.remove(--count);
    }
    mActionHistory.add(0, aAction);
    mConnectionAccessCount++;
    // Any recorded exception marks the connection suspect; nothing here clears the flag again.
    if(aAction.getException() != null)
    {
      setSuspect(true);
    }
  }

  /**
   * Assigns this connection to a thread.
   */
  synchronized void assignToThread(PRThreadImpl aThread)
  {
    mThread = aThread;
    mAssignedToThread = true;
    // aThread must not be null, since its requestor is read for the action text; bindState guards
    // this call.
    Reporter.Action action =
      getReporter().createAction(mID, mThread, Reporter.Operation.oAssignToThread, - 1, null, null, null, null, null, null,
      StringUtils.concat(0, "Connection assigned to Requestor ", aThread.getRequestor().getId()));
    recordAction(action);
    action.record();
  }

  /**
   * Remove the assignment to a thread.
   */
  synchronized void unassignToThread()
  {
    if(mThread != null)
    {
      mLastRequestorID = mThread.getRequestor().getId();
    }
    mThread = null;
    mAssignedToThread = false;
    int count = mActionHistory.size();
    // Uses > rather than >=, so a full history of exactly HISTORY_SIZE entries is kept unchanged.
    while(count > HISTORY_SIZE)
    {
      mActionHistory.remove(--count);
    }
    // Timestamp of release; it stays 0 until the first unassign, as getLastUseDate documents.
    mLastUseDate =  System.currentTimeMillis();
  }

  /**
   * Returns the time stamp when the connection was created.
   */
  public long getCreateDate()
  {
    return mCreateDate;
  }

  /**
   * Returns the connection ID of this connection. It is a unique identifier,
   * see mID.
   */
  public Long getID()
  {
    return mID;
  }

  /**
   * Returns the if this connection is currently assigned to a thread.
   */
  public synchronized boolean assignedToThread()
  {
    return mAssignedToThread;
  }

  /**
   * Returns the thread that this connection is assigned to.
   */
  PRThread getThread()
  {
    return mThread;
  }

  /**
   * @return requestor id which was using the thread before
   */
  public synchronized String getLastRequestorID()
  {
    return mLastRequestorID;
  }

  /**
   * Return the list of operations that this connections (formerly) participated.
   */
  public synchronized List getHistory()
  {
    return new ArrayList(mActionHistory);
  }

  /**
   * Returns the last time a thread used the connection.
   *
   * @return The time stamp, or 0 if not avilable.
   */
  public synchronized long getLastUseDate()
  {
    return mLastUseDate;
  }

  /**
   * Returns the last user name that was used to connect to the database.
   * Might return <code>null</code>.
   */
  public String getUserName()
  {
    return mUserName;
  }

  /**
   * Returns the requestor id that this connection is assigned to, if any.
   */
  public synchronized String getRequestorID()
  {
    PRThread thread = getThread();
    if(mAssignedToThread && thread != null)
    {
      PRRequestor requestor = thread.getRequestor();
      return requestor == null ? null : requestor.getId();
    }
    else
    {
      return null;
    }
  }

  /**
   * Returns the number of times this connection was accessed, counted as the
   * number of recorded actions.
   */
  public synchronized int getConnectionAccessCount()
  {
    return mConnectionAccessCount;
  }

  /**
   * Function to provide the natural order.
   *
   * @param aOtherConnectionInfo The object to compare with.
   */
  public int compareTo(Object aOtherConnectionInfo)
  {
    // Ordering is by creation time only, so two connections created in the same millisecond
    // compare as equal. A non-DatabaseConnection argument causes a ClassCastException.
    DatabaseConnection otherConnectionInfo =
      (DatabaseConnection) aOtherConnectionInfo;
    if(mCreateDate < otherConnectionInfo.mCreateDate)
    {
      return - 1;
    }
    else if(mCreateDate == otherConnectionInfo.mCreateDate)
    {
      return 0;
    }
    else
    {
      return 1;
    }
  }

  /**
   * Function to obtain the name of the database that we are connected to.
   */
  String getDBName()
  {
    return mDBName;
  }

  /**
   * Attempts to set the current operating name for this connection. If an
   * operating name of this connect has already been set, we will
   * replace it with the new one. This is not recommended.
   *
   * @param aOperatingName The name we will refer to this connection by.
   *
   * @return the result of executing the statement; false on error, if no
   * statement was prepared, or if the name is deferred until activation.
   */
  public boolean setCurrentOperatingName(String aOperatingName) 
  {
    // In activation mode the name is also stored so activate applies it to each obtained
    // connection; without a connection this call returns false.
    if (mObtainOnActivation)
    {
      mSetSchemaOnActiviation = aOperatingName;
    }
    if (!mObtainOnActivation || mConnection != null)
    {
      // The prepared statement is closed after one execution but the field keeps the reference, so
      // a second call on the same binding runs against a closed statement and ends in the
      // SQLException branch.
      if(ConnectionManager.RUN_UNDER_SCHEMA_ID && (mSetCurrentOperatingName != null)) try 
      {
        mSetCurrentOperatingName.setString(1, aOperatingName);
        boolean stat = mSetCurrentOperatingName.execute();
        mSetCurrentOperatingName.close();
        return stat;
      }
      catch(SQLException sqlEx)
      {
        oLog.fatal("unable to set operating id!", sqlEx);
        return false;
      }
      
      oLog.fatal("you attempted to set the operating name without having a prepared statement!");
    }

    return false;
  }

  /**
   * Attempts to validate that a failover succeeded for this connection.
   *
   * It will do this by calling a stored procedure sp_failover_test.
   * this stored procedure must either return a success status value,
   * or throw a sql error.  We claim failover not required to return true
   * only from the single value it returns.  Everything else is an error.
   *
   * @return true if failover didn't happen, false otherwise on
   * any sql error as well as on failure (sp status of 0).
   */
  public boolean validateFailoverRequired()
  {
    return validateFailoverRequired(false);
  }

  /**
   * Attempts to validate that a failover succeeded for this connection.
   *
   * It will do this by calling a stored procedure sp_failover_test. This
   * stored procedure must either return a success status value, or throw
   * a sql error.  We claim failover not required to return a true value
   * only from the single value it returns.  Everything else is an error.
   * 
   * @param forceRecheck True - If the failover process did not pass, force the
   *                            recheck
   *                     False - If the failover process did not pass, do not
   *                             revalidate the failover status
   *
   * @return true if the procedure returned a non-zero value; false if it
   *         returned 0, on any sql error, or if no database name is set.
   */
  public boolean validateFailoverRequired(boolean forceRecheck)
  {
    // The result is cached after the first test; later calls reuse it unless forceRecheck is set.
    // Early returns for a missing database name or configuration leave the cache null, so the next
    // call tries again.
    if(mDidFailoverTestPass == null || forceRecheck)
    {
      try
      {
        if(mDBName == null)
        {
          return false;
        }
        DatabaseConfiguration dbConfig = null;
        try
        {
          dbConfig = ConnectionManager.getInstance(false, true, null).getDBConfig(mDBName);
        }
        catch(BadDatabaseDefinitionException bddEx)
        {
          oLog.fatal("Assertion failed! Connection with name lacks defined database.",
            bddEx);
          return false;
        }
        catch(DatabaseException dbEx)
        {
          oLog.fatal("Assertion failed! Connection creating ConnectionManager, and " +
            "encountered error.", dbEx);
          return false;
        }

        String sSchemaQualifier = dbConfig.getFailoverProcedureSchema();
        CallableStatement cstmt = null;
        
        if(sSchemaQualifier == null)
        {
          cstmt = mConnection.prepareCall("{call sp_failover_test(?)}");
        }
        else
        {
          // A configured schema prefixes the procedure name, for example "{call
          // S1.sp_failover_test(?)}".
          cstmt = mConnection.prepareCall("{call " + sSchemaQualifier+".sp_failover_test(?)}");
        }
        cstmt.registerOutParameter(1, Types.INTEGER);
        cstmt.execute();
        int nReturnValue = cstmt.getInt(1);
        
        // Only an output value of 0 counts as failed; any other integer is cached as TRUE.
        if(nReturnValue == 0)
        {
          mDidFailoverTestPass = Boolean.FALSE;
        }
        else
        {
          mDidFailoverTestPass = Boolean.TRUE;
        }
      }
      catch(SQLException sqlEx)
      {
        oLog.error("Unable to validate failover due to SQLException", sqlEx);
        // A SQL error is cached as FALSE, so without forceRecheck no retry happens.
        mDidFailoverTestPass = Boolean.FALSE;
      }
    }

    return mDidFailoverTestPass.booleanValue();
  }

  public DatabaseStateToken getStateToken()
  {
    return mStateToken;
  }

  public DatabaseStateToken getBelvaRexStateToken()
  {
    return mBelvaRexStateToken;
  }

  protected void updateStateToken(DatabaseStateToken aNewToken)
  {
		mStateToken = aNewToken;
  }

  protected void updateBelvaRexStateToken(DatabaseStateToken aNewToken)
  {
		mBelvaRexStateToken = aNewToken;
  }

  protected boolean willObtainOnActivation()
  {
    return mObtainOnActivation;
  }

  protected boolean hasConnection() 
  {
    return (mConnection != null);
  }

  protected void activate(boolean aIsXA) throws SQLException, DatabaseException 
  {
    if (mObtainOnActivation) 
    {
   
      DataSourceManager dsmHandle = DataSourceManager.getInstance();

      try 
      {
        mConnection = DataSourceManager.getInstance().getConnection(mDBName, aIsXA);
      }
      catch (SQLException sqlEx)
      {
        // When the first attempt fails, one retry is made only if the data source for this
        // database can be refreshed; otherwise the original exception propagates.
        if (dsmHandle.refreshDatabase(mDBName)) 
        {
          mConnection = DataSourceManager.getInstance().getConnection(mDBName, aIsXA);
        }
        else 
        {
          throw sqlEx;
        }
      }
 
      if (mConnection == null) 
      {
        throw new SQLException("Unable to obtain connection from DataSource");
      }

      // A new sqlid statement is prepared only if one already existed from binding. A failure here
      // keeps the old statement reference.
      if(ConnectionManager.RUN_UNDER_SCHEMA_ID && (mSetCurrentOperatingName != null)) try
      {
        mSetCurrentOperatingName = mConnection.prepareStatement("set current sqlid = ?");
      }
      catch(SQLException sqlEx)
      {
        oLog.fatal("Unable to prepare current sqlid statement!", sqlEx);
      }

      // Applies the name stored by setCurrentOperatingName while the connection was not yet
      // active, and the stored transaction isolation level if one was set.
      if (mSetSchemaOnActiviation != null) 
      {
        setCurrentOperatingName(mSetSchemaOnActiviation);
      }

      if (mTransactionIsolationLevel != Connection.TRANSACTION_NONE)
      {
        mConnection.setTransactionIsolation(mTransactionIsolationLevel);
      }

      Reporter.Action action =
        getReporter().createAction(mID, mThread, Reporter.Operation.oActivateConnection, -1,
                                        null, null, null, null, null, null, 
                                        "Connection obtained from JDBC Connection Pool");
      recordAction(action);
      action.record();
    }
  }


  protected void deactivate() throws SQLException
  {
    if (mObtainOnActivation) 
    {
      // Assumes a prior activate; if the connection is null, this throws NullPointerException.
      mConnection.close();
      mConnection = null;
      
      Reporter.Action action =
        getReporter().createAction(mID, mThread, Reporter.Operation.oDeactivateConnection, -1,
                                        null, null, null, null, null, null,
                                        "Connection returned to JDBC Connection Pool");
      recordAction(action);
      action.record();
    }
  }

  public boolean hasState()
  {
    return mHasState;
  }

  protected Connection getRawConnection()
  {
    return mConnection;
  }
}
