/*
 * Returns the engine's statistics for the whole cluster unchanged.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.lanritec.decision.vbd.client.request.GetServerStatisticsClientRequest;
import com.lanritec.decision.vbd.service.engine.VBDEngine;
import com.lanritec.decision.vbd.service.statistics.ServerStatistics;

/**
 * The statistics of every node of the VBD cluster.
 */
final class GetServerStatisticsClientRequestImpl extends AbstractHazelcastClientRequest<ServerStatistics> implements GetServerStatisticsClientRequest {

    private static final long serialVersionUID = 1L;

    @Override
    ServerStatistics executeOn(VBDEngine engine) {
        // DistributedHazelcastServiceEngine builds this by running a task on every member, so one
        // failing member makes the whole request fail.
        return engine.getServerStatistics();
    }
}
