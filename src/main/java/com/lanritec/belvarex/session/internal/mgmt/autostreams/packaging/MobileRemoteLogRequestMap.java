package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.cache.Cache;
import com.lanritec.platform.datagrid.cache.CacheConfiguration;
import com.lanritec.platform.datagrid.cache.DistributedCacheController;
import com.lanritec.platform.datagrid.cache.exceptions.CacheOperationNotSupportedException;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MobileRemoteLogRequestMap
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final String CACHE_NAME = "MobileRemoteLogRequestMap";
	protected static final LogHelper oLog = new LogHelper(MobileRemoteLogRequestMap.class);
	
	/**
	 * Both strategies share one interface, so put and remove work the same whether a distributed
	 * cache exists or not.
	 */
	private abstract class MapStrategy
	{
		abstract void put(String key, Map<String,String> value);
		abstract Map<String,String> remove(String key);
	};
	
	private class ConcurrentHashMapStrategy extends MapStrategy
	{
		private ConcurrentHashMap<String, Map<String,String>> map = null;
		ConcurrentHashMapStrategy()
		{
			map = new ConcurrentHashMap<String, Map<String,String>>();
		}
			
		void put(String key, Map<String,String> value) 
			{	map.put(key, value); }
		Map<String,String> remove(String key)
		{	return map.remove(key); }
	};
	
	private class CacheStrategy extends MapStrategy
	{
		private Cache<String, Map<String,String>> cache = null;
		
		CacheStrategy(Cache<String, Map<String,String>> cache)
		{
			this.cache = cache;
		}
		
		void put(String key, Map<String,String> value) 
			{ cache.put(key, value); }
		Map<String,String> remove(String key)
		{
			Map<String,String> ret;
			// NOTE: Since the get and remove functions are not protected by 
			// some sort of atomic 'transaction' in the distributed cache,
			// we lock the cache to prevent concurrent modification here.
			// But there might still be an issue if a different system modifies
			// the cache, e.g. by the time we modify the value read from the 
			// cache, the associated key/value pair may have been modified in 
			// the cache already.
			synchronized(cache)
			{
				ret = cache.get(key);
				// Calling remove only when get returned a value means a missing key returns null
				// without a write to the cache.
				if (ret != null)
					cache.remove(key);
			}
			return ret;
		}
	};

	/**
	 * The strategy is static, so every instance shares one backing store once the first call has
	 * chosen it.
	 */
	private static MapStrategy mapStrategy = null;
	
	/**
	 * This is an instance-synchronized method guarding a static field, so two different instances
	 * could both run the null check at the same moment.
	 */
	private synchronized void ensureInitialized()
	{
		if (mapStrategy == null)
		{
			try
			{
				DistributedCacheController controller = PRModulesProvider.get().getDistributedCacheController();
				CacheConfiguration cacheConfig = new CacheConfiguration.CacheConfigurationBuilder(String.class, Map.class).build();
				Cache<String, Map<String, String>> cache = controller.getOrCreateCache(CACHE_NAME, cacheConfig);
				
				mapStrategy = new CacheStrategy(cache);
			}
			catch (CacheOperationNotSupportedException exp)
			{
				oLog.warn("Distributed cache not supported. Falling back to ConcurrentHashMap.");
				mapStrategy = new ConcurrentHashMapStrategy();
			}
		}
	}
	
	MobileRemoteLogRequestMap()
	{
	}

	public void put(String key, Map<String,String> value)
	{
		ensureInitialized();
		oLog.debug("Put " + key);
		mapStrategy.put(key, value);
	}
	
	public Map<String,String> remove(String key)
	{
		ensureInitialized();
		
		// The remove call both reads and deletes the entry, so each stored value is handed out at
		// most once.
		Map<String,String> ret = mapStrategy.remove(key);
		
		oLog.debug("Get " + key + ": " + ret);
		return ret;
	}
}
