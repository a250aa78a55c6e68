/*
 * Routes data-store connection requests to a Couchbase or a Cassandra manager and takes
 * connections back to the manager that issued them. The constructor builds both managers over one
 * ConnectionDetails, which also maps each database name to its data-store type and configuration.
 * A request goes from the name to its configured type and then to a manager. A returned connection
 * goes to a manager chosen by its runtime class. Other store types, JDBC included, are not served.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.data.internal.access.AlertDatabaseSettings;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraConnection;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraConnectionManager;
import com.lanritec.belvarex.data.internal.store.couchbase.CouchbaseConnection;
import com.lanritec.belvarex.data.internal.store.couchbase.CouchbaseConnectionManager;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.List;

public final class ClassicConnectionBroker implements ConnectionBroker
{
  private final static String VERSION = ModuleVersion.register("$Id:$");

  private final static LogHelper oLog = new LogHelper(ClassicConnectionBroker.class);

  /**
   * Both managers receive this same instance at construction, and the broker's own type and
   * configuration lookups read it too.
   */
  private ConnectionDetails mConnectionDetails = new ConnectionDetails();
  /**
   * Each broker instance owns its managers. Each manager is bound to that broker's
   * ConnectionDetails.
   */
  private DatastoreConnectionManager mCouchbaseConnectionManager;
  private DatastoreConnectionManager mCassandraConnectionManager;
  private final AlertDatabaseSettings settings;

  public ClassicConnectionBroker(AlertDatabaseSettings settings) throws DatabaseException
  {
    this.settings = settings;
    // The managers must exist before any request, because the dispatch methods read these fields
    // without null checks.
    this.initializeAllConnectionManagers();
  }

  @Override
  public DataStoreConfiguration getDataStoreConfiguration(String aDbName) throws BadDatabaseDefinitionException
  {
    return mConnectionDetails.getDataStoreConfig(aDbName);
  }

  private void initializeAllConnectionManagers()
  {
    mCouchbaseConnectionManager = new CouchbaseConnectionManager(mConnectionDetails);
    mCassandraConnectionManager = new CassandraConnectionManager(mConnectionDetails);
  }

  public DatastoreConnectionManager getConnectionManager(DataStoreType aType) throws DatabaseException
  {
    DatastoreConnectionManager datastoreConnectionManager;
    // E.g. a name configured as COUCHBASE_VIA_URL gets the Couchbase manager; a type without a
    // case fails with a checked DatabaseException.
    switch (aType)
    {
    case COUCHBASE_VIA_URL:
      datastoreConnectionManager = mCouchbaseConnectionManager;
      break;

    case CASSANDRA_VIA_URL:
      datastoreConnectionManager = mCassandraConnectionManager;
      break;

    default:
      throw new DatabaseException("Unsupported DataStore Type");
    }
    return datastoreConnectionManager;
  }

  private DatastoreConnectionManager getConnectionManagerFromConnection(DataStoreConnection aConnection)
  {
    // The manager is chosen by the connection's runtime class, so only connections from these two
    // managers can be returned; any other throws the unchecked PRRuntimeException.
    if (aConnection instanceof CouchbaseConnection)
    {
      return mCouchbaseConnectionManager;
    }
    else if (aConnection instanceof CassandraConnection)
    {
      return mCassandraConnectionManager;
    }
    else
    {
      throw new PRRuntimeException("Unknown Datastore Type for returned connection");
    }
  }

  @Override
  public DataStoreConnection getDataStoreConnection(String aDbName, IPRThread aThread, boolean aPerformingCritical) throws DatabaseException
  {
    // Asks for a connection that is neither admin nor read-only.
    return getDataStoreConnection(aDbName, aThread, aPerformingCritical, false, false);
  }

  @Override
  public DataStoreConnection getDataStoreConnection(String aDbName, IPRThread aThread, boolean aPerformingCritical, boolean aAdmin, boolean aReadOnly) throws DatabaseException
  {
    // The type configured for aDbName picks the manager, which does the actual acquisition with
    // every flag passed through.
    return (getConnectionManager(mConnectionDetails.getDataStoreTypeForConfig(aDbName)).getDataStoreConnection(aDbName, aThread, aPerformingCritical, aAdmin, aReadOnly));
  }

  @Override
  public void returnConnection(DataStoreConnection aConnection)
  {
    this.getConnectionManagerFromConnection(aConnection).returnConnection(aConnection);
  }

  @Override
  public JdbcConnectionManager getJdbcConnectionManager()
  {
    // This broker always throws here and supplies no JDBC manager.
    throw new UnsupportedOperationException();
  }

  /**
   * Gets the connection information; this broker reports none.
   *
   * @return an empty list.
   */

  @Override
  public List<Object> getConnectionInformation()
  {
    List<Object> allList = new ArrayList<>();
    return allList;
  }

  @Override
  public List<Object> getConfigurationInformation()
  {
    List<Object> dsConfigList = new ArrayList<>();
    // The entries are copied into a fresh list that belongs to the caller.
    dsConfigList.addAll(this.mConnectionDetails.getConfigMap().getConfigurationInformationListForDSIdentity());
    return dsConfigList;
  }

  /**
   * Get ConnectionDetails object.
   *
   * @return ConnectionDetails object
   */
  public ConnectionDetails getConnectionDetails()
  {
    return mConnectionDetails;
  }

}
