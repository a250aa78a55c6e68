/*
 * Runs on a VBD engine and returns the configuration of every collection it holds. The base
 * request class calls executeOn with the engine, and the result is copied into a fresh list.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.lanritec.decision.vbd.client.request.GetAvailableCollectionsClientRequest;
import com.lanritec.decision.vbd.configuration.CollectionConfiguration;
import com.lanritec.decision.vbd.service.engine.VBDEngine;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The configurations of the collections the store holds.
 */
final class GetAvailableCollectionsClientRequestImpl extends AbstractHazelcastClientRequest<Collection<CollectionConfiguration>> implements GetAvailableCollectionsClientRequest {

    private static final long serialVersionUID = 1L;

    @Override
    Collection<CollectionConfiguration> executeOn(VBDEngine engine) {
        // The result is a new ArrayList, so the caller never holds the engine's own collection
        // object.
        return new ArrayList<>(engine.getAvailableCollections());
    }
}
