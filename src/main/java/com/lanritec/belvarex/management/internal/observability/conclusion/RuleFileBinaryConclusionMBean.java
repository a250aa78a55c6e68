package com.lanritec.belvarex.management.internal.observability.conclusion;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The Class RuleFileBinaryConclusionMBean.
 */
public class RuleFileBinaryConclusionMBean extends ConclusionMBean
{
  static final private String VERSION = ModuleVersion.register("$Id:$");

  /**
   * @return telemetry ID/type of entry in cache (RuleFileBinaryConclusion)
   */
  @Override
  public int getTypeId()
  {
    // Type id is taken from the provider so that it stays in step with the cache's own numbering.
    return conclusionCacheTelemetryProvider.getTypeOfRuleFileBinaryConclusions();
  }
}
