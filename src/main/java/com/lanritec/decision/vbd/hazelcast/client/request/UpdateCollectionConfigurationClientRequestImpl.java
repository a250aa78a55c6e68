/*
 * Hands one collection configuration to a VBD engine to store, returning nothing.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.lanritec.decision.vbd.client.request.UpdateCollectionConfigurationClientRequest;
import com.lanritec.decision.vbd.configuration.CollectionConfiguration;
import com.lanritec.decision.vbd.service.engine.VBDEngine;

/**
 * Stores a collection's configuration.
 */
final class UpdateCollectionConfigurationClientRequestImpl extends AbstractHazelcastClientRequest<Void> implements UpdateCollectionConfigurationClientRequest {

    private static final long serialVersionUID = 1L;

    private final CollectionConfiguration configuration;

    UpdateCollectionConfigurationClientRequestImpl(CollectionConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    Void executeOn(VBDEngine engine) {
        // DistributedHazelcastServiceEngine stores the configuration under its own collection
        // name, replacing any earlier one, and logs a CONFIGURATION_UPDATED event. A configuration
        // for a new name creates that collection.
        engine.updateCollectionConfiguration(configuration);
        return null;
    }
}
