package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.DatabaseStateToken;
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
------------------------------------------------------------
Implementation of a database connection.
------------------------------------------------------------
**/
class DatabaseConnection implements ConnectionInformation
  {
	/**
	 * The class object is looked up by name once and cached in the static field, so later reads
	 * reuse it. A missing class surfaces as NoClassDefFoundError from loadClass.
	 */
	private static LogHelper oLog = new LogHelper(DatabaseConnection.databaseConnectionClass == null ? DatabaseConnection.databaseConnectionClass = loadClass("com.lanritec.belvarex.engine.database.DatabaseConnection") : DatabaseConnection.databaseConnectionClass);

  public static final String COPYRIGHT =
    "Copyright (c) 2003  Example Corp.";
  public static final String VERSION =
    ModuleVersion.register("$Id: DatabaseConnection.java,v 1.55 2007/04/13 13:24:12 devuser Exp $");

  /**
   * Size of the per-connection action history, read from settings with a default of 10 and bounds
   * of 5 and 100 passed along. recordAction and unassignToThread both trim against this value.
   */
  private static final int HISTORY_SIZE = Settings.getAsInt("database/historysize", 10, "value for SQL history size specified in preferences (database/historySize)", 5, 100);

  // data members
  private final Long mID;
  private Connection mConnection;
  private String mDBName;
  private PRThreadImpl mThread;
  private boolean mAssignedToThread;
  private final ArrayList mActionHistory = new ArrayList(HISTORY_SIZE);
  private final long mCreateDate = System.currentTimeMillis();
  private long mLastUseDate = 0;
  private String mLastRequestorID = null;
  private String mUserName;
  private int mConnectionAccessCount = 0;
  private boolean mSuspect = false;
  private PreparedStatement mSetCurrentOperatingName;
  private Boolean mDidFailoverTestPass = null;
  private DatabaseStateToken mStateToken;
  private DatabaseStateToken mBelvaRexStateToken;

  private boolean mObtainOnActivation;
  private String mSetSchemaOnActiviation;
  private int mTransactionIsolationLevel;
  private boolean mHasState;
  private boolean mIsReserved;



  /**
   * Constructor.
   * @param aID The identifier of the connection
   */
  DatabaseConnection(long aID)
  {
    mID = new Long(aID);
    mHasState = false;
  }


  /**
   * Set the state of this connection object for reuse
   * @param aDBName Database name
   * @param aConnection Raw JDBC connection
   * @param aUserName User name on connection
   * @param aThread Thread assigned to the connection
   * @param aToken The current database state token... used to validate the connection
   * @param aObtainOnActivation Setting for on-activation obtain from datasource
   * @param aIsReserved Setting for reservation of connection for prweb session
   */
  protected void bindState(String aDBName, Connection aConnection, String aUserName, PRThreadImpl aThread, DatabaseStateToken aToken, boolean aObtainOnActivation, boolean aIsReserved)
  {
    mDBName = aDBName;
    mConnection = aConnection;
    mUserName = aUserName;
    // Assigning the thread also records an assign action, which needs the thread's requestor to be
    // present.
    if (aThread != null)
      assignToThread(aThread);
    this.mStateToken = aToken;
    this.mObtainOnActivation = aObtainOnActivation;
    PreparedStatement pstmt = null;
    // The sqlid statement is prepared only in schema-id mode and only when a raw connection
    // exists. A preparation failure is logged and leaves the statement null, so
    // setCurrentOperatingName later reports that nothing is prepared.
    if (ConnectionManager.RUN_UNDER_SCHEMA_ID)
      if (mConnection!=null)
      {
        // Prepare the statement that we're going to use for setting the schema id before each optimized piece of execution.
        try {
          pstmt = mConnection.prepareStatement("set current sqlid = ?");
    }
        catch (SQLException sqlEx) {
          oLog.fatal("Unable to prepare current sqlid statement!",sqlEx);
    }
          }
    this.mSetCurrentOperatingName = pstmt;
    this.mHasState = true;
    this.mIsReserved = aIsReserved;
  }

  /**
   * Predicate to test whether the connection is a reserved one or not.
   *
   * @return <code>true</code> if the connection is reserved, and <code>false</code> if not.
   */
  public boolean isReservedConnection(){
    return this.mIsReserved;
    }

  /**
   * Reducte this connection back to a bare minimal state to avoid a leak from the
   * connection manager
   */
  protected void reduceState() {
    // Releases the thread and drops the prepared sqlid statement and the reserved flag. The raw
    // connection, name and tokens stay in place.
    unassignToThread();
    this.mSetCurrentOperatingName = null;
    this.mHasState = false;
    this.mIsReserved = false;
  }




      protected Reporter getReporter()
    {

			// With no thread, or a thread without a database, a standalone bootstrap reporter is
			// used, so actions can be recorded before a requestor exists.
			if (mThread == null) return new Reporter("bootstrap operation", (DatabaseConnection) null, (PRThreadImpl) null);
      DatabaseImpl db = (DatabaseImpl) mThread.getDatabase();
      if (db == null)
        return new Reporter("bootstrap operation", (DatabaseConnection) null, (PRThreadImpl) null);
      return db.getReporter();
    }



    Statement createStatement()
    throws SQLException
  {
    return mConnection.createStatement();
  }



  DatabasePreparedStatement prepareStatement(String aSQL, String aClassName, String aSQLOperation, String aTableName, DatabaseImpl aDb)
    throws DatabaseException, SQLException
  {
    ThreadConnectionStore connectionStore = aDb.getConnectionStore();
    //Caching of statements is only supported for insert and update statements and while the user is in a transaction.
    if ((!aSQLOperation.equals("insert") && !aSQLOperation.equals("update")) || !connectionStore.isInTransaction()) {
      return new DatabasePreparedStatement(mConnection.prepareStatement(aSQL), aSQL, aClassName, aSQLOperation, aTableName, (DatabaseConnection)this, mThread);
      }
    // Cached statements live in a per-thread store keyed by this connection's database name and
    // then by the SQL text. A cache hit returns the same DatabasePreparedStatement object as the
    // earlier call.
    ConnectionStatementStore statementStore = connectionStore.getConnectionStatementStore(this.mDBName);
    DatabasePreparedStatement statement = null;
    //Check to see if we already have such PreparedStatement
    statement = statementStore.getPreparedStatement(aSQL, aSQLOperation);
    //If it's not already in the store we'll prepare it and add it to the ConnectionStatementStore
    if (statement == null) {
      statement = new DatabasePreparedStatement(mConnection.prepareStatement(aSQL), aSQL, aClassName, aSQLOperation, aTableName, (DatabaseConnection)this, mThread);
      statementStore.putPreparedStatement(aSQL, statement);
  }
    return statement;
  }



  DatabasePreparedStatement prepareStatement(String aSQL, String aClassName, String aSQLOperation, String aTableName)
    throws DatabaseException, SQLException
  {
    return new DatabasePreparedStatement(mConnection.prepareStatement(aSQL), aSQL, aClassName, aSQLOperation, aTableName, (DatabaseConnection)this, mThread);
  }


  DatabasePreparedStatement prepareStatement(String aSQL, int aResultSetType, int aResultSetConcurrency, String aClassName, String aSQLOperation, String aTableName)
    throws DatabaseException, SQLException
  {
    return new DatabasePreparedStatement(mConnection.prepareStatement(aSQL,aResultSetType,aResultSetConcurrency), aSQL, aClassName, aSQLOperation, aTableName, (DatabaseConnection)this, mThread);
  }



  DatabaseCallableStatement prepareCall(String aSQL, String aSQLOperation, String aTableName)
    throws SQLException
  {
    return new DatabaseCallableStatement(mConnection.prepareCall(aSQL), aSQL, aSQLOperation, aTableName, (DatabaseConnection)this, mThread);
  }


  DatabaseCallableStatement prepareCall(String aSQL, int aResultSetType, int aResultSetConcurrency, String aSQLOperation, String aTableName)
    throws SQLException
  {
    return new DatabaseCallableStatement(mConnection.prepareCall(aSQL, aResultSetType, aResultSetConcurrency), aSQL, aSQLOperation, aTableName, (DatabaseConnection)this, mThread);
  }


    void setAutoCommit(boolean aAutoCommit)
    throws SQLException
  {
    mConnection.setAutoCommit(aAutoCommit);
  }


    boolean getAutoCommit()
    throws SQLException
  {
    return mConnection.getAutoCommit();
  }




    void commit()
    throws SQLException
  {
    Reporter.Action action = getReporter().createAction(mID, mThread, Reporter.Operation.oCommit, -1, (SQLWarning) null, (SQLException)null, (Statement) null, (DatabasePreparedStatement) null, (String)null, (DatabaseStateToken) null,(String)null);

    try
    {
      action.startTiming();
      try
      {
        mConnection.commit();
      }
      finally
      {
        // The timing result is multiplied by 1000 before it is compared with the threshold in ms,
        // so 0.25 becomes 250. The check sits in finally, so a commit that fails still counts
        // toward the slow-operation alert and the PAL counter.
        double time = action.stopTiming() * 1000;
        if (time > DatabaseImpl.getOpTimeThreshold())
        {
          if (oLog.isAlertEnabled())
          {
          // No fraction digits and no grouping, so 1234.6 ms is printed as "1235".
          NumberFormat nf = NumberFormat.getInstance();
          nf.setMaximumFractionDigits(0);
          nf.setGroupingUsed(false);
          oLog.alert("PEGA0002",StringUtils.concat(0,"Database commit took more than threshold of ",String.valueOf(DatabaseImpl.getOpTimeThreshold())," ms: ",nf.format(time)," ms"),(long)time,DatabaseImpl.getOpTimeThreshold(),(String[])null, (String)null);

          }
          if (mThread != null)
          {
            PALImpl pal = (PALImpl) mThread.getPAL();
            ((PALCount) pal.getStatVal(PALStatistic.oOpExceedingThresholdCount)).increment();
          }
        }
      }
      // The action is recorded only after timing has stopped. On failure the catch below records
      // it with the exception attached, which marks the connection suspect, and then rethrows the
      // original SQLException.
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


    void rollback()
    throws SQLException
  {
    Reporter.Action action = getReporter().createAction(mID, mThread, Reporter.Operation.oRollback, -1, (SQLWarning) null, (SQLException)null, (Statement) null, (DatabasePreparedStatement) null, (String)null, (DatabaseStateToken) null, (String)null);

    try
    {
      action.startTiming();
      try
      {
        mConnection.rollback();
      }
      finally
      {
        double time = action.stopTiming() * 1000;
        if (time > DatabaseImpl.getOpTimeThreshold())
        {
          if (oLog.isAlertEnabled())
          {

          NumberFormat nf = NumberFormat.getInstance();
          // Unlike the commit alert, two fraction digits are kept here, so 1234.567 ms prints as
          // "1234.57".
          nf.setMaximumFractionDigits(2);
          nf.setGroupingUsed(false);
          oLog.alert("PEGA0003", StringUtils.concat(0, "Database rollback took more than threshold of ", String.valueOf(DatabaseImpl.getOpTimeThreshold()), " ms: ", nf.format(time), " ms"), (long)time, DatabaseImpl.getOpTimeThreshold(), (String[])null, (String) null);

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




    void close()
    throws SQLException
  {
    // A connection obtained on activation goes back to the pool through deactivate, which also
    // nulls the raw connection. Any other connection is closed outright.
    if (mObtainOnActivation && mConnection!=null)
    {
      deactivate();
    }
    else if (mConnection != null)
      mConnection.close();
  }



    boolean isClosed()
    throws SQLException
  {
    return mConnection.isClosed();
  }

  void setSuspect(boolean aSetting)
  {
    mSuspect = aSetting;
  }

  public boolean isSuspect()
  {
    return mSuspect;
  }

    DatabaseMetaData getMetaData()
    throws SQLException
  {
    Reporter.Action action = getReporter().createAction(mID, mThread, Reporter.Operation.oGetMetaData, -1, (SQLWarning) null, (SQLException)null, (Statement) null, (DatabasePreparedStatement) null, (String) null,(DatabaseStateToken) null, (String)null);

    try
    {
      DatabaseMetaData metaData;
      action.startTiming();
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


    String getCatalog()
    throws SQLException
  {
    return mConnection.getCatalog();
  }


    /**
     * In obtain-on-activation mode the raw connection may be absent, so the level is only
     * remembered. getTransactionIsolation still reads it from the raw connection.
     */
    void setTransactionIsolation(int aIsolationLevel)
    throws SQLException
  {
    //Only set it on the actual connection if it isn't obtained on activation
    if (!mObtainOnActivation){
      mConnection.setTransactionIsolation(aIsolationLevel);
    }
    //Always save the isolation passed in
    mTransactionIsolationLevel = aIsolationLevel;
  }


    int getTransactionIsolation()
    throws SQLException
  {
    return mConnection.getTransactionIsolation();
  }


    SQLWarning getWarnings()
    throws SQLException
  {
    return mConnection.getWarnings();
  }



  /**
   * Keeps the history newest-first at index 0 and trims before adding, so the list never grows
   * past HISTORY_SIZE. For example, with 10 entries and HISTORY_SIZE 10, index 9 is dropped,
   * leaving 9, and the new action makes 10 again. Any recorded action that carries an exception
   * marks the connection suspect, and nothing in this method clears that flag.
   */
  synchronized void recordAction(Reporter.Action aAction)
  {
    int count = mActionHistory.size();

    while(count >= HISTORY_SIZE)
      mActionHistory.remove(--count);

    mActionHistory.add(0,aAction);
    ++mConnectionAccessCount;
    if (aAction.getException() != null)
    {
      setSuspect(true);
    }
  }


  synchronized void assignToThread(PRThreadImpl aThread)
  {
    mThread = aThread;
    mAssignedToThread = true;
    Reporter.Action action = getReporter().createAction(mID, mThread, Reporter.Operation.oAssignToThread, -1, (SQLWarning) null, (SQLException)null, (Statement) null, (DatabasePreparedStatement) null, (String) null, (DatabaseStateToken)null, StringUtils.concat(0,"Connection assigned to Requestor ",aThread.getRequestor().getId()));
    recordAction(action);
    action.record();
  }


  synchronized void unassignToThread()
  {
    if (mThread != null)
      mLastRequestorID = mThread.getRequestor().getId();
    mThread = null;
    mAssignedToThread = false;
    int count = mActionHistory.size();

    // Only entries beyond HISTORY_SIZE are dropped here, so a full history of exactly HISTORY_SIZE
    // entries is kept across the release.
    while(count > HISTORY_SIZE)
      mActionHistory.remove(--count);
    // The last-use time is taken at release, not at the last statement run.
    mLastUseDate = System.currentTimeMillis();
  }


  public long getCreateDate()
  {
    return mCreateDate;
  }


  public Long getID()
  {
    return mID;
  }



  public synchronized boolean assignedToThread()
  {
    return mAssignedToThread;
  }


  PRThread getThread()
  {
    return mThread;
  }


  public synchronized String getLastRequestorID()
  {
    return mLastRequestorID;
  }


  /**
   * Returns a copy taken under the lock, so callers can iterate while new actions are being
   * recorded.
   */
  public synchronized List getHistory()
  {
    return new ArrayList(mActionHistory);
  }


  public synchronized long getLastUseDate()
  {
    return mLastUseDate;
  }


  public String getUserName()
  {
    return mUserName;
  }



  /**
   * Returns null when the connection is unassigned, has no thread, or the thread has no requestor.
   */
  public synchronized String getRequestorID()
  {
    PRThread thread;
    if (!mAssignedToThread || (thread = getThread()) == null)
      return null;
    PRRequestor requestor = thread.getRequestor();
    return  requestor == null ? null : requestor.getId();
  }



  public synchronized int getConnectionAccessCount()
  {
    return mConnectionAccessCount;
  }


  /**
   * Connections are ordered by creation time. Two created in the same millisecond compare as
   * equal.
   */
  public int compareTo(Object aOtherConnectionInfo)
  {
    DatabaseConnection otherConnectionInfo = (DatabaseConnection)aOtherConnectionInfo;

    if (mCreateDate < otherConnectionInfo.mCreateDate)
      return -1;

    if (mCreateDate == otherConnectionInfo.mCreateDate)
      return 0;

    return  1;
  }



	String getDBName()
	{
		return mDBName;
	}


  // Sets the current operating name (schema id) used by dynamic SQL statements; when the
  // connection is obtained on activation the name is only remembered for later.
  public boolean setCurrentOperatingName(String aOperatingName) {
    // In obtain-on-activation mode the name is only stored for activate to apply later, and the
    // method returns false. Otherwise it returns the result of execute, or false when the
    // statement is missing or fails.
    if (mObtainOnActivation) {
      mSetSchemaOnActiviation = aOperatingName;
    } else {
      if (ConnectionManager.RUN_UNDER_SCHEMA_ID && mSetCurrentOperatingName != null) {
        try
         {
          mSetCurrentOperatingName.setString(1,aOperatingName);
          boolean stat =  mSetCurrentOperatingName.execute();
           mSetCurrentOperatingName.clearParameters();
          return stat;
         }
        catch (SQLException sqlEx) {
          oLog.fatal("unable to set operating id!",sqlEx);
        }
      }
      else
      {
        oLog.fatal("you attempted to set the operating name without having a prepared statement!");
      }
    }
    return false;
  }

  public boolean validateFailoverRequired() {
    return validateFailoverRequired(false);
  }

  public boolean validateFailoverRequired(boolean aForceRecheck) {
    // A null result means no test has run yet. Once stored, the result is reused until a recheck
    // is forced.
    if (mDidFailoverTestPass==null || aForceRecheck) {
      try
      {
        // Returning early for a missing name or missing configuration leaves the result unset, so
        // the next call tests again.
        if (mDBName==null)
          return false;

        // Attempt to get the actual db config for this connection, if we can't find it... error
        DatabaseConfiguration dbConfig = null;
        try {
          dbConfig = ConnectionManager.getInstance(false,true,null).getDBConfig(mDBName);
        }
        catch (BadDatabaseDefinitionException bddEx) {
          oLog.fatal("Assertion failed! Connection with name lacks defined database.",bddEx);
          return false;
        }
        catch (DatabaseException dbEx) {
          oLog.fatal("Assertion failed! Connection creating ConnectionManager, and encountered error.",dbEx);
          return false;
        }

        String sSchemaQualifier = dbConfig.getFailoverProcedureSchema();

        CallableStatement cstmt = null;
        // Without a configured schema the procedure is called unqualified. With one it is called
        // as schema.sp_failover_test.
        if (sSchemaQualifier==null)
          cstmt = mConnection.prepareCall("{call sp_failover_test(?)}");
        else
          cstmt = mConnection.prepareCall(new StringBuffer().append("{call ").append(sSchemaQualifier).append(".sp_failover_test(?)}").toString());
        cstmt.registerOutParameter(1,Types.INTEGER);
        cstmt.execute();
        int nReturnValue = cstmt.getInt(1);
        // A return value of 0 means the test failed, and any other value means it passed. An
        // SQLException is stored as a failure as well.
        if (nReturnValue==0)
          mDidFailoverTestPass = Boolean.FALSE;
        else
          mDidFailoverTestPass = Boolean.TRUE;
      }
      catch (SQLException sqlEx) {
        oLog.error("Unable to validate failover due to SQLException",sqlEx);
        mDidFailoverTestPass = Boolean.FALSE;
      }
    }

    return mDidFailoverTestPass.booleanValue();
  }

  /**
    Get the database state token used to validate the connection
    @return DatabaseStateToken
  **/
  public DatabaseStateToken getStateToken(){ return mStateToken; }
  /**
   * Get the BelvaRex db state token used to validate the connections schema
   * @return DatabaseStateToken
   */
  public DatabaseStateToken getBelvaRexStateToken(){return mBelvaRexStateToken;}

  /**
    Update the connections database state token
    @param aNewToken The new DatabaseStateToken to wrap around this connection
  **/
  protected void updateStateToken(DatabaseStateToken aNewToken){this.mStateToken = aNewToken; }

  /**
   * Update the DatabaseConnections belvarex db token
   * @param aNewToken DatabaseStateToken the new belvarex state token
   */
  protected void updateBelvaRexStateToken(DatabaseStateToken aNewToken){mBelvaRexStateToken = aNewToken;}





  // -------------- Methods for Datasource Method of Connection Reuse --------------------


  /**
   * Access for entity using datasource connection acquisition
   * @return true if the connection is obtained from the datasource on activation
   */
  protected boolean willObtainOnActivation(){return mObtainOnActivation;}

  /**
   * Predicate to test whether an underlying raw connection is present
   * @return boolean
   */
  protected boolean hasConnection(){
  return mConnection!=null;
  }

  /**
   * Activation of the connection when the connection has not been bound to the datasource
   * @param aIsXA whether an XA connection is requested from the datasource
   * @throws SQLException
   * @throws DatabaseException
   */
  protected void activate(boolean aIsXA) throws SQLException,DatabaseException {

    // Nothing happens unless the connection is obtained on activation. On a first failure the
    // datasource is refreshed and asked once more. If the refresh returns false, the original
    // exception is rethrown, and a second failure propagates unchanged.
    if (mObtainOnActivation) {
      DataSourceManager dsmHandle = DataSourceManager.getInstance();
      try {
        mConnection = DataSourceManager.getInstance().getConnection(mDBName,aIsXA);
      }
      catch (SQLException sqlEx) {
        // Refresh the datasource and, if that works (returns true),
        // go back to the datasource and re-acquire an underlying connection
        // to the target db
        if (dsmHandle.refreshDatabase(mDBName)) {
          // try again
          mConnection = DataSourceManager.getInstance().getConnection(mDBName,aIsXA);
        }
        else
        {
          // we got an error from refresh, so we should throw this forward!
          throw sqlEx;
        }

        }
      // A pool that hands back null is reported as an SQLException, so callers never continue with
      // a missing connection.
      if (mConnection==null)
        throw new SQLException("Unable to obtain connection from DataSource");
      // The sqlid statement is prepared again if one existed before or a name is stored. It must be
      // bound to the newly obtained connection rather than a previous one.
      if (ConnectionManager.RUN_UNDER_SCHEMA_ID && (mSetCurrentOperatingName!= null || mSetSchemaOnActiviation != null)) {
        // Prepare the statement that we're going to use for setting the schema id before each optimized piece of execution.
        try {
          mSetCurrentOperatingName = mConnection.prepareStatement("set current sqlid = ?");
        }
        catch (SQLException sqlEx) {
          oLog.fatal("Unable to prepare current sqlid statement!",sqlEx);
        }
      }
          if (mTransactionIsolationLevel != Connection.TRANSACTION_NONE)
            mConnection.setTransactionIsolation(mTransactionIsolationLevel);
          if (this.mSetSchemaOnActiviation != null && mSetCurrentOperatingName != null) {
            try {
              mSetCurrentOperatingName.setString(1,mSetSchemaOnActiviation);
              mSetCurrentOperatingName.execute();
            }
            catch (SQLException sqlEx) {
              oLog.fatal("unable to set operating id!",sqlEx);
            }
          }
        // The activation is logged in the history, so pooled reuse can be traced per connection.
        Reporter.Action action = getReporter().createAction(mID, mThread, Reporter.Operation.oActivateConnection, -1, (SQLWarning) null, (SQLException)null, (Statement) null, (DatabasePreparedStatement) null, (String) null, (DatabaseStateToken)null, "Connection obtained from JDBC Connection Pool");
          recordAction(action);
          action.record();

      }

    }


  /**
   * Deactivation of the connection when the connection has not been bound to the datasource
   * @throws SQLException
   */
  protected void deactivate() throws SQLException {
    // The raw connection is nulled after close, so hasConnection returns false until the next
    // activate.
    if (mObtainOnActivation) {
      mConnection.close();
      mConnection = null;
      Reporter.Action action = getReporter().createAction(mID, mThread, Reporter.Operation.oDeactivateConnection, -1, (SQLWarning) null, (SQLException)null, (Statement) null, (DatabasePreparedStatement) null, (String) null, (DatabaseStateToken)null, "Connection returned to JDBC Connection Pool");
      recordAction(action);
      action.record();

    }
  }


  /**
   * Predicate to determine if this connection is holding state or not, hasConnection is related
   * @return boolean
   */
  public boolean hasState(){return this.mHasState;}


  /**
   * Accessor for the raw JDBC connection of this connection
   * @return Connection
   */
  protected Connection getRawConnection(){return this.mConnection;}




  static Class databaseConnectionClass;



static Class loadClass(String className) {
  try {
    // ClassNotFoundException is turned into NoClassDefFoundError so the static initializer can
    // call this method without a checked exception.
    return Class.forName(className);
  }
  catch(java.lang.ClassNotFoundException cnfEx) {
    throw new java.lang.NoClassDefFoundError(cnfEx.getMessage());
  }
}





}
