/*
 * Keeps one process-wide registry mapping each DataSourceIdentity to what is needed to open JDBC
 * connections for it. registerDatabase resolves a DataSource by name, either through a local JNDI
 * context from the session environment or, when none is set, from the engine's configured
 * resources. It stores the entry under an identity of type RDBMS_VIA_DATA_SOURCE. getConnection
 * finds the entry by identity and uses the cached DataSource or resolves the name again on each
 * call. refreshDatabase repeats the registration from a stored entry, and every map access is
 * synchronized on the map itself.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DataSourceManager
{
	// -- CLASS DECLARATION.
	private static final String VERSION = ModuleVersion.register("$Id: DataSourceManager.java 207490 2016-08-09 18:24:04Z LeeExample $");
	private static final LogHelper oLog = new LogHelper(DataSourceManager.class);

	/**
	 * Created eagerly, and the private constructor allows no other instances, so all callers share
	 * one map.
	 */
	private static final DataSourceManager gInstance = new DataSourceManager();
	/**
	 * Keyed by DataSourceIdentity through its equals and cached hash code, with DataSourceEntry
	 * values; only touched while synchronized on this map.
	 */
	private final HashMap mDataSources = new HashMap();

	// -- CLASS IMPLEMENTATION
	private class DataSourceEntry
	{
		/**
		 * Entries are filled in full before being put in the map and are not changed afterward in
		 * this class, so their fields are read outside the lock. When this flag is false,
		 * mDataSourceHandle stays null and each connection resolves the name again.
		 */
		protected boolean mCacheDataSource;
		protected String mDataSourceName;
		protected DataSource mDataSourceHandle;
		protected String mUserName;
		protected String mPassword;
		protected Properties mJDBCProperties;

		protected DataSourceEntry(){}
	}

	private DataSourceManager(){}

	public static DataSourceManager getInstance()
	{
		return gInstance;
	}

	/**
	 * Both names are required. A missing configured resource raises ConfigurationException, and a
	 * failed JNDI lookup or a non-DataSource object raises BadDatabaseDefinitionException. aDBName
	 * appears only in messages. Registering an identity already present overwrites its entry.
	 */
	public boolean registerDatabase(String aDBName, String aDataSourceName, String aUserName, String aPassword, Properties aJDBCProperties, boolean aCacheDataSourceObjects)
		throws ConfigurationException
	{
		if(aDBName == null)
			throw new IllegalArgumentException("The database name may not be null");

		if(aDataSourceName == null)
			throw new IllegalArgumentException("The JNDI Name for the DataSource may not be null");

		Context ctxJNDI = null;
		// Retrieve the Datasource Handle
		Object oDSHandle = null;

		// Retrieve the JNDI Context
		ctxJNDI = (Context)PREngineProvider.getSession().getEtierEnvironment().getEnvironmentObject("com.lanritec.jndi_local_context");

		if(ctxJNDI == null)
		{
			// No local JNDI context; fall back to the configured resource settings
			oDSHandle = PREngineProvider.getExec().getSettings().getResource(aDataSourceName);

			if(oDSHandle == null)
			{
				ConfigurationException ex = new ConfigurationException("Unable to obtain data source \"" + aDataSourceName
						+ "\" for database \"" + aDBName + "\", as it is not configured");
				oLog.error("Could not obtain datasource.", ex);
				throw ex;
			}
		}
		else
		{
			// Look up the DataSource through the JNDI context
			try
			{
				oDSHandle = ctxJNDI.lookup(aDataSourceName);
			}
			catch(NamingException nEx)
			{
				oLog.error("Unable to obtain DataSource for " + aDBName + "; " + nEx.toString());
				throw new BadDatabaseDefinitionException("Unable to obtain DataSource object", nEx.toString());
			}
		}

		if(!(oDSHandle instanceof DataSource))
		{
			oLog.error("JNDI object for " + aDBName + " is not a DataSource, but a " + oDSHandle.getClass().getName());
			throw new BadDatabaseDefinitionException(aDBName, "Unable to register " + aDataSourceName + "; object is not a datasource, but instead, a "
					+ oDSHandle.getClass().getName());
		}

		// The key uses the user name exactly as passed, while the entry below stores a blank user
		// as null, so lookups must use the same user string given at registration.
		DataSourceIdentity dataSourceIdentity = new DataSourceIdentity(DataStoreType.RDBMS_VIA_DATA_SOURCE, aDataSourceName, null, aUserName, aJDBCProperties);
		DataSourceEntry baseEntry = new DataSourceEntry();

		baseEntry.mCacheDataSource = aCacheDataSourceObjects;
		baseEntry.mDataSourceHandle = (aCacheDataSourceObjects ? (DataSource)oDSHandle : null);
		baseEntry.mDataSourceName = aDataSourceName;
		// A null or whitespace-only user becomes null, which later selects the no-argument
		// getConnection().
		baseEntry.mUserName = (aUserName == null || aUserName.trim().equals("") ? null : aUserName);
		baseEntry.mPassword = aPassword;
		baseEntry.mJDBCProperties = aJDBCProperties;

		synchronized(mDataSources)
		{
			mDataSources.put(dataSourceIdentity, baseEntry);
		}

		return true;
	}
	
	/**
	 * Given the Datasource JNDI name, return the relevant Datasource
	 * 
	 * @param aJNDIName
	 *            JNDI Name identifying the appropriate DataSource
	 * @return the Datasource for the given name
	 * @throws DatabaseException
	 *             if invalid Datasource.
	 */
	public DataSource getDataSource(String aJNDIName) throws DatabaseException
	{
		// Resolves the name the same way registerDatabase does, but registers and caches nothing;
		// an undefined resource raises ConfigurationException.
		Context ctxJNDI = null;
		// Retrieve the Datasource Handle
		Object oDSHandle = null;

		// Retrieve the JNDI Context
		ctxJNDI = (Context)PREngineProvider.getSession().getEtierEnvironment().getEnvironmentObject("com.lanritec.jndi_local_context");

		if(ctxJNDI == null)
		{
			// No local JNDI context; fall back to the configured resource settings
			oDSHandle = PREngineProvider.getExec().getSettings().getResource(aJNDIName);

			if(oDSHandle == null)
			{
				oLog.error("Unable to obtain DataSource for " + aJNDIName);
				throw new ConfigurationException("Unable to obtain data source \"" + aJNDIName + "\", as it is undefined");
			}
		}
		else
		{
			// Look up the DataSource through the JNDI context
			try
			{
				oDSHandle = ctxJNDI.lookup(aJNDIName);
			}
			catch(NamingException nEx)
			{
				oLog.error("Unable to obtain DataSource for " + aJNDIName + "; " + nEx.toString());
				throw new BadDatabaseDefinitionException("Unable to obtain DataSource object", nEx.toString());
			}
		}

		if(!(oDSHandle instanceof DataSource))
		{
			oLog.error("JNDI object for " + aJNDIName + " is not a DataSource, but a " + oDSHandle.getClass().getName());
			throw new BadDatabaseDefinitionException(null, "Unable to register " + aJNDIName + "; object is not a datasource, but instead, a "
					+ oDSHandle.getClass().getName());
		}

		return (DataSource) oDSHandle;
	}

	/**
	 * Re-registers using the stored name, user, password, properties and caching flag, so the
	 * DataSource is resolved again. An unknown identity raises IllegalArgumentException, not
	 * DatabaseException.
	 */
	public boolean refreshDatabase(String aDBName, DataSourceIdentity aIdentity)
		throws DatabaseException
	{
		DataSourceEntry dsEntry = null;

		if(aIdentity == null)
			throw new IllegalArgumentException("The Data Source Identity may not be null");

		if(aDBName == null)
			throw new IllegalArgumentException("The Database name may not be null");

		synchronized(mDataSources)
		{
			dsEntry = (DataSourceEntry)mDataSources.get(aIdentity);
		}

		if(dsEntry == null)
		{
			throw new IllegalArgumentException("No DataSource definition available for database " + aDBName);
		}

		return registerDatabase(aDBName, dsEntry.mDataSourceName, dsEntry.mUserName, dsEntry.mPassword, dsEntry.mJDBCProperties, dsEntry.mCacheDataSource);
	}

	/**
	 * An identity with no entry raises DatabaseException quoting its JNDI name.
	 */
	public Connection getConnection(DataSourceIdentity aIdentity)
		throws SQLException, DatabaseException
	{
		DataSourceEntry dsEntry = null;
		Connection conn = null;

		if(aIdentity == null)
			throw new IllegalArgumentException("The Data Source Identity may not be null");

		//Retrieve the Datasource Information
		synchronized(mDataSources)
		{
			dsEntry = (DataSourceEntry)mDataSources.get(aIdentity);
		}

		if(dsEntry == null)
		{
			throw new DatabaseException("No DataSource definition available for \"" + aIdentity.getDataSourceJNDIName() + "\"");
		}

		//Return the connection
		if(dsEntry.mCacheDataSource)
		{
			// A null user, stored when registration got a blank one, uses the DataSource's default
			// credentials; otherwise the stored user and password are passed.
			if(dsEntry.mUserName == null)
			{
				conn = dsEntry.mDataSourceHandle.getConnection();
			}
			else
			{
				conn = dsEntry.mDataSourceHandle.getConnection(dsEntry.mUserName, dsEntry.mPassword);
			}
		}
		else
		{
			// The uncached path resolves the name through the string overload on every call, so
			// each connection uses whatever the JNDI context or resources hold at that moment.
			conn = getConnection(dsEntry.mDataSourceName, dsEntry.mUserName, dsEntry.mPassword);
		}

		return conn;
	}

	/**
	 * Lookup failures here surface as DatabaseException, while an object that is not a DataSource
	 * raises SQLException.
	 */
	public Connection getConnection(String aDataSourceName, String aUserName, String aPassword)
		throws SQLException, DatabaseException
	{
		if(aDataSourceName == null)
			throw new IllegalArgumentException("The JNDI Name of the DataSource may not be null");

		Context ctxJNDI = null;
		// Retrieve the Datasource Handle
		Object oDSHandle = null;

		// Retrieve the JNDI Context
		ctxJNDI = (Context)PREngineProvider.getSession().getEtierEnvironment().getEnvironmentObject("com.lanritec.jndi_local_context");

		if(ctxJNDI == null)
		{
			// No local JNDI context; fall back to the configured resource settings
			oDSHandle = PREngineProvider.getExec().getSettings().getResource(aDataSourceName);

			if(oDSHandle == null)
			{
				oLog.error("Unable to obtain DataSource object");
				throw new DatabaseException("Unable to obtain DataSource object");
			}
		}
		else
		{
			// Look up the DataSource through the JNDI context
			try
			{
				oDSHandle = ctxJNDI.lookup(aDataSourceName);
			}
			catch(NamingException nEx)
			{
				oLog.error("Unable to obtain DataSource object", nEx);
				throw new DatabaseException(nEx, "Unable to obtain DataSource object");
			}
		}

		if(!(oDSHandle instanceof DataSource))
		{
			throw new SQLException("Unable to register " + aDataSourceName + "; object is not a datasource, but instead, a " + oDSHandle.getClass().getName());
		}

		DataSource dsHandle = (DataSource)oDSHandle;
		Connection conn = null;

		// A blank user selects the no-argument call, the same rule registerDatabase applies when
		// it stores a blank user as null.
		if(aUserName == null || aUserName.trim().equals(""))
		{
			conn = dsHandle.getConnection();
		}
		else
		{
			try
			{
				// A DataSource that rejects per-user connections throws
				// UnsupportedOperationException, which is logged and rethrown as DatabaseException
				// with code 30.
				conn = dsHandle.getConnection(aUserName, aPassword);
			}
			catch( UnsupportedOperationException e )
			{
				oLog.error( dsHandle.getClass().getName() +" " +"does not support the method getConnection(username, password)." );
				oLog.error( "This is most likely because you are running on Tomcat and you need to configure your Datasource as a PerUserPoolDataSource or SharedPoolDataSource.");
				oLog.error( "See Bug-1417 for more information", e );
				throw new DatabaseException( 30, dsHandle.getClass().getName() +" " +"does not support the method getConnection(username, password).  See Bug-1417." );
			}
		}

		return conn;
	}
}
