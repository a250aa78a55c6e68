/*
 * Implements MaxParallelRequestsCalculationStrategy by counting the hosts that are up in the
 * cluster metadata on each call and multiplying that count by requestsPerHost. requestsPerHost is
 * static and package-visible, so it can be used on its own.
 */
package com.lanritec.dsm.dnode.api.dds.service;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.HostDistance;
import com.datastax.driver.core.PoolingOptions;

/**
 * As many requests as the connection pools of the hosts that are up take, less one host's worth,
 * so that the requests still fit when a host goes down; at least one host's worth.
 */
class OneHostFewerStrategy implements MaxParallelRequestsCalculationStrategy {

    @Override
    public int calculateMaxParallelRequests(Cluster cluster) {
        int hostsUp = 0;
        for (Host host : cluster.getMetadata().getAllHosts()) {
            if (host.isUp()) {
                hostsUp++;
            }
        }
        // Example: with 4 hosts up, 2 connections per host and 1024 requests per connection, the
        // result is 3 × 2048 = 6144. With 0, 1 or 2 hosts up, the factor is 1.
        return Math.max(1, hostsUp - 1) * requestsPerHost(cluster);
    }

    static int requestsPerHost(Cluster cluster) {
        PoolingOptions pooling = cluster.getConfiguration().getPoolingOptions();
        // Only the LOCAL distance settings are read, so limits set for REMOTE hosts never change
        // the result.
        return pooling.getMaxConnectionsPerHost(HostDistance.LOCAL) * pooling.getMaxRequestsPerConnection(HostDistance.LOCAL);
    }
}
