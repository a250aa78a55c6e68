/*
 * Routes connection requests between two brokers: the component broker takes any logical name it
 * reports knowing, and the classic broker takes the rest. A returned connection goes to a broker
 * chosen from the connection itself. For DatabaseConnectionImpl that choice depends on whether it
 * holds a component connection, and for Couchbase and all other connections on the broker type in
 * the database settings. Configuration lookups route by name like connection requests, and the
 * information lists merge the output of both brokers.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.data.internal.access.DatabaseSettings;
import com.lanritec.belvarex.data.internal.store.couchbase.CouchbaseConnection;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

/**
 * Receives requests to obtain connections
 * @see ConnectionBroker
 */

public final class ConnectionBrokerRouter implements ConnectionBroker 
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(ConnectionBrokerRouter.class);
  
  /**
   * Supplies the per-store broker choice used when returning connections that are not
   * DatabaseConnectionImpl.
   */
  private final DatabaseSettings settings;
  private final ConnectionBrokerAdapter componentBroker;
  private final ClassicConnectionBroker classicConnectionBroker;

  public ConnectionBrokerRouter(ConnectionBrokerAdapter componentBroker, ClassicConnectionBroker classicBroker, DatabaseSettings settings) 
  {
    this.componentBroker = componentBroker;
    this.classicConnectionBroker = classicBroker;
    this.settings = settings;
  }
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.data.internal.store.ConnectionBroker#getDataStoreConnection(java.lang.String, com.lanritec.belvarex.session.external.mgmt.IPRThread, boolean)
   */
  @Override
  public DataStoreConnection getDataStoreConnection(String aLogicalName, IPRThread aThread, boolean aPerformingCriticalPurpose)
      throws DatabaseException {
    // Defaults admin and read-only to false before routing.
    return getDataStoreConnection(aLogicalName, aThread, aPerformingCriticalPurpose, false, false);
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.data.internal.store.ConnectionBroker#getDataStoreConnection(java.lang.String, com.lanritec.belvarex.session.external.mgmt.IPRThread, boolean, boolean, boolean)
   */
  @Override
  public DataStoreConnection getDataStoreConnection(String aLogicalName, IPRThread aThread, boolean aPerformingCriticalPurpose, boolean aAdmin, boolean aReadOnly)
          throws DatabaseException {
    // A name the component broker knows always goes there; anything else, including a name neither
    // broker knows, goes to the classic broker.
    if (componentBroker.knowsDbName(aLogicalName))
    {
      return componentBroker.getDataStoreConnection(aLogicalName, aThread, aPerformingCriticalPurpose, aAdmin, aReadOnly);
    }
    else
    {
      return classicConnectionBroker.getDataStoreConnection(aLogicalName, aThread, aPerformingCriticalPurpose, aAdmin, aReadOnly);
    }
	}
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.data.internal.store.ConnectionBroker#returnConnection(DataStoreConnection)
   */
  @Override
  public void returnConnection(DataStoreConnection aConnection) 
  {
    // Unlike the get methods, routing here looks at the connection object rather than a logical
    // name: wrapped relational connections by whether they hold a component connection, others by
    // the settings.
    if (aConnection instanceof DatabaseConnectionImpl )
    {
      if(((DatabaseConnectionImpl)aConnection).connectionFromComponent() == null)
      {
        classicConnectionBroker.returnConnection(aConnection);
      }
      else
      {
        componentBroker.returnConnection(aConnection);
      }
    }
    else if (aConnection instanceof CouchbaseConnection)
    {
      if (settings.connectionBrokerCouchbase == ConnectionBrokerType.Classic)
      {
        classicConnectionBroker.returnConnection(aConnection);
      }
      else
      {
        componentBroker.returnConnection(aConnection);
      }
    }
    else 
    {
      // Every connection that is neither DatabaseConnectionImpl nor CouchbaseConnection is routed
      // by the Cassandra setting, whatever its actual type.
      if (settings.connectionBrokerCassandra == ConnectionBrokerType.Classic)
      {
        classicConnectionBroker.returnConnection(aConnection);
      }
      else
      {
        componentBroker.returnConnection(aConnection);
      }
    }
  }
	
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.data.internal.store.ConnectionBroker#getDataStoreConfiguration(java.lang.String)
   */
  @Override
  public DataStoreConfiguration getDataStoreConfiguration(String aDBName) throws BadDatabaseDefinitionException 
  {
    // A null component broker sends every lookup to the classic broker here.
    if (componentBroker != null && componentBroker.knowsDbName(aDBName))
    {
      return componentBroker.getDataStoreConfiguration(aDBName);
    }
    else
    {
      return classicConnectionBroker.getDataStoreConfiguration(aDBName);
    }
  }

  @Override
  public JdbcConnectionManager getJdbcConnectionManager() 
  {
    // Always answered by the component broker, never by the classic one.
    return componentBroker.getJdbcConnectionManager();
  }
	
  /*
   *  Support for old style connection pools.
   */
  public DatastoreConnectionManager getConnectionManager(DataStoreType aType) throws DatabaseException
  {
    // Only the classic broker is asked for per-type connection managers.
    return classicConnectionBroker.getConnectionManager(aType);
  }

  @Override
  public List<Object> getConnectionInformation()
  {
    // addAll runs on the list the classic broker returned, so the result holds classic entries
    // first and then component entries, with no de-duplication.
    List<Object> consolidatedListOfObjects = classicConnectionBroker.getConnectionInformation();
    consolidatedListOfObjects.addAll(componentBroker.getConnectionInformation());
    return consolidatedListOfObjects;
  }

  @Override
  public List<Object> getConfigurationInformation()
  {
    // Merged the same way as getConnectionInformation.
    List<Object> consolidatedListOfObjects = classicConnectionBroker.getConfigurationInformation();
    consolidatedListOfObjects.addAll(componentBroker.getConfigurationInformation());
    return consolidatedListOfObjects;
  }

  public ConnectionBrokerAdapter getConnectionBrokerAdapter() {
    return componentBroker;
  }

}
