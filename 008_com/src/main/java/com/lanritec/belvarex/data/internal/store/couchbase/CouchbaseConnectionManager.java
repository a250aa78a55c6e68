/*
 * Hands out Couchbase connections per data source and tears them down on shutdown. Two static maps
 * are shared by every manager instance: bucketMap keeps one open Bucket per DataSourceIdentity,
 * and connectionListMap keeps the connections handed out for each one. getDataStoreConnection
 * first builds the shared environment once, then reuses or opens the bucket, wraps it in a
 * CouchbaseConnection, records it and assigns it to the thread. returnConnection reverses the last
 * two steps. A ShutdownEvent with reason "stop_now" deactivates every recorded connection and
 * closes every cached bucket.
 */
package com.lanritec.belvarex.data.internal.store.couchbase;

import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.CouchbaseCluster;
import com.couchbase.client.java.env.CouchbaseEnvironment;
import com.couchbase.client.java.env.DefaultCouchbaseEnvironment;
import com.lanritec.bushe.event.EventBus;
import com.lanritec.bushe.event.EventSubscriber;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.access.CouchbaseExceptionInformation;
import com.lanritec.belvarex.data.internal.store.ConnectionDetails;
import com.lanritec.belvarex.data.internal.store.DataSourceIdentity;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DatabaseConfigurationImpl;
import com.lanritec.belvarex.data.internal.store.DatastoreConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.lifecycle.ShutdownEvent;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Couchbase-specific implementation of the DatastoreConnectionManager.
 *
 */
public class CouchbaseConnectionManager implements DatastoreConnectionManager, EventSubscriber {
    private static final String VERSION = ModuleVersion.register ("$Id:$") ;
    /**
     * The member log object for instrumentation
     */
    private static final LogHelper oLog = new LogHelper(CouchbaseConnectionManager.class);

    /**
     * One open Bucket per data source, shared by all manager instances. createBucket fills it
     * through addBucketMapEntry, and evaluateBucket reads it before deciding to open a new bucket.
     */
    private static final ConcurrentMap<DataSourceIdentity, Bucket> bucketMap = new ConcurrentHashMap<>();
    /**
     * Connections handed out, per data source
     */
    private static final ConcurrentMap<DataSourceIdentity, List<CouchbaseConnection>> connectionListMap = new ConcurrentHashMap<>();

    /**
     * Built lazily on the first connection request, using the connect timeout of whichever
     * configuration arrives first. Every later bucket of every manager is opened with this same
     * environment.
     */
    private static CouchbaseEnvironment cbEnv = null;
    
    /**
     * Connection details holding all basic database connection information
     */
    private ConnectionDetails mConnectionDetails;

    /**
     * True only while onEvent is closing everything. While it is set, createBucket opens nothing
     * and returns null, which evaluateBucket turns into a DatabaseException.
     */
    private Boolean isDuringConnectionClosing = false;

    /**
     * Constructor for the object
     * @param aConnectionDetails Connection Details for the DSM
     */
    public CouchbaseConnectionManager(ConnectionDetails aConnectionDetails) {

        mConnectionDetails = aConnectionDetails;
        // Registers this instance so that onEvent receives ShutdownEvent notifications.
        EventBus.subscribe(ShutdownEvent.class, this);
    }

    /**
     * Creates a bucket and opens it
     * @throws DatabaseException
     */
    private Bucket createBucket(String aDbName, DatabaseConfigurationImpl aDBConfig,
                                   DataSourceIdentity aDataSourceIdentity, CouchbaseEnvironment aCBEnv)
                                throws DatabaseException
    {
        Bucket bucket = null;
        // During shutdown this block is skipped and the method returns null.
        if( ! isDuringConnectionClosing) {
            try {
                List<String> hosts = new ArrayList<>();
                // A comma-separated setting becomes trimmed entries with empty pieces skipped. For
                // example, "a, b,,c" gives [a, b, c]. A setting without commas is added as one
                // entry unchanged.
                if(aDataSourceIdentity.getNoSQLHosts().indexOf(",") != -1) {
                    String[] hostsArray = aDataSourceIdentity.getNoSQLHosts().split(",");
                    for(String host : hostsArray){
                        if (host != null && !host.isEmpty()) {
                            host = host.trim();
                            if (host != null) {
                                hosts.add(host);
                            }
                        }
                    }
                } else {
                    hosts.add(aDataSourceIdentity.getNoSQLHosts());
                }

                CouchbaseCluster cluster = CouchbaseCluster.create(aCBEnv, aDataSourceIdentity.getNoSQLHosts());
                // There are three cases: a named bucket with a password, a named bucket without
                // one, or the cluster's default bucket when no bucket name is configured.
                if( aDataSourceIdentity.getCouchbaseBucketName() != null && aDataSourceIdentity.getCouchbaseBucketName().length() > 0 ) {
                    if (aDBConfig.getBucketPassword() != null && aDBConfig.getBucketPassword().length() > 0) {
                        String password = aDBConfig.getBucketPassword();
                        if(password != null) {
                        	String trimmedPassword = password.trim();
                        	// A password beginning with "{pr}" is treated as encrypted and
                        	// decrypted through the engine's crypto. If no crypto is available,
                        	// the PRRuntimeException is caught below and rethrown as a
                        	// DatabaseException.
                        	if(trimmedPassword.startsWith("{pr}")) {
                        		IPRCrypto crypto = PREngineProvider.getExec().getCrypto();
                        		if (crypto == null) {
                        			throw new PRRuntimeException("No encryption method could be found to decrypt password");
 	                           }	
	                            password = crypto.decrypt("\t"+trimmedPassword);
                        	}
                        }
                        bucket = cluster.openBucket(aDataSourceIdentity.getCouchbaseBucketName(), password);
                    } else {
                        bucket = cluster.openBucket(aDataSourceIdentity.getCouchbaseBucketName());
                    }
                }
                else{
                    bucket = cluster.openBucket();
                }
                // If another caller has already registered a different bucket for this data
                // source, addBucketMapEntry throws. The catch below then closes the bucket opened
                // here and reports the failure.
                addBucketMapEntry(aDataSourceIdentity, bucket);
                oLog.infoForced("Creating a CouchbaseConnection for " + aDbName + " bucket = " + aDataSourceIdentity.getCouchbaseBucketName() + " hosts = " + aDataSourceIdentity.getNoSQLHosts());

            }
            catch (Exception Ex) {
                // be sure to remove any additional cache info recorded for the bucket opened here
                if (bucket != null) {
                    // The two-argument remove deletes the entry only if it still maps to this
                    // bucket. A bucket registered by another caller is therefore left in place.
                    bucketMap.remove(aDataSourceIdentity, bucket);
                }

                // be sure to close the connection, if one was created
                if (bucket != null) {
                    bucket.close();
                    bucket = null;
                }


                // rethrow the appropriate exception
                DatabaseException dbExc = CouchbaseExceptionInformation.createExceptionDueToDBFailure(Ex,
                        String.format("Problem getting connection for database \"%s\"", aDbName),
                        0,
                        aDbName);
                throw dbExc;
            }
        }
        return bucket;
    }

    @Override
    public DataStoreConnection getDataStoreConnection(String aDbName, IPRThread aThread, boolean aPerformingCritical) throws DatabaseException
    {
        // Delegates with admin and read-only both false, the only combination the overload below
        // accepts.
        return getDataStoreConnection(aDbName, aThread, aPerformingCritical, false, false);
    }

    @Override
    public DataStoreConnection getDataStoreConnection(String aDbName, IPRThread aThread, boolean aPerformingCritical, boolean aAdmin, boolean aReadOnly) throws DatabaseException
    {

        if (aReadOnly || aAdmin)
            throw new IllegalArgumentException(String.format("Admin and Read Only Connections are not supported for Couchbase.  Current connection requested: Admin = %b, Read Only = %b", aAdmin, aReadOnly));

        // The configuration must be a DatabaseConfigurationImpl, otherwise this cast throws
        // ClassCastException.
        DatabaseConfigurationImpl dbConfig = (DatabaseConfigurationImpl) mConnectionDetails.getDataStoreConfig(aDbName);

        // This must run before evaluateBucket, because createBucket opens the cluster with cbEnv.
        evaluateCouchbaseEnviroment(dbConfig);
        DataSourceIdentity dataSourceIdentity = dbConfig.getDataSourceIdentity();
        Bucket bucket = evaluateBucket(aDbName, dbConfig, dataSourceIdentity);
        CouchbaseConnection result = new CouchbaseConnection(aDbName, dataSourceIdentity, bucket);
        // The connection is recorded so that returnConnection can remove it and shutdown can
        // deactivate it.
        getConnectionList(dataSourceIdentity).add(result);
        // Assignment happens after recording, so a connection is always in its list before any
        // thread holds it.
        result.assignToThread(aThread);
        return result;
    }

    /**
     * Creates the list on first use in one atomic step; the list itself is thread-safe.
     */
    private List<CouchbaseConnection> getConnectionList(DataSourceIdentity dataSourceIdentity)
    {
        return connectionListMap.computeIfAbsent(dataSourceIdentity, k -> new CopyOnWriteArrayList<>());
    }

    private Bucket evaluateBucket(String aDbName, DatabaseConfigurationImpl dbConfig, DataSourceIdentity dataSourceIdentity) throws DatabaseException
    {
        // A cached bucket is reused, so all connections for the same data source share one Bucket.
        Bucket bucket = getBucketMapEntry(dataSourceIdentity);
        // If this is not previously opened, open the specified bucket.
        if (bucket == null)
        {
            bucket = createBucket(aDbName, dbConfig, dataSourceIdentity, cbEnv);
            // createBucket returns null only when shutdown is in progress. Open failures arrive as
            // DatabaseException instead.
            if (bucket == null)
                throw new DatabaseException("Unable to retrive connection to database");

        }
        return bucket;
    }

    private void evaluateCouchbaseEnviroment(DatabaseConfigurationImpl dbConfig)
    {
        if (cbEnv == null) {
            // The default is 10000 ms. A numeric connectTimeout overrides it, so "5000" gives 5000
            // ms. A non-numeric value such as "abc" is logged and the default is kept.
            long timeout = 10000;
            if (dbConfig.getConnectTimeout() != null  &&  dbConfig.getConnectTimeout().length() > 0) {
                try {
                    String connectTimeout = dbConfig.getConnectTimeout();
                    timeout = Long.valueOf(connectTimeout);
                    oLog.infoForced("Override of default connection timeout 10000" +
                            " ms, using " + timeout + " ms");
                }
                catch (NumberFormatException Ex) {
                    oLog.infoForced("Non numeric connectTimeout ignored, using " + timeout + " ms");
                }
            }

            cbEnv = DefaultCouchbaseEnvironment.builder()
                    .connectTimeout(timeout)
                    .build();
        }
    }

    @Override
    public void returnConnection(DataStoreConnection aConnection) {

        // The list is found through the connection's own data source, and computeIfAbsent creates
        // an empty one if none exists. Removing a connection that is not in the list changes
        // nothing, but the thread is still unassigned.
        List<CouchbaseConnection> sourceConnections = getConnectionList(aConnection.getDataSourceIdentity());
        sourceConnections.remove(aConnection);

        aConnection.unassignToThread();
    }

    /**
     * Method to get an entry from bucketMap
     */
    public static Bucket getBucketMapEntry(DataSourceIdentity aDataSource) {
        return bucketMap.get(aDataSource);
    }

    /**
     * Method to add an entry to bucketMap
     */
    public static void addBucketMapEntry(DataSourceIdentity aDataSource, Bucket aBucket) {
        // putIfAbsent keeps the first bucket stored for a data source. Adding the same instance
        // again is accepted, while a different instance raises IllegalStateException.
        Bucket existing = bucketMap.putIfAbsent(aDataSource, aBucket);
        if (existing != null){
            if(!existing.equals(aBucket)){
                throw new IllegalStateException("Bucket is already open with a different name");
            }
        }
    }

    /**
     * Method to remove an entry from bucketMap
     */
    public static void removeBucketMapEntry(DataSourceIdentity aDataSource) {
        // The entry is removed whatever bucket it holds, and the bucket is not closed here.
        bucketMap.remove(aDataSource);
    }

    private void closeAllConnections()
    {

        // Connections are deactivated and their lists cleared before any bucket is closed, so no
        // recorded connection remains active on a closed bucket.
        for (List<CouchbaseConnection> connections : connectionListMap.values()) {
            for (CouchbaseConnection conn : connections) {
                conn.deactivate();
            }
            connections.clear();
        }

        for (Bucket bucket : bucketMap.values()) {
            bucket.close();
        }
    }

    /**
     * If the event provided is a ShutdownEvent with the "stop_now" reason,
     * deactivates all handed-out connections and closes all open buckets.
     *
     * @param aEvent
     *            Event to service.
     */
    @Override
    public void onEvent(Object aEvent) {
        if (aEvent instanceof ShutdownEvent) {
            String reason = ((ShutdownEvent) aEvent).getReason();
            // Any other shutdown reason, and any other event type, is ignored.
            if ("stop_now".equals(reason)) {
                // The flag stays set for the whole close so that concurrent createBucket calls
                // open nothing. It is reset afterwards so that later requests can open buckets
                // again.
                isDuringConnectionClosing = true;
                closeAllConnections();
                isDuringConnectionClosing = false;
            }

        }

    }

}
