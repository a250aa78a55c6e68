package com.lanritec.platform.datastore.connection.jdbc;

import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;

/**
 * Identifies the implementation as a JDBC connection.
 * <p>Instances of this type are expected to be JDBC connections that can provide the raw
 * {@link java.sql.Connection}.</p>
 */
@Deprecated
public interface JdbcDataStoreConnection extends Connection {
  String VERSION = "$Id:$";

  /**
   * Retrieve the underlying {@link java.sql.Connection} referenced by this datastore connection.
   *
   * @return The {@link java.sql.Connection} wrapped by this implementation object.
   */
  java.sql.Connection rawConnection();

  /**
   * Retrieve the identity of the data source that created the connection.
   *
   * @return The {@link DataSourceIdentity} for the connection.
   */
  DataSourceIdentity getDataSourceIdentity();

  /**
   * Get the identity of this JDBC connection.
   *
   * @return The underlying connection id.
   */
  long getConnectionId();
}
