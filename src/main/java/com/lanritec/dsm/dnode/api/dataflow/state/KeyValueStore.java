package com.lanritec.dsm.dnode.api.dataflow.state;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

/**
 *
 * The interface to access stateful data that needs to be persisted. The implementations must guarantee that the data written to KeyValueStore instance is persisted to the storage and survives the JVM restart
 */
public interface KeyValueStore<K, V> {
    /** The identifier of the key value store, dependent on actual implementation.
     * 
     * @return a content-derived, size-limited identifier for this store.
     */
    public byte[] getId();
    
    /** The human-friendly identifier of the key value store, dependent on actual implementation.
     * 
     * @return the (probably) human-readable identifier of this key value store.
     */
    public String getStorageId(); 
    
    /**
     * Gets the value to which the specified key is mapped, or null if this map contains no mapping for the key.
     * @param key the key whose associated value is to be returned, may not be null
     * @throws IllegalArgumentException if the supplied key is not "valid" according to the implementation's definition of valid; if it is null, for instance.
     */
    V get(K key);

    /**
     * Gets the value to which the specified key is mapped, or null if this map contains no mapping for the key. The Future works only with underlying asynchronous data stores, for synchronous datastores it will work but will be somewhat inefficient as the result will already be available when it is returned from this method.
     * @param key the key whose associated value is to be returned, may not be null
     * @throws IllegalArgumentException if the supplied key is not "valid" according to the implementation's definition of valid; if it is null, for instance.
     */
    ListenableFuture<V> getAsync(K key);

    /**
     * Gets the first key of the key/value store or null if there are no key
     */
    K getFirstKey();

    /**
     * Gets the first key of the key/value store after the key key or null if there are no key 
     */
    K getFirstKeyAfter(K key);

    /**
     * Gets the last key of the key/value store or null if there are no key
     */
    K getLastKey();

    /** Gets values for the given set of keys from this store.
     *
     * @param keys the set of keys for which to retrieve values, not null.
     * @return an iterator over the set of supplied keys in the store; the number of values returned may not be the same as the number of keys supplied if all keys are not present, or if any supplied keys were "invalid".
     */
    Iterator<Entry<K, V>> getAll(List<K> keys);

    /** Getting multiple values asynchronously
     * @param keys
     */
    ListenableFuture<Iterator<Entry<K, V>>> getAllAsync(List<K> keys);

    /**
     * adds value to the store by key. If there is a value already with the same key, it will be overwritten.
     * @param key key value must be not null
     * @param value value
     * @throws IllegalArgumentException if the supplied key is not "valid" according to the implementation's definition of valid; if it is null, for instance.
     */
    void put(K key, V value);

    /**
     * adds value to the store by key with TTL. If there is a value already with the same key, it will be overwritten.
     * @param key key value must be not null. Null keys are not supported
     * @param value value. Null values are not supported. 
     * @param ttlSeconds TTL of the value in store in </b> seconds</b>. Negative values for TTL are not supported 
     * 
     * @throws IllegalArgumentException if TTL is negative
     */
    void put(K key, V value, int ttlSeconds);

    /**
     *
     * An invalid bulk write operation converting the entire write batch to no-op if there is at least one invalid key/value pair The key is invalid only if its not present, since null values are allowed
     * @param pairs  key value pairs to be written together, must not be size 0 or greater then the implementation defined limit
     * @throws IllegalArgumentException if there is at least one invalied key value pair or size of the list is 0 or greater than the implementation defined limit
     */
    void putAll(List<Entry<K, V>> pairs);

    /**
     * Removes single key
     * @param key
     * @throws IllegalArgumentException if the supplied key is not "valid" according to the implementation's definition of valid; if it is null, for instance.
     */
    void delete(K key);

    /**
     * Removes all keys in the key list
     * @param keys
     * @throws IllegalArgumentException if any of the supplied keys is not "valid" according to the implementation's definition of valid; if it is null, for instance. The behaviour during partial-invalidity may vary according to implementation.
     */
    void deleteAll(List<K> keys);

    /**
     * Returns iterator over the key value pairs. Since the result set can be large, some buffering strategy is needed to avoid java heap glut. If there is an error during the reading the iteration skips that item and continues the iteration 
     * @param from
     * @param to
     * @return The iterator, possibly empty if the supplied from or to is valid but no values were stored with these keys. 
     * @throws IllegalArgumentException if the supplied from or to is not "valid" according to the implementation's definition of valid; if it is null, for instance. The behaviour during partial-invalidity may vary according to implementation
     */
    Iterator<Entry<K, V>> range(K from, K to);

    /**
     * Asynchronous range. In addition to above range, rangeAsync provides an iterator which does not go on reading 
     * the keys on hasnext calls, but allows calls to "region can not be read errors" by futures. Failed keys should be provided in try/catch block.
     * @param from
     * @param to
     * @return The iterator, which can return the possible regions provided they are in range. The whole future gets error if all regions can not be read nothing is returned
     * @throws IllegalArgumentException if the supplied from or to is not "valid" according to the implementation's definition of valid; if it is null, for instance. The behaviour during partial-invalidity may vary according to implementation
     */
	ListenableFuture<Iterator<Entry<K, V>>> rangeAsync(K from, K to);

	/**
     * Returns iterator over the key value pairs from the specified start to the end of the key range. Since the result set can be large, some buffering strategy is needed to avoid java heap glut
     * @param from
     * @return The iterator, possibly empty if the supplied from is valid but no values were stored with these keys. 
     * @throws IllegalArgumentException if the supplied from is not "valid" according to the implementation's definition of valid; if it is null, for instance. The behaviour during partial-invalidity may vary according to implementation
     */
    public Iterator<Entry<K, V>> range(K from);
    
	/**
     * Asynchronous range. In addition to above range, rangeAsync provides an iterator which does not go on reading 
     * the keys on hasnext calls, but allows calls to "region can not be read errors" by futures. Failed keys should be provided in try/catch block.
     * @param from
     * @return The iterator, possibly empty if the supplied from or to is valid but no values were stored with these keys. 
     * @throws IllegalArgumentException if the supplied from is not "valid" according to the implementation's definition of valid; if it is null, for instance. The behaviour during partial-invalidity may vary according to implementation
     */
	ListenableFuture<Iterator<Entry<K, V>>> rangeAsync(K from);



    /**
     * Returns iterator over all key value pairs of the map
     * @return The iterator, possibly empty if no values were stored. 
     */
    Iterator<Entry<K, V>> all();
    /**
     *  Asynchronous range which does not go on reading 
     * the keys on hasnext calls, but allows calls to "region can not be read errors" by futures.
     *  The whole future gets error if all regions can not be read nothing is returned
     * @return The iterator, possibly empty if no values were stored. 
     */
    ListenableFuture<Iterator<Entry<K, V>>> allAsync();

    /**
     * Tells whether the key is acceptable to this implementation. The methods above throw
     * IllegalArgumentException for a key that this check would reject, for example a null key.
     */
    boolean keyIsValid(K key);
}
