package com.lanritec.belvarex.monitor.external.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The ReporterOperationFinder interface is the means by which outside classes
 * can obtain access to the static ReporterOperation instances
 *
 */
public interface ReporterOperationFinder {

    /**
     * Every getter below returns one shared operation object, so callers may compare results by
     * identity.
     */
    public static final String VERSION = ModuleVersion.register("$Id: ReporterOperationFinder.java 168338 2015-12-18 12:16:21Z TaylorQuinn $");

    /**
     * The ReporterOperation returned by this method represents package operation
     * of the DBRegion.
     *
     */
    public ReporterOperation getPackageResult();
    /**
     * The ReporterOperation returned by this method represents executions
     * of queries or get calls on PreparedStatements
     *
     */
    public ReporterOperation getExecutePreparedStmtQuery();
    /**
     * The ReporterOperation returned by this method represents executions
     * of updates or put calls on a PreparedStatement
     *
     */
    public ReporterOperation getExecutePreparedStmtUpdate();
    /**
     * The ReporterOperation returned by this method represents the addition
     * to a batch of operations to be run as a batch
     *
     */
    public ReporterOperation getAddBatch();
    /**
     * The ReporterOperation returned by this method represents the execution
     * of a batch of operations
     *
     */
    public ReporterOperation getExecuteBatch();
    /**
     * The ReporterOperation returned by this method represents the execution
     * of a PreparedStatement
     *
     */
    public ReporterOperation getExecutePreparedStmt();
    /**
     * The ReporterOperation associated with this method represents operations
     * done on JDBC meta data.
     *
     */
    public ReporterOperation getGetMetaData();
    /**
     * The ReporterOperation returned by this method represents the point
     * when a commit is performed
     *
     */
    public ReporterOperation getCommit();
    /**
     * The ReporterOperation returned by this method represents the point
     * when a rollback is done
     *
     */
    public ReporterOperation getRollback();
    /**
     * The ReporterOperation returned by this method represents the point
     * when a connection is closed
     *
     */
    public ReporterOperation getCloseConnection();
    /**
     * The ReporterOperation returned by this method represents the ranges
     * of time when a thread is assgined to a connection
     *
     */
    public ReporterOperation getAssignToThread();
    /**
     * The ReporterOperation returned by this method represents obtaining
     * data from the thread-local cache
     *
     */
    public ReporterOperation getCacheHit();
    /**
     * The ReporterOperation returned by this method represents failing when 
     * trying to obtain data from a cache when using key. The difference to a 
     * cache miss is that there is no attempt to check if the data is 
     * available.
     *
     */
    public ReporterOperation getCachedNotFound();
    /**
     * The ReporterOperation returned by this method represents failing when 
     * trying to obtain data from a cache
     *
     */
    public ReporterOperation getCacheMiss();
    /**
     * The ReporterOperation returned by this method represents doing a count
     * of the number of results returned.
     *
     */
    public ReporterOperation getListResultCount();
    /**
     * The ReporterOperation returned by this method represents the start
     * of an activity.
     *
     */
    public ReporterOperation getStartActivity();
    /**
     * The ReporterOperation returned by this method represents the end
     * of an activity.
     *
     */
    public ReporterOperation getEndActivity();
    /**
     * The ReporterOperation returned by this method represents the start
     * of an assembly.
     *
     */
    public ReporterOperation getStartAssembly();
    /**
     * The ReporterOperation returned by this method represents the end
     * of an assembly.
     *
     */
    public ReporterOperation getEndAssembly();
    /**
     * The ReporterOperation returned by this method represents a Connection
     * becoming active for use.
     *
     */
    public ReporterOperation getActivateConnection();
    /**
     * The ReporterOperation returned by this method represents a Connection
     * being stored on a thread.
     *
     */
    public ReporterOperation getThreadConnectionStore();
    /**
     * The ReporterOperation returned by this method represents a Connection
     * finishing its use.
     *
     */
    public ReporterOperation getDeactivateConnection();
    /**
     * The ReporterOperation returned by this method represents creating a
     * DBFactory.
     *
     */
    public ReporterOperation getDBFactoryCreate();
    /**
     * The ReporterOperation returned by this method represents reusing a
     * DBFactory from a pool.
     *
     */
    public ReporterOperation getDBFactoryReuse();
    /**
     * The ReporterOperation returned by this method represents returning
     * a DBFactory to the pool.
     *
     */
    public ReporterOperation getDBFactoryReturn();
    /**
     * The ReporterOperation returned by this method represents reading a
     * blob from the database.
     *
     */
    public ReporterOperation getReadBlob();
    /**
     * The ReporterOperation returned by this method represents writing a
     * blob to the database.
     *
     */
    public ReporterOperation getWriteBlob();
    /**
     * The ReporterOperation returned by this method represents running a list.
     *
     */
    public ReporterOperation getRunList();
    /**
     * The ReporterOperation returned by this method represents running a custom database call.
     *
     */
    public ReporterOperation getCustom();


    /**
     * The ReporterOperation returned by this method represents an operation
     * on the thread-local cache.
     *
     */
    public ReporterOperation getThreadLocalCache();


   /**
     * The ReporterOperation returned by this method represents an operation instantiating a database caching operator
     * and running it in order to get an object from the database cache
     * that was not found in local cache.
     */
    public ReporterOperation getExecuteBucketGetOperation();
    
   /**
     * The ReporterOperation returned by this method represents an operation instantiating a database caching operator
     * and running it in order to insert an object into the database caching store
     */
    public ReporterOperation getExecuteBucketSaveOperation();
    
    
   /**
     * The ReporterOperation returned by this method represents an operation instantiating a database caching operator
     * and running it in order to delete an object in the database caching store
     */
    public ReporterOperation getExecuteBucketDeleteOperation();



    /**
     * The ReporterOperation returned by this method represents an operation instantiating a Execute Delete Instance operator
     * and running it in order to delete a rule or data instance in local cache or in the database
     */
    public ReporterOperation getExecuteDeleteInstanceOperation();

}
