/*
 * Collects instance saves into JDBC batches and writes them on demand. save validates a clipboard
 * page, caches the class storage information by class name, and fills a cached insert or update
 * prepared statement before calling addBatch. Connections are opened once per database name with
 * autocommit off, and each connection caches its statements by SQL text. The expected order is
 * save any number of times, then commitBatch, which runs every batch and commits each connection,
 * then close, which closes the statements, rolls back uncommitted work, restores autocommit and
 * returns the connections. saveBatchStats writes one row right away on its own connection, outside
 * the batch.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RuleSaveNotSupportedException;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final  class BatchProcessor {

	private static final String VERSION = ModuleVersion.register("$Id: BatchProcessor.java 207477 2016-08-09 16:09:11Z OtherUser $");
	static final LogHelper oLog = new LogHelper(BatchProcessor.class);
	
	/**
	 * Keyed by class name and filled on the first save of each class, so the class checks run only
	 * once per class.
	 */
	private final Map<String, ClassStorageInformation> mBatchClasses;
	/**
	 * Keyed by database name, so classes whose tables live in the same database share one
	 * connection and one transaction.
	 */
	private final Map<String, ConnectionContainer> mConnectionMap;
    private final DatabaseImpl mDB;
    /**
     * Counts rows added since the last commit. close uses it to decide whether a rollback is
     * needed.
     */
    private int mAddBatchCount = 0;

    /** Constructs a new object.
     * @param aDB the DatabaseImpl to which this BatchProcessor is associated.
     */
    BatchProcessor(DatabaseImpl aDB)
    {
      mBatchClasses = new HashMap<String, ClassStorageInformation>();
      mConnectionMap = new HashMap<String, ConnectionContainer>();
      mDB = aDB;
    }

    /**
     * aOnlyIfNew picks the insert SQL; otherwise the update SQL is used. Nothing reaches the
     * database until commitBatch runs the batch.
     */
    void save(ClipboardPage aInstancePage, boolean aOnlyIfNew, boolean aSetPxSaveDateTime) throws DatabaseException
    {
      String className = aInstancePage.getString("pxObjClass");
      ClassStorageInformation classInfo = mBatchClasses.get(className);

      // If the class is a descendant of Rule-, the exception is thrown before caching, so every
      // later save of that class fails the same way.
      if (classInfo == null)
      {
        checkClass(className);
        ClassDefinition classDef = (ClassDefinitionImpl)DataProviderBridge.get().getClass("Rule-");
        if(classDef.isAncestorOf(className))
        	throw new RuleSaveNotSupportedException("Use of custom sql for saving rules is not allowed. Saving an instance of the class "+className+"failed");
        
        classInfo = DeferredOperationsImpl.lookupClassInfo(className, mDB);
        mBatchClasses.put(className, classInfo);
      }

      Saver.checkInstanceForSave(aInstancePage, classInfo.getClassDef());

      Saver.setPropertiesOnSave(classInfo.getClassDef(), aInstancePage, ! classInfo.getSQL().isExternal(), aSetPxSaveDateTime, mDB);
      // The column size check runs only for classes whose SQL is not external, the same condition
      // passed to setPropertiesOnSave.
      if (! classInfo.getSQL().isExternal())
      {
        Saver.makeSureNoCriticalPropertiesAreTooBigForTheirColumns(aInstancePage, mDB);
      }

      ConnectionContainer connection = getConnectionForClass(classInfo);
      DatabasePreparedStatement saveStmt;

      // Fill in the prepared statement
      if (aOnlyIfNew)
      {
        // Statements are cached by SQL text, so repeated saves of the same class and kind add to a
        // single batch.
        saveStmt = connection.getStmt(classInfo, classInfo.getSQL().getInsertStatement(), DatabasePreparedStatementImpl.sSQLInsert);
        fillInStmt(aInstancePage, saveStmt, classInfo, DatabasePreparedStatementImpl.sSQLInsert);
      }
      else
      {
        saveStmt = connection.getStmt(classInfo, classInfo.getSQL().getUpdateStatement(), DatabasePreparedStatementImpl.sSQLUpdate);
        fillInStmt(aInstancePage, saveStmt, classInfo, DatabasePreparedStatementImpl.sSQLUpdate);
      }

      try
      {
        saveStmt.addBatch();
        // The count increases only after addBatch succeeds.
        mAddBatchCount ++;
       }
      catch (SQLException ex)
      {
        throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem saving instance of class " + classInfo.getClassDef().getName(), connection.getDBConn().getDBName(), saveStmt == null?null:saveStmt.getPreparedStatementSQL(), saveStmt == null?null:saveStmt.getInserts());
      }
    }

    /**
     * For each connection, runs the batch of every statement and then commits. The first failure
     * throws at once, so connections not yet reached stay uncommitted. HashMap order fixes no
     * order between databases.
     */
    void commitBatch() throws DatabaseException
    {
      for (ConnectionContainer connectionContainer : mConnectionMap.values())
      {
        for (DatabasePreparedStatement stmt : connectionContainer.getAllStatements())
        {
          try
          {
            // Execute the batch
            stmt.executeBatch();
          }
          catch (SQLException ex)
          {
            throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem performing an executeBatch",connectionContainer.getDBConn().getDBName(), stmt.getPreparedStatementSQL(), stmt.getInserts());
          }
        }

        try
        {
          connectionContainer.getDBConn().commit();
          // The count is reset after each successful commit, so a later close skips the rollback.
          mAddBatchCount = 0;
        }
        catch (SQLException ex)
        {
          throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem doing a database commit", connectionContainer.getDBConn().getDBName(), null, null);
        }
      }
    }

    /**
     * For each connection, closes its statements, rolls back if rows were added since the last
     * commit, turns autocommit back on and returns the connection to the JDBC manager. An
     * exception stops the loop, and the remaining connections are not processed.
     */
    void close() throws DatabaseException
    {
      for (ConnectionContainer connectionContainer : mConnectionMap.values())
      {

        for (DatabasePreparedStatement stmt : connectionContainer.getAllStatements())
        {
          try
          {
            stmt.close();
          }
          catch (SQLException ex)
          {
            throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem closing a statement", connectionContainer.getDBConn().getDBName(), stmt.getPreparedStatementSQL(), stmt.getInserts());
          }
        }

        try
        {
          if (mAddBatchCount>0) connectionContainer.getDBConn().rollback();
        }
        catch (SQLException ex)
        {
          throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem rolling back a connection", connectionContainer.getDBConn().getDBName(), null, null);
        }

        try
        {
          // Undoes the setAutoCommit(false) from getConnectionForClass before the connection goes
          // back to the manager.
          connectionContainer.getDBConn().setAutoCommit(true);
        }
        catch (SQLException ex)
        {
          throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem setting connection autocommit to on", connectionContainer.getDBConn().getDBName(), null, null);
        }

        ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).returnConnection(connectionContainer.getDBConn());
      }
    }

    int getBatchCount() {
      return mAddBatchCount;
    }

    /**
     * Uses the stream form of the page only when the table has a stream column and the SQL is not
     * external. The insert or update column list is chosen to match aDmlType. An
     * InvalidStreamError is reported as bad instance data rather than as a database failure.
     */
    private void fillInStmt(ClipboardPage aInstancePage, DatabasePreparedStatement aStmt, ClassStorageInformation aClassInfo, String aDmlType) throws DatabaseException
    {
      try
      {
        if (aClassInfo.getTableInfo().hasStream() && ! aClassInfo.getSQL().isExternal())
        {
          byte[] aInstanceStreamForm = PageDatabaseMapperImpl.getInstance().getStreamFormOfPage(aInstancePage, true, mDB.getThread());
          PageDatabaseMapperImpl.getInstance().fillInStatementFromPageWithStream(aInstancePage, aInstanceStreamForm, aClassInfo.getClassDef(), 
        		  aDmlType.equals(DatabasePreparedStatementImpl.sSQLInsert)?aClassInfo.getSQL().getInsertColumnList():aClassInfo.getSQL().getUpdateColumnList(), (TableInformationImpl)aClassInfo.getTableInfo(), aStmt, mDB.getThread());
        }
        else
        {
          PageDatabaseMapperImpl.getInstance().fillInSaveStatementWithoutStream(aInstancePage, aDmlType.equals(DatabasePreparedStatementImpl.sSQLInsert)?aClassInfo.getSQL().getInsertColumnList():aClassInfo.getSQL().getUpdateColumnList(), aStmt, true, aClassInfo.getTableInfo().getKey(), aClassInfo.getSQL(), mDB.getThread());
        }
      }
      catch (SQLException ex)
      {
        throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30,
          "Problem setting prepared statement inserts when saving instance of class " + aClassInfo.getClassDef().getName(), aClassInfo.getDBTable().getDBName(), aStmt.getPreparedStatementSQL(), aStmt.getInserts());
      }
      catch (InvalidStreamError ex)
      {
        // instance data should be bad
        throw new BadInstanceDataException(ex, "Problem getting database stream form for an instance");
      }
    }

    /**
     * Opens one connection per database name on first use and turns autocommit off, so every
     * statement batched on it is committed together in commitBatch.
     */
    private ConnectionContainer getConnectionForClass(ClassStorageInformation aClassInfo) throws DatabaseException
    {
      ConnectionContainer connectionContainer =  mConnectionMap.get(aClassInfo.getDBTable().getDBName());

      if (connectionContainer == null)
      {
        DataStoreConnection connection = (DataStoreConnection)((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).getConnection(aClassInfo.getDBTable().getDBName(), mDB.getThread(), false);

        try
        {
          connection.setAutoCommit(false);
        }
        catch (SQLException ex)
        {
          throw new ConnectionException(ex, 30,"Problem obtaining connection to database \"" + aClassInfo.getDBTable().getDBName() + "\"" , aClassInfo.getDBTable().getDBName(), null, null);
        }

        connectionContainer = new ConnectionContainer(mDB, connection);

        mConnectionMap.put(aClassInfo.getDBTable().getDBName(), connectionContainer);
      }

      return connectionContainer;
    }

   
    private EngineClassDefinition.I checkClass(String aClassName) throws BadInputException, BadClassDefinitionException
    {
      EngineClassDefinition.I instanceClass = Saver.checkClassForSave(aClassName, null);
      return instanceClass;
    }
    
   
    /**
     * Pairs one connection with the prepared statements created on it. The statement map is
     * created only when the first statement is requested.
     */
    private class ConnectionContainer
    {
      private final DataStoreConnection mDBConn;
      private final DatabaseImpl mDB;
      private Map<String, DatabasePreparedStatementImpl>mStmtMap;

      public ConnectionContainer(DatabaseImpl aDB, DataStoreConnection aDBConn)
      {
        mDBConn = aDBConn;
        mDB = aDB;
      }

      public DataStoreConnection getDBConn()
      {
        return mDBConn;
      }

      public DatabaseImpl getDB()
      {
        return mDB;
      }

     
      /**
       * Prepares the SQL only on its first request and returns the same statement afterwards, so
       * batches build up across saves.
       */
      DatabasePreparedStatement getStmt(ClassStorageInformation aClass, String aSQL, String aDmlType) throws DatabaseException
      {
        if (mStmtMap == null)
        {
          mStmtMap = new HashMap<String, DatabasePreparedStatementImpl>();
        }

        DatabasePreparedStatementImpl stmt = mStmtMap.get(aSQL);
        if (stmt == null)
        {
          try 
          {
            stmt = (DatabasePreparedStatementImpl)mDBConn.prepareStatement(aSQL, aClass.getClassDef().getName(), aDmlType, aClass.getDBTable().getFullyQualifiedTableName());
          }
          catch (SQLException ex)
          {
            throw new ConnectionException(ex, 30, "Problem preparing database statement \"" + aSQL + "\"", aClass.getDBTable().getDBName(),  aSQL, null);
          }
          mStmtMap.put(aSQL, stmt);
        }
        return stmt;
      }

      /**
       * Returns an empty set when no statement was ever prepared, so commitBatch and close can
       * loop without a null check.
       */
      Collection<DatabasePreparedStatementImpl> getAllStatements()
      {
        if (mStmtMap == null)
        {
          return Collections.EMPTY_SET;
        }
        return mStmtMap.values();
      }
    }
    
    /**
     * Inserts one statistics row using a connection from the general connection manager, leaves
     * autocommit unchanged and runs executeUpdate at once. The row is not counted in
     * mAddBatchCount. The finally block returns the connection and closes the statement even when
     * the insert fails.
     */
    void saveBatchStats( ClipboardPage aLogBatchPage) throws DatabaseException, SQLException{
    	ConnectionManager cm = null;
    	ClassSQL aSQL = null;
    	DataStoreConnection conn=null;
		ClassStorageInformation classInfo=null;
		DatabasePreparedStatement ps=null;
    	try {
    		cm = DataProviderBridge.get().getConnectionManager();		
    		classInfo = DeferredOperationsImpl.lookupClassInfo(aLogBatchPage.getClassName(), mDB);
    		aSQL = classInfo.getSQL();
    		Saver.setPropertiesOnSave(classInfo.getClassDef(), aLogBatchPage, ! classInfo.getSQL().isExternal(), true, mDB);
    		conn = (DataStoreConnection)cm.getConnection(classInfo.getDBTable().getDBName(), mDB.getThread(), false);
    		ps = conn.prepareStatement( aSQL.getInsertStatement(),  aLogBatchPage.getClassName(), DatabasePreparedStatementImpl.sSQLInsert, aSQL.getTableName());
    		fillInStmt(aLogBatchPage, ps, classInfo, DatabasePreparedStatementImpl.sSQLInsert);
    		ps.executeUpdate();    		
    	}  
    	catch(SQLException ex){
    		throw ExceptionInformation.createExceptionDueToDBFailure
    		(ex, 30, "Problem saving batch statistics ", classInfo.getDBTable().getDBName(), aSQL.getInsertStatement(), null);
    	}
    	finally{
    		if(conn!=null){
    			cm.returnConnection(conn);
    		}
    		if (ps!=null){    		
    			ps.close();
    		}    		
    	}        	    	
    }
    
}
