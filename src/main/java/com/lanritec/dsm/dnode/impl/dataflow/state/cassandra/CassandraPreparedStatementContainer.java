/*
 * Builds a run's fully qualified, quoted table name and prepares every query the Cassandra stores
 * use against it, once, at construction. Every per-store statement binds partition and kvs first,
 * then the key or the range bounds. This matches the table's partition key, so each such query
 * touches a single Cassandra partition. MainCassandraKeyValueStore reads the fields directly
 * through the helper.
 */
package com.lanritec.dsm.dnode.impl.dataflow.state.cassandra;

import com.datastax.driver.core.PreparedStatement;
import com.lanritec.dsm.dnode.api.dds.service.CassandraSession;

/**
 * The statements of a run's key/value store table, prepared once on the session. The table holds every store of
 * the run: a row is keyed by the partition the store belongs to, the store's path below the partition's main store
 * (kvs) and the key, and keeps the value; rows of one store are ordered by key.
 */
class CassandraPreparedStatementContainer {

    private final String table;
    final PreparedStatement get;
    final PreparedStatement put;
    final PreparedStatement putWithTtl;
    final PreparedStatement delete;
    final PreparedStatement rangeFromTo;
    final PreparedStatement rangeFrom;
    final PreparedStatement all;
    final PreparedStatement firstKey;
    final PreparedStatement firstKeyAfter;
    final PreparedStatement lastKey;
    final PreparedStatement stores;

    CassandraPreparedStatementContainer(CassandraSession session, String keyspace, String columnFamily, String runId) {
        // Example: keyspace ks, column family stores and run r1 give ks."stores_r1". The quotes
        // keep the name's case and characters as given.
        this.table = String.format("%s.\"%s_%s\"", keyspace, columnFamily, runId);
        String store = " WHERE partition = ? AND kvs = ?";
        get = session.prepare("SELECT value FROM " + table + store + " AND key = ?");
        put = session.prepare("INSERT INTO " + table + " (partition, kvs, key, value) VALUES (?, ?, ?, ?)");
        // The TTL is bound last, in seconds.
        putWithTtl = session.prepare("INSERT INTO " + table + " (partition, kvs, key, value) VALUES (?, ?, ?, ?) USING TTL ?");
        delete = session.prepare("DELETE FROM " + table + store + " AND key = ?");
        // A half-open range: from is included, to is excluded, and bounds compare as blobs.
        rangeFromTo = session.prepare("SELECT key, value FROM " + table + store + " AND key >= ? AND key < ?");
        rangeFrom = session.prepare("SELECT key, value FROM " + table + store + " AND key >= ?");
        all = session.prepare("SELECT key, value FROM " + table + store);
        firstKey = session.prepare("SELECT key FROM " + table + store + " LIMIT 1");
        firstKeyAfter = session.prepare("SELECT key FROM " + table + store + " AND key > ? LIMIT 1");
        // DESC is allowed here because key is the clustering column inside a single partition.
        lastKey = session.prepare("SELECT key FROM " + table + store + " ORDER BY key DESC LIMIT 1");
        // DISTINCT over the partition key columns lists every store that holds at least one row,
        // across all partitions of the run.
        stores = session.prepare("SELECT DISTINCT partition, kvs FROM " + table);
    }

    String getTable() {
        return table;
    }
}
