/*
 * A serializable command that each receiving node runs against its own storage: it deletes the
 * run's key value store of the carried type.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.common.base.MoreObjects;
import com.lanritec.dsm.dnode.api.dataflow.state.KeyValueStoreFactoryParams;
import com.lanritec.dsm.dnode.api.dataflow.state.KeyValueStoreType;
import com.lanritec.dsm.dnode.api.prpc.service.CallableMessage;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;

import java.io.Serializable;

/**
 * Broadcast to the server nodes: each deletes its part of a run's distributed key value store.
 */
public class RemoveKeyValueStoreMessage implements CallableMessage<Serializable> {

    /**
     * Fixed so that the sender and the receiving nodes read the same serialized form.
     */
    private static final long serialVersionUID = 1L;

    private final KeyValueStoreType keyValueStoreType;
    private final String runId;

    public RemoveKeyValueStoreMessage(KeyValueStoreType keyValueStoreType, String runId) {
        this.keyValueStoreType = keyValueStoreType;
        this.runId = runId;
    }

    @Override
    public Serializable call(DsmService service) {
        // The storage parameters carry only the run id; the service argument is not used.
        keyValueStoreType.deleteStorage(new KeyValueStoreFactoryParams.Builder().build(runId));
        // Nothing is returned; the caller gets only the call's completion.
        return null;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("keyValueStoreType", keyValueStoreType).add("runId", runId).toString();
    }
}
