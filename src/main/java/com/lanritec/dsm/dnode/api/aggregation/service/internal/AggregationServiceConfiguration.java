/*
 * Reads four integer settings (thread count, cache size, flush message count and flush time) from
 * a ClipboardPage once, at construction, and exposes them through read-only getters. Any key whose
 * lookup yields zero is replaced by its DEFAULT_ constant, so a stored zero cannot be expressed,
 * while a negative value passes through unchanged. equals and hashCode compare all four fields, so
 * instances built from pages with the same effective values are equal.
 */
package com.lanritec.dsm.dnode.api.aggregation.service.internal;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class AggregationServiceConfiguration {

  public static final String CONFIG_PAGE = "Data-Decision-Service-Aggregation";
  public static final String THREAD_COUNT_KEY = "pyNumberOfRequestors";
  public static final String CACHE_SIZE_KEY = "pyCacheSize";
  public static final String FLUSH_TIME_KEY = "pyFlushTime";
  public static final String FLUSH_MESSAGE_COUNT_KEY = "pyFlushMessageCount";

  /**
   * These defaults apply only when the page value for the matching key is exactly zero.
   */
  public static final int DEFAULT_THREAD_COUNT = 1;
  public static final int DEFAULT_CACHE_SIZE = 10;
  public static final int DEFAULT_FLUSH_TIME = 10;
  public static final int DEFAULT_FLUSH_MESSAGE_COUNT = 100;

  private final int threadCount;
  private final int cacheSize;
  private final int flushMessageCount;
  private final int flushTime;

  public AggregationServiceConfiguration(ClipboardPage configuration) {
    this.threadCount = getInteger(configuration, THREAD_COUNT_KEY, DEFAULT_THREAD_COUNT);
    // A missing or zero cache size falls back to the default here.
    this.cacheSize = getInteger(configuration, CACHE_SIZE_KEY, DEFAULT_CACHE_SIZE);
    // As with the other settings, a zero from the page becomes DEFAULT_FLUSH_MESSAGE_COUNT, which
    // is 100.
    this.flushMessageCount =
        getInteger(configuration, FLUSH_MESSAGE_COUNT_KEY, DEFAULT_FLUSH_MESSAGE_COUNT);
    // A missing or zero flush time falls back to the default here.
    this.flushTime = getInteger(configuration, FLUSH_TIME_KEY, DEFAULT_FLUSH_TIME);
  }

  public int getThreadCount() {
    return threadCount;
  }

  public int getCacheSize() {
    return cacheSize;
  }

  public int getFlushMessageCount() {
    return flushMessageCount;
  }

  public int getFlushTime() {
    return flushTime;
  }

  /**
   * Only zero triggers the default: a cache size of 0 becomes 10, while -5 is returned as -5.
   */
  private int getInteger(ClipboardPage configuration, String key, int defaultValue) {
    int value = configuration.getInteger(key);
    return value != 0 ? value : defaultValue;
  }

  @Override
  public int hashCode() {
    // The 31-multiplier hash covers the same four fields that equals compares, and both must
    // change together when a field is added.
    final int prime = 31;
    int result = 1;
    result = prime * result + cacheSize;
    result = prime * result + flushMessageCount;
    result = prime * result + flushTime;
    result = prime * result + threadCount;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof AggregationServiceConfiguration))
      return false;
    AggregationServiceConfiguration other =
        (AggregationServiceConfiguration) obj;
    if (cacheSize != other.cacheSize)
      return false;
    if (flushMessageCount != other.flushMessageCount)
      return false;
    if (flushTime != other.flushTime)
      return false;
    if (threadCount != other.threadCount)
      return false;
    return true;
  }

}
