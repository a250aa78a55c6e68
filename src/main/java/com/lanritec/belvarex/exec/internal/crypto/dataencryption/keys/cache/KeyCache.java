/*
 * Keeps encryption-key lookups in a bounded concurrent map, turning each caller key into a
 * tenant-qualified key through KeyCacheUtils so one map serves all tenants. Misses are passed to
 * KeyCacheUtils.loadDBContents to fill the map before it is read again. Any change notification
 * empties the whole map, and a second small map records the active CDK ID per tenant.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class KeyCache<K, V> implements IKeyCache<K, V>
{
	static final LogHelper oLog = new LogHelper(KeyCache.class);
	/**
	 * Supplies the capacity and the value class name; get and getSharedTenantValue dereference it
	 * on a miss, so it must be set when those run.
	 */
	KeyCacheConfig mCacheConfig;

	private ConcurrentLinkedHashMap.Builder mKeyManagementBuilder;
	/**
	 * Null after the no-arg constructor until initialize runs; containsKey then returns false, but
	 * it must be set before put, size, remove or clear is called.
	 */
	private ConcurrentLinkedHashMap<K, V> mKeyManagementCache ;

	public KeyCache()
	{
	}

	public KeyCache(KeyCacheConfig aCacheConfig)
	{
		mCacheConfig = aCacheConfig;
		initialize(aCacheConfig.getValueType());
 	}

        
        /**
         * Active CDK ID per tenant. Default value is -1,
         * meaning is empty.
         */
	private ConcurrentLinkedHashMap<String, Integer> mActiveCDKIDCache = new ConcurrentLinkedHashMap.Builder().maximumWeightedCapacity(100).build();
	
	public int getActiveCDKID(){
		return mActiveCDKIDCache.containsKey(KeyCacheUtils.getTenantUniqueId()) ? mActiveCDKIDCache.get(KeyCacheUtils.getTenantUniqueId()) : -1;
	}
	
	public void setActiveCDKID(int activeCDKID){
		mActiveCDKIDCache.put(KeyCacheUtils.getTenantUniqueId(), activeCDKID);
	}	

	/**
	 * Initialize the cache
	 */
	public <T> KeyCache initialize(Class<T> valueClass)
	{
		oLog.debug("Initializing Keymanagement cache");
		// Capacity defaults to 100 and a non-positive configured size falls back to it; a
		// multi-tenant environment doubles it, so a configured 50 gives 100.
		int maxSizeOfEntries = 100;
		if (mCacheConfig != null)
		{
			maxSizeOfEntries = mCacheConfig.getMaxSize() <= 0 ? 100 : mCacheConfig.getMaxSize(); // provide a default value to be safe
			oLog.debug("Size based eviction policy set to size : " + maxSizeOfEntries);
		}
		if (PREngineProvider.getData().isMultiTenantEnvironment()){
			maxSizeOfEntries*=2;
		}
		mKeyManagementBuilder = new ConcurrentLinkedHashMap.Builder().maximumWeightedCapacity(maxSizeOfEntries);

		// Builds a fresh map, so calling initialize again drops every cached entry.
		mKeyManagementCache = mKeyManagementBuilder.build();
		return this;
	}

	/**
	 * Listener notification callback for any changes to key management cache.
	 * 
	 * @param aChangedValues - changed values
	 * @param aThread - thread
	 */
	@Override
	public void noteChange(StringMap aChangedValues, IPRThread aThread)
	{
		oLog.debug("Note change callback for Key management cache..");

		// Ignores which values changed and empties the whole cache, so later gets reload.
		mKeyManagementCache.clear();
	}

	/**
	 * Listener notification callback for any changes to key management cache.
	 * 
	 * @param aChangedValues - changed entries
	 * @param aThread - thread
	 */
	@Override
	public void pulseChange(StringMap aChangedValues, IPRThread aThread)
	{
		oLog.debug("Pulse change callback for key management cache..");

		mKeyManagementCache.clear();
	}

	/**
	 * Get the key management cache size
	 */
	@Override
	public int size()
	{
		int size = mKeyManagementCache.size();
		oLog.debug("Present size of key management cache : " + size);
		return size;
	}


	@Override
	public V getSharedTenantValue(K key) {
		// Uses a colon followed by the raw key instead of KeyCacheUtils.getCacheKey, so "abc" is
		// looked up as ":abc"; a key that is not a String fails the cast.
		final String tenantQualifiedKey = ":" + (String) key;
		if((!containsKey(tenantQualifiedKey)))
		{
			oLog.debug("Entry with key " + key + " not found in key management cache.");
			// After the load attempt the map is read again, so null comes back if nothing was
			// stored under the key.
			KeyCacheUtils.loadDBContents(mKeyManagementCache, tenantQualifiedKey,mCacheConfig.getValueClass());
		}
		return mKeyManagementCache == null ? null : mKeyManagementCache.get(tenantQualifiedKey);

	}

	@Override
	public V get(K key)
	{
		final String tenantQualifiedKey =KeyCacheUtils.getCacheKey((String)key);
		// The String overload of containsKey is the one called here, since the qualified key is a
		// String rather than K.
		if((!containsKey(tenantQualifiedKey)))
		{
			oLog.debug("Entry with key " + key + " not found in key management cache.");
			KeyCacheUtils.loadDBContents(mKeyManagementCache, tenantQualifiedKey,mCacheConfig.getValueClass());
		}
		return mKeyManagementCache == null ? null : mKeyManagementCache.get(tenantQualifiedKey);
	}


	/**
	 * Cache the data under the tenant qualified key.
	 */
	@Override
	public void put(K key, V data)
	{		
		final String tenantQualifiedKey =KeyCacheUtils.getCacheKey((String) key);
		// A null qualified key means the value is dropped without error.
		if (tenantQualifiedKey !=null) {
			mKeyManagementCache.put((K) tenantQualifiedKey, data);
		}


	}

	/**
	 * Remove cache for this key.
	 */
	@Override
	public void remove(K cacheKey)
	{
		// Copies the key set first so entries can be removed while iterating the snapshot; every
		// key the KeyCacheClosure predicate accepts is removed, which can be several.
		Set<String> cacheKeys = new HashSet<String>((Set) mKeyManagementCache.keySet());

		Predicate<String> isQualifiedKey = new KeyCacheClosure(this, cacheKey);


		Iterable<String> tenantKeys = Iterables.filter(cacheKeys, isQualifiedKey);

		Iterator<String> keystoreItr = tenantKeys.iterator();
		while (keystoreItr.hasNext()) {
			mKeyManagementCache.remove(keystoreItr.next());
		}
	}


	@Override
	public boolean containsKey(K key) {
		return mKeyManagementCache != null && mKeyManagementCache.containsKey(key);
	}
	
	public boolean containsKey(String key) {
		return mKeyManagementCache != null && mKeyManagementCache.containsKey(key);	
	}	

	/**
	 * Clear the key management cache.
	 * 
	 */
	@Override
	public void clear()
	{
		mKeyManagementCache.clear();
	}




}
