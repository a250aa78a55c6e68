/*
 * Caches index mappings keyed by index name in a Guava cache holding at most 1000 entries, which
 * by default expire 60 seconds after being written. A search health event reporting an index as
 * anything other than available drops that index's entry. ESIndexMappingsService reads and fills
 * the cache through getCache.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.lanritec.belvarex.data.external.service.SearchEvent;
import com.lanritec.belvarex.data.external.service.SearchEventObserver;
import com.lanritec.belvarex.data.internal.rd.service.IndexHealthEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.SearchIndexStatus;
import com.lanritec.platform.pegasearch.indexer.StorageDescription;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Elastic search index mappings LRU cache.
 */
public class ESIndexMappingsCache implements SearchEventObserver {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final long MAX_CACHE_SIZE = 1000;
  private static final long EXPIRE_AFTER_SECONDS = 60;

  private final Cache<String, Collection<StorageDescription>> cache;

  public ESIndexMappingsCache() {
    this(EXPIRE_AFTER_SECONDS);
  }

  public ESIndexMappingsCache(long expireAfterSeconds) {
    this(CacheBuilder.newBuilder()
        .maximumSize(MAX_CACHE_SIZE)
        .expireAfterWrite(expireAfterSeconds, TimeUnit.SECONDS)
        .build()
    );
  }

  @VisibleForTesting
  ESIndexMappingsCache(Cache<String, Collection<StorageDescription>> cache) {
    this.cache = Objects.requireNonNull(cache);
  }

  @Override
  public void onEvent(SearchEvent evt) {
    // Events of other types are ignored, and invalidating a key that is not cached is a no-op in
    // Guava.
    if (evt instanceof IndexHealthEvent) {
      IndexHealthEvent health = (IndexHealthEvent) evt;
      if (health.getHealth() != SearchIndexStatus.IndexHealth.AVAILABLE) {
        cache.invalidate(health.getIndexName());
      }
    }
  }

  /**
   * Returns the live cache rather than a copy, so callers read and write entries directly.
   */
  public Cache<String, Collection<StorageDescription>> getCache() {
    return cache;
  }
}
