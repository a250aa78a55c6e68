/*
 * Opens a Cassandra session with the DataStax driver. connect builds a Cluster from the
 * configuration's contact points with ports, credentials, socket, query and pooling options. It
 * adds a load-balancing policy and SSL options only when the configuration supplies them;
 * otherwise the driver defaults apply. It then connects to the configured keyspace. Each call
 * builds a new Cluster, which the caller later reaches through the session's getCluster to close
 * it.
 */
package com.lanritec.platform.datastore.connection.internal.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Bridges Cassandra java driver and internal API
 */
public class CassandraBridge {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public Session connect(CassandraClusterConfiguration connectionConfig) {
        Cluster.Builder builder = Cluster.builder()
                .addContactPointsWithPorts(connectionConfig.getHosts())
                .withCredentials(connectionConfig.getUsername(), connectionConfig.getPassword())
                .withSocketOptions(connectionConfig.getSocketOptions())
                .withQueryOptions(connectionConfig.getQueryOptions())
                .withPoolingOptions(connectionConfig.getPoolingOptions());

        connectionConfig.getLoadBalancingPolicy()
                .ifPresent(loadBalancingPolicy -> builder.withLoadBalancingPolicy(loadBalancingPolicy));
        connectionConfig.getSSLOptions()
                .ifPresent(sslOptions -> builder.withSSL(sslOptions));

        return builder.build().connect(connectionConfig.getKeyspace());
    }
}
