package com.lanritec.belvarex.management.internal.observability.conclusion;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The Class AccessInfoConclusionMBean.
 */
public class AccessInfoConclusionMBean extends ConclusionMBean
{
  static final private String VERSION = ModuleVersion.register("$Id:$");
  
  /**
   * @return telemetry ID/type of entry in cache (AccessInfoConclusion)
   */
  @Override
  public int getTypeId()
  {
    // The type id is supplied by the telemetry provider, not a constant here, so it matches
    // whatever numbering the conclusion cache uses.
    return conclusionCacheTelemetryProvider.getTypeOfAccessInfoConclusion();
  }
}
