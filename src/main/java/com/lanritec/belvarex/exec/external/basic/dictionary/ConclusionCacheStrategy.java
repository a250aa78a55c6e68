package com.lanritec.belvarex.exec.external.basic.dictionary;

/**
 * enum to define the desired strategy for managing objects in
 * the {@link ConclusionCache ConclusionCache}
 *
 *
 */
public enum ConclusionCacheStrategy {
  /**
   * use mru to cache items.
   * if an item is accessed - it stays cached - otherwise
   * the item is pruned after a timeout period.
   */
  MRU,

  /**
   * never remove this item from cache.
   * for these - all access is through the cache
   */
  UNBOUNDED
}
