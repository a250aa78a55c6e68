/*
 * Acts as the PRPCConfig callback that copies data set labels into collection configurations. Each
 * apply call searches the shared collection and sets the label on the matching entry in place.
 */
package com.lanritec.decision.vbd.client.engine.remoteexecution;

import com.lanritec.decision.vbd.configuration.CollectionConfiguration;
import com.lanritec.decision.vbd.prpcconfig.PRPCConfig;
import com.lanritec.decision.vbd.service.engine.VBDEngine;

import java.util.Collection;

/**
 * Gives the collections read from the server the labels of their data sets: each data set
 * property (name, label) labels the first collection of that name.
 */
class RemoteExecutionVBDEngineClosure implements PRPCConfig.DataSetPropertyListener {

    /**
     * The caller's own collection, not a copy, so the labels set here show up in the
     * configurations the caller holds.
     */
    private final Collection<CollectionConfiguration> collections;

    RemoteExecutionVBDEngineClosure(VBDEngine engine, Collection<CollectionConfiguration> collections) {
        this.collections = collections;
    }

    @Override
    public void apply(String collectionName, String label) {
        // Runs a linear search on every call, so labelling n data sets against m collections costs
        // up to n × m name comparisons.
        for (CollectionConfiguration collection : collections) {
            if (collection.getCollectionName().equals(collectionName)) {
                collection.setConfigurationValue(CollectionConfiguration.COLLECTION_LABEL_PROPERTY, label);
                // Stops at the first match: a later configuration with the same name keeps its old
                // label.
                break;
            }
        }
    }
}
