/*
 * Sizes the parallel-request limit from the hosts that are up now, counted on each call, and the
 * per-host figure given by OneHostFewerStrategy.requestsPerHost.
 */
package com.lanritec.dsm.dnode.api.dds.service;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Host;

/**
 * With speculative execution a slow request is sent to a second host as well: half of what the
 * connection pools of the hosts that are up take is kept for those second requests; at least one
 * host's worth.
 */
class ReservePartOfPoolForSpeculativeRetriesStrategy implements MaxParallelRequestsCalculationStrategy {

    @Override
    public int calculateMaxParallelRequests(Cluster cluster) {
        int hostsUp = 0;
        for (Host host : cluster.getMetadata().getAllHosts()) {
            if (host.isUp()) {
                hostsUp++;
            }
        }
        int perHost = OneHostFewerStrategy.requestsPerHost(cluster);
        // Integer division, floored at one host's figure: with 100 per host, 5 hosts up give 250,
        // 3 give 150, and 1 or 0 hosts up give 100.
        return Math.max(perHost, hostsUp * perHost / 2);
    }
}
