/*
 * Carries the raw settings of one Cassandra database as fields, filled through their @Property and
 * @Config annotations rather than by setters. CassandraConfigurationImpl reads them through the
 * package-private getters and turns them into an identity and a DriverConfig. The getters apply
 * only small defaults: empty hosts text, and SSL off unless the text is true.
 */
package com.lanritec.platform.datastore.connection.internal.config.cassandra;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.config.DataSourceConfigurationDescriptor;
import com.lanritec.platform.pegaclass.Property;
import com.lanritec.platform.pegaconfig.Config;
import com.lanritec.platform.pegaconfig.Root;

/**
 * The settings of a Cassandra database, read from its Data-Admin-DB-Name instance and from the
 * "database/databases/{name}/..." configuration entries. The hosts are "host[:port]" entries
 * separated by commas; a host without port uses 9042.
 */
@com.lanritec.platform.pegaclass.Class(name = "Data-Admin-DB-Name")
@Root(root = "database/databases")
public class CassandraConfigurationDescriptor implements DataSourceConfigurationDescriptor {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Property(name = "pyRWDatabase")
  private String database;

  @Property(name = "pyConnectMethod")
  private String connectMethod;

  @Config(name = "{database}/hosts")
  private String hosts;

  @Property(name = "pyKeySpace")
  @Config(name = "{database}/keySpace")
  private String keySpace;

  @Property(name = "pyDBUser")
  @Config(name = "{database}/userName")
  private String userName;

  @Property(name = "pyDBPassword")
  @Config(name = "{database}/password")
  private String password;

  /**
   * Stays 0 when not set, which DriverConfig and the cluster configuration treat as the driver's
   * default; the same holds for the read timeout and the fetch size.
   */
  @Config(name = "{database}/connectTimeout")
  private int connectTimeout;

  @Config(name = "{database}/readTimeout")
  private int readTimeout;

  @Config(name = "{database}/consistencyLevel")
  private String consistencyLevel;

  @Config(name = "{database}/fetchSize")
  private int fetchSize;

  @Config(name = "{database}/localDatacenter")
  private String localDatacenter;

  /**
   * Kept as text and turned into a boolean only in useSSL().
   */
  @Config(name = "{database}/useSSL")
  private String useSSL;

  /**
   * No-argument constructor: every field starts null or 0 until it is filled.
   */
  public CassandraConfigurationDescriptor() {
  }

  @Override
  public String getDatabase() {
    return database;
  }

  String getHosts() {
    // Null becomes empty so that parseHosts can split it, and an empty text yields no hosts at
    // all.
    return hosts == null ? "" : hosts;
  }

  String getKeySpace() {
    return keySpace;
  }

  String getUserName() {
    return userName;
  }

  String getPassword() {
    return password;
  }

  int getConnectTimeout() {
    return connectTimeout;
  }

  int getReadTimeout() {
    return readTimeout;
  }

  String getConsistencyLevel() {
    return consistencyLevel;
  }

  int getFetchSize() {
    return fetchSize;
  }

  String getLocalDatacenter() {
    return localDatacenter;
  }

  boolean useSSL() {
    // Boolean.parseBoolean gives true only for "true" in any case; null, "yes" or "1" give false.
    return Boolean.parseBoolean(useSSL);
  }
}
