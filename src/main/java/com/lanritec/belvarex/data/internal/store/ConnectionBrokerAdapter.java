/*
 * Adapts the broker interface onto one JdbcConnectionManagerImpl and passes every call straight
 * through. It keeps no state of its own besides that manager. Connections obtained here are leased
 * by the manager, so each must come back through returnConnection, where any open transaction is
 * rolled back and the pooled connection is released.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

/**
 * The component connection broker: it serves the relational databases, through the engine's JDBC
 * connection manager. ConnectionBrokerRouter sends it every database it knows; the others (the
 * Couchbase and Cassandra stores) go to the classic broker.
 */
public final class ConnectionBrokerAdapter implements ConnectionBroker
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final JdbcConnectionManagerImpl mConnectionManager;

  public ConnectionBrokerAdapter(JdbcConnectionManagerImpl aConnectionManager)
  {
    mConnectionManager = aConnectionManager;
  }

  /** Whether the database is a relational database that the connection manager defines. */
  public boolean knowsDbName(String aDBName)
  {
    return mConnectionManager.knowsDbName(aDBName);
  }

  @Override
  public DataStoreConnection getDataStoreConnection(String aLogicalName, IPRThread aThread, boolean aPerformingCriticalPurpose) throws DatabaseException
  {
    // The short form asks for neither the administrative nor the read-only user, so the connection
    // uses the user and data source of the database definition itself.
    return getDataStoreConnection(aLogicalName, aThread, aPerformingCriticalPurpose, false, false);
  }

  @Override
  public DataStoreConnection getDataStoreConnection(String aLogicalName, IPRThread aThread, boolean aPerformingCriticalPurpose, boolean aAdmin, boolean aReadOnly)
    throws DatabaseException
  {
    // When both flags are set, admin takes precedence over read-only. Each falls back to the
    // definition's own user when the definition names no matching one, as connect decides.
    return mConnectionManager.connect(aLogicalName, aThread, aAdmin, aReadOnly);
  }

  @Override
  public void returnConnection(DataStoreConnection aConnection)
  {
    // The connection must be one the manager leased. Anything else makes the manager throw
    // IllegalArgumentException, and a second return of the same connection does nothing.
    mConnectionManager.returnConnection(aConnection);
  }

  @Override
  public DataStoreConfiguration getDataStoreConfiguration(String aDBName) throws BadDatabaseDefinitionException
  {
    return mConnectionManager.getDataStoreConfig(aDBName);
  }

  @Override
  public JdbcConnectionManager getJdbcConnectionManager()
  {
    // Returns the same manager the adapter wraps, so callers work on one shared set of
    // definitions, pools and leases.
    return mConnectionManager;
  }

  @Override
  public List<Object> getConnectionInformation()
  {
    return mConnectionManager.getConnectionInformation();
  }

  @Override
  public List<Object> getConfigurationInformation()
  {
    return mConnectionManager.getConfigurationInformation();
  }
}
