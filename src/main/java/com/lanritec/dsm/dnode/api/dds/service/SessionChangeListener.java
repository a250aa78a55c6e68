/*
 * Callback handed the new session, so listeners can rebuild anything tied to the previous one.
 */
package com.lanritec.dsm.dnode.api.dds.service;

/**
 * Told when the Cassandra session of the cache has been replaced (after a refresh or a reconnect),
 * so that what was prepared on the old one can be prepared again.
 */
public interface SessionChangeListener {

    void sessionChanged(CassandraSession session);
}
