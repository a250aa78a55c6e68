package com.lanritec.dsm.dnode.api.dataflow.state;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Iterator;
import java.util.Map.Entry;

/**
 * 
 * The top-level key/value store <b>for a particular operator</b> that also supports batch update and provides ability to read the hierarchical store through the root of the hierarchy.
 * 
 *
 */
public interface MainKeyValueStore<K, V> extends HierarchicalKeyValueStore<K, V> {
    /**
     * Starts an explicit write batch for this key/value store, if the underlying key/value store implementation supports it.
     */
    public void startBatch();
    
    /** Ends the explicit write batch for this key/value store and clears the current batch regardless of whether it succeeded or not.  Any successful writes which happened prior to an unsuccessful one are persisted. 
     * @return the number of writes persisted in the batch that was ended.
     */
    public int endBatch();
    
    /** as per {@link MainKeyValueStore#endBatch() } but asynchronous and returns the result as a future.
     * 
     * @return a Future holding the same count as is returned from {@link MainKeyValueStore#endBatch() }.
     */
    public ListenableFuture<Integer> endBatchAsync();
    
    /** Gets an iterator over all the child KVS keys and values. This iterator is used during the scaling operations, since we need to reroute child KVS's by the value of the group key.
     * 
     * @return an iterator over the keys and values of all the children of this main KVS, recursively. The key of the outer Entry is the bytes of the child KVS's name, as passed back 
     * from {@code getId()} of each KVS. The key of the inner Entry and its value are the actual key and value in that child KVS. The outer Key may be repeated any number of times 
     * due to the key/value pairs in that KVS; declared to be a Map.Entry because it behaves like one. In other words, ignore outerKey.getKey() and consider outherKey.getValue()
     * as the actual key. 
     */
    Iterator<Entry<byte[], Entry<byte[], byte[]>>> getAllInKVS();
}
