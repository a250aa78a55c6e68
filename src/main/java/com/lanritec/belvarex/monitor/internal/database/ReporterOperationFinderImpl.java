/*
 * Owns the single set of reporter operations, one for each kind of database event that Action
 * records, and hands them out through getters. Each operation is built as an instance field
 * initializer while the single instance is constructed during class initialization, and the
 * ReporterOperationImpl constructor registers it with ReporterOperationUtilImpl under its
 * description. Every operation therefore exists and is registered once this class has been loaded,
 * and callers compare operations by identity against what these getters return. The third
 * constructor argument sets the tracer event type: the query, cache and connection-cache kinds
 * carry one, and the rest pass null, which keeps them out of the tracer.
 */
package com.lanritec.belvarex.monitor.internal.database;

import com.lanritec.belvarex.monitor.external.database.ReporterOperation;
import com.lanritec.belvarex.monitor.external.database.ReporterOperationFinder;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ReporterOperationFinderImpl
  implements ReporterOperationFinder
{
  private static final String VERSION = ModuleVersion.register("$Id: ReporterOperationFinderImpl.java 168338 2015-12-18 12:16:21Z JaneDeveloper $");
  /**
   * Created when the class is initialized; building it runs every field initializer below and so
   * registers every operation.
   */
  private static final ReporterOperationFinderImpl gInstance = new ReporterOperationFinderImpl();
  private static final String sTracerEventTypeDBCache = "DB Cache";
  private static final String sTracerEventTypeDBQuery = "DB Query";
  
  /**
   * A private constructor keeps gInstance as the only instance, so each operation object exists
   * once and identity checks such as Action's comparison with getAssignToThread hold.
   */
  private ReporterOperationFinderImpl() {}
  
  public static final ReporterOperationFinder getInstance()
  {
    return gInstance;
  }
  
  /**
   * Each getter returns the same final instance on every call and never creates a new one.
   */
  public ReporterOperation getExecutePreparedStmtQuery()
  {
    return mExecutePreparedStmtQuery;
  }
  
  public ReporterOperation getExecutePreparedStmtUpdate()
  {
    return mExecutePreparedStmtUpdate;
  }
  
  public ReporterOperation getAddBatch()
  {
    return mAddBatch;
  }
  
  public ReporterOperation getExecuteBatch()
  {
    return mExecuteBatch;
  }
  
  public ReporterOperation getExecutePreparedStmt()
  {
    return mExecutePreparedStmt;
  }
  
  public ReporterOperation getGetMetaData()
  {
    return mGetMetaData;
  }
  
  public ReporterOperation getCommit()
  {
    return mCommit;
  }
  
  public ReporterOperation getRollback()
  {
    return mRollback;
  }
  
  public ReporterOperation getCloseConnection()
  {
    return mCloseConnection;
  }
  
  /**
   * Action compares against this object to leave assign-to-thread events out of the global trace
   * filter unless they are listed for stack traces.
   */
  public ReporterOperation getAssignToThread()
  {
    return mAssignToThread;
  }
  
  public ReporterOperation getCacheHit()
  {
    return mCacheHit;
  }

  public ReporterOperation getCachedNotFound()
  {
    return mCachedNotFound;
  }

  public ReporterOperation getCacheMiss()
  {
    return mCacheMiss;
  }
  
  public ReporterOperation getListResultCount()
  {
    return mListResultCount;
  }
  
  public ReporterOperation getStartActivity()
  {
    return mStartActivity;
  }
  
  public ReporterOperation getEndActivity()
  {
    return mEndActivity;
  }
  
  public ReporterOperation getStartAssembly()
  {
    return mStartAssembly;
  }
  
  public ReporterOperation getEndAssembly()
  {
    return mEndAssembly;
  }
  
  public ReporterOperation getActivateConnection()
  {
    return mActivateConnection;
  }
  
  public ReporterOperation getDeactivateConnection()
  {
    return mDeactivateConnection;
  }
  
  public ReporterOperation getDBFactoryCreate()
  {
    return mDBFactoryCreate;
  }
  
  public ReporterOperation getDBFactoryReuse()
  {
    return mDBFactoryReuse;
  }
  
  public ReporterOperation getDBFactoryReturn()
  {
    return mDBFactoryReturn;
  }
  
  public ReporterOperation getReadBlob()
  {
    return mReadBlob;
  }
  
  public ReporterOperation getWriteBlob()
  {
    return mWriteBlob;
  }
  
  public ReporterOperation getRunList()
  {
    return mRunList;
  }
  
  public ReporterOperation getPackageResult()
  {
    return mPackageResult;
  }
  
  public ReporterOperation getCustom()
  {
    return mCustom;
  }
  
  public ReporterOperation getThreadLocalCache()
  {
    return mThreadLocalCache;
  }
  
  public ReporterOperation getExecuteBucketGetOperation()
  {
    return mExecuteBucketGet;
  }
  
  public ReporterOperation getExecuteBucketSaveOperation()
  {
    return mExecuteBucketSave;
  }
  
  public ReporterOperation getExecuteBucketDeleteOperation()
  {
    return mExecuteBucketDelete;
  }
  
  public ReporterOperation getExecuteDeleteInstanceOperation()
  {
    return mExecuteDeleteInstance;
  }
  
  public ReporterOperation getThreadConnectionStore()
  {
    return mThreadConnectionStore;
  }
  
  /**
   * Instance field initializers run in declaration order during construction, before gInstance is
   * assigned, so their position after the methods does not matter.
   */
  private final ReporterOperation mThreadConnectionStore = new ReporterOperationImpl("threadConnectionStore", "Thread Connection Store", "Transaction Connection Cache");
  
  private final ReporterOperation mThreadLocalCache = new ReporterOperationImpl("threadLocalConnectionCache", "Thread Local Cache", "Connection Cache");
  
  /**
   * The first argument is the description returned by toString; Action uses it as the key into the
   * per-requestor pyShowEvents and pyStackTraceForEvents settings, and it is the registration key,
   * so it must be distinct across operations.
   */
  private final ReporterOperation mExecutePreparedStmt = new ReporterOperationImpl("preparedStatement", "SQL", "DB Query");
  
  /**
   * Queries and updates each have their own operation with the same tracer event type, so the
   * tracer treats them alike while their labels differ.
   */
  private final ReporterOperation mExecutePreparedStmtQuery = new ReporterOperationImpl("preparedStatementQuery", "SQL Queries", "DB Query");
  private final ReporterOperation mExecutePreparedStmtUpdate = new ReporterOperationImpl("preparedStatementUpdate", "SQL Updates", "DB Query");
  
  private final ReporterOperation mAddBatch = new ReporterOperationImpl("addBatch", "Add Batch", "DB Query");
  
  private final ReporterOperationImpl mExecuteBatch = new ReporterOperationImpl("executeBatch", "Execute Batch", "DB Query");
  
  private final ReporterOperation mCommit = new ReporterOperationImpl("commit", "Commit", "DB Query");
  private final ReporterOperation mRollback = new ReporterOperationImpl("rollback", "Rollback", "DB Query");
  private final ReporterOperation mCloseConnection = new ReporterOperationImpl("closeConnection", "Close Connection", "DB Query");
  private final ReporterOperation mPackageResult = new ReporterOperationImpl("packageResult", "Package Results", "DB Query");
  
  private final ReporterOperation mListResultCount = new ReporterOperationImpl("listResultCount", "List Result Count", "DB Query");
  
  private final ReporterOperation mReadBlob = new ReporterOperationImpl("readBlob", "Read Blob", "DB Query");
  private final ReporterOperation mWriteBlob = new ReporterOperationImpl("writeBlob", "Write Blob", "DB Query");
  
  /**
   * These use the "DB Cache" event type, matching sTracerEventTypeDBCache, which separates cache
   * hits and misses from the "DB Query" events.
   */
  private final ReporterOperation mCacheHit = new ReporterOperationImpl("cacheHit", "Cache Hit (found)", "DB Cache");
  private final ReporterOperation mCachedNotFound = new ReporterOperationImpl("cachedNotFound", "Cache Hit (not found)", "DB Cache");
  private final ReporterOperation mCacheMiss = new ReporterOperationImpl("cacheMiss", "Cache Miss", "DB Cache");
  
  /**
   * A null tracer event type makes Action.record skip the tracer for this operation; it can still
   * appear in the trace file.
   */
  private final ReporterOperation mGetMetaData = new ReporterOperationImpl("databaseMetadata", "Get Database MetaData", null);
  
  private final ReporterOperation mAssignToThread = new ReporterOperationImpl("assignToThread", "Assign Connection to Thread", null);
  
  private final ReporterOperation mStartActivity = new ReporterOperationImpl("startActivity", "Activity Start", null);
  private final ReporterOperation mEndActivity = new ReporterOperationImpl("endActivity", "Activity End", null);
  private final ReporterOperation mStartAssembly = new ReporterOperationImpl("startAssembly", "Assembly Start", null);
  private final ReporterOperation mEndAssembly = new ReporterOperationImpl("endAssembly", "Assembly End", null);
  private final ReporterOperation mActivateConnection = new ReporterOperationImpl("activateConnection", "Activate Connections", null);
  private final ReporterOperation mDeactivateConnection = new ReporterOperationImpl("deactivateConnection", "Deactivate Connections", null);
  private final ReporterOperation mDBFactoryCreate = new ReporterOperationImpl("createDatabaseConnection", "Create Database Connections", null);
  private final ReporterOperation mDBFactoryReuse = new ReporterOperationImpl("reuseDatabaseConnection", "Reuse Database Connections", null);
  private final ReporterOperation mDBFactoryReturn = new ReporterOperationImpl("returnDatabaseConnection", "Return Database Connections", null);
  private final ReporterOperation mRunList = new ReporterOperationImpl("runList", "Run List", null);
  private final ReporterOperation mCustom = new ReporterOperationImpl("custom", "Custom Operations", null);
  private final ReporterOperation mExecuteBucketGet = new ReporterOperationImpl("getDocumentFromBucket", "Get Document From Bucket", null);
  
  private final ReporterOperation mExecuteBucketSave = new ReporterOperationImpl("saveDocumentsToBucket", "Save Documents To Bucket", null);
  private final ReporterOperation mExecuteBucketDelete = new ReporterOperationImpl("deleteDocumentsFromBucket", "Delete Documents From Bucket", null);
  private final ReporterOperation mExecuteDeleteInstance = new ReporterOperationImpl("deleteInstance", "Delete instance from the database", null);
}
