package com.lanritec.platform.datagrid.cache;

import java.util.Iterator;

/**
 * Typed key-value store whose keys are matched case-sensitively.
 */
public interface Cache<K,V> {
	static final String VERSION = "$Id:$";

	public String getName();

	/**
	 * Lets callers check the cache's declared key and value classes at run time.
	 */
	public Class<K> getKeyType();

	public Class<V> getValueType();

	/**
	 * Gets the value of a given key
	 * 
	 * @param key
	 *            : The key to search for. It's case sensitive
	 * @return The value of the key, null if the key does not exists
	 */
	public V get(K key);

	/**
	 * Indicates whether the cache contains a certain key or not
	 * 
	 * @param key
	 *            : The key to search for. It's case sensitive
	 * @return True/False depending on the cache contents
	 */
	public boolean containsKey(K key);

	/**
	 * Puts a value in the cache using a given key
	 * 
	 * @param key
	 *            : The key to add. If there's already a key with the same name,
	 *            it will override its value
	 * @param value
	 *            : The value to add
	 */
	public void put(K key, V value);

	/**
	 * Removes a given key and its value from the cache
	 * 
	 * @param key
	 *            key to remove
	 * @return true if there is such key and it got removed, false otherwise
	 *         (i.e. there was no such key in the cache)
	 */
	public boolean remove(K key);

	/**
	 * Clears the cache
	 */
	public void clear();

	/**
	 * Gets an iterator to go through all the cache entries
	 * 
	 * @return An iterator object
	 */
	public Iterator<CacheEntry<K,V>> iterator();


	/**
     * Atomically put a value in the cache if a key does not exist
     * @return <strong>True</strong> if a value for the given key has been put already
     */
    public boolean putIfAbsent(K key, V value);

    /**
     * Atomically replace a value in the cache
     * @return <strong>True</strong> if an old value matched and was replaced
	 */
	public boolean replace(K key, V oldValue, V newValue);

    /**
     * Atomically replace a value in the cache
     * @return <strong>True</strong>if an old value existed and was replaced
	 */
	public boolean replace(K key, V value);

	/**
	 * A key and its value, as returned while iterating the cache
	 */
	public interface CacheEntry<K,V> {

		public K getKey();

		public V getValue();
	}

}
