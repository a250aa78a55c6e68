/*
 * Caches one conclusion type in a concurrent most-recently-used map whose sizes and prune age are
 * set once, in the constructor, from ConclusionTypeConfig. peek upper-cases the name before
 * reading the map, and clear, drain and getKeyMap all act on that same map.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMap;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Map;

/**
 * Conclusion cache backed by a most-recently-used map, keyed by the upper-cased conclusion name.
 */
class MRUConclusionCache<T extends Conclusion> extends ConclusionMemoryCacheCommon<T> {

  /**
   * "Subversion" version control string
   */
  private static final String VERSION = ModuleVersion.register("$Id$");

  
  /* 
   * The MRU used for conclusion caching. Its sizes and prune age come from the type's ConclusionTypeConfig.
   */
  private ConcurrentMostRecentlyUsedMap<String, T> mKeysMap;


  public MRUConclusionCache(String typeName, ConclusionTypeConfig cacheConfig) {
    ConcurrentMostRecentlyUsedMap<String, T> keysMap = new ConcurrentMostRecentlyUsedMap<>(typeName);
    configureMRUSizes(keysMap, cacheConfig);
    mKeysMap = keysMap;
  }

  @Override
  public void clear() {
    mKeysMap.clear();
  }

  private void configureMRUSizes(ConcurrentMostRecentlyUsedMap<String, T> aKeysMap, ConclusionTypeConfig cacheConfig) {

    int aAbsoluteMinSize = cacheConfig.getmAbsoluteMinSize();
    // The maximum is kept at least 100 above the minimum, so min 1000 with max 500 gives a maximum
    // of 1100.
    int absoluteMaxSize = Math.max(cacheConfig.getmAbsoluteMaxSize(), aAbsoluteMinSize + 100);
    // The limit is 85% of the maximum, truncated. If that falls below the minimum, the midpoint is
    // used instead: 85% of 1100 is 935, which is below 1000, so the limit becomes (1100 + 1000) /
    // 2 = 1050.
    long limitSize = Float.valueOf((float) (absoluteMaxSize * 0.85)).intValue();
    if (limitSize < aAbsoluteMinSize) {
      limitSize = ((long) absoluteMaxSize + aAbsoluteMinSize) / 2;
    }
    
    // Capping keeps the later int cast from changing the limit's value.
    if (limitSize > Integer.MAX_VALUE) {
      limitSize = Integer.MAX_VALUE;
    }

    aKeysMap.setAgeMillis((int) cacheConfig.getmPruneAtAge());
    aKeysMap.setSizes(aAbsoluteMinSize, (int) limitSize, absoluteMaxSize);
  }

  @Override
  public Map<String, T> getKeyMap() {
    return mKeysMap;
  }

  @Override
  public T peek(String aName) {
    return peek(aName, mKeysMap);
  }

  protected T peek(String aName, ConcurrentMostRecentlyUsedMap<String, T> aConclusionMRU) {

    T resultConclusion = null;

    if (aConclusionMRU != null) {
      // A null name returns null without touching the map. Upper-casing lets any casing of a name
      // find the same entry.
      if (aName == null) {
        return resultConclusion;
      }
      aName = StringUtils.toUpperCase(null, aName);
      resultConclusion = aConclusionMRU.peek(aName);
    }
    return resultConclusion;
  }

  @Override
  public void drain() {
    if (mKeysMap != null) {
      mKeysMap.drain();
    }
  }
}
