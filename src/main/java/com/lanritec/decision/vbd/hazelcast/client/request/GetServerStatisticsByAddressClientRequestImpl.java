/*
 * Gathers the statistics of the whole cluster from the engine. It keeps only the nodes whose
 * physical address equals the given one and, when collection names are given, that hold at least
 * one of them. The result is empty when no node matches.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.google.common.collect.ImmutableSet;
import com.lanritec.decision.vbd.client.request.GetServerStatisticsByAddressClientRequest;
import com.lanritec.decision.vbd.service.engine.VBDEngine;
import com.lanritec.decision.vbd.service.statistics.NodeStatistics;
import com.lanritec.decision.vbd.service.statistics.ServerStatistics;

/**
 * The statistics of the node of the given address, when it holds any of the named collections (or whatever it holds when none is named).
 */
final class GetServerStatisticsByAddressClientRequestImpl extends AbstractHazelcastClientRequest<ServerStatistics> implements GetServerStatisticsByAddressClientRequest {

    private static final long serialVersionUID = 1L;

    private final ImmutableSet<String> collectionNames;
    private final String address;

    GetServerStatisticsByAddressClientRequestImpl(ImmutableSet<String> collectionNames, String address) {
        this.collectionNames = collectionNames;
        this.address = address;
    }

    @Override
    ServerStatistics executeOn(VBDEngine engine) {
        ServerStatistics statistics = new ServerStatistics();
        for (NodeStatistics node : engine.getServerStatistics().getNodeStatistics()) {
            // The address must match as an exact string. Example: with names {a, b}, a node at
            // that address configured for b and c is kept, and one configured only for c is
            // dropped. With no names, every node at the address is kept.
            if (address.equals(node.getPhysicalAddress()) && (collectionNames.isEmpty()
                    || node.getConfigurations().stream().anyMatch(c -> collectionNames.contains(c.getCollectionName())))) {
                statistics.add(node);
            }
        }
        return statistics;
    }
}
