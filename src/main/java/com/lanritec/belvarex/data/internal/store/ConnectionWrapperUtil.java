package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.connection.jdbc.JdbcDataStoreConnection;

/**
 * Utility class to wrap a Connection
 * into a DatabaseConnectionImpl
 * 
 *
 */
public class ConnectionWrapperUtil
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  /**
   * Helper method to wrap the generic connection into an old style
   * connection.
   * @param connection
   * @param dbName
   * @param config
   * @param thread
   * @return DataStoreConnection
   */
  public DataStoreConnection wrapConnection(Connection connection, String dbName, DataStoreConfiguration config, IPRThread thread)
  {
    DatabaseConnectionImpl dci = new DatabaseConnectionImpl(connection, dbName);
    // The cast assumes a JDBC connection; any other Connection type fails here with
    // ClassCastException.
    dci.bindState(dbName, ((JdbcDataStoreConnection)connection).rawConnection(), config.getDataSourceIdentity().getUserName(), config.getDataSourceIdentity(), thread, false, false);
    return dci;
  }
}
