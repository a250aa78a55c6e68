package com.lanritec.belvarex.management.internal.observability.conclusion;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Telemetry exposing toolkit for {@link RuleFileTextConclusion}
 *
 *
 *
 */
public class RuleFileTextConclusionMBean extends ConclusionMBean
{
  static final private String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Return {@link RuleFileTextConclusion} type id to derive aggregate metrics for particular conclusion type
   *
   * @return conclusion type id
   */
  @Override
  public int getTypeId()
  {
    // Type id is taken from the provider so the metrics inherited from ConclusionMBean are
    // filtered to this conclusion type.
    return conclusionCacheTelemetryProvider.getTypeOfRuleFileTextConclusions();
  }
}
