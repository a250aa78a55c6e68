/*
 * Computes how many requests may run in parallel against a cluster.
 */
package com.lanritec.dsm.dnode.api.dds.service;

import com.datastax.driver.core.Cluster;

public interface MaxParallelRequestsCalculationStrategy {

    int calculateMaxParallelRequests(Cluster cluster);
}
