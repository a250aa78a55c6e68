package com.lanritec.platform.environment.configuration.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import org.apache.tomcat.dbcp.dbcp2.BasicDataSourceFactory;
import com.zaxxer.hikari.HikariJNDIFactory;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.Reference;
import javax.sql.DataSource;

public class DataSourceFactory
{
	/**
	 * javax.sql.DataSource class name as a string
	 */
	private static final String SQL_DATA_SOURCE = "javax.sql.DataSource";

	/**
	 * Enumerated property named within the default configuration.
	 */
	private static final String DBCP = "dbcp";

	private final static String CONNECTION_PROVIDER = "connectionProvider";

	private static final String HIKARI = "hikari";

	private static final String IDLE_TIMEOUT = "idleTimeout";

	private static final String MINIMUM_IDLE = "minimumIdle";

	private static final String MAXIMUM_POOL_SIZE = "maximumPoolSize";

	private static final String JDBC_URL = "jdbcUrl";

	private static final String MIN_IDLE = "minIdle";

	private static final String MAX_IDLE = "maxIdle";

	private static final String URL = "url";

	private static final String PASSWORD = "password";

	private static final String USERNAME = "username";

	/**
	 * Enumerated property named within the default configuration.
	 */
	private static final String DRIVER_CLASS_NAME = "driverClassName";

	/**
	 * Create a data source with the given properties
	 * 
	 * @param name
	 *            - name of the data source
	 * @param properties
	 *            - the properties to create the source
	 * @return the created data source
	 * @throws DataSourceCreationException
	 *             when the data source cannot be created
	 */
	public DataSource createDataSource(String name, Properties properties) throws DataSourceCreationException
	{
		try
		{
			// Any provider other than "hikari", including a missing one, uses DBCP.
			String connectionProvider = properties.getProperty(CONNECTION_PROVIDER, DBCP);
			DataSource source;

			switch (connectionProvider)
			{
				case HIKARI:
				{
					// Hikari is built through its JNDI factory, which needs the engine's local
					// JNDI context; this requires an active engine session.
					Context ctxJndi = (Context) PREngineProvider.getSession().getEtierEnvironment().getEnvironmentObject(
							"com.lanritec.jndi_local_context");
					source = (DataSource) new HikariJNDIFactory().getObjectInstance(populateReferenceObject(properties, connectionProvider), null, ctxJndi, null);
					break;
				}
				default:
				{
					// DBCP reads the properties object unchanged, so property names must be in
					// DBCP form.
					source = BasicDataSourceFactory.createDataSource(properties);
				}
			}

			return source;
		}
		catch (Exception e)
		{
			// Every failure, including a missing session or bad class name, is rethrown as a
			// checked creation error carrying the name.
			throw new DataSourceCreationException(name, e);
		}
	}

	/**
	 * Constructs a Reference object which represents a DataSource Type object to match with HikariJNDI passed Reference type object.
	 * 
	 * @param aProperties
	 *            : input pool.properties provided as part of the data source factory properties
	 * @param aFactory
	 *            to be used
	 * @return the reference object for the connection pool
	 */
	private Reference populateReferenceObject(Properties aProperties, String aFactory)
	{
		// The reference is typed as javax.sql.DataSource so the Hikari factory accepts it.
		Reference referenceObj = new Reference(SQL_DATA_SOURCE);

		setBaseProperties(aProperties, referenceObj);

		setHikariSpecificProperties(aProperties, referenceObj);

		return referenceObj;
	}

	/**
	 * Set base properties used in all datasource creation
	 * 
	 * @param aProperties
	 *            Properties to be used
	 * @param aReferenceObj
	 *            Reference object to be set
	 */
	private void setBaseProperties(Properties aProperties, Reference aReferenceObj)
	{
		addDataSourcePropertyToRefAddr(aReferenceObj, DRIVER_CLASS_NAME, aProperties.getProperty(DRIVER_CLASS_NAME));
		addDataSourcePropertyToRefAddr(aReferenceObj, USERNAME, aProperties.getProperty(USERNAME));
		addDataSourcePropertyToRefAddr(aReferenceObj, PASSWORD, aProperties.getProperty(PASSWORD));
	}

	/**
	 * Add property to ref address object
	 * 
	 * @param referenceObj
	 *            ref object
	 * @param aPropertyName
	 *            property name
	 * @param aPropertyValue
	 *            property value
	 */
	private void addDataSourcePropertyToRefAddr(Reference referenceObj, String aPropertyName, String aPropertyValue)
	{
		// Absent properties are skipped rather than added as null, leaving Hikari's own defaults
		// in place.
		if (null != aPropertyValue)
		{
			referenceObj.add(new RefAddrPropertyData(aPropertyName, aPropertyValue));
		}
	}

	/**
	 * Set properties that are specific to the Hikari Datasource customization
	 * 
	 * @param aProperties
	 *            Properties to be used
	 * @param aReferenceObj
	 *            Reference object to be set
	 */
	private void setHikariSpecificProperties(Properties aProperties, Reference aReferenceObj)
	{
		// DBCP-style names are mapped to Hikari names: url to jdbcUrl, maxPoolSize to
		// maximumPoolSize, minIdle to minimumIdle.
		addDataSourcePropertyToRefAddr(aReferenceObj, JDBC_URL, aProperties.getProperty(URL));
		addDataSourcePropertyToRefAddr(aReferenceObj, MAXIMUM_POOL_SIZE, aProperties.getProperty("maxPoolSize"));
		addDataSourcePropertyToRefAddr(aReferenceObj, MINIMUM_IDLE, aProperties.getProperty(MIN_IDLE));
		// The maxIdle value is reused as idleTimeout, so its number is read by Hikari as a timeout
		// rather than a connection count.
		addDataSourcePropertyToRefAddr(aReferenceObj, IDLE_TIMEOUT, aProperties.getProperty(MAX_IDLE));
	}
}
