/*
 * Guava predicate that accepts a cache key when it begins with the tenant key the caller gives.
 */
package com.lanritec.belvarex.session.internal.authorization;

import com.google.common.base.Predicate;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Selects the cache keys of one tenant's keystores (keys are "tenant:keystore"; a blank tenant
 * is the ":" prefix, which shared keys carry too), for KeyStoreCacheImpl's per-tenant size limit.
 */
final class KeyStoreCacheImplClosure implements Predicate<String>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final KeyStoreCacheImpl mCache;
  private final String mTenantKey;

  KeyStoreCacheImplClosure(KeyStoreCacheImpl aCache, String aTenantKey)
  {
    mCache = aCache;
    mTenantKey = aTenantKey;
  }

  public boolean apply(String aCacheKey)
  {
    // Null keys never match; the test is a case-sensitive prefix test on the tenant key exactly as
    // given.
    return aCacheKey != null && aCacheKey.startsWith(mTenantKey);
  }
}
