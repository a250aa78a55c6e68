/*
 * Fills the builder from engine Settings for one database name as soon as it is constructed,
 * including the data source identity. build then only copies the lower-cased name into the
 * database name and creates the configuration.
 */
package com.lanritec.belvarex.data.internal.store.cassandra;

import com.lanritec.belvarex.data.internal.store.DataSourceIdentity;
import com.lanritec.belvarex.data.internal.store.DataStoreConfigurationUtils;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;

public class CassandraConfigurationBuilderFromSettings extends CassandraConfigurationBuilder
{
	private static final String	VERSION	= ModuleVersion.register( "$Id:$" );
	private static final LogHelper oLog = new LogHelper( CassandraConfigurationBuilderFromSettings.class );

	public CassandraConfigurationBuilderFromSettings( String aDbName, Settings aSettings )
	{
		// No definition page, so the resulting configuration has none.
		mBuilderDefPage = null;
		// Only the name is lower-cased; the preference lookups below use aDbName as given. So
		// "SalesData" becomes the name "salesdata", while the settings are read under "SalesData".
		mBuilderName = aDbName.toLowerCase();
		mBuilderUserName = DataStoreConfigurationUtils.getUserNameFromPreferences( aSettings, aDbName );
		mBuilderPassword = DataStoreConfigurationUtils.retrieveEncryptedPassword( aDbName, DataStoreConfigurationUtils.getPasswordFromPreferences( aSettings, aDbName ) );
		mBuilderMaxConnectionTimeout = DataStoreConfigurationUtils.getMaxConnectionTimeoutFromPreferences( aSettings, aDbName );
		mBuilderHosts = DataStoreConfigurationUtils.getHostsFromPreferences( aSettings, aDbName );
		mBuilderKeySpace = DataStoreConfigurationUtils.getKeySpaceFromPreferences( aSettings, aDbName );
		// Built here because build is overridden and never runs the base identity step.
		mBuilderDataSourceIdentity = new DataSourceIdentity( mBuilderConnectionMechanism, mBuilderHosts, mBuilderKeySpace, mBuilderUserName );
	}

	@Override
	public CassandraConfiguration build() throws BadDatabaseDefinitionException
	{
		buildFromPrconfigSettings();
		return new CassandraConfiguration( this );
	}
	
	private void buildFromPrconfigSettings() throws BadDatabaseDefinitionException
	{
		mBuilderDbName = mBuilderName;
	}
}
