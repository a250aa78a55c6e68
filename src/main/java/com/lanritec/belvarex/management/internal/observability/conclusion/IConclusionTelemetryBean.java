package com.lanritec.belvarex.management.internal.observability.conclusion;

/**
 * The Interface IConclusionTelemetryBean.
 */
public interface IConclusionTelemetryBean
{
  /**
   * Current conclusion count.
   *
   * @return number of instances of this type in cache
   */
  public long getCurrentConclusionsCount();

  /**
   * Cumulative conclusion count.
   *
   * @return number of instances of this type added to the cache
   */
  public int getCumulativeConclusionsCount();

  /**
   * Cache hit count.
   *
   * @return number of times this type was found in cache
   */
  public int getCacheHitCount();

  /**
   * Cache miss count.
   *
   * @return number of times this type was not found in cache
   */
  public int getCacheMissCount();

  /**
   * Cache Unload count.
   *
   * @return number of times this type was dropped from cache
   */
  public int getCacheUnloadCount();
}
