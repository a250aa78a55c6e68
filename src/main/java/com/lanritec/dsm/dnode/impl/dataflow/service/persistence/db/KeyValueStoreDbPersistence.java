/*
 * Looks up the run's configuration through RunPersistence to learn its key value store type, then
 * clears or removes that store. For distributed store types, a message is broadcast to the server
 * nodes of the given deployment. For other types, the store is cleared or deleted directly in this
 * process. When no configuration is found for the run, both methods do nothing, so they have to be
 * called while the run record still exists.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence.db;

import com.google.common.base.Optional;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.state.KeyValueStoreFactoryParams;
import com.lanritec.dsm.dnode.api.dataflow.state.KeyValueStoreType;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.impl.dataflow.message.ClearKeyValueStoreMessage;
import com.lanritec.dsm.dnode.impl.dataflow.service.RemoveKeyValueStoreMessage;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.KeyValueStorePersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Clears or deletes the key value store of a DF run, locally or by broadcasting to the server nodes.
 */
public class KeyValueStoreDbPersistence implements KeyValueStorePersistence {

    private final RunPersistence runPersistence;

    public KeyValueStoreDbPersistence(RunPersistence runPersistence) {
        this.runPersistence = runPersistence;
    }

    @Override
    public void clearForRun(final PublicAPI tools,
                            final String runId,
                            final ServiceDeployment deployment) {

        final Optional<DataFlowRunConfig> runConfig = runPersistence.getRunConfig(tools, runId);
        if (runConfig.isPresent()) {
            final KeyValueStoreType keyValueStoreType = runConfig.get().getKeyValueStoreType();
            if (keyValueStoreType.isDistributedStorage()) {
                // Distributed stores get a clear message, while deleteForRun sends a remove
                // message instead.
                deployment.broadcastToServerNodes(new ClearKeyValueStoreMessage(keyValueStoreType, runId));
            } else {
                keyValueStoreType.clearStorage(getKVSParams(runId));
            }
        }
    }

    @Override
    public void deleteForRun(final PublicAPI tools,
                             final String runId,
                             final ServiceDeployment deployment) {

        final Optional<DataFlowRunConfig> runConfig = runPersistence.getRunConfig(tools, runId);

        if (runConfig.isPresent()) {
            final KeyValueStoreType keyValueStoreType = runConfig.get().getKeyValueStoreType();
            if (keyValueStoreType.isDistributedStorage()) {
                deployment.broadcastToServerNodes(new RemoveKeyValueStoreMessage(keyValueStoreType, runId));
            } else {
                // The local store is located by the same parameters as in clearForRun, which are
                // built from the run id alone.
                keyValueStoreType.deleteStorage(getKVSParams(runId));
            }
        }
    }

    private KeyValueStoreFactoryParams getKVSParams(String runId) {
        // Only the run id is set, and every other builder setting keeps its default.
        return new KeyValueStoreFactoryParams.Builder().build(runId);
    }
}
