package com.lanritec.belvarex.data.internal.store.cassandra;

import com.datastax.driver.core.Session;
import com.lanritec.belvarex.data.internal.store.ConnectionDetails;
import com.lanritec.belvarex.data.internal.store.DataSourceIdentity;
import com.lanritec.belvarex.data.internal.store.DataStoreConfiguration;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DatastoreConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Connection manager that will retrieve a Cassandra connection from a connection factory.
 */
public class CassandraConnectionManager implements DatastoreConnectionManager
{

//region Version
	/** Version stamp. */
	private static final String VERSION = ModuleVersion.register("$Id:$");
//endregion

//region Nested Type
	/**
	 * A factory to create {@link CassandraConnection} instances. The default flow is to
	 * create a new {@link CassandraConnection}, but this can be overridden for purposes of
	 * test isolation.
	 */
	public interface ConnectionFactory
	{
		/**
		 * Create a new DataStoreConnection
		 *
		 * @param aDbName        Name of the database connection
		 * @param dataStoreConfig Details for setting up the new database
		 * @return A new connection - never null
		 */
		CassandraConnection createConnection(final String aDbName, DataStoreConfiguration dataStoreConfig) throws DatabaseException;
	}

	/**
	 * Default factory for {@link CassandraConnection} creation delegating creation to {@link #connectionFactory}
	 * if set, or otherwise using the default constructor.
	 */
	private class DefaultConnectionFactory implements ConnectionFactory
	{
		/**
		 * Used for every connection request; a factory set through the JUnit hook takes precedence
		 * over direct construction.
		 */
		@Override
		public CassandraConnection createConnection(final String aDbName, DataStoreConfiguration dbConfig) throws
																										   DatabaseException
		{
			// The configured factory is read on each call, so one set after this manager is built
			// still applies to later requests.
			if (connectionFactory != null)
			{
				return connectionFactory.createConnection(aDbName, dbConfig);
			}
			else
			{
				// The data source identity comes from the same configuration, so connections built
				// from one configuration share one identity.
				return new CassandraConnection(aDbName, dbConfig, dbConfig.getDataSourceIdentity());
			}
		}
	}

//region Static fields
	/** Logging */
	private static final LogHelper oLog = new LogHelper(CassandraConnectionManager.class);
//endregion

//region Fields
	/** Configured connection factory to create {@link CassandraConnection} instances. */
	private ConnectionFactory connectionFactory;

	/** Default connection factory, delegating to the configured one if set. */
	private ConnectionFactory defaultConnectionFactory = new DefaultConnectionFactory();

	/** Connection details */
	private ConnectionDetails mConnectionDetails;
//endregion

	private static final ConcurrentMap<DataSourceIdentity, Session> keySpaceMap = new ConcurrentHashMap<>();

	/**
	 * Configuration lookup is deferred to each connection request, so changes in the connection
	 * details are seen per call.
	 */
	public CassandraConnectionManager(ConnectionDetails aConnectionDetails)
	{
		mConnectionDetails = aConnectionDetails;
	}

	@Override
	public DataStoreConnection getDataStoreConnection( String aDbName, IPRThread aThread, boolean aPerformingCritical) throws DatabaseException
	{
		return getDataStoreConnection(aDbName, aThread, aPerformingCritical, false, false);
	}

	@Override
	public DataStoreConnection getDataStoreConnection( String aDbName, IPRThread aThread, boolean aPerformingCritical, boolean aAdmin, boolean aReadOnly) throws DatabaseException
	{
		// Only plain read-write connections are supported; admin or read-only requests fail with
		// an unchecked exception before any configuration lookup.
		if ( aReadOnly || aAdmin )
		{
			throw new IllegalArgumentException( String.format("Admin and Read Only Connections are not supported for Cassandra.  Current connection requested: Admin = %b, Read Only = %b", aAdmin, aReadOnly));
		}

		DataStoreConfiguration dbConfig = mConnectionDetails.getDataStoreConfig( aDbName );
		// A new connection is created on every request; nothing is pooled, which is why returning
		// a connection does nothing.
		CassandraConnection result = defaultConnectionFactory.createConnection(aDbName, dbConfig);

		result.assignToThread(aThread);

		return result;
	}

	@Override
	public void returnConnection( DataStoreConnection aConnection )
	{
		// nothing to do for Cassandra
	}

	static Session getKeySpaceMapEntry(DataSourceIdentity aDataSource)
	{
		return keySpaceMap.get(aDataSource);
	}

	/**
	 * A data source may be registered only once; registering the same session again is a no-op, a
	 * different session is rejected.
	 */
	static void addKeySpaceMapEntry(DataSourceIdentity aDataSource, Session aSession)
	{
		 // The check and the put are separate steps, so two threads registering the same data
		 // source at once can both pass the check.
		 if (keySpaceMap.get(aDataSource) != null)
		 {
			 if (!keySpaceMap.get(aDataSource).equals(aSession))
			 {
				 throw new IllegalStateException("Session is already open with a different name");
			 }
		 }
		 else
		 {
			 keySpaceMap.put(aDataSource, aSession);
		 }
	}

	/**
	 * Removing an absent entry does nothing.
	 */
	public static void removeKeySpaceMapEntry(DataSourceIdentity aDataSource)
	{
		keySpaceMap.remove(aDataSource);
	}

	/**
	 * Test hook used to swap in a factory without changing the production creation flow.
	 */
	public class JUnit
	{
		public void setConnectionFactory(ConnectionFactory factory)
		{
			connectionFactory = factory;
		}
	}

	public JUnit junit = new JUnit();
}
