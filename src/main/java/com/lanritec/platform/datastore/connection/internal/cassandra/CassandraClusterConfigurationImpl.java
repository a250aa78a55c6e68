/*
 * Turns a Cassandra identity, a password and a DriverConfig into the driver objects that a cluster
 * is built with. The host, keyspace and user getters read through to the identity. Each options
 * getter builds a new driver object on every call from the current DriverConfig values. It sets
 * only the values that are configured, so the rest keep the driver's defaults. The Optional
 * results are empty when nothing is configured, which leaves the choice to the caller.
 */
package com.lanritec.platform.datastore.connection.internal.cassandra;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.PoolingOptions;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.RemoteEndpointAwareJdkSSLOptions;
import com.datastax.driver.core.SSLOptions;
import com.datastax.driver.core.SocketOptions;
import com.datastax.driver.core.policies.DCAwareRoundRobinPolicy;
import com.datastax.driver.core.policies.LoadBalancingPolicy;
import com.datastax.driver.core.policies.TokenAwarePolicy;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.config.cassandra.CassandraDataSourceIdentity;
import com.lanritec.platform.datastore.connection.config.cassandra.DriverConfig;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Optional;

/**
 * The cluster settings of one Cassandra data source: its identity, the decrypted password, and the
 * driver options made from its driver settings.
 */
class CassandraClusterConfigurationImpl implements CassandraClusterConfiguration {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final CassandraDataSourceIdentity identity;
    private final String password;
    private final DriverConfig driverConfig;

    /**
     * Keeps the references it is given without checking them; a null identity or driverConfig
     * fails only when a getter uses it.
     */
    CassandraClusterConfigurationImpl(CassandraDataSourceIdentity identity, String password, DriverConfig driverConfig) {
        this.identity = identity;
        this.password = password;
        this.driverConfig = driverConfig;
    }

    @Override
    public List<InetSocketAddress> getHosts() {
        return identity.hosts();
    }

    @Override
    public String getKeyspace() {
        return identity.keyspace();
    }

    @Override
    public String getUsername() {
        return identity.username();
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public SocketOptions getSocketOptions() {
        SocketOptions socketOptions = new SocketOptions();
        // Only positive values are applied: a connect timeout of 5000 is set, while 0 or -1 leaves
        // the driver's own timeout.
        if (driverConfig.getConnectTimeoutMillis() > 0) {
            socketOptions.setConnectTimeoutMillis(driverConfig.getConnectTimeoutMillis());
        }
        if (driverConfig.getReadTimeoutMillis() > 0) {
            socketOptions.setReadTimeoutMillis(driverConfig.getReadTimeoutMillis());
        }
        return socketOptions;
    }

    /**
     * An unknown consistency level name fails with IllegalArgumentException.
     */
    @Override
    public QueryOptions getQueryOptions() {
        QueryOptions queryOptions = new QueryOptions();
        // DriverConfig has already trimmed the name, and it is upper-cased here, so " local_quorum
        // " becomes LOCAL_QUORUM. The lookup runs on every call, so a bad name fails each time the
        // options are built.
        driverConfig.getConsistencyLevel()
                .ifPresent(level -> queryOptions.setConsistencyLevel(ConsistencyLevel.valueOf(level.toUpperCase())));
        if (driverConfig.getFetchSize() > 0) {
            queryOptions.setFetchSize(driverConfig.getFetchSize());
        }
        return queryOptions;
    }

    @Override
    public PoolingOptions getPoolingOptions() {
        // Always the driver's default pooling, since DriverConfig has no pool settings.
        return new PoolingOptions();
    }

    /**
     * With a local data center the requests go token aware to its nodes first.
     */
    @Override
    public Optional<LoadBalancingPolicy> getLoadBalancingPolicy() {
        // Empty when no local data center is set, which leaves the policy choice to the caller.
        return driverConfig.getLocalDatacenter().map(dc ->
                new TokenAwarePolicy(DCAwareRoundRobinPolicy.builder().withLocalDc(dc).build()));
    }

    /**
     * SSL with the JVM's default SSL context (its key and trust stores).
     */
    @Override
    public Optional<SSLOptions> getSSLOptions() {
        return driverConfig.isSslEnabled()
                ? Optional.of(RemoteEndpointAwareJdkSSLOptions.builder().build())
                : Optional.empty();
    }
}
