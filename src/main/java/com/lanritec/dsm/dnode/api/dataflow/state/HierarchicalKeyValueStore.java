package com.lanritec.dsm.dnode.api.dataflow.state;

/**
*
* This interface simply extends PartitionedKeyValueStore with a method for getting a nested HierarchicalKeyValueStore.
* 
*/
public interface HierarchicalKeyValueStore<K,V> extends PartitionedKeyValueStore<K, V> {
    /**
     * Returns a child HierarchicalKeyValueStore in the hierarchical naming system. For instance, given a store named "main" and its child "kv1", one might want
     * to access its child store with <code>getHierarchicalChild("kv2")</code> on the main store, or
     * <code>getHierarchicalChild("kv1", "kv2")</code> on the root of the hierarchy, which will return the same store from different main objects. A more typical
     * use case is that a particular child KVS is opened relative to a specific grandparent, i.e. we want the grandparent's child KVS that happens to be called
     * something specific.
     * 
     * @param kvsNames
     *            the full "path" of the kvs relative to this KVS, or at least the first child of the chain
     * @return the nested KeyValueStore
     */
    public HierarchicalKeyValueStore<K, V> getHierarchicalChild(String... kvsNames);

    /**
     * Looks up a partitioned child store by its binary identifier, the same form that getId()
     * returns for a store.
     */
    PartitionedKeyValueStore<K,V> getPartitionedKVS(byte[] id);
    /**
     * Looks up a partitioned child store by its human-readable name instead of its identifier.
     */
    PartitionedKeyValueStore<K,V> getPartitionedKVS(String name); 
    /**
     * Clears the partitioned child stores that this store keeps track of.
     */
    void clearPartitionedKVSs(); 
}
