/*
 * Filters cache keys by one key ID, so a single removal drops every entry held under that ID.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache;

import com.google.common.base.Predicate;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Selects the cache keys that hold one key: its plain ID (single tenant) or any tenant-qualified
 * "tenant:keyID" key, shared ":keyID" included (see KeyCacheUtils.getCacheKey), for KeyCache.remove.
 */
final class KeyCacheClosure implements Predicate<String>
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final KeyCache mCache;
	private final String mKeyID;

	KeyCacheClosure(KeyCache aCache, Object aKeyID)
	{
		mCache = aCache;
		mKeyID = (String) aKeyID;
	}

	public boolean apply(String aCacheKey)
	{
		// For the ID k1, the keys k1, t1:k1 and :k1 match, while k11 and t1:k10 do not; a null key
		// never matches.
		return aCacheKey != null && (aCacheKey.equals(mKeyID) || aCacheKey.endsWith(":" + mKeyID));
	}
}
