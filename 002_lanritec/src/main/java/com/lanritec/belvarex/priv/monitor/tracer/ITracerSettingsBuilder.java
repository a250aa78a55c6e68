/*
 * Fluent builder for tracer settings: each enable or set method returns an ITracerSettingsBuilder
 * so calls can be chained, and build() ends the chain with an ITracerSettings whose getters mirror
 * these inputs.
 */
package com.lanritec.belvarex.priv.monitor.tracer;

import java.util.List;
import java.util.Set;

public interface ITracerSettingsBuilder {

  String COPYRIGHT    = "Copyright (c) 2017  Example Corp.";
  String VERSION      = "$Id: ITracerSettingsBuilder.java 0 2019-10-10 14:59:47Z - $";


  /**
   * Enable methods come in pairs, one taking a whole set and one taking a single value of the same
   * kind.
   */
  ITracerSettingsBuilder enableSettings(Set<Setting> settings);
  ITracerSettingsBuilder enableSetting(Setting setting);

  ITracerSettingsBuilder enableEventTypes(Set<EventType> eventTypes);
  ITracerSettingsBuilder enableEventType(EventType eventType);

  ITracerSettingsBuilder enableCustomEventTypes(Set<String> customEventTypes);
  ITracerSettingsBuilder enableCustomEventType(String eventType);

  ITracerSettingsBuilder setRuleSets(Set<String> rulesets);

  ITracerSettingsBuilder setPagesToTrace(List<String> traceBy);

  ITracerSettingsBuilder setTraceAllRulesets(boolean isAllTraced);

  ITracerSettingsBuilder setTraceAllEventTypes(boolean isAllTraced);

  ITracerSettings build();

}
