package com.lanritec.belvarex.data.internal.store.couchbase;

import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.CouchbaseCluster;
import com.couchbase.client.java.env.CouchbaseEnvironment;
import com.couchbase.client.java.env.DefaultCouchbaseEnvironment;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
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
 * This class controls the connections to a Couchbase database.
 * 
 * The notion of connections to Couchbase does not exist.  What exists instead is:
 * -	cluster  - CouchbaseCluster object.
 * -	Bucket - The bucket is the connection (or easily thought of as the connection) that is then
 * 		used to do operations against Couchbase.
 * 
 * The CouchbaseCluster class is instantiated from the Couchbase Java API. 
 * The CouchbaseConnectionManager instantiates the CouchbaseCluster.  Instead of managing the close
 * and opening of connections, this class stores an instantiated Bucket object against a particular
 * Couchbase 'database'.
 *  
 * This class uses the class CouchbaseEnvironment to access the Couchbase cluster,
 * which allows changing values such as the connect timeout.
*/
public class CouchbaseConnectionManager implements DatastoreConnectionManager, EventSubscriber
{

    private static final String VERSION = ModuleVersion.register("$Id:$");
	/**
	 * Static logger for this class
	 */
	private static final LogHelper  oLog  = new LogHelper(CouchbaseConnectionManager.class);

	/**
	 * Shared by every manager instance in the JVM, so a bucket opened for one data source identity
	 * is reused by all later connection requests for that identity.
	 */
	private static final ConcurrentMap<DataSourceIdentity, Bucket> bucketMap = new ConcurrentHashMap<DataSourceIdentity, Bucket>();
	
	/**
	 * Tracks the connections handed out per data source so a stop_now shutdown can deactivate
	 * them; entries are removed again in returnConnection.
	 */
	private static final ConcurrentMap<DataSourceIdentity, List<CouchbaseConnection>>  connectionListMap = new ConcurrentHashMap<DataSourceIdentity, List<CouchbaseConnection>>();
	
	//One CouchbaseEnvironment per JVM for all the buckets this JVM connects to.
    private static CouchbaseEnvironment cbEnv = null;
	    
	private ConnectionDetails mConnectionDetails;
	
	private Boolean isDuringConnectionClosing = false; 

    public CouchbaseConnectionManager ( ConnectionDetails aConnectionDetails)
    {
    	mConnectionDetails = aConnectionDetails;
    	EventBus.subscribe(ShutdownEvent.class, this);
    }

	private Bucket createBucket(String aDbName, DatabaseConfigurationImpl aDBConfig, DataSourceIdentity aDataSourceIdentity, CouchbaseEnvironment aCBEnv) throws DatabaseException {
		
		Bucket bucket = null;
		
		// While a stop_now shutdown is closing connections no bucket is opened and null is
		// returned, which evaluateBucket turns into a DatabaseException.
		if (!isDuringConnectionClosing) {
			try {
				
				List<String> hosts = new ArrayList<String>();
				
				if(aDataSourceIdentity.getNoSQLHosts().indexOf(",") != -1) {
					String nohost[] = aDataSourceIdentity.getNoSQLHosts().split(",");
					for(String host:nohost) {
						if(host != null && !host.isEmpty()) {
							host = host.trim();
							if(host != null)
								hosts.add(host);
						}
					}
				}else
					hosts.add(aDataSourceIdentity.getNoSQLHosts());
				
				// The cluster is created from the raw host string, not from the trimmed hosts list
				// built above, so that list does not affect which nodes are contacted.
				Cluster cluster = CouchbaseCluster.create(aCBEnv, new String[] { aDataSourceIdentity.getNoSQLHosts() });
				if (aDataSourceIdentity.getCouchbaseBucketName() != null
							&& aDataSourceIdentity.getCouchbaseBucketName().length() > 0) {
					if (aDBConfig.getBucketPassword() != null
							&& aDBConfig.getBucketPassword().length() > 0) {
						String password = aDBConfig.getBucketPassword();
						if(password != null){
							String temp = password.trim();
							if (temp.startsWith("{pr}")) {
								IPRCrypto crypto = PREngineProvider.getExec().getCrypto();
								if (crypto == null)
									throw new PRRuntimeException("No encryption method could be found to decrypt password");
								
								// Only values starting with {pr} are decrypted, and a tab is
								// prefixed to the trimmed value before decryption; other passwords
								// are passed to openBucket unchanged and untrimmed.
								password = crypto.decrypt("\t" + temp);
							}
						}
						bucket = cluster.openBucket(aDataSourceIdentity.getCouchbaseBucketName(), password);
					} else
						bucket = cluster.openBucket(aDataSourceIdentity.getCouchbaseBucketName());
				} else
					bucket = cluster.openBucket();
				
				// Registering may throw IllegalStateException if another bucket was stored for the
				// same identity first; the catch below then closes this bucket and keeps the other
				// bucket's map entry.
				CouchbaseConnectionManager.addBucketMapEntry(aDataSourceIdentity, bucket);
				
				oLog.infoForced ("Creating a CouchbaseConnection for " + aDbName + " bucket = " + aDataSourceIdentity.getCouchbaseBucketName() + " hosts = " + aDataSourceIdentity.getNoSQLHosts());
			} catch ( Exception Ex ) {
				if (bucket != null) {
					// Drops the identity's entry only if it holds the bucket opened here, so the next
					// request tries to open a fresh bucket instead of reusing a failed one.
					bucketMap.remove(aDataSourceIdentity, bucket);
					bucket.close();
					bucket = null;
				}
	
				DatabaseException dbExc = CouchbaseExceptionInformation.createExceptionDueToDBFailure(Ex, String.format("Problem getting connection for database \"%s\"", aDbName ), 0, aDbName );
	
				throw dbExc;
			}
		}
		return bucket;
	} 
		
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.data.internal.store.DatastoreConnectionManager#getDataStoreConnection(java.lang.String, com.lanritec.belvarex.session.external.mgmt.IPRThread, boolean)
	 */
	@Override
	public DataStoreConnection getDataStoreConnection(String aDbName, IPRThread aThread, boolean aPerformingCritical) throws DatabaseException
	{
		return getDataStoreConnection(aDbName, aThread, aPerformingCritical, false, false);
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.data.internal.store.DatastoreConnectionManager#getDataStoreConnection(java.lang.String, com.lanritec.belvarex.session.external.mgmt.IPRThread, boolean, boolean, boolean)
	 */
	@Override
	public DataStoreConnection getDataStoreConnection(String aDbName, IPRThread aThread, boolean aPerformingCritical, boolean aAdmin, boolean aReadOnly) throws DatabaseException
	{
		// Admin and read-only connections are rejected before any configuration lookup or bucket
		// creation happens.
		DataStoreConnection result = null;
		
		if ( aReadOnly || aAdmin )
			throw new IllegalArgumentException (String.format ("Admin and Read Only Connections are not supported for Couchbase.  Current connection requested: Admin = %b, Read Only = %b", aAdmin, aReadOnly));
		
		DatabaseConfigurationImpl dbConfig = (DatabaseConfigurationImpl)mConnectionDetails.getDataStoreConfig(aDbName);
		
		// The environment must exist before evaluateBucket, because createBucket builds the
		// cluster from cbEnv.
		evaluateCouchbaseEnviroment(dbConfig);

		DataSourceIdentity dataSourceIdentity = dbConfig.getDataSourceIdentity();
		
		Bucket bucket = evaluateBucket(aDbName, dbConfig, dataSourceIdentity);
		
		result = new CouchbaseConnection(aDbName, dataSourceIdentity, bucket);
		
		getConnectionList(dataSourceIdentity).add((CouchbaseConnection) result);

		result.assignToThread(aThread);

		return result;
	}

	private List<CouchbaseConnection> getConnectionList( DataSourceIdentity dataSourceIdentity )
	{
		return connectionListMap.computeIfAbsent(dataSourceIdentity, k -> new CopyOnWriteArrayList<CouchbaseConnection>());
	}

	private Bucket evaluateBucket( String aDbName, DatabaseConfigurationImpl dbConfig, DataSourceIdentity dataSourceIdentity )
			throws DatabaseException
	{
		Bucket bucket = CouchbaseConnectionManager.getBucketMapEntry(dataSourceIdentity);

		if (bucket == null) {
			bucket = createBucket(aDbName, dbConfig, dataSourceIdentity, cbEnv);
			if (bucket == null) {
				throw new DatabaseException("Unable to retrive connection to database");
			}
		}
		return bucket;
	}

	/**
	 * Only the first configuration seen builds the environment; connectTimeout values of later
	 * databases are ignored once cbEnv is set.
	 */
	private void evaluateCouchbaseEnviroment( DatabaseConfigurationImpl dbConfig )
	{
		//At the moment the configuration uses a Couchbase Cluster, but the creation 
		//is based on a CouchbaseEnviroment
		if (cbEnv == null) {
			// Default connect timeout in milliseconds; a non-numeric configured value falls back
			// to it.
			long timeout = 10000;
			if (dbConfig.getConnectTimeout() != null && dbConfig.getConnectTimeout().length() > 0) {
				try {
					String connectTimeout = dbConfig.getConnectTimeout();
					timeout = Long.valueOf(connectTimeout);
					oLog.infoForced("Override of default connection timeout 10000 ms, using " + timeout + " ms");
				} catch (NumberFormatException Ex) {
					oLog.infoForced("Non numeric connectTimeout ignored, using " + timeout + " ms");
				}
			}
			cbEnv = DefaultCouchbaseEnvironment.builder()
				.connectTimeout(timeout)
				.build();
	    }
	}
	
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.data.internal.store.DatastoreConnectionManager#returnConnection(com.lanritec.belvarex.data.internal.store.DataStoreConnection)
	 */
	@Override
	public void returnConnection(DataStoreConnection aConnection)
	{
		List<CouchbaseConnection> sourceConnections = getConnectionList(aConnection.getDataSourceIdentity());
		sourceConnections.remove(aConnection);
		aConnection.unassignToThread();
	}

	public static Bucket getBucketMapEntry(DataSourceIdentity aDataSource) {
	    return bucketMap.get(aDataSource);
	}
	
	public static void addBucketMapEntry(DataSourceIdentity aDataSource, Bucket aBucket) {
		// An identity maps to at most one bucket; re-adding the same bucket is a no-op, a
		// different one throws.
		Bucket existing = bucketMap.putIfAbsent(aDataSource, aBucket);
		if (existing != null) {
			if (!existing.equals(aBucket)) {
				throw new IllegalStateException("Bucket is already open with a different name");
			}
		}
	}

	
	public static void removeBucketMapEntry(DataSourceIdentity aDataSource) {
		bucketMap.remove(aDataSource);
	}

	/**
	 * Buckets are closed but left in bucketMap, so later requests reuse the closed bucket for that
	 * identity.
	 */
	private void closeAllConnections(){
		for(List<CouchbaseConnection> connections:connectionListMap.values()){
			for(CouchbaseConnection conn:connections)
				conn.deactivate();
			connections.clear( );
		}
		for(Bucket bucket:bucketMap.values()){
			bucket.close();
		}
	}
	
	@Override
	public void onEvent( Object aEvent )
	{
		if( aEvent instanceof ShutdownEvent) 
    	{ 
    		String reason = ((ShutdownEvent)aEvent).getReason();
    		if("stop_now".equals(reason)){
    			// Blocks createBucket from opening new buckets while the existing ones are closed.
    			isDuringConnectionClosing = true;
    			closeAllConnections();
    			isDuringConnectionClosing = false;
    		}
    	}
	}	
}
