/*
 * Builds a Cassandra driver Cluster from two sources: contact points come from the data source
 * identity's NoSQL host string, and credentials come from the configuration. Hosts and password
 * are parsed on first use and kept in fields, so later calls reuse them. Host entries are
 * comma-separated as "address" or "address:port". A password starting with "{pr}" is decrypted
 * through the engine's crypto service.
 */
package com.lanritec.belvarex.data.internal.store.cassandra;

import com.datastax.driver.core.Cluster;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.store.DataSourceIdentity;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * This class could be used to get a connection to the cassandra cluster
 */
public class CassandraClusterConnector {

  /**
   * Port used when an entry has no colon, so "db1" becomes db1 on port 9042.
   */
  private static final String CASSANDRA_DEFAULT_PORT = "9042";

  private final CassandraConfiguration dbConfig;

  private final DataSourceIdentity dataSourceIdentity;

  private List<InetSocketAddress> hosts;

  private String password;

  public CassandraClusterConnector(CassandraConfiguration dbConfig, DataSourceIdentity dataSourceIdentity) {
    this.dbConfig = dbConfig;
    this.dataSourceIdentity = dataSourceIdentity;
  }

  /**
   * method to create a cluster and get its connection
   *
   * @return a valid Cluster object
   */
  public Cluster connectToCluster() {

    // Each call builds a new Cluster, but the hosts and password are parsed only on the first
    // call.
    return Cluster.builder().addContactPointsWithPorts(getHosts()).withCredentials(dbConfig.getUserName(), getPassword()).build();
  }

  private String getPassword() {
    if (password == null) {
      password = parsePassword();
    }
    return password;
  }

  private List<InetSocketAddress> getHosts() {
    if (hosts == null) {
      hosts = parseHosts();
    }
    return hosts;
  }

  /**
   * If there are multiple hosts in the host list, then split them into separate addresses
   *
   * @return List of hosts in the cluster
   */
  private List<InetSocketAddress> parseHosts() {
    List<InetSocketAddress> hostsList = new ArrayList<>();

    String hostsFromPreferences = dataSourceIdentity.getNoSQLHosts();

    // Without a comma the whole string is one entry, for example "db1:7000" gives address db1 and
    // port 7000.
    if (hostsFromPreferences.contains(",")) {
      parseHostList(hostsList, hostsFromPreferences);
    } else {
      String address;
      String port;
      if(hostsFromPreferences.contains(":")) {
        address = hostsFromPreferences.split(":")[0];
        port = hostsFromPreferences.split(":")[1];
      } else {
        address = hostsFromPreferences;
        port = CASSANDRA_DEFAULT_PORT;
      }
      hostsList.add(new InetSocketAddress(address, Integer.parseInt(port)));
    }
    return hostsList;
  }

  private void parseHostList(List<InetSocketAddress> hosts, String hostsFromPreferences) {
    String[] hostsArray = hostsFromPreferences.split(",");
    for (String host : hostsArray) {
      String address;
      String port;
      if(host.contains(":")) {
        address = host.split(":")[0];
        port = host.split(":")[1];
      } else {
        address = host;
        port = CASSANDRA_DEFAULT_PORT;
      }
      if (address != null) {
        // we check validity of address here because we want to protect against multiple ','
        host = host.trim();
        // Skips blank entries left by repeated commas: in "a,,b" the middle entry is empty. Spaces
        // around the address and port are trimmed, so " db2 : 9043" is accepted.
        if (!host.isEmpty()) {
          hosts.add(new InetSocketAddress(address.trim(), Integer.parseInt(port.trim())));
        }
      }
    }
  }

  private String parsePassword() {
    String passwordToParse = dbConfig.getPassword();

    if (passwordToParse != null) {
      String trimmedPassword = passwordToParse.trim();

      // Values without the prefix are returned exactly as configured, untrimmed.
      if (trimmedPassword.startsWith("{pr}")) {
        // decode this password!

        IPRCrypto crypto = PREngineProvider.getExec().getCrypto();

        // With no crypto service the connection fails here instead of sending the encoded text as
        // the password.
        if (crypto == null) {
          throw new PRRuntimeException("No encryption method could be found to decrypt password");
        }

        // The trimmed value, prefix included, is passed with a leading tab.
        passwordToParse = crypto.decrypt("\t" + trimmedPassword);
      }
    }
    return passwordToParse;
  }

}
