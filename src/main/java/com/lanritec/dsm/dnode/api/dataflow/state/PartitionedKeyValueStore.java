package com.lanritec.dsm.dnode.api.dataflow.state;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

/**
*
* This interface simply extends a standard KeyValueStore with a reference to child KeyValueStores within the parent such that they
* can be referred to in a local manner. 
* 
*/
public interface PartitionedKeyValueStore<K,V> extends KeyValueStore<K, V> {
    /**
     * Returns a child KeyValueStore in the context of the operator's naming system. If the child cannot be found by that local name, (indicating the key belongs to a different 
     * partition of the group-by), then the system will search for the path-qualified name in globally-defined state. See {@link MainKeyValueStore#getAllInKVS()} for more information
     * on this global state.
     * 
     * @param localName
     *            the local name of the key
     * @return the KeyValueStore
     */
    public KeyValueStore<K, V> getChild(String localName);
    
    /**
     * Returns a child KeyValueStore in the context of the operator's naming system.
     * @param id
     *            the identifier of the key
     * @return the KeyValueStore,possibly null if the identifier is invalid for the key/vale store's implementation, or if it does not identify an existing KVS.
     */
    public KeyValueStore<K, V> getChild(byte[] id);
    
    /**
     * Gets an iterator over all child KVS keys and values. This iterator can be very expensive if unbounded. Even only for the first of partition, partition key should be specified, or it should be limited by range, single child or input key belonging to a single parent
     * @return an iterator over the lazily-evaluated list of all children's key/value pairs. The "outer" Key/Value pairs in the return value are declared to be {@code Map.Entry}'s, but they behave more like a pair of values on the stack. The outermost value's Key is
     * an Entry of the actual key/value pair in the child KVS, and the outermost value's Value is the KeyValueStore for that child. The actual key in the child whose state we want 
     * is the {@code getKey()} portion of the returned pairs' keys. 
     */
    public Iterator<Entry<K, Entry<K,V>>> getAllFromChildren();
    
    /**
     * Reads the entries of only the listed children, addressed by their binary ids. The result
     * holds flat key/value entries rather than the nested pairs returned by the no-argument
     * version.
     */
    public Iterator<Entry<K, V>> getAllFromChildren(List<byte[]> childIds);
    /**
     * Asynchronous form of getAllFromChildren(List). The future holds the same iterator.
     */
    public ListenableFuture<Iterator<Entry<K, V>>> getAllFromChildrenAsync(List<byte[]> childIds);
    
    /**
     * Gets an iterator over all the child KVS.  
     * @return an iterator over  children KeyValueStores.
     */
    public Iterator<KeyValueStore<K, V>> allChildren();
    /**
     * Asynchronous form of allChildren().
     */
    public ListenableFuture<Iterator<KeyValueStore<K, V>>> allChildrenAsync();
    
    /**
     * Gets an iterator over child KeyValueStores having keys from-to, if the implementation supports range kvses.
     * @return an iterator over child KeyValueStores having keys from-to,  if the implementation supports range kvses, otherwise IUNsupportedOperationException.
     */
    public Iterator<KeyValueStore<K, V>> allChildrenByRange(K from, K to);
    /**
     * Asynchronous form of allChildrenByRange(from, to), with the same limitation on unsupported
     * implementations.
     */
    public ListenableFuture<Iterator<KeyValueStore<K, V>>> allChildrenByRangeAsync(K from, K to);

    
    /**
     * Gets an iterator over child KeyValueStores having from-to leaving trimming on both sides, if the implementation supports range kvses.
     * @return an iterator over child KeyValueStores having keys from-to,  if the implementation supports range kvses, otherwise IUNsupportedOperationException.
     */
    public Iterator<KeyValueStore<K, V>> allChildrenByRange(K from);
    /**
     * Asynchronous form of allChildrenByRange(from).
     */
    public ListenableFuture<Iterator<KeyValueStore<K, V>>> allChildrenByRangeAsync(K from);
    
    /**
    * Gets the child of this KVS with the smallest key suffix.
    * @return the KeyValueStore holding the beginning key/value pairs of this PartitionedKeyValueStore.
    */
    public KeyValueStore<K, V> getFirstChild();

}
