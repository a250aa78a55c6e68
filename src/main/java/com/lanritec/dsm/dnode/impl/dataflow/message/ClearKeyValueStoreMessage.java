/*
 * A serializable command sent to each server node. call() builds default key value store factory
 * params for the run ID and asks the store type to clear that storage. Its Serializable result
 * goes back to the sender.
 */
package com.lanritec.dsm.dnode.impl.dataflow.message;

import com.google.common.base.MoreObjects;
import com.lanritec.dsm.dnode.api.dataflow.state.KeyValueStoreFactoryParams;
import com.lanritec.dsm.dnode.api.dataflow.state.KeyValueStoreType;
import com.lanritec.dsm.dnode.api.prpc.service.CallableMessage;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;

import java.io.Serializable;

/**
 * Broadcast to the server nodes: each clears its part of a run's distributed key value store.
 */
public class ClearKeyValueStoreMessage implements CallableMessage<Serializable> {

    /**
     * Instances are serialized to be sent to other nodes, so the version is fixed.
     */
    private static final long serialVersionUID = 1L;

    private final KeyValueStoreType keyValueStoreType;
    private final String runId;

    public ClearKeyValueStoreMessage(KeyValueStoreType keyValueStoreType, String runId) {
        this.keyValueStoreType = keyValueStoreType;
        this.runId = runId;
    }

    /**
     * @return whether the store was cleared
     */
    @Override
    public Serializable call(DsmService service) {
        // The Builder is used with no options set, so only the run ID varies between messages.
        return keyValueStoreType.clearStorage(new KeyValueStoreFactoryParams.Builder().build(runId));
    }

    @Override
    public String toString() {
        // For logs: shows the store type and run ID.
        return MoreObjects.toStringHelper(this).add("keyValueStoreType", keyValueStoreType).add("runId", runId).toString();
    }
}
