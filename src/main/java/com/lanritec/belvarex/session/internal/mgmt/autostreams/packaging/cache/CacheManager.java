/*
 * Holds one client store cache for the run and a map of named key-value caches, each created on
 * the first request for its name.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.packaging.ICache;
import com.lanritec.belvarex.priv.runtime.packaging.ICacheManager;
import com.lanritec.belvarex.priv.runtime.packaging.IDataSyncCache;

import java.util.HashMap;
import java.util.Map;

/**
 * The caches of one packaging run: the client store cache (what the client already holds, read
 * from the request in delta sync) and named caches that packagers use to remember what they
 * already handled ("RULE-OBJ-FLOW", "PACKAGED_WORKLIST", ...). A named cache is made on first use.
 */
public class CacheManager implements ICacheManager {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final IDataSyncCache dataSyncCache = new DataSyncCache();

	private final Map<String, ICache> caches = new HashMap<>();

	@Override
	public IDataSyncCache getDataSyncCache() {
		return dataSyncCache;
	}

	@Override
	public synchronized ICache getCache(String cacheName) {
		// Synchronized so that two concurrent first requests for the same name get a single
		// MapCache rather than one each; the MapCache itself has no synchronization.
		return caches.computeIfAbsent(cacheName, name -> new MapCache());
	}

	/**
	 * Plain HashMap wrapper. getCacheMap returns the live map, so changes made through it show in
	 * the cache and the reverse.
	 */
	static class MapCache implements ICache {

		private final Map<Object, Object> map = new HashMap<>();

		@Override
		public Object get(Object key) {
			return map.get(key);
		}

		@Override
		public void put(Object key, Object value) {
			map.put(key, value);
		}

		@Override
		public boolean contains(Object key) {
			return map.containsKey(key);
		}

		@Override
		public void clear() {
			map.clear();
		}

		@Override
		public Map getCacheMap() {
			return map;
		}
	}
}
