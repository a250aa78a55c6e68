/*
 * Contract for looking up, creating and destroying named caches. Creation with a
 * CacheConfiguration and destruction may throw CacheOperationNotSupportedException.
 */
package com.lanritec.platform.datagrid.cache;

import com.lanritec.platform.datagrid.cache.exceptions.CacheOperationNotSupportedException;

public interface DistributedCacheController {
	static final String VERSION = "$Id:$";

	public Cache  getOrCreateCache(String name, CacheConfiguration cacheConfig) throws CacheOperationNotSupportedException;

	public Cache getCache(String name);

	public void destroyCache(String name) throws CacheOperationNotSupportedException;
}
