package com.lanritec.belvarex.management.internal.observability.conclusion;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.ConclusionCacheTelemetryProvider;

/**
 * The Class ConclusionMBean.
 */
public abstract class ConclusionMBean implements IConclusionTelemetryBean
{
  static final private String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Resolved once when the class is loaded, so the engine and its conclusion cache must already
   * exist before any subclass is first used; every subclass shares this one provider.
   */
  protected static final ConclusionCacheTelemetryProvider conclusionCacheTelemetryProvider = PREngineProvider
      .getExec().getConclusionCache().getConclusionCacheTelemetryProvider();

  /**
   * @return telemetry ID/type of entry in cache (to be implemented in concrete subclass)
   */
  public abstract int getTypeId();

  /**
   * Current conclusion count.
   *
   * @return number of instances of this type in cache
   */
  public long getCurrentConclusionsCount()
  {
    // All counters are looked up by the id from getTypeId, so a subclass must return a distinct
    // type id or its figures merge with another type's.
    return conclusionCacheTelemetryProvider.getCurrentConclusionCountForType(getTypeId());
  }

  /**
   * Cumulative conclusion count.
   *
   * @return number of instances of this type added to the cache
   */
  public int getCumulativeConclusionsCount()
  {
    return conclusionCacheTelemetryProvider.getCumulativeConclusionCountForType(getTypeId());
  }

  /**
   * Cache hit count.
   *
   * @return number of times this type was found in cache
   */
  public int getCacheHitCount()
  {
    return conclusionCacheTelemetryProvider.getCacheHitCountForType(getTypeId());
  }

  /**
   * Cache miss count.
   *
   * @return number of times this type was not found in cache
   */
  public int getCacheMissCount()
  {
    return conclusionCacheTelemetryProvider.getCacheMissCountForType(getTypeId());
  }

  /**
   * Cache unload count.
   *
   * @return number of times this type was unloaded from cache
   */
  public int getCacheUnloadCount()
  {
    // Unload count here comes straight from the provider, not from cumulative minus current as in
    // the property reference pool bean.
    return conclusionCacheTelemetryProvider.getCacheUnloadCountForType(getTypeId());
  }
}
