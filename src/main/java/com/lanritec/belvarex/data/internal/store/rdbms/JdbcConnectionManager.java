package com.lanritec.belvarex.data.internal.store.rdbms;

import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.internal.store.DataSourceIdentity;
import com.lanritec.belvarex.data.internal.store.DataStoreConfiguration;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStoreType;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Collection;
import java.util.List;

/**
 * A connection manager that provides JDBC connections.
 */
public interface JdbcConnectionManager extends ConnectionManager
{
  /**
   * Returns a Database connection.
   * @param aDbName the name of the logical database
   * @param aThread the thread currently processing rules, or null if none.
   * @param aForUpdate if true, indicates that we're allocating the connection
   *   because we intend to update something.
   * @param aCheckOnly if true, indicates that we're checking for the presence
   *   of a database, rather than actively using it. Otherwise, false.
   * @return a connection object.
   * @exception DatabaseException if this database is not available.
   */
  DatabaseConnectionImpl getConnection( 
      String aDbName, IPRThread aThread, boolean aForUpdate, boolean aCheckOnly )
    throws DatabaseException;

  /**
   * Returns a Database connection.
   * @param aDbName the name of the logical database
   * @param aThread the thread currently processing rules, or null if none.
   * @param aForUpdate if true, indicates that we're allocating the connection
   *   because we intend to update something.
   * @param aCheckOnly if true, indicates that we're checking for the presence
   *   of a database, rather than actively using it. Otherwise, false.
   * @return a DataStoreConnection.
   * @exception DatabaseException if this database is not available.
   */
  DataStoreConnection getDataStoreConnection( 
      String aDbName, IPRThread aThread, boolean aForUpdate, boolean aCheckOnly )
    throws DatabaseException;
  
  /**
   * Returns a JDBC connection using a DataSource name.
   * @param aJNDIName the name of the DataSource in JNDI
   * @param aLogin an optional login (may be null)
   * @param aPassword the password (may be null if no login is provided)
   * @param aDbName a name to assign to the connection (will be returned by Database.getName()).
   * @return a connection object.
   * @exception DatabaseException if this database is not available.
   */
  DatabaseConnectionImpl getDataSourceNameConnection( 
    String aJNDIName, 
    String aLogin,
    String aPassword,
    String aDbName ) 
    throws DatabaseException;

  /**
   * Returns a Database connection using a JDBC URL.
   * @param aUrl     the URL to the database
   * @param aLogin   the login for the database
   * @param aPassword the password for the database
   * @param aDbName  the name to identify this connection
   * @param aThread  the thread that will use this connection.
   * @return a connection object.
   * @exception DatabaseException if this database is not available.
   */
  @Deprecated
  DatabaseConnectionImpl getJDBCUrlConnection( 
    String aUrl, 
    String aLogin,
    String aPassword,
    String aDbName, IPRThread aThread)
    throws DatabaseException;
 
  /**
   * Gets the base database name. Clients should not call this method.
   * @see com.lanritec.belvarex.data.external.access.ConnectionManager#getBaseDBName()
   */
  @Override
  String getBaseDBName();

  /**
   * Gets a collection of DatabaseImpl's that are used by this manager. Clients
   * should not call this method.
   * @return a collection of DatabaseImpl's (may be empty). 
   */
   Collection getDBDefs();

  /**
   * Determines whether two database names point to the same database.
   * @return true if they point to the same database; otherwise, false.
   */
  boolean areSameDatabase( String aName1, String aName2 );

  /**
   * Gets the DataStoreConfiguration for a particular database. In almost all cases
   * the database logical name will be passed in. For internal use only.
   * @param aDatabaseName the logic name of the database, or an internal type. 
   * @return a matching DataStoreConfiguration.
   * @exception BadDatabaseDefinitionException if the configuration cannot be determined.
   */
  DataStoreConfiguration getDataStoreConfig( String aDatabaseName ) throws BadDatabaseDefinitionException;
  
  /**
   * Gets the DataStoreType for a particular database, if known. In almost all cases
   * the database logical name will be passed in. For internal use only.
   * @param aDatabaseName the logic name of the database. 
   * @return a matching DataStoreType if known; otherwise, null.
   * @exception BadDatabaseDefinitionException if the configuration is not valid.
   */
  DataStoreType getDataStoreTypeForConfig( String aDatabaseName ) throws BadDatabaseDefinitionException;
  
  /**
   * Gets a list of DataStoreConfiguration objects that use the same database. Each database will
   * be represented by one configuration object, even if multiple logical databases
   * are associated with it.
   * @return a list of DataStoreConfiguration objects, or an empty list.
   */
  List <DataStoreConfiguration> getSharedDataStoreConfigs( DataSourceIdentity aIdentity );
  
  /**
   * Gets the number of connections reserved for an id.
   * @param aIdentity the database object.
   * @param aReservedId the reservation id.
   * @return the number of reserved connections.
   */
  int getReservedConnectionCountForId(DataSourceIdentity aIdentity, int aReservedId );
 
  /**
   * Returns a DataStore connection. For internal use only.
   * @param aDbName the name of the logical database
   * @param aThread the thread currently processing rules, or null if none.
   * @param aForUpdate if true, indicates that we're allocating the connection
   *   because we intend to update something.
   * @param aCheckOnly if true, indicates that we're checking for the presence
   *   of a database, rather than actively using it. Otherwise, false.
   * @param aCheckForSchemaConsistency if true, indicates that we'd like to validate
   *   the schema of the database. Otherwise, false.
   * @return a connection object.
   * @exception DatabaseException if this database is not available.
   */
  DataStoreConnection getDataStoreConnection( 
      String aDbName, IPRThread aThread, boolean aForUpdate, boolean aCheckOnly, boolean aCheckForSchemaConsistency )
    throws DatabaseException;
}
