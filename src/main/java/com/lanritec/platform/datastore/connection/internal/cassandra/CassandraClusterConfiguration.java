/*
 * Read-only settings that CassandraBridge.connect turns into a driver Cluster and session; the two
 * Optional policies leave the driver defaults in place when empty.
 */
package com.lanritec.platform.datastore.connection.internal.cassandra;

import com.datastax.driver.core.PoolingOptions;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.SSLOptions;
import com.datastax.driver.core.SocketOptions;
import com.datastax.driver.core.policies.LoadBalancingPolicy;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Optional;

/**
 * The configuration of Cassandra DataSource used to provide Session
 */
public interface CassandraClusterConfiguration {
    /**
     * Contact points with explicit ports, passed to addContactPointsWithPorts.
     */
    List<InetSocketAddress> getHosts();

    String getKeyspace();

    String getUsername();

    String getPassword();

    SocketOptions getSocketOptions();

    QueryOptions getQueryOptions();

    PoolingOptions getPoolingOptions();

    Optional<LoadBalancingPolicy> getLoadBalancingPolicy();

    Optional<SSLOptions> getSSLOptions();

}
