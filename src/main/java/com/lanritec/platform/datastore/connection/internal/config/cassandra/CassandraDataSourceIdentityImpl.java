/*
 * Value object that identifies a Cassandra data source by user name, keyspace and host list. Two
 * identities are equal when all three fields match, so instances can serve as map or set keys.
 */
package com.lanritec.platform.datastore.connection.internal.config.cassandra;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.config.cassandra.CassandraDataSourceIdentity;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Objects;

public final class CassandraDataSourceIdentityImpl implements CassandraDataSourceIdentity {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String username;
    private final String keyspace;
    private final List<InetSocketAddress> hosts;

    public CassandraDataSourceIdentityImpl(String username, String keyspace, List<InetSocketAddress> hosts) {
        // The host list is stored as given, not copied. Later changes the caller makes to it show
        // up in hosts(), equals and hashCode.
        this.hosts = hosts;
        this.keyspace = keyspace;
        this.username = username;
    }

    @Override
    public String username() {
        return username;
    }

    @Override
    public String keyspace() {
        return keyspace;
    }

    @Override
    public List<InetSocketAddress> hosts() {
        return hosts;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CassandraDataSourceIdentityImpl that = (CassandraDataSourceIdentityImpl) o;
        // Objects.equals treats two null fields as equal. Host order matters: list equality
        // compares element by element, so the same hosts in a different order make an unequal
        // identity.
        return Objects.equals(username, that.username)
                && Objects.equals(keyspace, that.keyspace)
                && Objects.equals(hosts, that.hosts);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal identities always get equal
        // hash codes.
        return Objects.hash(username, keyspace, hosts);
    }
}
