/*
 * Presents a DataStax driver Session for one Cassandra keyspace as an engine DataStoreConnection.
 * The main constructors look up a session cached in CassandraConnectionManager under the data
 * source identity; when none exists, they open one through CassandraClusterConnector and cache it.
 * A requestor thread can be assigned and unassigned, and it selects which Reporter records the
 * connection's actions; an action that carries an exception marks the connection suspect.
 * Statements are created as CassandraBoundStatement objects that hold this connection and the
 * thread assigned at that moment.
 */
package com.lanritec.belvarex.data.internal.store.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.store.DataSourceIdentity;
import com.lanritec.belvarex.data.internal.store.DataStoreConfiguration;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStoreInformation;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.List;

public class CassandraConnection extends DataStoreConnection
{
	private static final String VERSION = ModuleVersion.register("$Id$");
	/**
	 * Set by recordAction when an action failed; only setSuspect clears it.
	 */
	private boolean mSuspect = false;
	/**
	 * Written only in the synchronized assign and unassign methods, together with
	 * mAssignedToThread.
	 */
	private IPRThread mThread;
	private boolean mAssignedToThread;

	private final String dbName;
	private final Session session;
	private String keySpaceName;
	/**
	 * Filled on the first getDbInfo call.
	 */
	private DataStoreInformation dbInfo = null;
	/**
	 * Stays null for connections built from an existing session.
	 */
	private DataSourceIdentity mDataSourceIdentity = null;
	private CassandraClusterConnector clusterProvider = null;
	/**
	 * Wraps a session the caller already holds. The identity only supplies the keyspace, and
	 * neither the identity nor a cluster connector is kept, so getDataSourceIdentity returns null.
	 */
	public CassandraConnection(Session session, String dbName, DataSourceIdentity dataSourceIdentity) {
		super(0L);
		this.dbName = dbName;
		this.session = session;
		this.keySpaceName = dataSourceIdentity.getCassandraKeyspace();
	}

	public CassandraConnection(String aDbName, DataStoreConfiguration aDBConfig, DataSourceIdentity aDataSourceIdentity) throws DatabaseException {
		// aDBConfig must be a CassandraConfiguration, or the cast throws ClassCastException before
		// any session work.
		this(aDbName, aDBConfig, aDataSourceIdentity,new CassandraClusterConnector((CassandraConfiguration)aDBConfig, aDataSourceIdentity));
	}
	
	public CassandraConnection(String aDbName, DataStoreConfiguration aDBConfig, DataSourceIdentity aDataSourceIdentity,CassandraClusterConnector cassandraClusterConnector ) throws DatabaseException 
	{
		super(0L);
		dbName = aDbName;
		Session session = null;
		clusterProvider = cassandraClusterConnector;
		try 
		{	
			// Must be set before a new session is opened, because that session connects to this
			// keyspace.
			keySpaceName = aDataSourceIdentity.getCassandraKeyspace();
			session = CassandraConnectionManager.getKeySpaceMapEntry( aDataSourceIdentity );
			if( session == null )
			{
				session = getNewSessionFromCassandra( aDataSourceIdentity );
			}
		}
		catch ( Exception Ex ) 
		{
			if ( session != null ) 
			{
				session.close();
				session = null;
			}
			// Any failure removes the cached entry for this identity and is rethrown as
			// DatabaseException, carrying the cause and its message.
			CassandraConnectionManager.removeKeySpaceMapEntry( aDataSourceIdentity );
			throw new DatabaseException( Ex, 0, Ex.getMessage(), null, null );
		}
		// Assigned once, after the try, so the final field holds either the cached session or the
		// new one.
		this.session = session;
		mDataSourceIdentity = aDataSourceIdentity;
	}
	
	private Session getNewSessionFromCassandra( DataSourceIdentity aDataSourceIdentity )
	{
		Cluster cluster = clusterProvider.connectToCluster();
		// Cluster.connect with a keyspace name returns a session whose queries default to that
		// keyspace.
		Session newSession = cluster.connect( keySpaceName );
		// Cached so that later connections with the same identity can reuse this session instead
		// of connecting again.
		CassandraConnectionManager.addKeySpaceMapEntry( aDataSourceIdentity, newSession );
		return newSession;
	}

	@Override
	public long getCreateDate() 
	{
		throw new UnsupportedOperationException( "Need to implement" );
	}
	
	@Override
	public synchronized boolean assignedToThread() 
	{
		return mAssignedToThread;
	}

	public synchronized void assignToThread( IPRThread aThread )
	{
		// The thread is stored before getReporter runs, so the action goes to that thread's
		// database reporter; the note carries the requestor id.
		mThread = aThread;
		mAssignedToThread = true;
		
		IAction action = getReporter().createAction(mID, mThread,
				PREngineProvider.getMon().opFinder().getAssignToThread(), -1,
				null, null, null, null, null, null, StringUtils.concat(0,
						"Connection assigned to Requestor ", aThread
								.getRequestor().getId()));
		this.recordAction(action);
		action.record();
	}

	@Override
	public String getRequestorID() 
	{
		throw new UnsupportedOperationException( "Need to implement" );
	}
	
	@Override
	public String getLastRequestorID() 
	{
		throw new UnsupportedOperationException( "Need to implement" );
	}
	
	@Override
	@SuppressWarnings( "rawtypes" )
	public List getHistory()
	{
		throw new UnsupportedOperationException( "Need to implement" );
	}
	
	@Override
	public long getLastUseDate() 
	{
		throw new UnsupportedOperationException( "Need to implement" );
	}
	
	@Override
	public String getUserName()
	{
		throw new UnsupportedOperationException( "Need to implement" );
	}
	
	@Override
	public int getConnectionAccessCount()
	{
		throw new UnsupportedOperationException( "Need to implement" );
	}
	
	@Override
	public int compareTo( Object aO )
	{
		throw new UnsupportedOperationException( "Need to implement" );
	}
	
	@Override
	public String getDBName()
	{
		return dbName;
	}
	
	@Override
	public void setAutoCommit( boolean aAutoCommit ) throws SQLException 
	{
		
		
	}
	
	@Override
	public DatabasePreparedStatementImpl prepareStatement( String aSQL, String aTarget, String aAction, String aInternalName, EngineDatabase aDb )  throws DatabaseException, SQLException
	{
		throw new IllegalStateException( "Need to implement" );
	}
	
	@Override
	public DatabasePreparedStatement prepareStatement( String aSQL, String aTarget, String aAction, String aInternalName ) throws SQLException 
	{
		throw new UnsupportedOperationException( "Need to implement" );
	}
	
	@Override
	public DataStorePreparedStatement prepareStatement( String aSql, int aResultSetType, int aResultSetConcurrency, String aClassName, String aSQLOperation, String aTableName ) throws DatabaseException, SQLException 
	{
		// Passes aClassName as the target, aSQLOperation as the action and aTableName as the
		// internal name, with no handle.
		return prepareDataStoreStatement( aSql, aClassName, aSQLOperation, aTableName, null );
	}


	@Override
	public DataStorePreparedStatement prepareDataStoreStatement( String aSQL, String aTarget, String aAction, String aInternalName, String aHandle ) throws SQLException
	{
		// The bound statement receives the thread assigned at this moment, or null if none is
		// assigned.
		return new CassandraBoundStatement( aSQL,aAction, aInternalName, this, aHandle, aTarget, mThread );
	}
	
	

	public Reporter getReporter() 
	{
		// With no thread, or a thread without a database, actions go to a reporter created for a
		// bootstrap operation.
		if ( mThread == null) 
		{
			return PREngineProvider.getMon().ctorReporter("bootstrap operation", null,
					null);
		}
		EngineDatabase db = (EngineDatabase) mThread.getDatabase();
		if (db == null) 
		{
			return PREngineProvider.getMon().ctorReporter("bootstrap operation", null,
					null);
		}
		return db.getReporter();
	}
	
	public synchronized void recordAction( IAction aAction ) 
	{
		// Only a failed action changes state; a successful one leaves the suspect flag as it was.
		if ( aAction.getException() != null ) 
		{
			setSuspect( true );
		}
	}
	
	@Override
	public void obtainedFromThreadConnectionStore( String aDBName )
	{
		
		StringBuilder sb = StringBuilderFactory.acquire(512);
		// For example, the note ends in "for nosql database salesdata".
		sb.append("Connection obtained from the thread connection store for nosql database ").append(aDBName);
		String note = StringBuilderFactory.exchangeForString(sb);
		IAction action = getReporter().createAction(mID, mThread,
				PREngineProvider.getMon().opFinder().getThreadConnectionStore(), -1, null, null,
				aDBName, null, null, null, note);
		recordAction(action);
		action.record();
	}

	@Override
	public DataStoreInformation getDbInfo()throws DatabaseException
	{
		// Looked up once and reused; if the lookup returns null, the next call looks it up again.
		if ( dbInfo == null )
		{
			dbInfo = DatabaseInformationMapImpl.getDBInfoMap().getDataStoreInfo( dbName, null, null );
		}
		return dbInfo;
	}
	@Override
	public void commit() throws SQLException
	{
		
		
	}
	
	@Override
	public SQLWarning getWarnings() throws SQLException 
	{
		return null;
	}
	
	@Override
	public void setSuspect( boolean aSetting ) 
	{
		mSuspect = aSetting;
	}

	@Override
	public DataSourceIdentity getDataSourceIdentity() 
	{
		return mDataSourceIdentity;
	}

	@Override
	public void close() 
	{
		// Delegates with an empty message.
		this.close( "" );
	}
	
	@Override
	public void close( String aMessage ) 
	{
		
	}
	
	@Override
	public boolean getAutoCommit() 
	{
		return false;
	}

	@Override
	public void rollback() throws SQLException 
	{
		
	}
	
	@Override
	public boolean hasState() 
	{
		return true;
	}
	
	@Override
	public boolean hasConnection()
	{
		return true;
	}
		
	@Override
	public boolean isReservedConnection()
	{
		return false;
	}
	
	@Override
	public void deactivate() 
	{
		
	}

	@Override
	public boolean isClosed() 
	{
		// Reports the Session's own state. The session may have come from
		// CassandraConnectionManager's cache, so closing it elsewhere shows up here too.
		return session.isClosed();
	}

	@Override
	public boolean isSuspect() 
	{
		return mSuspect;
	}

	@Override
	public synchronized void unassignToThread() 
	{
		// After this, getReporter falls back to the bootstrap reporter and new statements get no
		// thread.
		mThread = null;
		mAssignedToThread = false;		
	}
	
	@Override
	public boolean willObtainOnActivation() 
	{
		return true;
	}

	public Session getSession() 
	{
		return session;
	}
	
	public String getKeyspace() 
	{
		// The keyspace taken from the identity at construction.
		return keySpaceName;
	}

	@Override
	public String setSchemaName(String aDbName) throws DatabaseException {
		return null;
	}
	
	@Override
	public PRThread getThread() {
		return mThread;
	}

}
