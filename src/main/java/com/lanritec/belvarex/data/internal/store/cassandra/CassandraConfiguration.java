/*
 * Holds the settings of one Cassandra data store, copied once from a CassandraConfigurationBuilder
 * when that builder's build method runs. It reports the store type CASSANDRA_VIA_URL, offers no
 * per-name config entries and no pre- or post-commit SQL, and refuses proxy-class lookups; the
 * other getters return the copied values.
 */
package com.lanritec.belvarex.data.internal.store.cassandra;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.data.internal.store.DataSourceIdentity;
import com.lanritec.belvarex.data.internal.store.DataStoreConfiguration;
import com.lanritec.belvarex.data.internal.store.DataStoreType;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

public class CassandraConfiguration implements DataStoreConfiguration
{


	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Package-visible so the builders in this package log through it too.
	 */
	static final LogHelper oLog = new LogHelper( CassandraConfiguration.class );
	/**
	 * Read straight from the builder's field, so it is null when the values came from preferences:
	 * the settings-based builder and the preference path both clear it.
	 */
	private final ClipboardPage mDefPage;

	private String mName;
	private String mUserName;
	private String mPassword;
	int mMaxConnectionTimeout;
	private String mDbName;
	private String mHosts;
	private String mKeySpace;

	private DataSourceIdentity mDataSourceIdentity;
	/**
	 * Package-private, so only builders here create it. It reads the builder through its getters,
	 * so the builder must have set its data source identity before this runs, or the identity
	 * stays null.
	 */
	CassandraConfiguration( CassandraConfigurationBuilder aCassandraConfigurationBuilder )
	{
		mDefPage = aCassandraConfigurationBuilder.mBuilderDefPage;
		mName = aCassandraConfigurationBuilder.getBuilderName();
		mUserName = aCassandraConfigurationBuilder.getBuilderUserName();
		mPassword = aCassandraConfigurationBuilder.getBuilderPassword();
		mMaxConnectionTimeout = aCassandraConfigurationBuilder.getBuilderMaxConnectionTimeout();
		mDbName = aCassandraConfigurationBuilder.getBuilderDbName();
		// The builder's primary hosts, which stay null when neither setHosts nor the builder
		// itself filled them.
		mHosts = aCassandraConfigurationBuilder.getBuilderPrimaryHosts();
		mKeySpace = aCassandraConfigurationBuilder.getBuilderKeySpace();
		mDataSourceIdentity = aCassandraConfigurationBuilder
				.getBuilderDataSourceIdentity();
	}

	@Override
	public DataStoreType getType() {
		return DataStoreType.CASSANDRA_VIA_URL;
	}

	@Override
	public Map<String, String> getDbNameConfigMap() {
		// Always an empty map, whatever the builder held.
		return Collections.emptyMap();
	}

	@Override
	public DataSourceIdentity getDataSourceIdentity() {
		return mDataSourceIdentity;
	}

	@Override
	public String getName() {
		return mName;
	}

	public String getUserName()
	{
		return mUserName;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public int getMaxConnectionTimeout()
	{
		return mMaxConnectionTimeout;
	}

	public String getDbName()
	{
		return mDbName;
	}


	public String getHosts()
	{
		return mHosts;
	}

	public String getKeySpace()
	{
		return mKeySpace;
	}

	@Override
	public String getPreCommitSQL() {
		return null;
	}

	@Override
	public String getPostCommitSQL() {
		return null;
	}

	@Override
	public String getProxyClassForDB(String dbName) {
		// Throws for every name, so callers must not ask a Cassandra configuration for a proxy
		// class.
		throw new IllegalStateException();
	}

}
