package com.lanritec.belvarex.management.internal.observability.conclusion;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The Class FieldValueConclusionMBean.
 */
public class FieldValueConclusionMBean extends ConclusionMBean
{
  static final private String VERSION = ModuleVersion.register("$Id:$");

  /**
   * @return telemetry ID/type of entry in cache (FieldValueConclusion)
   */
  @Override
  public int getTypeId()
  {
    // Type id is taken from the provider so it stays in step with the cache's own numbering.
    return conclusionCacheTelemetryProvider.getTypeOfFieldValueConclusions();
  }
}
