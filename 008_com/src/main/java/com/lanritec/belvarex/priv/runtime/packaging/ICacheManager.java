/*
 * Declares access to a data-sync cache and to caches looked up by a name, both returned as
 * interfaces.
 */
package com.lanritec.belvarex.priv.runtime.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ICacheManager {
	public static final String VERSION = ModuleVersion.register("$Id: ICacheManager.java 183359 2016-03-23 07:29:07Z KimWalsh $");

	public IDataSyncCache getDataSyncCache();

	public ICache getCache(String cacheName);
	
}
