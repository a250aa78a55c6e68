/*
 * Guava predicate that accepts a cache key naming the given keystore, whatever tenant prefixes it.
 */
package com.lanritec.belvarex.session.internal.authorization;

import com.google.common.base.Predicate;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Selects the cache keys that hold one keystore: its plain name (single tenant) or any
 * tenant-qualified "tenant:keystore" key, for KeyStoreCacheImpl.remove.
 */
final class KeyStoreCacheImplClosure2 implements Predicate<String>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final KeyStoreCacheImpl mCache;
  private final String mKeystore;

  KeyStoreCacheImplClosure2(KeyStoreCacheImpl aCache, String aKeystore)
  {
    mCache = aCache;
    mKeystore = aKeystore;
  }

  public boolean apply(String aCacheKey)
  {
    // For keystore "ks": "ks", ":ks" and "t1:ks" match, "t1:ks2" does not; null keys never match.
    return aCacheKey != null && (aCacheKey.equals(mKeystore) || aCacheKey.endsWith(":" + mKeystore));
  }
}
