/*
 * Eagerly created singleton holding one CachedPackageEntry in a volatile field, so a replacement
 * made on one requestor's thread is visible to the others. Get and set are plain reads and writes,
 * with no compare-and-set between them.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.cache;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Node-wide holder of the cached common offline package (one per node, shared by all
 * requestors). Until a package has been cached, getCachedPackageEntry returns null.
 */
public final class PackagingCacheManager {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final PackagingCacheManager INSTANCE = new PackagingCacheManager();

	private volatile CachedPackageEntry cachedPackageEntry;

	private PackagingCacheManager() {
	}

	public static PackagingCacheManager getInstance() {
		return INSTANCE;
	}

	public CachedPackageEntry getCachedPackageEntry() {
		return cachedPackageEntry;
	}

	/**
	 * Replaces the cached common package; null drops it.
	 */
	public void setCachedPackageEntry(CachedPackageEntry entry) {
		cachedPackageEntry = entry;
	}
}
