package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.data.external.access.EngineConnectionBroker;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * The ConnectionBroker is responsible for managing access to database objects.
 * It's services included performing certain database requests, exposing database 
 * configuration information, establishing database connections for transactional
 * logic in the system, and performing batch jobs.
 */

public interface ConnectionBroker
extends EngineConnectionBroker
{

  // providing client access to the jdbc connection manager
  public JdbcConnectionManager getJdbcConnectionManager();
  
	/**
	 * Gets a connection to either an RDBMS data schema or a Docbroker database 
	 * connection schema, based on the configuration of the system.
	 * <p><b>Note:</b> The requesting thread is responsible for calling {@link #returnConnection(DataStoreConnection)}
	 * when the thread is done with the connection.
	 * @param aLogicalName name of the database object that holds the connection configuration
	 * @param aThread the thread for rundata updates, error reporting, and other database functions that take an aThread param
	 * @param aPerformingCriticalPurpose this parameter controls whether connection pool size restrictions are exceeded.
	 * @return an rdbms or component connection to the requested object
	 * @throws DatabaseException
	 */
	public DataStoreConnection getDataStoreConnection(String aLogicalName, IPRThread aThread, boolean aPerformingCriticalPurpose)
				throws DatabaseException;

	/**
	 * Gets a connection to either an RDBMS data schema or a Docbroker database 
	 * connection schema, based on the configuration of the system.
	 * <p><b>Note:</b> The requesting thread is responsible for calling {@link #returnConnection(DataStoreConnection)}
	 * when the thread is done with the connection.
	 * @param aLogicalName name of the database object that holds the connection configuration
	 * @param aThread the thread for rundata updates, error reporting, and other database functions that take an aThread param
	 * @param aPerformingCriticalPurpose this parameter controls whether connection pool size restrictions are exceeded.
	 * @param aAdmin This parameter indicates whether the connection will be used for administrative purposes. This parameters is relevant if the connection is a component connection.
	 * @param aReadOnly whether the connection is requested for read-only use
	 * @return an rdbms or component connection to the requested object
	 * @throws DatabaseException
	 */
	public DataStoreConnection getDataStoreConnection(String aLogicalName, IPRThread aThread, boolean aPerformingCriticalPurpose, boolean aAdmin, boolean aReadOnly)
				throws DatabaseException;
  
	/**
   * Returns a connection to the ConnectionBroker. All callers that were obtained from either {@link #getDataStoreConnection(String, IPRThread, boolean)} or {@link #getDataStoreConnection(String, IPRThread, boolean, boolean, boolean)}
   * must return the connection when they are finished with it.
   * @param aConnection an EngineConnection obtained from getDataStoreConnection.
   */
	public void returnConnection(DataStoreConnection aConnection);
	
	/**
	 * Returns the configuration information about the database identified by aDBName
	 * @param aDBName the name of database
	 * @return the configuration information
	 * @throws BadDatabaseDefinitionException
	 */
	public DataStoreConfiguration getDataStoreConfiguration(String aDBName) throws BadDatabaseDefinitionException;
}
