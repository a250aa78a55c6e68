/*
 * Gathers Cassandra connection values in fields that subclasses and the fluent setters fill. build
 * then turns them into a CassandraConfiguration, which copies them back out through the getBuilder
 * getters. The base build first derives the data source identity from the store type, hosts,
 * keyspace and user name. The two subclasses override build and set the identity themselves
 * instead.
 */
package com.lanritec.belvarex.data.internal.store.cassandra;

import com.lanritec.belvarex.data.internal.store.DataSourceIdentity;
import com.lanritec.belvarex.data.internal.store.DataStoreConfiguration;
import com.lanritec.belvarex.data.internal.store.DataStoreType;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;

public class CassandraConfigurationBuilder
{
	private static final String VERSION = ModuleVersion.register(
			"$Id$");

	protected String mBuilderConnectMethod;
	protected ClipboardProperty mBuilderConnectMethodProperty;
	String mBuilderName;
	ClipboardPage mBuilderDefPage;
	DataSourceIdentity				mBuilderDataSourceIdentity;
	protected String				mBuilderUserName;
	protected String				mBuilderPassword;
	int								mBuilderMaxConnectionTimeout;
	protected String				mBuilderDbName;
	protected String				mBuilderHosts;
	protected String				mBuilderKeySpace;

	/**
	 * First element of every identity these builders create, matching the type that
	 * CassandraConfiguration.getType reports.
	 */
	protected static final DataStoreType				mBuilderConnectionMechanism = DataStoreType.CASSANDRA_VIA_URL;

	/**
	 * Read by the preference path of the definition-page builder, which dereferences it without a
	 * null check, so it must be set before that path runs.
	 */
	protected Settings				settings;

	public DataStoreConfiguration build() throws BadDatabaseDefinitionException
	{
		// Must come before the configuration is created, because the constructor copies the
		// identity; in the other order the identity would be null.
		setDataSourceIdentity();
		return new CassandraConfiguration( this );
	}
	
	public CassandraConfigurationBuilder setSettings( Settings aSettings )
	{
		settings = aSettings;
		return this;
	}
	
	public CassandraConfigurationBuilder setHosts( String hosts )
	{
		mBuilderHosts = hosts;
		return this;
	}
	
	public CassandraConfigurationBuilder setKeyspace( String keyspace )
	{
		mBuilderKeySpace = keyspace;
		return this;
	}
	
	public String getBuilderName()
	{
		return mBuilderName;
	}
	
	public String getBuilderUserName()
	{
		return mBuilderUserName;
	}

	public String getBuilderPassword()
	{
		return mBuilderPassword;
	}

	public int getBuilderMaxConnectionTimeout()
	{
		return mBuilderMaxConnectionTimeout;
	}

	public String getBuilderDbName()
	{
		return mBuilderDbName;
	}

	

	public String getBuilderPrimaryHosts()
	{
		return mBuilderHosts;
	}

	public String getBuilderKeySpace()
	{
		return mBuilderKeySpace;
	}
	
	public DataSourceIdentity getBuilderDataSourceIdentity()
	{
		return mBuilderDataSourceIdentity;
	}
	
	private void setDataSourceIdentity()
	{
		// Built from whatever hosts, keyspace and user name are set when build runs; any of them
		// may be null and is passed on as such.
		mBuilderDataSourceIdentity = new DataSourceIdentity( mBuilderConnectionMechanism, mBuilderHosts, mBuilderKeySpace, mBuilderUserName );
	}
	
}
