/*
 * Gives the user, keyspace and contact addresses of a Cassandra source, which the cluster
 * configuration combines with a password and driver settings.
 */
package com.lanritec.platform.datastore.connection.config.cassandra;

import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * Identity of a Cassandra data source: the user, the keyspace and the contact hosts.
 */
public interface CassandraDataSourceIdentity extends DataSourceIdentity {

    String username();

    String keyspace();

    List<InetSocketAddress> hosts();
}
