package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMap;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Map;

// Conclusion memory cache built on ConclusionMemoryCacheCommon<T>,
// implemented on top of ConcurrentMostRecentlyUsedMap.

class MRUConclusionCache<T extends Conclusion> extends ConclusionMemoryCacheCommon<T>
{
  public static final String VERSION = ModuleVersion.register("$Id: MRUConclusionCache.java 0 2019-10-10 14:58:59Z - $");

  private ConcurrentMostRecentlyUsedMap<String, T> mKeysMap;

  public MRUConclusionCache(String typeName, ConclusionTypeConfig cacheConfig)
  {
    super();

    ConcurrentMostRecentlyUsedMap<String, T> keysMap = new ConcurrentMostRecentlyUsedMap<String, T>(typeName);

    // move over the size and age properties from the configuration
    configureMRUSizes(keysMap, cacheConfig);

    mKeysMap = keysMap;
  }

  @Override
  public void clear()
  {
    mKeysMap.clear();
  }

  private void configureMRUSizes(ConcurrentMostRecentlyUsedMap<String, T> aKeysMap, ConclusionTypeConfig cacheConfig)
  {
    // The map is allowed to grow to max; when that's exceeded, it prunes to limit.
    // The limit is set to about 85% of max.

    int aAbsoluteMinSize = cacheConfig.getmAbsoluteMinSize();
    // Keeps max at least 100 above min; e.g. min 500 and max 50 give max 600.
    int absoluteMaxSize = Math.max(cacheConfig.getmAbsoluteMaxSize(), aAbsoluteMinSize + 100); // if max is really set somewhere tiny, not good 

    // Limit is 85% of max; e.g. max 1000 gives 850. A max of Integer.MAX_VALUE loses precision in
    // the float conversion, but the clamp below still caps the result.
    long limitSize = new Float(absoluteMaxSize * 0.85).intValue();
    if (limitSize < aAbsoluteMinSize) // in the case where the max is set near as low as min, then just make a compromise.
      {
        // Computed in long so the sum cannot overflow; e.g. min 900 and max 1000 give 950.
        limitSize = ((long)absoluteMaxSize + (long)aAbsoluteMinSize) / 2;
      }

    // setSizes takes in 3 ints as the limits, so make sure the limit won't be larger than that when converted to int
    if (limitSize > Integer.MAX_VALUE)
      {
        limitSize = Integer.MAX_VALUE;
      }

    // The age is capped at Integer.MAX_VALUE before the cast to int, so a longer age, such as
    // Long.MAX_VALUE, stays the maximum after the cast.
    aKeysMap.setAgeMillis((int)Math.min(cacheConfig.getmPruneAtAge(), Integer.MAX_VALUE));
    aKeysMap.setSizes(aAbsoluteMinSize, (int)limitSize, absoluteMaxSize);
  }

  @Override
  public Map<String, T> getKeyMap()
  {
    return mKeysMap;
  }

  @Override
  public T peek(String aName)
  {
    return peek(aName, mKeysMap);
  }

  // looks up a conclusion by its upper-cased name without creating it
  protected T peek(String aName, ConcurrentMostRecentlyUsedMap<String, T> aConclusionMRU)
  {
    T resultConclusion = null;
    if (aConclusionMRU != null)
    {
      if (aName == null)
      {
        return resultConclusion;
      }
      // Keys are stored upper-cased, so the lookup name must be upper-cased too or it misses.
      aName = StringUtils.toUpperCase(null, aName);
      // Uses peek, which reads the map without creating an entry.
      resultConclusion = aConclusionMRU.peek(aName);
    }
    return resultConclusion;
  }

  // performs the deferred clean-up actions of the underlying map
  public void drain()
  {
    if (mKeysMap != null)
    {
      mKeysMap.drain();
    }
  }
}
