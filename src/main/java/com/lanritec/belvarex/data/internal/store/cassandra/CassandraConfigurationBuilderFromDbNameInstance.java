/*
 * Fills the builder from a database definition page. It requires a pyRWDatabase entry and
 * lower-cases it as both the database name and the configuration name. It then reads an optional
 * connect method and keyspace and chooses where credentials and identity come from: the engine
 * Settings when the connect method is PreferenceEntry, otherwise further entries on the page.
 * build skips the base class's identity step because both branches set the identity themselves.
 */
package com.lanritec.belvarex.data.internal.store.cassandra;

import com.lanritec.belvarex.data.internal.store.DataSourceIdentity;
import com.lanritec.belvarex.data.internal.store.DataStoreConfigurationUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;

public final class CassandraConfigurationBuilderFromDbNameInstance extends CassandraConfigurationBuilder
{
	private static final String	VERSION	= ModuleVersion.register( "$Id$" );


	public CassandraConfigurationBuilderFromDbNameInstance( ClipboardPage aDefPage )
	{
		mBuilderDefPage = aDefPage;
	}

	
	@Override
	public CassandraConfiguration build() throws BadDatabaseDefinitionException
	{
		buildFromDataAdminDbName();
		return new CassandraConfiguration( this );
	}
	
	private void buildFromDataAdminDbName() throws BadDatabaseDefinitionException
	{
		// A missing pyRWDatabase entry logs a warning and stops the build with
		// BadDatabaseDefinitionException; an empty name is not rejected here.
		ClipboardProperty bDbNameProperty = mBuilderDefPage.getIfPresent("pyRWDatabase");
		if (bDbNameProperty == null) {
			CassandraConfiguration.oLog.warn("Encountered a database definition with no database name!");
			throw new BadDatabaseDefinitionException(
					"",
					"The Database definition does not contain a database name",
					"Problem getting connection information for a database",
					20);
		}
		// For example, "SalesData" becomes "salesdata", which is then used for the name, the
		// password lookup and the preference keys.
		mBuilderDbName = bDbNameProperty.getStringValue().toLowerCase();
		mBuilderConnectMethodProperty = mBuilderDefPage.getIfPresent("pyConnectMethod");
		mBuilderConnectMethod = (mBuilderConnectMethodProperty==null)?null:mBuilderConnectMethodProperty.getStringValue();	
		mBuilderName = mBuilderDbName;
		// Read from the page in both branches, before the preference branch clears the page
		// reference.
		ClipboardProperty bNoSqlKeySpace = mBuilderDefPage.getIfPresent("pyKeySpace");
		if(bNoSqlKeySpace != null) 
		{
			mBuilderKeySpace = bNoSqlKeySpace.getStringValue();
		}
		else 
		{
			mBuilderKeySpace = null;
		}
		
		// Any other value, including a missing connect method, goes to the page-based branch.
		if ("PreferenceEntry".equals(mBuilderConnectMethod)) 
		{
			setValuesFromPreferences();
		}
		else 
		{	
			setValuesFromDBName(); 

		}	
	}	
	

	private void setValuesFromDBName() throws BadDatabaseDefinitionException
	{
		// This branch leaves the connection timeout at its default of 0 and the hosts field unset,
		// so the configuration's hosts stay null unless setHosts was called.
		mBuilderUserName = mBuilderDefPage.getString("pyDBUser");
		String newPassword = mBuilderDefPage.getString("pyDBPassword");
		mBuilderPassword = DataStoreConfigurationUtils.retrieveEncryptedPassword( mBuilderDbName, newPassword );
		setDatasourceIdentifiesForCassandraFromDBName();		
	}

	
	protected void setValuesFromPreferences() throws BadDatabaseDefinitionException 
	{
       // Runs before any value is read, so a database with no preference entries fails before the
       // settings lookups.
       verifyWeHaveSettingsForThisDatabase();
       setSettingsFromPreferences();
	}
	
	private void setSettingsFromPreferences() throws BadDatabaseDefinitionException
	{
		// From here on the configuration carries no definition page.
		mBuilderDefPage = null;
        mBuilderUserName = DataStoreConfigurationUtils.getUserNameFromPreferences( settings, mBuilderDbName );
		mBuilderPassword = DataStoreConfigurationUtils.retrieveEncryptedPassword( mBuilderDbName, DataStoreConfigurationUtils.getPasswordFromPreferences( settings, mBuilderDbName ) );
		mBuilderMaxConnectionTimeout = DataStoreConfigurationUtils.getMaxConnectionTimeoutFromPreferences( settings, mBuilderDbName );
		setDatasourceIdentifiesForCassandraFromPreferences();        
	}
	
	private void setDatasourceIdentifiesForCassandraFromPreferences() throws BadDatabaseDefinitionException
	{
		// Hosts, keyspace and user come from the preferences here, so the identity's keyspace can
		// differ from the one read off the page.
		mBuilderDataSourceIdentity = new DataSourceIdentity( mBuilderConnectionMechanism, DataStoreConfigurationUtils.getHostsFromPreferences( settings, mBuilderDbName ), DataStoreConfigurationUtils.getKeySpaceFromPreferences( settings, mBuilderDbName ), DataStoreConfigurationUtils.getUserNameFromPreferences( settings, mBuilderDbName ) );
	}
	
	private void verifyWeHaveSettingsForThisDatabase() throws BadDatabaseDefinitionException
	{
		StringBuilder databaseNode = StringBuilderFactory.acquire( 256 );
		databaseNode.append( "database/databases/" ).append( mBuilderDbName ).append( "/" );
		// For "salesdata" the prefix is "database/databases/salesdata/"; the build fails only when
		// no setting starts with it.
		if ( settings.getSettingsStartingWith( StringBuilderFactory.exchangeForString(databaseNode) ).size() == 0 ) 
		{
			CassandraConfiguration.oLog.warnForced( "Database " + mBuilderName
					+ " should be defined in the bootstrap preferences, but it is not there.");
			throw new BadDatabaseDefinitionException(mBuilderName,
					"Datastore is defined as being in the preferences, but it is not there.");
		}		
	}
	

	private void setDatasourceIdentifiesForCassandraFromDBName() throws BadDatabaseDefinitionException 
	{
		// The identity takes the page's pyHostInformation property, not the hosts field, together
		// with its keyspace and user entries.
		mBuilderDataSourceIdentity = new DataSourceIdentity( mBuilderConnectionMechanism, mBuilderDefPage.getProperty( "pyHostInformation" ), mBuilderDefPage.getString( "pyKeySpace" ), mBuilderDefPage.getString( "pyDBUser" ) );
	}
	
}
