/*
 * Carries the cluster, its connected session and that session's parallel-request limit together;
 * all three fields are final, so they are set once in the constructor.
 */
package com.lanritec.dsm.dnode.api.dds.service;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;

/**
 * A newly connected session with the cluster it belongs to and how many requests may run on it
 * at once.
 */
final class SessionWrapper {

    final Cluster cluster;
    final Session session;
    final int maxParallelRequests;

    SessionWrapper(Cluster cluster, Session session, int maxParallelRequests) {
        this.cluster = cluster;
        this.session = session;
        this.maxParallelRequests = maxParallelRequests;
    }
}
