/*
 * Keeps byte-array key-value stores in a static, JVM-wide two-level map from run id to partition
 * id to store, so every factory with the same run id shares the same partitions. getStore creates
 * both levels on demand with putIfAbsent, so concurrent callers end up with one instance. The
 * static clearStorage and deleteStorage work on a run's partitions without an instance.
 */
package com.lanritec.dsm.dnode.impl.dataflow.state.memory;

import com.lanritec.dsm.dnode.api.dataflow.state.KeyValueStoreFactory;
import com.lanritec.dsm.dnode.api.dataflow.state.MainKeyValueStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In memory key-value store.
 * <p>
 * Both runId and partitionId identify <code>KeyValueStore</code>.
 * <p>
 * Due to JVM crash or shutdown KeyValueStore data will be lost.
 */
public class InMemoryKeyValueStoreFactory extends KeyValueStoreFactory<byte[], byte[]> {

    private static final Logger LOGGER = LoggerFactory.getLogger(InMemoryKeyValueStoreFactory.class);
    /**
     * All <code>KeyValueStore</code> are stored in this singleton.
     * <p>
     * Both runId and partitionId identify <code>KeyValueStore</code>.
     */
    private final static ConcurrentMap<String, ConcurrentMap<String, MainKeyValueStore<byte[], byte[]>>> stores
            = new ConcurrentHashMap<>();

    public InMemoryKeyValueStoreFactory(String runId) {
        super(runId);
    }

    @Override
    public MainKeyValueStore<byte[], byte[]> getStore(String partitionId) {

        // Get then putIfAbsent: if another thread inserted a map first, putIfAbsent returns that
        // map and the new one is discarded.
        ConcurrentMap<String, MainKeyValueStore<byte[], byte[]>> store = stores.get(runId);
        if (store == null) {
            ConcurrentMap<String, MainKeyValueStore<byte[], byte[]>> newStore = new ConcurrentHashMap<>();
            store = stores.putIfAbsent(runId, newStore);
            if (store == null) {
                store = newStore;
            }
        }

        // Same race handling at partition level, so concurrent first calls for one partition
        // return the same store.
        MainKeyValueStore<byte[], byte[]> existingStore = store.get(partitionId);
        if (existingStore == null) {
            final InMemoryKeyValueStore newKVS = new InMemoryKeyValueStore(partitionId);
            existingStore = store.putIfAbsent(partitionId, newKVS);
            if (existingStore == null) {
                existingStore = newKVS;
            }
        }
        return existingStore;
    }

    /**
     * Returns false for an unknown run. Otherwise it drops all partition entries without calling
     * each store's clear, unlike the instance clear below.
     */
    public static final boolean clearStorage(String runId) {
        if (!stores.containsKey(runId)) {
            return false;
        }
        stores.get(runId).clear();
        return true;
    }

    /**
     * Removes the run's whole partition map; a later getStore for that run starts fresh.
     */
    public static final void deleteStorage(String runId) {
        stores.remove(runId);
    }

    @Override
    public void clear() {
        // Partition entries are only ever created by getStore as InMemoryKeyValueStore, which is
        // what makes the cast below hold. Each store's data is emptied before the entries are
        // removed.
        ConcurrentMap<String, MainKeyValueStore<byte[], byte[]>> store = stores.get(runId);
        if (store != null) {
            for (Map.Entry<String, MainKeyValueStore<byte[], byte[]>> partitionEntry : store.entrySet()) {
                MainKeyValueStore<byte[], byte[]> partition = partitionEntry.getValue();
                ((InMemoryKeyValueStore) partition).clear();
            }
            store.clear();
        }
    }
}
