/*
 * Reports four counters of the upper-cased string cache as simple elements under a single
 * UppercasedCache root: the size of its main map and of its candidate map, and how many times each
 * has been purged. Each figure is read once, in the order written.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.priv.util.UpperCasedCache;

/**
 * Operation of the UppercasedCache bean: the sizes and purge counts of the cache of upper-cased
 * strings and of its candidates.
 */
public class UppercasedCacheAPI extends ManagementAPIHelper
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  private static final String UPPERCASED_CACHE = "UppercasedCache";

  public static String Summary()
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, UPPERCASED_CACHE);
    appendSimpleElement(sb, "CacheSize", UpperCasedCache.getCacheMapSize());
    appendSimpleElement(sb, "CachePurgeCount", UpperCasedCache.getCachePurgeCount());
    appendSimpleElement(sb, "CandidateSize", UpperCasedCache.getCandidateMapSize());
    appendSimpleElement(sb, "CandidatePurgeCount", UpperCasedCache.getCandidatePurgeCount());
    finish(sb, UPPERCASED_CACHE);
    return StringBufferFactory.exchangeForString(sb);
  }
}
