package com.lanritec.platform.datastore.connection.config.cassandra;

import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;

/**
 * Configuration of a Cassandra data source: its identity (hosts, keyspace, user), the stored
 * password (plain or encrypted) and the driver settings.
 */
public interface CassandraConfiguration extends DataSourceConfiguration {
  String VERSION = "$Id:$";

  @Override
  CassandraDataSourceIdentity identity();

  /**
   * The password as configured: plain text or encrypted with the crypto prefix.
   */
  String getPassword();

  DriverConfig getDriverConfig();
}
