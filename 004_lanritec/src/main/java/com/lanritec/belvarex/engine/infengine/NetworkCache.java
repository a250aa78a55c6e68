/*
 * Keeps one shared, process-wide map from each entry's digest key to its NetworkCacheEntry, backed
 * by a concurrent map so threads can share it. addEntry files an entry under its getKey() value
 * and replaces any entry already stored under that key. getEntry stamps the entry's last-access
 * time on every hit, while containsKey only checks presence.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.jsr166backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
* NetworkCache is a blind cache for multiple NetworkCacheEntry objects.
*/

public class NetworkCache {
	public static final String COPYRIGHT = "Copyright (c) 2006  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: NetworkCache.java,v 1.6 2007/03/12 12:54:12 rroe Exp $");

	private static final ConcurrentHashMap mEntryCache = new ConcurrentHashMap();

	/* package */
	static void addEntry(NetworkCacheEntry aEntry) {
		// The entry computes its key once and then reuses it, so all of its instance keys must
		// already be added before it is cached here.
		final String key = aEntry.getKey();
		mEntryCache.put(key, aEntry);
	}

	/* package */
	static boolean clearEntry(String aKey) {
		// Returns true only when an entry was actually stored under aKey.
		return mEntryCache.remove(aKey) != null;
	}

	/* package */
	static NetworkCacheEntry getEntry(String aKey) {
		final NetworkCacheEntry nce = (NetworkCacheEntry) mEntryCache.get(aKey);

		if (nce != null) {
			nce.updateLastAccess();
		}
		return nce;
	}

	/* package */
	static boolean containsKey(String aKey) {
		return mEntryCache.containsKey(aKey);
	}

	/* package */
	static void clear() {
		mEntryCache.clear();
	}
}
