/*
 * Maps each storage choice to the calls that create, clear and delete its key/value storage, all
 * driven by a KeyValueStoreFactoryParams. MEMORY uses only the store name, while CASSANDRA hands
 * the whole params object to its factory and uses the category plus the name for clearing and
 * deleting.
 */
package com.lanritec.dsm.dnode.api.dataflow.state;

import com.lanritec.dsm.dnode.impl.dataflow.state.cassandra.CassandraKeyValueStoreFactory;
import com.lanritec.dsm.dnode.impl.dataflow.state.memory.InMemoryKeyValueStoreFactory;

/**
 * The types of the key/value store.
 *
 */
public enum KeyValueStoreType {
    /** 
     *  When the store type is not associated, state is not persisted and not available from the store 
     */
    NONE {
        @Override
        public KeyValueStoreFactory<byte[], byte[]> createKeyValueStoreFactory(KeyValueStoreFactoryParams params) {
            // No storage exists for this type, so callers receive null instead of a factory and
            // must handle that.
            return null;
        }

        @Override
        public boolean clearStorage(KeyValueStoreFactoryParams params) {
            // Reports success without doing anything, as there is nothing to clear.
            return true;
        }
        
        @Override
        public void deleteStorage(KeyValueStoreFactoryParams params) {}

        @Override
        public boolean isDistributedStorage() {
            return false;
        }
    },
    
    /** 
     * In memory key value store, kept in the JVM.
     */
    MEMORY {
        @Override
        public KeyValueStoreFactory<byte[], byte[]> createKeyValueStoreFactory(KeyValueStoreFactoryParams params) {
            return new InMemoryKeyValueStoreFactory(params.getKvsName());
        }
        
        @Override
        public boolean clearStorage(KeyValueStoreFactoryParams params) {
            // The category and leveled compaction setting are ignored here; only the store name
            // selects what is cleared.
            return InMemoryKeyValueStoreFactory.clearStorage(params.getKvsName());
        }
        
        @Override
        public void deleteStorage(KeyValueStoreFactoryParams params) {
            InMemoryKeyValueStoreFactory.deleteStorage(params.getKvsName());
        }

        @Override
        public boolean isDistributedStorage() {
            return true;
        }
    },
    
    /** 
     * Cassandra based storage.
     */
    CASSANDRA {
        @Override
        public KeyValueStoreFactory<byte[], byte[]> createKeyValueStoreFactory(KeyValueStoreFactoryParams params) {
            // The factory gets the full params, so category and leveled compaction reach it,
            // unlike the memory factory which receives just the name.
            return new CassandraKeyValueStoreFactory(params);
        }
        
        @Override
        public boolean clearStorage(KeyValueStoreFactoryParams params) {
            return CassandraKeyValueStoreFactory.clearStorage(params.getCategory(), params.getKvsName());
        }
        
        @Override
        public void deleteStorage(KeyValueStoreFactoryParams params) {
            CassandraKeyValueStoreFactory.deleteStorage(params.getCategory(), params.getKvsName());
        }

        @Override
        public boolean isDistributedStorage() {
            return false;
        }
    };

    /**
     * Each constant overrides all four methods below; the boolean from clearStorage is whatever
     * the backend reports, and NONE always returns true.
     */
    public abstract KeyValueStoreFactory<byte[], byte[]> createKeyValueStoreFactory(KeyValueStoreFactoryParams params);
    public abstract boolean clearStorage(KeyValueStoreFactoryParams params);
    public abstract void deleteStorage(KeyValueStoreFactoryParams params);
    public abstract boolean isDistributedStorage();
}
