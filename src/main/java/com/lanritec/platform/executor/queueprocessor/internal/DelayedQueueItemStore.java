/*
 * Wraps a distributed map of delayed queue items that is fetched from the controller on every
 * call. Reads go straight to the map. Writes and removals are only available through a Lock, which
 * is obtained by a non-blocking tryLock on a key and released by close.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.datagrid.map.DistributedMapController;

import java.util.Collection;
import java.util.Optional;

import javax.inject.Inject;

/**
 * Class to store and deal with communication details related to delayed queue items
 *
 */
public class DelayedQueueItemStore {
	private static final String   VERSION            = ModuleVersion.register("$Id $");
	/**
	 * Name of the distributed map requested from the controller.
	 */
	static final String DISTRIBUTED_QUEUE_ITEM = "default";
    private final DistributedMapController distributedMapController;

    @Inject
    public DelayedQueueItemStore(DistributedMapController distributedMapController) {
		this.distributedMapController = distributedMapController;
    }

    /**
     * Returns empty at once when the key is already locked. Callers should use the Lock in
     * try-with-resources so close releases the key.
     */
    public Optional<Lock> lock(final String key) {
        return getDistributedMap().tryLock(key) ? Optional.of(new Lock(key)) : Optional.empty();
    }

    public Collection<DelayedQueueItem> values() {
        return getDistributedMap().values();
    }

    public boolean contains(final String key) {
        return getDistributedMap().containsKey(key);
    }

    final DistributedMap<String, DelayedQueueItem> getDistributedMap() {
        final DistributedMap<String, DelayedQueueItem> distributedMap = distributedMapController.getOrCreateDistributedMap(DISTRIBUTED_QUEUE_ITEM, DelayedQueueItem.class, -1);

        // Fails with an unchecked store exception instead of returning null to callers.
        if(distributedMap == null){
            throw new DelayedQueueItemStoreException("DelayedQueueItemStore is not available");
        }

        return distributedMap;
    }

    public DelayedQueueItem get(final String key) {
        return getDistributedMap().get(key);
    }

    /**
     * Inner class, so each Lock reaches the map through the enclosing store.
     */
    public class Lock implements AutoCloseable {
        private final String key;

        private Lock(final String key) {
            this.key = key;
        }

        @Override
        public void close() {
            getDistributedMap().unlock(key);
        }

        public void storeQueueItem(final DelayedQueueItem queueItem) {
            // Keyed by the item's instance key, not by the key that was locked.
            getDistributedMap().put(queueItem.getInsKey(), queueItem);
        }

        public void remove(final String key) {
            getDistributedMap().remove(key);
        }
    }
}
