/*
 * Reads and changes the replication factor of one named keyspace through CassandraKeyspaceUtils.
 * It fetches the session from CassandraSessionCache on each call instead of holding one, so each
 * operation uses whatever session the cache returns at that moment.
 */
package com.lanritec.dsm.dnode.api;

import com.lanritec.dsm.dnode.api.dds.service.CassandraSession;
import com.lanritec.dsm.dnode.api.dds.service.CassandraSessionCache;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraKeyspaceUtils;

/**
 * This class exists to encapsulate keyspace configuration queries, such as for replication factor.
 */
class KeyspaceConfiguration {
    private final String keyspaceName;

    KeyspaceConfiguration(final String keyspaceName) {
        this.keyspaceName = keyspaceName;
    }

    int getReplicationFactor() {
        return CassandraKeyspaceUtils.getInstance()
            .getKeyspaceReplicationFactor(getSession(), keyspaceName);
    }

    void alterReplicationFactor(int newValue) {
        CassandraKeyspaceUtils.getInstance()
            .alterKeyspaceReplicationFactor(getSession(), keyspaceName, newValue);
    }

    private CassandraSession getSession() {
        return CassandraSessionCache.getInstance().getSession();
    }
}
