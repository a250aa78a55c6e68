/*
 * Builds a Cassandra configuration once from a descriptor. The user, keyspace and parsed host list
 * become the identity, and the password is kept apart. The timeout, consistency, fetch size, data
 * center and SSL values become a DriverConfig. Later changes to the descriptor are not seen. The
 * remaining getters return fixed values for Cassandra.
 */
package com.lanritec.platform.datastore.connection.internal.config.cassandra;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.config.cassandra.CassandraConfiguration;
import com.lanritec.platform.datastore.connection.config.cassandra.CassandraDataSourceIdentity;
import com.lanritec.platform.datastore.connection.config.cassandra.DriverConfig;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A Cassandra data source built from its descriptor.
 */
public class CassandraConfigurationImpl implements CassandraConfiguration {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  static final int CASSANDRA_DEFAULT_PORT = 9042;

  private final CassandraDataSourceIdentity identity;
  private final String password;
  private final DriverConfig driverConfig;

  /**
   * Parses the hosts here, so a bad port fails construction rather than a later connection.
   */
  CassandraConfigurationImpl(CassandraConfigurationDescriptor descriptor) {
    this.identity = new CassandraDataSourceIdentityImpl(descriptor.getUserName(), descriptor.getKeySpace(),
        parseHosts(descriptor.getHosts()));
    this.password = descriptor.getPassword();
    this.driverConfig = new DriverConfig(descriptor.getConnectTimeout(), descriptor.getReadTimeout(),
        descriptor.getConsistencyLevel(), descriptor.getFetchSize(), descriptor.getLocalDatacenter(),
        descriptor.useSSL());
  }

  /**
   * "a:9043,b" gives a:9043 and b:9042; blank entries are skipped.
   */
  static List<InetSocketAddress> parseHosts(String hosts) {
    List<InetSocketAddress> addresses = new ArrayList<>();
    for (String host : hosts.split(",")) {
      String entry = host.trim();
      if (entry.isEmpty()) {
        continue;
      }
      // The last colon splits host from port. The port text is trimmed and must parse as an int,
      // or a NumberFormatException ends the whole parse.
      int colon = entry.lastIndexOf(':');
      if (colon > 0) {
        // InetSocketAddress rejects ports outside 0 to 65535 and tries to resolve the host name
        // when it is created.
        addresses.add(new InetSocketAddress(entry.substring(0, colon), Integer.parseInt(entry.substring(colon + 1).trim())));
      } else {
        addresses.add(new InetSocketAddress(entry, CASSANDRA_DEFAULT_PORT));
      }
    }
    return addresses;
  }

  @Override
  public CassandraDataSourceIdentity identity() {
    return identity;
  }

  @Override
  public String getPassword() {
    return password;
  }

  @Override
  public DriverConfig getDriverConfig() {
    return driverConfig;
  }

  /**
   * CQL names are not quoted.
   */
  @Override
  public boolean useQuotedColumnNames() {
    return false;
  }

  /**
   * Always the empty string, as is prefix().
   */
  @Override
  public String exceptionsToIgnore() {
    return "";
  }

  @Override
  public String prefix() {
    return "";
  }

  /**
   * Null means no custom info data page is configured.
   */
  @Override
  public String customInfoDataPage() {
    return null;
  }

  @Override
  public boolean skipUnmappedColumns() {
    return false;
  }
}
