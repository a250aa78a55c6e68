package com.lanritec.decision.dsm.structureddata.datasource;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.lanritec.decision.dsm.structureddata.KeyDefinition;
import com.lanritec.decision.dsm.structureddata.KeyValue;
import com.lanritec.decision.dsm.structureddata.StructuredDataProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An implementation of {@link StructuredDataProvider} that caches the result of 
 * {@link CachedDataProvider#getData(Collection, DataHandler)} calls from the data provider 
 * delegated in the constructor.
 */
public class CachedDataProvider implements StructuredDataProvider, RemovalListener<KeyValue, List<ClipboardPage>> {
  
  public static final String COPYRIGHT = "Copyright (c) 2013  Example Software Inc.";
  /**
   * Revision information.
   */
  public static final String VERSION = ModuleVersion.register("$Id: CachedDataProvider.java 0 2019-10-10 14:59:40Z - $");
  
  private static final LogHelper log = new LogHelper(CachedDataProvider.class);

  /**
   * The default cache limit.
   */
  private static final int CACHE_LIMIT = 1000;
  
  /**
   * Minimum hit ratio. Once enough lookups have been made, caching is turned off
   * when the hit ratio falls below this value.
   */
  private static final double HIT_THRESHOLD = 0.25D;
  
  /**
   * The provider to be cached.
   */
  private final StructuredDataProvider delegatedSource;
  
  /**
   * An instance of guava {@link Cache}.
   */
  private final Cache<KeyValue, List<ClipboardPage>> cache;
  
  /**
   * A name of the provider
   */
  private final String name;
  
  /**
   * Switched off for good by onRemoval once the hit ratio is too low; nothing here turns it back
   * on.
   */
  private boolean useCache = true;
  
  /**
   * Number of hits
   */
  private int hits = 0;

  /**
   * Number of misses
   */
  private int misses = 0;
  
  
  /**
   * Instance of {@link CachedDataProvider}.
   * @param name The name of the delegated provider
   * @param delegatedSource The provider to be cached.
   */
  public CachedDataProvider(String name, StructuredDataProvider delegatedSource) {
    this(name, delegatedSource, CACHE_LIMIT);
  }
  
  /**
   * Instance of {@link CachedDataProvider}.
   * @param name The name of the delegated provider
   * @param delegatedSource The provider to be cached.
   * @param cacheLimit The maximum number of records to cache.
   */
  public CachedDataProvider(String name, StructuredDataProvider delegatedSource, int cacheLimit) {
    this.name = name;
    this.delegatedSource = delegatedSource;
    cache = CacheBuilder.newBuilder().maximumSize(cacheLimit).removalListener(this).build();
  }
  
  @Override
  public void getData(Collection<KeyValue> keys, DataHandler callback) {
    for (KeyValue key : keys) {
      getData(key, callback);
    }
  }
  
  private void getData(final KeyValue key, final DataHandler callback) {
    if (useCache) {
      // A cached empty list is not null, so keys with no rows also count as hits.
      List<ClipboardPage> results = cache.getIfPresent(key);
      if (results != null) {
        hits++;
        callback.handle(key, results);
      } else {
        misses++;
        // if the record is not in the cache try to load it from the provider
        delegatedSource.getData(Collections.singleton(key), new DataHandler() {
          @Override
          public void handle(KeyValue key, List<ClipboardPage> result) {
            // cache it 
            cache.put(key, result);
            callback.handle(key, result);
          }
        });
      }
    } else {
      // caching disabled
      delegatedSource.getData(Collections.singleton(key), callback);
    }
  }

  @Override
  public Iterator<ClipboardPage> iterator() {
    return delegatedSource.iterator();
  }  

  @Override
  public void close() {
    delegatedSource.close();
  }
  
  @Override
  public KeyDefinition getKeyDefinition() {
    return delegatedSource.getKeyDefinition();
  }
  
  @Override
  public String toString() {
    return delegatedSource.toString() + " [Caching mode]";
  }
  
  @Override
  public void onRemoval(RemovalNotification<KeyValue, List<ClipboardPage>> entry) {    
    // Checked only when an entry is evicted, and only after CACHE_LIMIT lookups in total, even
    // when a smaller cacheLimit was passed.
    if (useCache && (hits + misses >= CACHE_LIMIT)) {
      // The extra one in the divisor keeps the ratio slightly low; 200 hits over 1000 lookups
      // gives 200 / 1001, about 0.2, which is below 0.25.
      double ratio = ((double)hits) / ((double)(hits + misses +1)); 
      if (ratio < HIT_THRESHOLD) {
        if (log.isDebugEnabled()) {
          log.debug(String.format("Data provider %s will not cache data anymore because hit rate is too low: %s", 
            name, ratio));
        }
        useCache = false;
        // Clears stored entries; further evictions do nothing because useCache is already false.
        cache.invalidateAll();
      }
    }
  }

}
