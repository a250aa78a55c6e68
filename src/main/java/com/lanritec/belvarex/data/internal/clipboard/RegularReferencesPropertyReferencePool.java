/*
 * Keeps property references in a cache supplied at construction and has that cache size its memory
 * through this pool's own estimate; draining does nothing.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.platform.inmemory.cache.IBaseCache;

public class RegularReferencesPropertyReferencePool<K, V extends SequencedEntry>  extends AbstractPropertyReferencePool<K, V> {
  private static final String VERSION = ModuleVersion.register("$Id: $");
  
  public static final String CACHE_NAME = "PropertyReference";

  RegularReferencesPropertyReferencePool(IBaseCache<K, V> cache) {
    mCache = (IBaseCache<String, PropertyReferenceImpl>) (IBaseCache) cache;    
    // This must run after mCache is assigned, since it registers the estimator on that cache.
    setMemorySizeSupplier();
  }
  
  private void setMemorySizeSupplier() {
    mCache.setCacheMemorySizeEstimator(this::estimateSize);   
  }

  @Override
  public void drainAll() {
    // nothing to drain
  }
}
